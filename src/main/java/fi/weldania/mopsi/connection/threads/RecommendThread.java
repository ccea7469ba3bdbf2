/*
 * Loads place recommendations for a latitude and longitude into the search controller's result
 * list, then moves on to the given screen, directly when results exist or behind an error alert
 * when none came back. The searching flag stays raised for the whole load.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.WaitScreenListener;
import fi.weldania.mopsi.util.ExceptionHandler;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public class RecommendThread extends AbstractMopsiThread
{
	private Displayable nextScreen;
	private double latitude;
	private double longitude;

	public RecommendThread(double latitude, double longitude, Displayable nextScreen)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.nextScreen = nextScreen;
		setPriority(HIGHEST_PRIORITY);
		setRunningTimes(3);
	}

	@Override
	public boolean execute()
	{
		boolean value = true;
		ScreenFactory screenFactory = ScreenFactory.getInstance();
		Controller controller = Controller.getInstance();
		controller.getSearchController().setSearching(true);
		// Storing the current GPS fix is a side step; any exception in it is reported and
		// swallowed so the recommendation fetch still runs.
		try
		{
			PositionPacket pos = controller.getGpsController().getCurrentCoordinates();
			if (pos.isValid())
			{
				// Only a valid fix is stored, as a copy with the last flag set to true.
				controller.getDataController().writeTheLocation(new PositionPacket(pos.getLatitude(), pos.getLongitude(), pos.getTimestamp(), pos.getAddress(), true));
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e, "isUseWap WriteNewLocation");
		}
		// Earlier results are cleared first so the list holds only this request's places.
		controller.getSearchController().getSearchResults().removeAllElements();
		WaitScreenListener waitCanvas = screenFactory.getWaitScreenListener();
		Vector results = MopsiInternetUtility.getRecommendation(latitude, longitude);
		waitCanvas.lock();
		controller.getSearchController().appendSearchResults(results);
		waitCanvas.unlock();
		controller.getSearchController().setSearching(false);

		if (results.size() > 0)
		{
			screenFactory.switchToDisplayable(nextScreen);
		}
		else
		{
			screenFactory.switchDisplayable(new Alert("Error", "No results in your area", null, AlertType.ERROR), nextScreen);
		}
		// Always true, including when no results were found.
		return value;
	}
}
