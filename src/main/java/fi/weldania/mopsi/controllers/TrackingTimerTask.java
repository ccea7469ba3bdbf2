package fi.weldania.mopsi.controllers;

import fi.weldania.mopsi.util.CustomTimerTask;
import fi.weldania.mopsi.util.Debugger;

/**
 * The TrackingTimerTask class implements a CustomTimerTask which calls the TrackingController to update the coordinates and copies the coordinate
 * into the active track
 * It also writes the logged location to the central database.
 * @see fi.weldania.mopsi.controllers.TrackingController
 */
public class TrackingTimerTask extends CustomTimerTask {

    /**
     * Each run passes true, so the listener's status is refreshed every tick.
     */
    TrackingController trackingController;

    public TrackingTimerTask(TrackingController trackingController) {
        this.trackingController = trackingController;
    }

    // TASKS TO BE RUN REGULARLY
    // After a specific period of time has elapsed.
    public void run() {
        try {
            // The exception is caught here so it never escapes run. An uncaught exception would
            // end the java.util.Timer thread and stop all later ticks.
            trackingController.updateTracking(true);
        } catch (Exception e) {
            Debugger.log("checkConnections: " + e.toString());
        }
    }
}
