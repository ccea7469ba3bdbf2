/*
 * Part of the JSR-179 (Location API for J2ME) API stand-in: the emulator has none.
 */
package javax.microedition.location;

/**
 * Told when the terminal comes within the radius of coordinates registered with
 * LocationProvider.addProximityListener, and when proximity monitoring starts or stops
 * working.
 */
public interface ProximityListener {

    /**
     * The terminal has entered the proximity of the registered coordinates. That
     * registration is cancelled before this call; register again to hear of it again.
     */
    void proximityEvent(Coordinates coordinates, Location location);

    /** Monitoring became active (true) or cannot be done for now (false). */
    void monitoringStateChanged(boolean isMonitoringActive);
}
