/*
 * Part of the JSR-179 (Location API for J2ME) API stand-in: the emulator has none.
 */
package javax.microedition.location;

/**
 * Receives periodic location updates and state changes from the LocationProvider it is
 * registered with (LocationProvider.setLocationListener). Callbacks come on the provider's
 * own thread and should return quickly.
 */
public interface LocationListener {

    /** Called at the registered interval with the current location, valid or not. */
    void locationUpdated(LocationProvider provider, Location location);

    /**
     * Called when the provider's state changes: LocationProvider.AVAILABLE,
     * TEMPORARILY_UNAVAILABLE or OUT_OF_SERVICE.
     */
    void providerStateChanged(LocationProvider provider, int newState);
}
