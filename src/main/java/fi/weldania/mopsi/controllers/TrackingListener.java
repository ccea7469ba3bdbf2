package fi.weldania.mopsi.controllers;

/**
 * The TrackingListener interface is to be implemented by classes that want to listen events of the TrackingController
 *
 * @see fi.weldania.mopsi.controllers.TrackingController
 */
public interface TrackingListener {

    /**
     * this method will be called when tracking status changes (e.g. start or stop)
     */
    public void updateTrackingStatus();

    /**
     * Forwarded by TrackingController.facebookSucceded to the single registered listener.
     */
    public void facebookSucceded();

}
