/*
 * Shows the tracking status on a screen and lets the user start and stop location tracking from
 * it. Start and Stop commands are swapped by updateTrackingStatus, which the tracking controller
 * reaches through the listener registered in showNotify and removed in hideNotify. Starting sends
 * a user who is not logged in to the login screen; stopping either applies the stored
 * route-publish choice or hands the decision to a confirmation alert. The status text and colours
 * come from setInfo in the parent class and switch between waiting, active stats, finished summary
 * and inactive.
 */
package fi.weldania.mopsi.ui.items;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.controllers.TrackingListener;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.data.Route;
import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.ModalAlert;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.StringUtil;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Represents an item which controls tracking of the location, and logging of
 * the tracking data.
 * 
 */
public class MopsiStringItemTracking extends MopsiStringItemCustom implements
		ItemCommandListener, TrackingListener {
	/**
	 * Both commands are created lazily by their getters; commandAction compares against these
	 * fields, so they must be obtained through the getters before any press can match.
	 */
	private Command backCommandStart;

	private Command backCommandStop;

	/**
	 * Set by Start so that updateTrackingStatus writes the first valid GPS fix as the route's
	 * opening point, then cleared.
	 */
	boolean logNextValidLocation = false;

	long lastPress = -1; // last time pressed start or stop

	private Displayable loginScreen;

	/**
	 * Once true, setStartCommand and setStopCommand stop re-adding commands, which keeps
	 * removeAllCommands in effect.
	 */
	private boolean noCommand = false;

	public MopsiStringItemTracking(Display display, MopsiScreen parentScreen,
			Displayable loginScreen) {
		super(Constants.TRACKING_LABEL, Constants.TRACKING_INACTIVE_TEXT, display, parentScreen);

		setItemCommandListener(this);
		this.loginScreen = loginScreen;

		this.setLayout(LAYOUT_EXPAND);

		// The field is still false here, so a new item always gets one command matching the
		// current tracking state.
		if (!noCommand) {
			if (Controller.getInstance().getTrackingController().isTracking()) {
				addCommand(getBackCommandStop());
				setDefaultCommand(getBackCommandStop());
			} else {
				addCommand(getBackCommandStart());
				setDefaultCommand(getBackCommandStart());
			}
		}

		this.updateTrackingStatus();
	}

	private Command getBackCommandStop() {
		if (backCommandStop == null) {
			backCommandStop = new Command("Stop", Command.ITEM, 5);
		}
		return backCommandStop;
	}

	private Command getBackCommandStart() {
		if (backCommandStart == null) {
			backCommandStart = new Command("Start", Command.ITEM, 5);
		}
		return backCommandStart;
	}

	/**
	 * Registers this item with the tracking controller only while it is visible, so status updates
	 * reach it only while shown.
	 */
	public void showNotify() {
		Controller.getInstance().getTrackingController()
				.setTrackingListener(this);
	}

	public void hideNotify() {
		Controller.getInstance().getTrackingController().setTrackingListener(
				null);
	}

	/**
	 * The new command is added before the old one is removed, so the item is never left without a
	 * command.
	 */
	private void setStopCommand() {
		if (!noCommand) {
			this.addCommand(getBackCommandStop());
			this.removeCommand(getBackCommandStart());
			this.setDefaultCommand(getBackCommandStop());
		}
	}

	private void setStartCommand() {
		if (!noCommand) {
			this.addCommand(getBackCommandStart());
			this.removeCommand(getBackCommandStop());
			this.setDefaultCommand(getBackCommandStart());
		}
	}

	public void commandAction(Command c, Item item) {
		// Drops a press that arrives within PRESS_DELAY ms of the previous accepted one, so a
		// double tap cannot start and stop at once.
		if (System.currentTimeMillis() - lastPress < Constants.PRESS_DELAY) {
			return;
		}
		lastPress = System.currentTimeMillis();

		if (c == backCommandStart) {
			// Clears any image shown on the item, such as the one set by facebookSucceded, before
			// a new route begins.
			this.addImage(null);
			if (Controller.getInstance().getDataController().getUserID() == Constants.NOT_LOGGED) {
				// need to login
				ScreenFactory.getInstance().switchToDisplayable(loginScreen);
			} else {
				Controller.getInstance().getTrackingController()
						.startTracking();
				logNextValidLocation = true;
			}
		} else if (c == backCommandStop) {
			PositionPacket pos = Controller.getInstance().getGpsController()
					.getCurrentCoordinates();
			// Writes the last valid fix before stopping, so the route ends at the current
			// position.
			if (pos.isValid()) {
				Controller.getInstance().getDataController().writeTheLocation(
						pos);
			}

			logNextValidLocation = false;

			boolean publish = false;
			{
				// Any value other than 0 or 1 means the user is asked each time.
				int choice = SettingsStore.getInstance()
						.getSettingsDataCollection().getRoutePublish();
				// 0: publish without asking, 1: don't publish without asking
				if ((choice == 0) || (choice == 1)) {
					// don't ask, use the stored choice
					if (Controller.getInstance().getTrackingController()
							.getCurrentRoute().getRawlength() >= Constants.MINIMUM_ROUTE_SIZE) {
						// User chose to publish before
						if (choice == 0){
							publish = true;
						}
					}
					// For choice 1, or for a route shorter than MINIMUM_ROUTE_SIZE raw points,
					// publish stays false.
					Controller.getInstance().getTrackingController()
							.stopTracking(publish);

				} else {
					ModalAlert alert = new ModalAlert(Constants.PUBLISH_OR_NOT,
							Constants.PUBLISH_ROUTE_STRING,
							null, AlertType.CONFIRMATION);
					// The parent screen must implement CommandListener; it receives the alert's
					// answer and stops the tracking.
					alert.setCommandListener((CommandListener) parentScreen);
					ScreenFactory.getInstance().switchToDisplayable(alert);
					// stopping the tracking is left to the alert's command
					// listener.
				}
			}
		}
	}

	public void setTrackingStatusWaiting() {
		// Yellow background with black text while tracking waits for a valid GPS fix.
		this.setInfo(Constants.TRACKING_GPS_WAITING_TEXT, Constants.TRACKING_ACTIVE_TEXT, 255, 255, 0, 0,
				0, 0);
	}

	public void setTrackingStatusActive() {
		this.setInfo(Constants.TRACKING_ACTIVE_TEXT, Constants.TRACKING_LABEL, 255, 0, 0, 255, 255, 255);
	}

	public void setTrackingStats() {
		Route r = Controller.getInstance().getTrackingController()
				.getCurrentRoute();
		double speed = Controller.getInstance().getGpsController()
				.getCurrentCoordinates().getSpeed();
		String speedStr = StringUtil.formatSpeed(speed);
		// A GPS speed of -1 means no reading, so the route's estimated speed is shown with the
		// other speed formatter instead.
		if (speed == -1) { // if the speed is not retrieved from GPS, get an
							// estimated speed.
			speed = r.getInstantSpeed();
			speedStr = StringUtil.formatSpeedMs(speed);
		}

		Debugger.log("Speed to display: " + speed);
		Debugger.log("Speed displayed: " + speedStr);

		// Text is elapsed time, distance and speed separated by spaces.
		String trackingText = StringUtil.formatTime(r.getSeconds()) + " "
				+ StringUtil.formatDistance(r.getDistance()) + " " + speedStr;

		// Skips setInfo when the text is unchanged.
		if (getText().compareTo(trackingText) != 0) {
			this.setInfo(trackingText, Constants.TRACKING_ACTIVE_TEXT, 255, 0, 0, 255, 255,
					255);
		}
	}

	public void setTrackingStatusInactive() {
		this.setInfo(Constants.TRACKING_INACTIVE_TEXT, Constants.TRACKING_LABEL, 255, 255, 255, 0, 0, 0);
	}

	public void setTrackingStatusFinished() {
		Route r = Controller.getInstance().getTrackingController()
				.getCurrentRoute();
		String trackingText = StringUtil.formatTime(r.getTime()) + " "
				+ StringUtil.formatDistance(r.getDistance()) + " "
				+ StringUtil.formatSpeedMs(r.getAvgSpeed());

		this.setInfo(trackingText, Constants.TRACKING_FINISHED, 255, 255, 255, 0, 0, 0);
	}

	public void facebookSucceded() {
		if (!Controller.getInstance().getTrackingController().isTracking()) {
			// Only when tracking is off, the background turns to RGB 59, 89, 152 and the "fb"
			// picture is drawn.
			setBackColor(59, 89, 152);
			addImage(PictureCache.get("fb"));
		}
	}

	/**
	 * Syncs the start/stop command and the status text with the tracking state. A stopped route
	 * with raw points shows its summary; otherwise it shows "not active". The timer's tick and
	 * Stop run it one at a time, so a tick begun before Stop cannot write its stats after the summary.
	 */
	public synchronized void updateTrackingStatus() {
		if (Controller.getInstance().getTrackingController().isTracking()) {
			setStopCommand();
			PositionPacket pos = Controller.getInstance().getGpsController()
					.getCurrentCoordinates();
			if (pos.isValid()) {
				if (logNextValidLocation) {
					// this ensures that the first location stored on the route
					// is always a good location
					logNextValidLocation = false;
					Controller.getInstance().getDataController()
							.writeTheLocation(pos);
				}

				long start = System.currentTimeMillis();
				Debugger.log("setTrackingStats " + start + " start");
				setTrackingStats();

				Debugger.log("setTrackingStats " + start + " end. TOTAL TIME: "
						+ (System.currentTimeMillis() - start) + " ms");
			} else {
				setTrackingStatusWaiting();
			}
		} else {
			setStartCommand();
			// A route with at least one raw point keeps its summary after stopping; an empty one
			// falls back to the inactive text.
			if (Controller.getInstance().getTrackingController()
					.getCurrentRoute().getRawlength() > 0) {
				setTrackingStatusFinished();
			} else {
				setTrackingStatusInactive();
			}
		}
	}

	/**
	 * Removes the start and stop commands and removes item command listener
	 * from the item.
	 */
	public void removeAllCommands() {
		// Fields may still be null if a command was never created.
		this.removeCommand(this.backCommandStart);
		this.removeCommand(this.backCommandStop);
		this.setItemCommandListener(null);
		noCommand = true;
	}

	public void setNoCommand(boolean noCommand) {
		this.noCommand = noCommand;
	}

	/**
	 * Returns false and leaves focused unchanged, unlike the parent's traverse, so the item does
	 * not draw the focus colour.
	 */
	protected boolean traverse(int dir, int viewportWidth, int viewportHeight,
			int[] visRect_inout) { // inactive
		return false;
	}

	protected void traverseOut() {
		focused = false;
	}
}
