package fi.weldania.mopsi.data;

import fi.weldania.mopsi.controllers.GpsController;
import fi.weldania.mopsi.coordinates.BasicCoordinates;
import fi.weldania.mopsi.util.StringUtil;

import java.util.Vector;

/**
 * This class represents one bus line entity.
 *
 */
public class BusLine {
	/**
	 * lineno of the bus line
	 */
	private String lineno;

	/**
	 * time of the bus stop in the form hhmm
	 */
	private String time;

	/**
	 * final destination of the line
	 */
	private String destination;

	/**
	 * route of the line
	 */
	private Vector route;

	/**
	 * The nearest bus stop on this line of a user
	 */
	private BusStop nearestStation = null;

	/**
	 * setter for lineno of the bus line
	 * @param _lineno	lineno of the bus line
	 */
	public void setLineno( String _lineno ) {
		lineno = _lineno;
	}

	/**
	 * getter for lineno of the bus line
	 * @return 	lineno of the bus line
	 */
	public String getLineno() {
		return lineno;
	}

	/**
	 * setter for time of the bus stop
	 * @param _time	time of the bus stop in the form hhmm
	 * @see #getTime
	 */
	public void setTime( String _time ) {
		time = _time;
	}

	/**
	 * getter for time of the bus stop
	 * @return 	time of the bus stop in the form hhmm
	 */
	public String getTime() {
		return time;
	}

	/**
	 * setter for destination of the bus line
	 * @param _destination	destination of the bus line
	 */
	public void setDestination( String _destination ) {
		destination = _destination;
	}

	/**
	 * getter for destination of the bus line
	 * @return	destination of the bus line
	 */
	public String getDestination() {
		return destination;
	}

	/**
	 * setter for route of the line
	 * @param _route	route of the line
	 */
	public void setRoute( Vector _route ) {
		route = _route;
	}

	/**
	 * getter for route of the line
	 * @return	route of the line
	 */
	public Vector getRoute() {
		return route;
	}

	/**
	 * Creates a string description of this bus line
	 * @param stopName	canonical name of the nearest bus stop near the line
	 * @param lat		latitude of the bus stop near the line
	 * @param lon		longitude of the bus stop near the line
	 * @return			string description of this bus line
	 */
	public String toString(String stopName, double lat, double lon) {

		// The raw distance is multiplied by 1000 before formatting, the same scaling
		// Result.getDistance uses. getTime() must hold at least four characters, or the substring
		// calls below throw.
		String distance = StringUtil.formatDistance(
			1000 * BasicCoordinates.getDistance(
				lat, lon,
				GpsController.getInstance().getCurrentCoordinates().
					getLatitude(),
				GpsController.getInstance().getCurrentCoordinates().
					getLongitude()
			)
		);
		/**
		 * Showing timestamp in the bus in the format HH:MM, we have the
		 * timestamp in the form hhmm, so we have to show ":"
		 */
		String time = getTime().substring(0, 2) + ":" +
			getTime().substring(2, 4);
		// Example: time "0715", stop "Market", line "5" gives "07:15 Market (distance) to
		// destination (5)".
		String stop = time;
		stop += " " + stopName + " (" + distance + ")";
		stop += " to " + getDestination() + " (" + getLineno() + ")";

		return stop;
	}

	/**
	 * Makes sure nearestStation is initialized and returns it.
	 * @return nearest bus stop on this line of a user
	 */
	public BusStop getNearestStation() {
		// Never returns null: the first call stores an empty BusStop, and later calls return that
		// same instance until setNearestStation replaces it. Passing null there restores this lazy
		// creation.
		if ( nearestStation == null ) nearestStation = new BusStop();
		return nearestStation;
	}

	/**
	 * Sets the nearest bus stop on this line of a user
	 * @param stop nearest bus stop on this line of a user
	 */
	public void setNearestStation( BusStop stop ) {
		nearestStation = stop;
	}

}
