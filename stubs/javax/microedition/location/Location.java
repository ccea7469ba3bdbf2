/*
 * Part of the JSR-179 (Location API for J2ME) API stand-in: the emulator has none.
 * Only the members the application uses are here, with the behaviour the API describes.
 */
package javax.microedition.location;

/**
 * One location reading: time-stamped qualified coordinates, ground speed and course, and
 * extra information such as the NMEA sentences it was computed from.
 *
 * A valid Location has coordinates. An invalid one (isValid() false) may have none; its
 * extra information can tell why no fix was possible.
 */
public class Location {

    /** MIME type of the extra information that holds the NMEA 0183 sentences. */
    static final String MIME_NMEA = "application/X-jsr179-location-nmea";

    private boolean valid;
    private QualifiedCoordinates coordinates;
    private float speed = Float.NaN;
    private float course = Float.NaN;
    private long timestamp;
    private String nmea;

    /** For providers that build their own locations. */
    protected Location() {
    }

    /** Used by the stand-in provider. */
    Location(boolean valid, QualifiedCoordinates coordinates, float speed, float course,
            long timestamp, String nmea) {
        this.valid = valid;
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
        this.nmea = nmea;
    }

    /** True when this location has valid coordinates. */
    public boolean isValid() {
        return valid;
    }

    /** The coordinates, or null when an invalid location has none. */
    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    /** Ground speed in metres per second, Float.NaN when unknown. */
    public float getSpeed() {
        return speed;
    }

    /** Course over ground in degrees from true north, [0, 360), Float.NaN when unknown. */
    public float getCourse() {
        return course;
    }

    /** When the location was measured, in milliseconds since the epoch, as System.currentTimeMillis. */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Extra information in the given MIME type, or null when there is none of that type.
     * For "application/X-jsr179-location-nmea" it is the NMEA 0183 sentences this location
     * was computed from, each starting with '$' and ending with CR LF.
     */
    public String getExtraInfo(String mimetype) {
        if (MIME_NMEA.equals(mimetype)) {
            return nmea;
        }
        return null;
    }
}
