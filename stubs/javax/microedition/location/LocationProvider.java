/*
 * Part of the JSR-179 (Location API for J2ME) API stand-in: the emulator has none.
 * Only the members the application uses are here, with the behaviour the API describes.
 * getInstance gives the stand-in for the phone's GPS, NmeaFileProvider, which plays the
 * NMEA file named by the system property "location.nmea".
 */
package javax.microedition.location;

/**
 * A source of locations, chosen with getInstance(Criteria). Updates come to one
 * LocationListener at a time; proximity listeners are shared by all providers.
 */
public abstract class LocationProvider {

    /** The provider works and can give locations. */
    public static final int AVAILABLE = 1;
    /** The provider cannot give locations now but may again soon. */
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    /** The provider is out of service and not expected to come back soon. */
    public static final int OUT_OF_SERVICE = 3;

    protected LocationProvider() {
    }

    /**
     * A provider that meets the criteria (null for no requirements), or null when none
     * meets them though some provider works.
     *
     * @throws LocationException when no provider is in service
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return NmeaFileProvider.select(criteria);
    }

    /** AVAILABLE, TEMPORARILY_UNAVAILABLE or OUT_OF_SERVICE. */
    public abstract int getState();

    /**
     * Registers the listener for updates every interval seconds, replacing any earlier
     * listener; null stops the updates. Interval -1 means the provider's default (timeout
     * and maxAge then do not matter); 0 means state changes only. Otherwise timeout and
     * maxAge are -1 (default) or 1..interval seconds.
     *
     * @throws IllegalArgumentException for values outside those ranges
     */
    public abstract void setLocationListener(LocationListener listener, int interval,
            int timeout, int maxAge);

    /**
     * Asks to be told once when the terminal comes within radius metres of the coordinates.
     * A listener may be registered for several coordinates; each registration is dropped
     * when its event is sent.
     *
     * @throws LocationException when proximity monitoring is not possible
     * @throws IllegalArgumentException when radius is negative or NaN
     * @throws NullPointerException when listener or coordinates is null
     */
    public static void addProximityListener(ProximityListener listener, Coordinates coordinates,
            float radius) throws LocationException {
        if (listener == null || coordinates == null) {
            throw new NullPointerException();
        }
        if (!(radius >= 0)) {
            throw new IllegalArgumentException("radius " + radius);
        }
        NmeaFileProvider.addProximity(listener, coordinates, radius);
    }

    /**
     * Drops every registration of the listener.
     *
     * @throws NullPointerException when listener is null
     */
    public static void removeProximityListener(ProximityListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        NmeaFileProvider.removeProximity(listener);
    }
}
