/*
 * Holds one map server's settings as public fields: connection strings, coordinate system,
 * offsets, tile dimensions, zoom and cache width. The no-arg constructor sets every string to
 * empty and every number to zero. The other constructor copies its arguments in. toString(String)
 * writes the fields in a fixed order, each followed by the separator. equals compares only the
 * connection strings, https, system and the two offsets; tile size, zoom and cache width are
 * ignored.
 */
package fi.weldania.mopsi.maps;

public class MapServerImpl implements MapServer {
	public String name;

	public String url;

	public String parameters;

	public String password;

	public String userName;

	public String system;

	/**
	 * The initializer value true never survives construction, because both constructors assign
	 * https.
	 */
	public boolean https = true;

	public int xCorrection = 0;

	public int yCorrection = 0;

	public int coordWidth;

	public int coordHeight;

	public int zoom;

	public int cachewidth;

	/**
	 * Empty strings rather than null let equals call compareTo on every string field without
	 * failing.
	 */
	public MapServerImpl() {
		name = "";
		url = "";
		parameters = "";
		password = "";
		userName = "";
		https = false;
		xCorrection = 0;
		yCorrection = 0;
		system = "";
		coordWidth = 0;
		coordHeight = 0;
		zoom = 0;
		cachewidth = 0;
	}

	/**
	 * Height comes before width in the parameter list; keep that order when adding arguments, or
	 * the two values swap.
	 */
	public MapServerImpl(String name, String Url, String Parameters,
			String Password, String UserName, boolean Https, String system,
			int height, int width, int zoom, int XOffset, int YOffset,
			int cachewidth) {
		this.name = name;
		url = Url;
		parameters = Parameters;
		password = Password;
		userName = UserName;
		https = Https;
		this.system = system;
		coordWidth = width;
		coordHeight = height;
		this.zoom = zoom;
		xCorrection = XOffset;
		yCorrection = YOffset;
		this.cachewidth = cachewidth;
	}

	/**
	 * Lists every field by label, password included, in a different order from toString(String).
	 */
	public String toString() {
		return "Name: " + name + " Url: " + url + " Parametres: " + parameters
				+ " Password: " + password + " UserName: " + userName
				+ " Https: " + https + " system: " + system + " xOffset: "
				+ xCorrection + " yOffset: " + yCorrection + " height: "
				+ coordHeight + " width: " + coordWidth + " zoom: " + zoom
				+ " cachewidth: " + cachewidth;
	}

	/**
	 * Every field is followed by sep, including the last. Example: with sep ";" the text begins
	 * "name;url;" and ends with the cache width and ";".
	 */
	public String toString(String sep) {
		return name + sep + url + sep + parameters + sep + password + sep
				+ userName + sep + https + sep + system + sep + xCorrection
				+ sep + yCorrection + sep + coordHeight + sep + coordWidth
				+ sep + zoom + sep + cachewidth + sep;
	}

	/**
	 * Two servers that differ only in coordWidth, coordHeight, zoom or cachewidth are equal. A
	 * null string field on either side makes compareTo throw NullPointerException.
	 */
	public boolean equals(Object mapServer) {
		if (mapServer == null)
			return false;
		if (mapServer instanceof MapServerImpl) {
			MapServerImpl server = (MapServerImpl) mapServer;
			if (name.compareTo(server.name) != 0)
				return false;
			if (url.compareTo(server.url) != 0)
				return false;
			if (parameters.compareTo(server.parameters) != 0)
				return false;
			if (password.compareTo(server.password) != 0)
				return false;
			if (userName.compareTo(server.userName) != 0)
				return false;
			if (https != server.https)
				return false;
			if (system.compareTo(server.system) != 0)
				return false;
			if (xCorrection != server.xCorrection)
				return false;
			if (yCorrection != server.yCorrection)
				return false;
			return true;
		} else
			return false;
	}

	public String getSystem() {
		return system;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
