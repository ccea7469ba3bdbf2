/*
 * Holds the app's shared values: server addresses, time spans in milliseconds, colour codes, UI
 * and dialog texts, server status replies and the names of server call types. All are public
 * statics read directly by other classes. The four server addresses start from built-in defaults
 * and can be moved together at run time by setMainServer; every other value is final.
 */
package fi.weldania.mopsi.resources;

public class Constants {
	/**
	 * These fields are not final: setMainServer reassigns them at run time.
	 */
	public static String MAIN_SERVER = "http://server.example/paikka/";
	/**
	 * Ends in "mobile/server.php" appended to MAIN_SERVER, the same shape setMainServer rebuilds.
	 */
	public static String MAIN_JSON_SERVER = "http://server.example/paikka/mobile/server.php";
	/**
	 * Final and not derived from MAIN_SERVER, so setMainServer leaves this address unchanged.
	 */
	public static final String MOBILESEARCH_SERVICE = "http://server.example/mopsi/mopsiSearch/mbSearch.php";
	
	/**
	 * Built from MAIN_SERVER, when the class is initialized and again by setMainServer.
	 */
	public static String OSM_MAP_SERVICE = new StringBuffer(MAIN_SERVER).append("osm2/").toString();
	/**
	 * Evaluated after MAIN_SERVER in declaration order, so it sees the default main server.
	 */
	public static String DOWNLOAD_SERVICE = new StringBuffer(MAIN_SERVER).append("/web/mobile/").toString();

	/**
	 * Points the JSON calls, the photo upload, the map images and the download link at the
	 * given main server, such as "http://server.example/paikka/".
	 */
	public static void setMainServer(String mainServer) {
		// Each derived address below is built from the parameter rather than re-reading
		// MAIN_SERVER, so the order of these assignments does not matter.
		MAIN_SERVER = mainServer;
		MAIN_JSON_SERVER = new StringBuffer(mainServer).append("mobile/server.php").toString();
		OSM_MAP_SERVICE = new StringBuffer(mainServer).append("osm2/").toString();
		DOWNLOAD_SERVICE = new StringBuffer(mainServer).append("/web/mobile/").toString();
	}

	/**
	 * NOT_LOGGED and CONNECTION_FAIL are distinct long codes, 0 and -2, so they can be told apart
	 * from each other.
	 */
	public static final long NOT_LOGGED = 0;
	public static final long CONNECTION_FAIL = -2;
	/**
	 * 60 * 1000 is computed in int and widened; ONE_HOUR and ONE_DAY then multiply longs, giving
	 * 3,600,000 and 86,400,000.
	 */
	public static final long ONE_MINUTE = 60 * 1000;
	public static final long ONE_HOUR = 60 * ONE_MINUTE;
	public static final long ONE_DAY = 24 * ONE_HOUR;
	public static final long ONE_SECOND = 1000;

	// Colors
	public static final int COLOR_BLACK = 0;
	/**
	 * Colour codes run 0 to 5 with no gaps or repeats.
	 */
	public static final int COLOR_YELLOW = 1;
	public static final int COLOR_WHITE = 2;
	public static final int COLOR_IDONTKNOWWHATHISIS = 3;
	public static final int COLOR_ORANGE = 4;
	public static final int COLOR_RED = 5;

	public final static int MINIMUM_ROUTE_SIZE = 4;
	public final static int THUMBNAIL_SIZE = 64;
	public final static int LONG_ALERT = 5000;
	/**
	 * NMEA sentences separate their fields with commas, so splitting on this yields the fields in
	 * order.
	 */
	public final static String NMEA_DELIMITER = ",";
	public final static String TRACKING_LABEL = "Tracking";
	public final static String TRACKING_INACTIVE_TEXT = "Tracking not active";
	public final static String TRACKING_ACTIVE_TEXT = "Tracking active";
	public final static String TRACKING_STARTING_TEXT = "Tracking starting...";
	public final static String TRACKING_GPS_WAITING_TEXT = "Waiting for GPS...";
	public final static String TRACKING_TEXT_TIME_SPEED_DELIMITER = " / ";
	public final static String TRACKING_TEXT_DELIMITER = ", ";
	public final static String LOCATION_INACTIVE_LABEL = "Location";
	public final static String LOCATION_FIXED_LABEL = "Fixed Location";
	public final static String LOCATION_ACTIVE_LABEL = "Current Location";
	public final static String IMAGE_ITEM_LABEL_PHOTO = "Photo";
	public final static String IMAGE_ITEM_LABEL_PHOTO_SENT = "Photo - sent";
	public final static String TRACKING_FINISHED = "Tracking finished";

	public final static String INVALID_COORDINATES = "No coordinates available";

	// Dialog messages
	public final static String PUBLISH_OR_NOT = "Publish or not";
	public final static String NOT_LOGIN = "You are not logged in";
	public final static String GPS_MISSING = "GPS signal is missing";
	public final static String PUBLISH_PHOTO_STRING = "Publish this photo outside Mopsi services too?";
	public final static String NOT_LOGIN_STRING = "Please log in first";
	public final static String GPS_MISSING_STRING = "Click YES to select your location or NO to decide later.";
	public final static String PUBLISH_ROUTE_STRING = "Publish this route outside Mopsi services too?";

	public final static long PRESS_DELAY = 500;

	// Server connection status
	public final static String STATUS_OK = "OK";
	public final static String STATUS_FAIL = "FAIL";
	/**
	 * The name is kept as spelled; the value sent or compared is "FINISHED".
	 */
	public final static String STATUS_FINSIHED = "FINISHED";
	public final static String STATUS_PHOTO_EXISTED = "PHOTO_EXISTED";
	public final static String STATUS_PHOTO_NONEXISTED = "PHOTO_NONEXISTED";

	// Server call types
	public final static String LOGIN_TYPE = "user_login";
	public final static String REGISTER_TYPE = "user_register";
	public final static String USER_LOCATION_TYPE = "user_location";
	public final static String TRACK_POINT_TYPE = "track_point";
	public final static String TRACK_POINT_ARRAY_TYPE = "track_point_array";
	public final static String MAP_SERVERS_TYPE = "get_map_info";
	public final static String IMAGE_GALLERY_TYPE = "get_my_photo";
	public final static String FRIENDS_LIST_TYPE = "get_friends_list";
	public final static String RECEIVE_MSG_TYPE = "receive_msg";
	public final static String SHARE_LOCATION_TYPE = "update_user_time";
	public final static String PHOTO_DESCRIPTION_TYPE = "get_desc_recom";
	public final static String RECOMMENDATION_TYPE = "get_serv_recom";
	public final static String APP_VERSION_TYPE = "get_app_version";
	public final static String USER_ICON_LINK_TYPE = "get_user_icon_link";
	public final static String RESIZED_IMAGE_TYPE = "get_image_thumb";
	public final static String TRACKING_FLAG_TYPE = "tracking_flag";
	public final static String MOPSI_SEARCH_TYPE = "mobile_search";
	public final static String UPLOAD_PHOTO_TYPE = "upload_photo";
	public final static String SEND_MSG_TYPE = "send_msg";
	public final static String MSG_HISTORY_TYPE = "message_history";
	/**
	 * Typed Object, unlike the other call types, so code needing a String must cast it; equals and
	 * concatenation still work on the string value.
	 */
	public final static Object RATE_SERVICE_TYPE = "rate_service";
	public final static Object RATE_PHOTO_TYPE = "rate_photo";
	public final static String QUERY_PHOTO_ID_TYPE = "query_photo_id";
	public final static String PHOTO_TYPE = "photo";
	public final static String ROUTE_TYPE = "route";

	public final static String BUS_TYPE = "get_nearest_bus_new";
	public final static String PLACEMARKER_TYPE_BUS = "placemarker_bus";

	public final static String SEARCH_HISTORY_TYPE = "search_history";
}
