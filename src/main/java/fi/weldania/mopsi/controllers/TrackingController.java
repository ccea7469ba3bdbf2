package fi.weldania.mopsi.controllers;

import fi.weldania.mopsi.connection.threads.AbstractMopsiThread;
import fi.weldania.mopsi.connection.threads.SendTrackingFlagThread;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.data.Route;
import fi.weldania.mopsi.gps.GpsPosition;
import fi.weldania.mopsi.gps.PositionListener;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.ThreadPool;

import java.util.Timer;
import java.util.Vector;

/**
 * The TrackingController class manages the operations related to recording user's locations.
 * A timer ticks every second; a location is captured after the configured send delay and sent to the database.
 */
public class TrackingController implements PositionListener {

    /**
     * Supplies the GPS controller for reading positions and the data controller for logging them
     * and for the user ID.
     */
    private Controller controller;

    /**
     * object holding the list of coordinates of the track
     */
    protected Route currentRoute;
    /**
     * the timer used to schedule when to write coordinates
     */
    private Timer trackingTimer;

    /**
     * the object storing the GPS, user and application settings
     */
    private SettingsStore settings;

    // interval in milliseconds between timer ticks.
    private static final long SECOND_INTERVAL = 1000;
    /**
     * Counted in calls to updateTracking, not milliseconds. With the one-second timer and a send
     * delay of 4, points are captured on ticks 4, 8, ..., 28 (7 points buffered), and the flush
     * happens on tick 32, the first capture where interval is at least 30.
     */
    private static final long BATCH_INTERVAL = 30;
    private int seconds = 0;
    private int interval = 0;

    /**
     * this interface is implemented to the class that wants to be notified on events
     */
    private TrackingListener trackingListener;
    /**
     * Number of ticks between captures; 0 means capture on every call. It is re-read from settings
     * on every update.
     */
    private int sendDelay = 4;

    /**
     * -1 lets the first valid fix through. Later fixes carrying the same timestamp as the previous
     * one are neither logged nor added to the route.
     */
    private long lastTimestamp = -1;
    private Vector batchPoints = new Vector();
    private boolean batch = true;

    private static TrackingController instance;

    /**
     * Created lazily on first use. The constructor reads SettingsStore and Controller, so both
     * must be usable by then.
     */
    public static TrackingController getInstance() {
        if (instance == null) {
            instance = new TrackingController();
        }
        return instance;
    }

    private TrackingController() {
        settings = SettingsStore.getInstance();
        controller = Controller.getInstance();
        sendDelay = settings.getSettingsDataCollection().getSendDelay();
    }

    /**
     * Return true if tracking session is running
     */
    public boolean isTracking() {
        if (getCurrentRoute() == null) {
            return false;
        } else {
            return getCurrentRoute().isTracking();
        }
    }

    /**
     * Never returns null. When no route is set, it creates one that is not tracking, so isTracking
     * stays false until startTracking.
     */
    public Route getCurrentRoute() {
        if (currentRoute == null) {
            currentRoute = new Route(settings.getSettingsMaps().getDefaultServer().getSystem(), controller);
        }
        return currentRoute;
    }

    public void setCurrentRoute(Route currentRoute) {
        this.currentRoute = currentRoute;
    }

    /**
     * Called regularly
     */
    public void updateTracking(boolean updateStatus) {
        // Runs once per timer tick with updateStatus true. When the send delay is 0 it also runs
        // from positionChanged with false, and those calls advance both counters too.
        sendDelay = settings.getSettingsDataCollection().getSendDelay();
        try {
            seconds++;
            interval++;
            if (updateStatus && trackingListener != null) {
                trackingListener.updateTrackingStatus();
            }
            // Captures only once seconds reaches sendDelay. The counter is reset even when no
            // session is running.
            if (!(seconds >= sendDelay || sendDelay == 0)) {
                return;
            }
            seconds = 0;

            if (!isTracking()) {
                return;
            }

            PositionPacket posPacket = null;
            GpsPosition gpsPos = null;
            PositionPacket loggedPos = null;
            // A fresh object is filled on every capture, so points already buffered or logged
            // never share the GPS controller's current object.
            if (settings.getSettingsApp().isExtraGPS()) {
                gpsPos = new GpsPosition();
                gpsPos.copyFrom(controller.getGpsController().getCurrentCoordinates());
                loggedPos = gpsPos;
            } else {
                posPacket = new PositionPacket();
                posPacket.copyFrom(controller.getGpsController().getCurrentCoordinates());
                loggedPos = posPacket;
            }

            if (loggedPos.isValid()) {
                String id = "" + Controller.getInstance().getDataController().getUserID();
                if (lastTimestamp != loggedPos.getTimestamp()) {
                    if (batch) {
                        // In batch mode, points are buffered and handed over together once
                        // interval reaches BATCH_INTERVAL, the point of that tick included. The
                        // buffer is emptied after each hand-over.
                        batchPoints.addElement(loggedPos);
                        if (interval >= BATCH_INTERVAL) {
                            interval = 0;
                            // Log coordinates
                            controller.getDataController().logCoordinates(batchPoints, !(loggedPos.isShort()));
                            batchPoints.removeAllElements();
                        }
                    } else {
                        // Log coordinate
                        controller.getDataController().logCoordinate(loggedPos, id, !(loggedPos.isShort()));
                    }
                    // Every point with a new timestamp reaches the route, whether it is batched or
                    // logged at once.
                    getCurrentRoute().addTrackingPoint(loggedPos.getLatitude(), loggedPos.getLongitude(), loggedPos.getTimestamp());
                    lastTimestamp = loggedPos.getTimestamp();
                }
            } else {
                Debugger.log("Tracking coordinates not valid");
            }
        } catch (Exception e) {
            // Swallowing the exception keeps the timer thread alive for later ticks.
            ExceptionHandler.handleException(e, "Trackingupdated");
        }
    }

    /**
     * Starts a new tracking session
     */
    public synchronized void startTracking() {
        // Counters are reset so that the first capture comes a full send delay after start.
        seconds = 0;
        interval = 0;
        sendDelay = settings.getSettingsDataCollection().getSendDelay();
        Route newRoute = new Route("WGS", controller);
        setCurrentRoute(newRoute);
        getCurrentRoute().clearTrackingPoints();
        getCurrentRoute().setTracking(true);
        // A position listener is used only with zero delay. stopTracking removes it under the same
        // condition.
        if (sendDelay == 0) {
            controller.getGpsController().addPositionListener(this);
        }
        trackingTimer = new Timer();
        // The first tick runs immediately, then one per second.
        trackingTimer.scheduleAtFixedRate(new TrackingTimerTask(this), 0, SECOND_INTERVAL);
        if (trackingListener != null) {
            trackingListener.updateTrackingStatus();
        }
        // The start flag is sent only when the route publish setting is 0.
        if (settings.getSettingsDataCollection().getRoutePublish() == 0) {
            AbstractMopsiThread task = new SendTrackingFlagThread(controller.getDataController().getUserID(), "start");
            ThreadPool.getInstance().addTask(task);
        }
    }

    /**
     * Stops the running tracking session
     */
    public void stopTracking(boolean routePublish) {
        if (currentRoute != null) {
            currentRoute.setStopTime(System.currentTimeMillis());
        }
        // startTracking must have run before, since the timer is cancelled unconditionally.
        getCurrentRoute().setTracking(false);
        trackingTimer.cancel();
        // Sends points buffered since the last 30-tick hand-over, so they are logged before the
        // session ends.
        if (batch && batchPoints.size() > 0) {
            // Log coordinates
            controller.getDataController().logCoordinates(batchPoints, SettingsStore.getInstance().getSettingsApp().isExtraGPS());
            batchPoints.removeAllElements();

        }
        if (sendDelay == 0) {
            controller.getGpsController().removePositionListener(this);
        }
        if (trackingListener != null) {
            trackingListener.updateTrackingStatus();
        }
        if (routePublish) {
            // Send the message
            AbstractMopsiThread task = new SendTrackingFlagThread(controller.getDataController().getUserID(), "stop");
            ThreadPool.getInstance().addTask(task);
        }
    }

    /**
     * set a listener which implements the interface TrackingListener
     * note: only one listener can be added, otherwise older listeners will be overwritten
     *
     * @param trackingListener
     */
    public void setTrackingListener(TrackingListener trackingListener) {
        // Replaces any earlier listener and notifies the new one at once, so it reflects the
        // current status.
        this.trackingListener = trackingListener;
        if (trackingListener != null) {
            trackingListener.updateTrackingStatus();
        }
        Debugger.log("setTrackingListener " + trackingListener);
    }

    public void addressChanged() {
    }

    public void fixAquired() {
    }

    public void fixLost() {
    }

    /**
     * called when the position changes, records the track
     */
    public void positionChanged() {
        // Timer ticks already cover nonzero delays, so a position change triggers a capture only
        // with zero delay.
        if (isTracking()) {
            // Only if no send delay is set, store the point immediately.
            if (sendDelay == 0) {
                updateTracking(false);
            }
        }
    }

    public void statusChanged() {
    }

    public void facebookSucceded() {
        if (trackingListener != null) {
            trackingListener.facebookSucceded();
        }
    }
}
