/*
 * Part of the JSR-179 (Location API for J2ME) API stand-in: the emulator has none.
 */
package javax.microedition.location;

/**
 * Thrown when a location API operation cannot be done, for example when no location
 * provider is in service.
 */
public class LocationException extends Exception {

    public LocationException() {
        super();
    }

    public LocationException(String message) {
        super(message);
    }
}
