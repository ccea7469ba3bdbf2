/*
 * Receives positions, altitude, fix validity and km/h speed from sentence parsers; isFastMode
 * makes them skip secondary fields.
 */
package fi.weldania.mopsi.gps;

public interface CoordinateListener {

	void setLatitude(double n);

	void setLongitude(double n);

	void setAltitude(double n);

	void setCoordinates(double lat, double lon);

	void setValid(boolean valid);

	void setSpeed(double speed);

	boolean isFastMode();
}
