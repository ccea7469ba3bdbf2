package fi.weldania.mopsi.maps.wgsmaps;

/**
 * 
 * An implementation of a Google Static Map API server
 * 
 * 
 */
public class GoogleMapServer extends MapServerWgs  {

	/**
	 * The name of the map server.
	 */
	private String name = "Google Maps";

	/**
	 * The base URL of the map server.
	 */
	private String url;

	/**
	 * The name of the map system.
	 */
	public String system = "";

	/**
	 * Creates a new instance of GoogleMapServer.
	 */
	public GoogleMapServer() {
		// getMapUrl appends the whole query to this base.
		this.url = "http://maps.google.com/maps/api/staticmap";
	}

	/**
	 * Constructs a Google static map url depending on the geographic center,
	 * zoom level, width and height of the image.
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
	 * @return <String> The Google static map url for the specified parameters
	 */
	public String getMapUrl(double centerX, double centerY, int zoom, int width,
			int height) {
		String result = url;
		// The numbers are appended with Java's default double and int formatting, without URL
		// encoding.
		result = result
				+ "?"
				+ "center="
				+ centerX
				+ ","
				+ centerY
				+ "&zoom="
				+ zoom
				+ "&size="
				+ width
				+ "x"
				+ height
				+ "&maptype=roadmap"
				+ "&sensor=false" // no sensor is reported to the service
				+ "&format=gif";
		return result;
	}

	/**
	 * Returns the maximum latitude that can be shown in the map.
	 */
	public int getMaxLatitude() {
		return 90;
	}
	
	 /*
	 * Returns the maximum longitude that can be shown in the map.
	 */
	public int getMaxLongitude() {
		return 180;
	}

	public int getMaxZoomLevel() {
		// Zoom runs from 0 to 21 here. MapServerWgs derives its step sizes from these limits and
		// from the latitude and longitude bounds.
		return 21;
	}

	/**
	 * Returns the minimum latitude that can be shown in the map.
	 */
	public int getMinLatitude() {
		return -90;
	}
	
	/*
	 * Returns the minimum longitude that can be shown in the map.
	 */
	public int getMinLongitude() {
		return -180;
	}

	public int getMinZoomLevel() {
		return 0;
	}

	int getZoomMultiplier() {
		return 2;
	}

	public String getName() {
		return name;
	}

	public String getSystem() {
		return system;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Compares the instance of this MapServer to another one and returns true
	 * if they have the same properties.
	 */
	public boolean equals(Object mapServer) {
		// MapServerWgs does not override equals, so this is Object identity: only the same
		// instance compares equal.
		return super.equals(mapServer);
	}

	public String toString(String separator) {
		// The separator is ignored. The text is the name, as setName left it.
		return name;
	}
}
