/*
 * Part of the JSR-179 (Location API for J2ME) API stand-in: the emulator has none.
 * Only the members the application uses are here, with the behaviour the API describes.
 */
package javax.microedition.location;

/**
 * A point on the WGS84 ellipsoid: latitude and longitude in degrees, altitude in metres
 * above the ellipsoid (Float.NaN when unknown).
 */
public class Coordinates {

    private double latitude;
    private double longitude;
    private float altitude;

    /**
     * @throws IllegalArgumentException when latitude is outside [-90, 90] or longitude is
     *         outside [-180, 180), as the API says
     */
    public Coordinates(double latitude, double longitude, float altitude) {
        if (!(latitude >= -90.0 && latitude <= 90.0)) {
            throw new IllegalArgumentException("latitude out of range: " + latitude);
        }
        if (!(longitude >= -180.0 && longitude < 180.0)) {
            throw new IllegalArgumentException("longitude out of range: " + longitude);
        }
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    /** Latitude in degrees, positive north. */
    public double getLatitude() {
        return latitude;
    }

    /** Longitude in degrees, positive east. */
    public double getLongitude() {
        return longitude;
    }

    /** Altitude in metres above the WGS84 ellipsoid, Float.NaN when unknown. */
    public float getAltitude() {
        return altitude;
    }

    public String toString() {
        return "Coordinates[" + latitude + ", " + longitude + ", " + altitude + "]";
    }
}
