/*
 * Records a track of timestamped GPS positions as PlaceMarkers and keeps a running length in
 * meters along with start and stop times. addTrackingPoint is the entry point. The first point
 * starts the clock and zeroes the distance. Later points are kept only if their step from the last
 * kept point reaches DISTANCE. Average and instant speed are derived from that distance, from the
 * times and from the live GPS fix. The tracking flag decides whether elapsed time runs to now or
 * to stopTime. All distances go through the private getDistance helper, which picks a WGS or a
 * planar formula.
 */
package fi.weldania.mopsi.data;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.coordinates.BasicCoordinates;
import fi.weldania.mopsi.maps.PlaceMarker;
import fi.weldania.mopsi.util.MathUtil;

import java.util.Vector;

/**
 *
 * Basic routeOverlay
 *
 */
public class Route {

    /**
     * Kept points in arrival order; lastElement is the reference for the next distance check.
     */
    private Vector trackingPoints = new Vector();
    private long startTime = 0;  // nothing recorded yet
    private long stopTime = 0;
    /**
     * Running total in meters of kept segments; the first accepted point resets it to 0.
     */
    private double distance = 20;
    private String coordSystem = "ETRS";
    /**
     * Minimum step in meters for a point to be kept; at 0 every point after the first passes the
     * >= test.
     */
    private static double DISTANCE = 0;
    /**
     * Counts every call to addTrackingPoint, including points the DISTANCE filter drops, so it can
     * exceed size().
     */
    private int rawlength;
    private boolean tracking = false;
    private Controller controller;

    public Route(String coordSystem, Controller controller) {
        this.coordSystem = coordSystem;
        this.controller = controller;
    }

    /**
     * Wraps the WGS position in a PlaceMarker of the route's coordinate system and stamps it with
     * the fix time; the point is then either the start or a candidate step.
     */
    public synchronized void addTrackingPoint(double latitude, double longitude, long timestamp) {

        // Add to the rest of points
        PlaceMarker pm = new PlaceMarker(0, 0, null, false, coordSystem); // Convert it into PlaceMarker
        pm.getCoordinates().setTimestamp(timestamp);
        pm.getCoordinates().setWGSCoordinates(latitude, longitude);
        incRawlength();

        // On an empty list this point becomes the start, and its timestamp overwrites any
        // startTime given by setStartTime.
        if (trackingPoints.size() == 0) {
            trackingPoints.addElement(pm);
            distance = 0;
            startTime = timestamp;
        } else {
            // Only add to history if significant distance traveled, e.g>=DISTANCE m (GPS errors)
            double dist = 0;
            PlaceMarker lastPM = (PlaceMarker) trackingPoints.lastElement();
            dist = getDistance(lastPM, pm);
            if (dist >= DISTANCE) {
                distance += dist;
                trackingPoints.addElement(pm);
            }
        }
    }

    /* Find distance from tracking points
     */
    public double calculateDistance() {
        // Recomputes the length from scratch over the n-1 consecutive pairs; with 0 or 1 points
        // the loop does not run and 0 is returned.
        double dist = 0;
        for (int i = 0; i < trackingPoints.size() - 1; i++) {
            PlaceMarker ph1 = (PlaceMarker) trackingPoints.elementAt(i);
            PlaceMarker ph2 = (PlaceMarker) trackingPoints.elementAt(i + 1);
            dist += getDistance(ph1, ph2);
        }
        return dist;
    }

    /*
     * Clear tracking points
     */
    public void clearTrackingPoints() {
        // Only the points and the distance reset; startTime, stopTime, tracking and rawlength keep
        // their values.
        this.trackingPoints.removeAllElements();
        distance = 0;
    }

    // Return time from start in seconds
    public int getSeconds() {
        // While tracking, elapsed time runs to now; otherwise it is frozen at stopTime. Example:
        // start 1000000 ms, stop 1065000 ms, not tracking gives 65.
        long time = System.currentTimeMillis();
        if (!tracking) {
            time = stopTime;
        }
        if (startTime == 0) {
            return 0;
        } else {
            return (int) ((time - startTime) / 1000);
        }
    }

    // Return the time elapsed in seconds from started recording
    // to now.
    public int getTime() {
        if (startTime == 0) {
            return 0;
        } else if (stopTime == 0) {
            stopTime = System.currentTimeMillis();
        }
        return (int) ((stopTime - startTime) / 1000);
    }

    // Distance in meters
    public double getDistance() {
        return this.distance;
    }

    public double getAvgSpeed() {
        // Meters per second from the running distance over getSeconds; 0 while no whole second has
        // elapsed.
        if (getSeconds() != 0) {
            return distance / getSeconds();
        } else {
            return 0;
        }
    }

    public double getInstantSpeed() {
        final int POINTS = 3;
        // With fewer than five points it falls back to the average speed.
        if (this.trackingPoints.size() < 5) {
            return this.getAvgSpeed();
        } else {
            // Use the last points to get the speed
            double dist = 0;
            double time = 0;
            // Find the total distance and time over the last points
            for (int i = 0; i <= POINTS; i++) {
                PlaceMarker point;
                PlaceMarker prevPoint;
                if (i == 0) { // Current point
                    point = new PlaceMarker(0, 0, null, false, coordSystem); // Convert it into PlaceMarker
                    point.getCoordinates().setTimestamp(System.currentTimeMillis());
                    point.getCoordinates().setWGSCoordinates(controller.getGpsController().getCurrentCoordinates().getLatitude(), controller.getGpsController().getCurrentCoordinates().getLongitude());
                    prevPoint = (PlaceMarker) trackingPoints.elementAt(this.trackingPoints.size() - 1);
                } else {
                    point = (PlaceMarker) this.trackingPoints.elementAt(this.trackingPoints.size() - i); // Obtain the last point
                    prevPoint = (PlaceMarker) this.trackingPoints.elementAt(this.trackingPoints.size() - i - 1);
                }
                // Get first point time and add time differences
                if (i == 0) {
                    time = point.getCoordinates().getTimestamp();
                }
                if (i == POINTS) {
                    time = time - prevPoint.getCoordinates().getTimestamp();
                }

                dist += getDistance(point, prevPoint);

            }
            // Meters per millisecond times 1000 gives meters per second; for example, 40 m over
            // 20000 ms yields 2.0.
            return (dist * 1000) / time;

        }

    }

    private double getDistance(PlaceMarker p1, PlaceMarker p2) {
        // When both points are in WGS, BasicCoordinates gives the distance, which is multiplied by
        // 1000 into the meters getDistance() reports. Otherwise it is the straight-line distance
        // between planar coordinates, with both points projected in p1's coordinate system.
        if (p1.getCoordinates().getCoordSystem().compareTo("WGS") == 0 && p2.getCoordinates().getCoordSystem().compareTo("WGS") == 0) {
            return 1000 * BasicCoordinates.getDistance(p1.getCoordinates().getWGSLatitude(), p1.getCoordinates().getWGSLongitude(), p2.getCoordinates().getWGSLatitude(), p2.getCoordinates().getWGSLongitude());
        } else {
            return Math.sqrt(MathUtil.pow(p1.getCoordinates().getPlanarLatitude(p1.getCoordinates().getCoordSystem()) - p2.getCoordinates().getPlanarLatitude(p1.getCoordinates().getCoordSystem()), 2) + MathUtil.pow(p1.getCoordinates().getPlanarLongitude(p1.getCoordinates().getCoordSystem()) - p2.getCoordinates().getPlanarLongitude(p1.getCoordinates().getCoordSystem()), 2));
        }

    }

    public int size() {
        return this.trackingPoints.size();
    }

    public PlaceMarker elementAt(int i) {
        return (PlaceMarker) this.trackingPoints.elementAt(i);
    }

    public void setStartTime(long currentTimeMillis) {
        this.startTime = currentTimeMillis;
    }

    public void setStopTime(long currentTimeMillis) {
        this.stopTime = currentTimeMillis;
    }

    public int getRawlength() {
        return rawlength;
    }

    public void incRawlength() {
        this.rawlength++;
    }

    public void resRawlength() {
        this.rawlength = 0;
    }

    /**
     * Read by getSeconds to choose between now and stopTime.
     */
    public boolean isTracking() {
        return tracking;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }
}
