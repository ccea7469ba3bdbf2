package fi.weldania.mopsi.maps.wgsmaps;

import fi.weldania.mopsi.maps.MapServer;

/**
 * A base class for map servers in the Mopsi system.
 * 
 * 
 */
public abstract class MapServerWgs implements MapServer {

	/**
	 * One scroll step moves a quarter of the span for the zoom level.
	 */
	private static final float SCROLL_MULTIPLIER = 0.25F;

	/**
	 * Constructs a map url depending on the geographic center, zoom level,
	 * width and height of the image.
	 * 
	 * @param centerX
	 *            <double> The X coordinate of the center of the map image
	 * @param centerY
	 *            <double> The Y coordinate of the center of the map image
	 * @param zoom
	 *            <int> The zoom level
	 * @param width
	 *            <int> The width of the image
	 * @param height
	 *            <int> The height of the image
	 */
	public abstract String getMapUrl(double centerX, double centerY, int zoom,
			int width, int height);

	/**
	 * Returns the maximum zoom level that can be shown in the map.
	 */
	abstract int getMaxZoomLevel();

	/**
	 * Returns the minimum zoom level that can be shown in the map.
	 */
	abstract int getMinZoomLevel();

	/**
	 * Returns the maximum latitude that can be shown in the map.
	 */
	abstract int getMaxLatitude();

	/**
	 * Returns the minimum latitude that can be shown in the map.
	 */
	abstract int getMinLatitude();

	/**
	 * Returns the maximum longitude that can be shown in the map.
	 */
	abstract int getMaxLongitude();

	/**
	 * Returns the minimum longitude that can be shown in the map.
	 */
	abstract int getMinLongitude();

	abstract int getZoomMultiplier();

	/**
	 * Example: bounds of -90..90 give 180, and -180..180 gives 360.
	 */
	int getLatitudeInterval() {
		return getMaxLatitude() - getMinLatitude();
	}

	int getLongitudeInterval() {
		return getMaxLongitude() - getMinLongitude();
	}

	/**
	 * res is 2 raised to (zoom - min zoom). Each level up halves the step. A zoom at or below the
	 * minimum leaves res at 1. Example: interval 360 at zoom 3 with min 0 gives 360 / 8 * 0.25 =
	 * 11.25 degrees.
	 */
	float getLongitudeStep(int zoom) {
		int longitudeInterval = getLongitudeInterval();
		float res = 1;
		for (int i = getMinZoomLevel(); i < zoom; i++) {
			res = res * 2;
		}
		return ((longitudeInterval / res) * SCROLL_MULTIPLIER);
	}

	float getLatitudeStep(int zoom) {
		int latitudeInterval = getLatitudeInterval();
		float res = 1;
		for (int i = getMinZoomLevel(); i < zoom; i++) {
			res = res * 2;
		}
		// Because res is a float, the division is not truncated. Example: OSM's interval of 170 at
		// zoom 2 gives 170 / 4 * 0.25 = 10.625 degrees.
		return ((latitudeInterval / res) * SCROLL_MULTIPLIER);
	}

	/**
	 * Returns the name of the map server.
	 */
	public abstract String getName();
	
	/**
	 * Returns the map system (= projection) of the server.
	 */
	public abstract String getSystem();

	/**
	 * Modifies the name of the map server (i.e. the String that will be kept
	 * into the file if the server is stored.
	 * 
	 * @param name
	 *            <String> The new name of the map server.
	 */
	public abstract void setName(String name);

	/**
	 * Returns the textual presentation of the map server. This presentation
	 * should be adequate to be stored into the history file.
	 */
	public abstract String toString(String separator);

}
