package fi.weldania.mopsi.maps.wgsmaps;

import fi.weldania.mopsi.coordinates.PositionPacket;

import java.util.Vector;

/**
 * 
 * An implementation of OpenStreet Maps server (2)
 * 
 * 
 */
public class OsmMapServer extends MapServerWgs  {

	/**
	 * The name of the map server.
	 */

	private String name = "OpenStreet Maps";

	/**
	 * The base URL of the map server.
	 */
	private String url;

	/**
	 * The name of the map system.
	 */
	private String system = "";

	private static final int MIN_ZOOM_LEVEL = 0;
	private static final int MAX_ZOOM_LEVEL = 18;
	/**
	 * These latitude bounds give a latitude interval of 170 in MapServerWgs rather than 180.
	 */
	private static final int MAX_LATITUDE = 85;
	private static final int MIN_LATITUDE = -85;
	private static final int MAX_LONGITUDE = 180;
	private static final int MIN_LONGITUDE = -180;
	/**
	 * This is the value getZoomMultiplier returns.
	 */
	private static final int ZOOM_MULTIPLIER = 2;

	/**
	 * Creates a new instance of OsmMapServer.
	 */
	public OsmMapServer() {
		// Both getMapUrl overloads append their query to this base.
		this.url = "http://tiles.example/osm2/";
	}

	/**
	 * Constructs a OSM map url depending on the geographic center, zoom level,
	 * width and height of the image.
	 * 
	 * @param centerX
	 *            <double> The longitude of the center of the map image
	 * @param centerY
	 *            <double> The latitude of the center of the map image
	 * @param zoom
	 *            <int> The zoom level
	 * @param width
	 *            <int> The width of the image
	 * @param height
	 *            <int> The height of the image
	 * @return <String> The OSM map url for the specified parameters
	 */
	public String getMapUrl(double centerX, double centerY, int zoom, int width,
			int height) {
		String result = url;
		// The center is written in argument order, centerX then centerY.
		result = result + "?module=map" + "&center=" + centerX + "," + centerY
				+ "&zoom=" + zoom + "&width=" + width + "&height=" + height;
		return result;
	}

	/**
	 * Constructs a OSM map url depending on the geographic center, zoom level,
	 * width and height of the image.
	 * 
	 * @param centerX
	 *            <double> The longitude of the center of the map image
	 * @param centerY
	 *            <double> The latitude of the center of the map image
	 * @param zoom
	 *            <int> The zoom level
	 * @param width
	 *            <int> The width of the image
	 * @param height
	 *            <int> The height of the image
	 * @param markers
	 *            <Vector> The markers that are to be marked at the region wanted
	 * @return <String> The OSM map url for the specified parameters
	 */
	public String getMapUrl(double centerX, double centerY, int zoom, int width,
			int height, Vector markers) {
		String result = url;
		result = result + "?module=map" + "&center=" + centerX + "," + centerY
				+ "&zoom=" + zoom + "&width=" + width + "&height=" + height;
		// "&points=" is added only when there is at least one marker, so an empty Vector gives the
		// same URL as the overload without markers. Pairs are joined by ";" with no trailing
		// separator. Example: "&points=62.6,29.7;62.5,29.8".
		for (int i = 0; i < markers.size(); i++) {
			if (i == 0) {
				result = result + "&points=";
			}
			// Each element must be a PositionPacket. Any other type throws ClassCastException, and
			// a null Vector throws NullPointerException at size().
			PositionPacket marker = (PositionPacket) markers.elementAt(i);
			// Markers are written latitude first, unlike the center.
			result = result + marker.getLatitude() + "," + marker.getLongitude();
			if (i != markers.size() - 1) {
				result = result + ";";
			}
		}

		return result;
	}


	/**
	 * Returns the maximum latitude that can be shown in the map.
	 */
	public int getMaxLatitude() {
		return MAX_LATITUDE;
	}

	/**
	 * Returns the maximum longitude that can be shown in the map.
	 */
	public int getMaxLongitude() {
		return MAX_LONGITUDE;
	}

	/**
	 * Returns the maximum zoom level that can be shown in the map.
	 */
	public int getMaxZoomLevel() {
		return MAX_ZOOM_LEVEL;
	}

	/**
	 * Returns the minimum latitude that can be shown in the map.
	 */
	public int getMinLatitude() {
		return MIN_LATITUDE;
	}

	/**
	 * Returns the minimum longitude that can be shown in the map.
	 */
	public int getMinLongitude() {
		return MIN_LONGITUDE;
	}

	/**
	 * Returns the minimum zoom level that can be shown in the map.
	 */
	public int getMinZoomLevel() {
		return MIN_ZOOM_LEVEL;
	}

	int getZoomMultiplier() {
		return ZOOM_MULTIPLIER;
	}

	/**
	 * Returns the name of the map server.
	 */
	public String getName() {
		return name;
	}

	public String getSystem() {
		return system;
	}

	/**
	 * Modifies the name of the map server (i.e. the String that will be kept
	 * into the file if the server is stored.
	 * 
	 * @param name
	 *            <String> The new name of the map server.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Compares the instance of this MapServerWgs to another one and returns true
	 * if they have the same properties.
	 */
	public boolean equals(Object mapServer) {
		// MapServerWgs does not override equals, so only the same instance compares equal.
		return super.equals(mapServer);
	}

	public String toString(String separator) {
		// The separator is ignored. The text is the name, as setName left it.
		return name;
	}

}
