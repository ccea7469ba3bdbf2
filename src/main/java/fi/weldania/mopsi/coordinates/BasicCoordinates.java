package fi.weldania.mopsi.coordinates;

import fi.weldania.mopsi.util.MathUtil;

/**
 * The BasicCoordinates class stores WGS latitude, longitude, altitude and a timestamp.
 * Also functions to calculate distance between two points.
 */
public class BasicCoordinates {

    /**
     * NaN marks a coordinate that was never set, or was cleared by reset.
     */
    protected double wgsLatitude = Double.NaN;
    protected double wgsLongitude = Double.NaN;
    protected double altitude = Double.NaN;
    /**
     * Constructors without a time keep the creation time. reset sets the timestamp to -1 instead.
     */
    protected long timestamp = System.currentTimeMillis();

    public BasicCoordinates() {
        timestamp = System.currentTimeMillis();
    }

    public BasicCoordinates(double latitude, double longitude) {
        wgsLatitude = latitude;
        wgsLongitude = longitude;
    }

    public BasicCoordinates(double latitude, double longitude, double altitude) {
        this(latitude, longitude);
        this.altitude = altitude;
    }

    public BasicCoordinates(double latitude, double longitude, double altitude, long time) {
        this(latitude, longitude, altitude);
        this.timestamp = time;
    }

    public BasicCoordinates(double latitude, double longitude, long time) {
        this(latitude, longitude);
        this.timestamp = time;
    }

    public double getLatitude() {
        return wgsLatitude;
    }

    public void setLatitude(double latitude) {
        wgsLatitude = latitude;
    }

    public double getLongitude() {
        return wgsLongitude;
    }

    public void setLongitude(double longitude) {
        wgsLongitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Copies the timestamp too, so a copy compares equal by time with its source.
     */
    public void copyFrom(BasicCoordinates position) {
        this.wgsLatitude = position.wgsLatitude;
        this.wgsLongitude = position.wgsLongitude;
        this.altitude = position.altitude;
        this.timestamp = position.timestamp;
    }

    // Finds the distance between the current position and a given position (in WGS coordinates).
    public double getDistanceFromPosition(double latitude, double longitude) {
        return getDistance(getLatitude(), getLongitude(), latitude, longitude);
    }

    // Finds the distance between the current position and a given position (in WGS coordinates).
    public double getDistanceFromPosition(BasicCoordinates other) {
        return getDistanceFromPosition(other.getLatitude(), other.getLongitude());
    }

    // Function to find the distance in km between two given pairs of longitude-latitude coordinates
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        // earth's radius, in km
        double R = 6371;
        // convert to radians
        double dLatRad = Math.toRadians(lat2 - lat1);
        // Haversine formula on a sphere. Inputs are degrees, and the result is in kilometres.
        double dLonRad = Math.toRadians(lon2 - lon1);

        // get the square of half chord length between the points
        double a = Math.sin(dLatRad / 2) * Math.sin(dLatRad / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLonRad / 2) * Math.sin(dLonRad / 2);

        // find the angular distance between the points
        double d = 2 * MathUtil.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // Example: points one degree of latitude apart give 6371 * pi / 180, which is about 111.19
        // km.
        return R * d;
    }

    public String toString() {
        return "Latitude: " + getLatitude() + " Longitude: " + getLongitude();
    }

    /**
     * The timestamp becomes -1, not the current time.
     */
    public void reset() {
        wgsLatitude = Double.NaN;
        wgsLongitude = Double.NaN;
        altitude = Double.NaN;
        timestamp = -1;
    }

    public void setCoordinates(double newLatitude, double newLongitude) {
        wgsLatitude = newLatitude;
        wgsLongitude = newLongitude;
    }
}
