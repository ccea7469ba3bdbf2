/*
 * Part of the JSR-179 (Location API for J2ME) API stand-in: the emulator has none.
 * Only the members the application uses are here, with the behaviour the API describes.
 */
package javax.microedition.location;

/**
 * Coordinates with their accuracy: RMS horizontal and vertical accuracy in metres,
 * Float.NaN when unknown.
 */
public class QualifiedCoordinates extends Coordinates {

    private float horizontalAccuracy;
    private float verticalAccuracy;

    /**
     * @throws IllegalArgumentException for coordinates out of range or a negative accuracy
     */
    public QualifiedCoordinates(double latitude, double longitude, float altitude,
            float horizontalAccuracy, float verticalAccuracy) {
        super(latitude, longitude, altitude);
        if (horizontalAccuracy < 0 || verticalAccuracy < 0) {
            throw new IllegalArgumentException("negative accuracy");
        }
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public float getVerticalAccuracy() {
        return verticalAccuracy;
    }
}
