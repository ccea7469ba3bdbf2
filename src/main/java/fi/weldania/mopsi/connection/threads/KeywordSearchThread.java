/*
 * Runs a keyword search near the current GPS position. execute() marks the search as running,
 * stores the position and keyword, and clears earlier results. It then appends new results to the
 * search controller, switching to nextScreen while the wait screen is still showing. With own
 * search on, it queries the db, photo and own sources in that order; otherwise it makes one gmaps
 * query.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.WaitScreenListener;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public class KeywordSearchThread extends AbstractMopsiThread {
	private String keyword = null;
	private Displayable nextScreen;

	/**
	 * No run count is set here, so it stays at the constructor default of 1.
	 */
	public KeywordSearchThread(String keyword, Displayable nextScreen) {

		this.keyword = keyword;
		this.setPriority(HIGHEST_PRIORITY);
		this.nextScreen = nextScreen;
	}

	public boolean execute() {
		boolean value = true;
		Debugger.log("in KeywordSearchThread:keyword=" + keyword);
		SettingsStore settings = SettingsStore.getInstance();
		ScreenFactory screenFactory = ScreenFactory.getInstance();
		Controller controller = Controller.getInstance();
		controller.getSearchController().setSearching(true);
		
		// store the position and keyword.
		try {
			PositionPacket pos = controller.getGpsController()
					.getCurrentCoordinates();
			if (pos.isValid()) {
				controller.getDataController().writeTheLocation(new PositionPacket(pos.getLatitude(), pos.getLongitude(), pos.getTimestamp(), pos.getAddress(), true));
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "isUseWap WriteNewLocation");
		}
		try {
			settings.getSettingsSearch().writeNewKeyWord(keyword);
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "isUseWap WriteNewKeyWord");
		}
		// Earlier results are cleared before any query, so the appended lists hold only this
		// keyword's hits.
		controller
				.getSearchController().getSearchResults().removeAllElements();
		String option = "own";
		if (!settings.getSettingsSearch().isUseOwn()) {
			option = "gmaps";
		}
		PositionPacket location = controller.getGpsController()
				.getCurrentCoordinates();
		
		// get results
		WaitScreenListener waitCanvas = screenFactory.getWaitScreenListener();
		
		// If user has chosen to get results from Mopsi
		if(settings.getSettingsSearch().isUseOwn()){
			//First check from db
			Vector dbResults = MopsiInternetUtility.getResult(location,keyword, "db");
			if(waitCanvas != null)waitCanvas.lock();
			controller.getSearchController().appendSearchResults(dbResults);
			
			// The first non-empty batch can open the results screen at once while the later
			// queries keep appending.
			if(screenFactory.isWaiting() && dbResults.size() > 0 ){
				if(waitCanvas != null)waitCanvas.unlock();
				screenFactory.switchToDisplayable(nextScreen);
			}
			
			//Then photo results
			Vector photoResults  = MopsiInternetUtility.getResult(location,keyword, "photo");
			controller.getSearchController().appendSearchResults(photoResults);
			if( photoResults.size() > 0 ){
				if(waitCanvas != null)waitCanvas.unlock();
				if(screenFactory.isWaiting()) screenFactory.switchToDisplayable(nextScreen);
			}
			//At last get results from the own Mopsi service
			Vector mopsiResults = MopsiInternetUtility.getResult(location, keyword, option);
			controller.getSearchController().appendSearchResults(mopsiResults);
			controller.getSearchController().setSearching(false);
			if(waitCanvas != null)waitCanvas.unlock();
			if(screenFactory.isWaiting()) screenFactory.switchToDisplayable(nextScreen);
		}else{
			// In this branch results are appended only if the wait screen is still up; if the user
			// has left it, they are dropped.
			Vector results = MopsiInternetUtility.getResult(location, keyword, option);
			if(waitCanvas != null)waitCanvas.lock();
			if (screenFactory.isWaiting()){
				controller.getSearchController().appendSearchResults(results);
				screenFactory.switchToDisplayable(nextScreen);
			}
			if(waitCanvas != null)waitCanvas.unlock();
		}
		// Reached on both branches, so the searching flag is cleared here even when own search
		// already cleared it; an exception from a query skips this line and goes to run().
		controller.getSearchController().setSearching(false);
		return value;

	}

}
