/*
 * Finds the next buses near a given point. execute() shows the wait screen with a search message,
 * stores the current GPS position if it is valid, and fetches bus lines for the constructor's
 * coordinates. It sorts them by time and adds them to the search controller. It then shows
 * nextScreen, or an error alert followed by nextScreen when the list is empty.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.controllers.SearchController;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.data.BusLine;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.WaitScreenListener;
import fi.weldania.mopsi.ui.screens.BusResultsScreen;
import fi.weldania.mopsi.util.ExceptionHandler;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public class GetNextBusThread extends AbstractMopsiThread {
	private double latitude;
	private double longitude;
	private BusResultsScreen nextScreen;

	public GetNextBusThread(double latitude, double longitude,
			BusResultsScreen nextScreen) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.nextScreen = nextScreen;
		this.setPriority(HIGHEST_PRIORITY);
		this.setRunningTimes(3);
	}

	public boolean execute() {
		boolean value = true;
		WaitScreenListener waitCanvas = ScreenFactory.getInstance().getWaitScreenListener();
		if (waitCanvas != null) {
			waitCanvas.setMessage("Searching for buses...");
			ScreenFactory.getInstance().switchToDisplayable(waitCanvas.getDisplayable());
		}
		Controller controller = Controller.getInstance();
		try {
			PositionPacket pos = controller.getGpsController().getCurrentCoordinates();
			if (pos.isValid()) {
				// The stored position comes from the GPS, not from the latitude and longitude
				// given to this job; a failure here is logged and the search goes on.
				controller.getDataController().writeTheLocation(new PositionPacket(pos.getLatitude(), pos.getLongitude(), pos.getTimestamp(), pos.getAddress(), true));
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "isUseWap WriteNewLocation");
		}
		Vector results = null;
		// bus results
		results = MopsiInternetUtility.getNextBus(latitude, longitude,
				nextScreen);
		sortBusesByTime(results);
		SearchController.getInstance().addBusResults(results);
		if (results.size() > 0) {
			ScreenFactory.getInstance().switchToDisplayable(nextScreen);
		} else {
			ScreenFactory.getInstance().switchDisplayable(new Alert("Error",
					"No results in your area", null, AlertType.ERROR), nextScreen);
		}
		return value;
	}

	/**
	 * Makes repeated passes over the list, moving each entry ahead of a neighbour with a larger
	 * getTime() value, until a pass makes no move. Example: 5, 3, 7 becomes 3, 5, 7 in the first
	 * pass, and the second pass ends the loop. A time that is not an integer makes parseInt throw,
	 * which run() turns into RETURN_FAILURE.
	 */
	private void sortBusesByTime(Vector results) {
		boolean ok = false;
		while (!ok) {
			ok = true;
			for (int i = 0; i < results.size() - 1; i++) {
				int time = Integer.parseInt(((BusLine) results.elementAt(i))
						.getTime());
				int timeNext = Integer
						.parseInt(((BusLine) results.elementAt(i + 1))
								.getTime());
				if (time > timeNext) {
					ok = false;
					BusLine line = (BusLine) results.elementAt(i + 1);
					results.removeElementAt(i + 1);
					results.insertElementAt(line, i);
				}

			}
		}
	}

}
