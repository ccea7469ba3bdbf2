/*
 * Sends JSON requests to one main server and turns the replies into app objects, controller calls
 * or return values. Most public methods build a JSONObject holding a request_type and its fields,
 * post it as a "param=" body through HttpUtil.doPost, and then read the reply with org.json.me.
 * The image and map methods instead fetch raw bytes over HTTP or HTTPS and build lcdui Images from
 * them. All methods are static, and the only shared state they write is the static
 * UserInfo.SERVER_TIME, set while parsing the friends list. Failures are mostly caught and logged,
 * and callers learn of them through a false, zero, null or empty return value.
 */
package fi.weldania.mopsi.connection;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.data.BusLine;
import fi.weldania.mopsi.data.BusStop;
import fi.weldania.mopsi.data.ChatMessage;
import fi.weldania.mopsi.data.GalleryInfoListener;
import fi.weldania.mopsi.data.Result;
import fi.weldania.mopsi.data.ServerImageInfo;
import fi.weldania.mopsi.data.UserInfo;
import fi.weldania.mopsi.gps.GpsPosition;
import fi.weldania.mopsi.maps.MapImage;
import fi.weldania.mopsi.maps.MapServer;
import fi.weldania.mopsi.maps.MapServerImpl;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.ImageUtil;
import fi.weldania.mopsi.util.StringUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * This class is responsible for all interactions with Mopsi
 */
public class MopsiInternetUtility {
    
    /**
     * Passed both to progress.init and to HttpMultipartRequest, so the progress bar and the
     * multipart sender work with the same segment count.
     */
    private static final int DEFAULT_SEGMENTS = 10;

    /**
     * Each JSON request is posted as a single form field named param that holds the JSON text.
     */
    private static final String PARAM = "param=";
    
    /**
     * Load the user's friends list (and the messages, if there are any)
     * 
     * @param userId load the friends of this user
     * @param duration duration sent along with the request
     */
    public static void loadFriendsList(long userId, int duration) {
        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = new JSONObject();
        // If building the request throws, the handler is called but the method goes on and posts
        // whatever was added so far.
        try {
            request.accumulate("request_type", "get_friends_list");
            request.accumulate("userid", new Long(userId));
            request.accumulate("duration", new Integer(duration));
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "loadFriendsList");
        }

        String query = PARAM + request.toString();
        // friendsReceiveFinished runs only after every friend has been passed to the friends
        // controller. Messages are fetched only when the own-user record reports a non-zero
        // message count. A network or parse failure skips both steps and is only logged.
        try {
            String response = HttpUtil.doPost(url, query);
            int msgCount = parseFriendList(response);
            Controller.getInstance().getFriendsController().friendsReceiveFinished();
            if (msgCount != 0)
                loadMessage(userId); // load the messages as well
        }
        catch (Exception e) {
            Debugger.log("loadFriendsList: " + e.toString());
        }
    }

    /**
     * Returns the "message" count from the "me" object and turns each entry of "friends" into a
     * new UserInfo. A missing key throws JSONException out of the method, so friends already
     * handed to the controller stay and the remaining entries are dropped.
     */
    private static int parseFriendList(String response) throws JSONException {
        JSONObject jResponse = new JSONObject(response);
        JSONObject me = jResponse.getJSONObject("me");
        JSONArray friends = jResponse.getJSONArray("friends");
        int msgCount = me.getInt("message");
        long serverTime = jResponse.getLong("server_time");
        // Written into a static field shared across UserInfo instances once per reply, before any
        // friend entry is parsed.
        UserInfo.SERVER_TIME = serverTime;
        for (int i = 0; i < friends.length(); i++) {
            JSONObject user = friends.getJSONObject(i);
            UserInfo userInfo = new UserInfo();

            userInfo.setUsername(user.getString("name"));
            userInfo.setUserID(user.getLong("id"));
            userInfo.setLocation(user.getDouble("latitude"), user.getDouble("longitude"));
            userInfo.getUserPositionInfo().setLoginTime(user.getLong("loginTime"));
            // The address is stored with a leading '@', so "Street 1" becomes "@Street 1".
            userInfo.getUserPositionInfo().setAddress('@' + user.getString("address"));
            userInfo.getUserPositionInfo().setLocationTime(user.getLong("locationTime"));
            userInfo.getGallery().setPicCount(user.getInt("photoNumber"));
            userInfo.getRouteGallery().setPicCount(user.getInt("routeNumber"));
            userInfo.setOnline(user.getBoolean("online"));
            // Each friend's alert state is worked out against this device's current coordinates at
            // the time of parsing.
            userInfo.updateAlert(Controller.getInstance().getGpsController().getCurrentCoordinates());
            // An entry carrying the logged-in user's id is not listed as a friend. Only its photo
            // and route counts are copied into the stored own UserInfo.
            if (Controller.getInstance().getDataController().getUserID() != userInfo.getUserID()) {
                Controller.getInstance().getFriendsController().friendItemReceived(userInfo);
            }
            else {
                Controller.getInstance().getDataController().getUserInfo().getGallery().setPicCount(userInfo.getGallery() .getPicCount()); 
                Controller.getInstance().getDataController().getUserInfo().getRouteGallery().setPicCount(userInfo.getRouteGallery().getPicCount());
            }
        }
        return msgCount;
    }

    /**
     * Send a message to the recipient
     * 
     * @param message message content and recipient's information
     */
    public static boolean sendMessage(ChatMessage message) {
        // A null message returns true without any request.
        if (message == null)
            return true;

        String response = "";
        String status = "";
        // true only when the reply's status is exactly "OK". A network error, an unparsable reply
        // or a missing status gives false.
        try {
            String query = PARAM + message.toJSONString();
            response = HttpUtil.doPost(Constants.MAIN_JSON_SERVER, query);

            JSONObject jResponse = new JSONObject(response);
            status = jResponse.getString("status");
        }
        catch (Exception e) {
            Debugger.log("sendMessage: " + e.toString());
            return false;
        }

        if (status.compareTo("OK") == 0)
            return true;
        return false;
    }
    
    /**
     * Passes the sound flag through unchanged: true when messages are newly received and false
     * when history is loaded. A reply without a "messages" array is reported once and delivers
     * nothing.
     */
    private static void parseMessageList(String response, boolean sound) {
        try {
            JSONObject jResponse = new JSONObject(response);
            JSONArray messages = jResponse.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                // Each message has its own try, so one malformed entry is reported and skipped
                // while the others are still delivered.
                try {
                    ChatMessage message = new ChatMessage();
                    JSONObject msg = messages.getJSONObject(i);
                    message.setMessage(msg.getString("content"));
                    message.setSendUserID(msg.getLong("senderId"));
                    message.setSendUserName(msg.getString("senderName"));
                    // sendTime is read as seconds and stored as milliseconds, so 1700 becomes
                    // 1700000.
                    message.setTime(msg.getLong("sendTime") * 1000);
                    message.setRecvUserID(msg.getLong("receiverId"));
                    message.setRecvUserName(msg.getString("receiverName"));
                    Controller.getInstance().getFriendsController().messageReceived(message, sound);
                }
                catch (JSONException e) {
                    ExceptionHandler.handleException(e, "parseMessageList");
                }
            }
        }
        catch (JSONException e) {
            ExceptionHandler.handleException(e, "parseMessageList");
        }        
    }

    /**
     * Check whether there are new messages for given userid
     * 
     * @param userId we receive the messages for this user
     */
    private static void loadMessage(long userId) {
        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = new JSONObject();
        try {
            request.accumulate("request_type", "receive_msg");
            request.accumulate("userid", new Long(userId));
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "loadMessage");
        }

        String query = PARAM + request.toString();
        try {
            // Messages fetched here are delivered with sound enabled, and failures are only
            // logged.
            String response = HttpUtil.doPost(url, query);
            parseMessageList(response, true);
        }
        catch (Exception e) {
            Debugger.log("loadMessage: " + e.toString());
        }
    }
    
    /**
     * Load message history
     * 
     * @param userId my userid
     * @param receiverID a chat with this friend
     * @param limit limit number of messages
     * @param timestamp messages before this time
     * @return true if message load successful; else false
     */
    public static boolean loadMessageHistory(long userId, long receiverID, int limit, long timestamp) {
        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = new JSONObject();
        try {
            request.accumulate("request_type", "message_history");
            request.accumulate("userid", new Long(userId));
            request.accumulate("receiverid", new Long(receiverID));
            request.accumulate("limit", new Integer(limit));
            request.accumulate("timestamp", new Long(timestamp));
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "loadMessage");
        }

        String query = PARAM + request.toString();
        // true means only that the post returned. parseMessageList catches its own JSON errors, so
        // a malformed reply still yields true with no messages delivered.
        try {
            String response = HttpUtil.doPost(url, query);
            parseMessageList(response, false);
            return true;
        }
        catch (Exception e) {
            Debugger.log("loadMessage: " + e.toString());
        }
        return false;
    }

    /**
     * Asks the server whether a photo id exists. The result is true only when the reply status is
     * "PHOTO_EXISTED", and a failed request returns false.
     */
    public static boolean queryByPhotoId(String id) {
        String response = "";
        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = new JSONObject();
        try {
            request.accumulate("request_type", "query_photo_id");
            request.accumulate("photoid", id);
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "queryPhotoId");
        }
        String status = "PHOTO_NONEXISTED";
        String query = PARAM + request.toString();
        try {
            response = HttpUtil.doPost(url, query);
            JSONObject jResponse = new JSONObject(response);
            status = jResponse.getString("status");
        }
        catch (Exception ex) {
            Debugger.log("QUERY_PHOTO_ID: " + ex.toString() + " " + ex.getMessage());
            Debugger.log("response: " + response);
            return false;
        }
        // Compared ignoring case, so "photo_existed" also counts as existing. Any other status
        // gives false.
        if (status.equalsIgnoreCase("PHOTO_EXISTED"))
            return true;
        return false;
    }

    /**
     * Upload an image to the main JSON server.
     * 
     * @param rawImage  the raw image (usually PNG)
     * @param params the params of the image that can be sent along
     * @param progress a progress bar
     * @return false if the upload or the response handling failed; else true (also when the server reports an error)
     */
    public static boolean sendImage(byte[] rawImage, Hashtable params, IProgress progress) {
        // The progress bar is initialised before anything else, so it is set up even when building
        // or sending the request fails later.
        progress.init(DEFAULT_SEGMENTS);
        String response = "";
        try {
            // Create the JSON
            JSONObject request = new JSONObject();
            // Enumeration of the hashtable
            Enumeration keys = params.keys();
            // request_type is added first, then every entry of params. Values must be Strings or
            // the cast throws ClassCastException, which the catch turns into false. accumulate
            // turns a key given twice, such as a request_type inside params, into a JSON array.
            request.accumulate("request_type", "upload_photo");
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = (String) params.get(key);
                request.accumulate(key, value);
            }
            // Add the JSON to the hashtable to send to the server
            Hashtable hRequest = new Hashtable();
            // Unlike the other requests, the JSON travels as a form field named param inside a
            // multipart body next to the file part, not as a "param=" string.
            hRequest.put("param", request.toString());
            // Send the image to the server
            HttpMultipartRequest req = new HttpMultipartRequest(Constants.MAIN_JSON_SERVER, hRequest, "Photo", "Imageo.png", "image/png", rawImage, DEFAULT_SEGMENTS, progress);
            // Read the response from the server
            response = new String(req.send());
        }
        catch (Exception e) {
            Debugger.log("SendImage: " + e.toString() + " " + e.getMessage());
            return false;
        }
        // Debug
        Debugger.log("Image upload response: " + response);
        // Process JSON response to check if the photo was uploaded successfully
        try {
            JSONObject jResponse = new JSONObject(response);
            String status = jResponse.getString("status");
            // An OK status finishes the progress bar. Any other status shows the server's message
            // in an alert and sets the progress text to a failure, so false stays reserved for
            // transport or parse failures.
            if (status.compareTo("OK") == 0) {
                // Show as finished
                progress.finish();
                return true;
            }
            ScreenFactory.getInstance().showAlert("Error", jResponse.getString("message"), Constants.LONG_ALERT);
            Debugger.log("sendImage():Fail");
            progress.setStatusString("Upload Failed.");
            return true;
        }
        catch (Exception ex) {
            Debugger.log("sendImage:" + ex.toString());
            Debugger.log("response:" + response);
            return false;
        }
    }

    /**
     * Fetches the map server settings for appName and appends one MapServerImpl to mapSett. The
     * element is appended only after every field has parsed, so a missing field or a non-numeric
     * offset gives false and adds nothing.
     */
    public static boolean getMapServers(String appName, Vector mapSett) {
        String response = "";
        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = new JSONObject();
        try {
            request.accumulate("request_type", "get_map_info");
            request.accumulate("app", appName);
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "getMapServers");
        }
        String query = PARAM + request.toString();
        try {
            response = HttpUtil.doPost(url, query);
            JSONObject jResponse = new JSONObject(response);
            MapServerImpl sett = new MapServerImpl();
            sett.name = jResponse.getString("name");
            sett.url = jResponse.getString("url");
            sett.parameters = jResponse.getString("parameters");
            // Only the first character decides: "1" or "10" mean HTTPS, while "0" or "true" do
            // not. An empty string makes charAt throw, which gives false.
            if (jResponse.getString("https").charAt(0) == '1')
                sett.https = true;
            else
                sett.https = false;
            sett.userName = jResponse.getString("username");
            sett.password = jResponse.getString("password");
            sett.system = jResponse.getString("system");
            // Offsets arrive as strings and are parsed as ints, so "-3" becomes -3 and "3.5"
            // throws.
            sett.xCorrection = Integer.parseInt(jResponse.getString("xoffset"));
            sett.yCorrection = Integer.parseInt(jResponse.getString("yoffset"));
            mapSett.addElement(sett);
            Debugger.log(sett.toString());
        }
        catch (Exception ex) {
            Debugger.log("CHECK_MAP_SERVER: " + ex.toString() + " " + ex.getMessage());
            Debugger.log("response: " + response);
            return false;
        }
        if (response.length() > 0)
            return true;
        return false;
    }

    public static boolean getAddress(PositionPacket position) {
        // A position of exactly 0,0 is treated as having no fix and returns true without any
        // request.
        if (position.getLatitude() == 0 && position.getLongitude() == 0)
            return true;
        boolean success = true;
        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = new JSONObject();
        try {
            request.accumulate("request_type", "user_location");
            request.accumulate("lat", new Double(position.getLatitude()));
            request.accumulate("lon", new Double(position.getLongitude()));
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "getAddress");
        }
        String query = PARAM + request.toString();
        try {
            String response = HttpUtil.doPost(url, query);
            // An empty reply gives false. A parse error or a missing "address" key is logged and
            // also gives false, and in that case the packet's address is left unchanged.
            if (response.length() == 0)
                return false;
            JSONObject jResponse = new JSONObject(response);
            String addr = jResponse.getString("address");
            Debugger.log("Address is: " + addr);
            position.setAddress(addr);
        }
        catch (Exception e) {
            Debugger.log("Get Address: " + e.toString());
            success = false;
        }
        return success;
    }

    /**
     * Posts one track point built by getJsonTrackPointRequest with request_type track_point.
     * Success means only that the post returned a non-empty body, because the reply itself is
     * never parsed.
     */
    public static boolean logTrackingPoint(PositionPacket position, String id, boolean extra) {
        boolean success = true;
        Debugger.log("logTrackingPoint " + position.getTimestamp());
        // Wall-clock time of this call as H:M:S without zero padding, such as 9:5:3, used only in
        // log lines.
        String time = "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ":" + Calendar.getInstance().get(Calendar.MINUTE) + ":" + Calendar.getInstance().get(Calendar.SECOND);
        Debugger.log("Logging time: " + time);

        // Exactly 0,0 counts as having no fix and returns true without sending anything.
        if (position.getLatitude() == 0 && position.getLongitude() == 0)
            return true;
        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = getJsonTrackPointRequest(position, extra);
        try {
            // request_type is added after the point fields, so it sits in the same object as them.
            request.accumulate("request_type", "track_point");
        }
        catch (JSONException e) {
        }
        String query = PARAM + request.toString();
        try {
            String response = HttpUtil.doPost(url, query);
            if (response.length() == 0) {
                Debugger.log("Success false " + time);
                return false;
            }
        }
        catch (IOException e) {
            Debugger.log("Get Address: " + e.toString());
            success = false;
        }

        Debugger.log("Success " + success + " " + time);
        return success;
    }

    /**
     * Builds the JSON fields for one position: the logged-in user's id, latitude, longitude,
     * millisecond timestamp, altitude, and a year-month-day date in the device's default time
     * zone. Both single-point and batch logging use it, so both send the same set of fields.
     */
    private static JSONObject getJsonTrackPointRequest(PositionPacket position, boolean extra) {
        JSONObject request = new JSONObject();
        Calendar calendar = Calendar.getInstance();
        long timestamp = position.getTimestamp();
        calendar.setTime(new Date(timestamp));
        // Calendar months start at 0, hence the +1. Parts are not zero-padded, so month index 2
        // and day 9 give "-3-9" at the end.
        String date = "" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
        try {
            request.accumulate("Id", new Long(Controller.getInstance().getDataController().getUserID()));
            request.accumulate("Latitude", new Double(position.getLatitude()));
            request.accumulate("Longitude", new Double(position.getLongitude()));
            request.accumulate("Timestamp", new Long(timestamp));
            request.accumulate("Date", date);
            request.accumulate("Altitude", new Double(position.getAltitude()));
            // When extra is set the position must be a GpsPosition, or the cast throws
            // ClassCastException, which this method does not catch. The GGA, GSA, RMC and VTG
            // sentences are added as strings and the GSV sentences as an array.
            if (extra) {
                GpsPosition location = (GpsPosition) position;
                request.accumulate("GPGGA", location.getGgaData().getSentence());
                request.accumulate("GPGSA", location.getGsaData().getSentence());
                request.accumulate("GPRMC", location.getRmcData().getSentence());
                request.accumulate("GPVTG", location.getVtgData().getSentence());
                request.accumulate("GPGSV", new JSONArray(location.getGsvData().getSentencesVector()));

            }
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "getAddress");
        }
        return request;
    }

    /**
     * Sends all positions in one track_point_array request whose locations array holds one object
     * per position, in Vector order. There is no 0,0 check here, so such positions are sent too.
     * An empty Vector still posts an empty array. As with a single point, success means only a
     * non-empty reply body.
     */
    public static boolean logTrackingArray(Vector locations, boolean extra) {
        boolean success = true;
        String time = "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ":" + Calendar.getInstance().get(Calendar.MINUTE) + ":" + Calendar.getInstance().get(Calendar.SECOND);
        Debugger.log("Logging time: " + time);

        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = new JSONObject();
        JSONArray jLocations = new JSONArray();
        for (int i = 0; i < locations.size(); i++) {
            PositionPacket position = (PositionPacket) locations.elementAt(i);
            Debugger.log("logTrackingArray " + position.getTimestamp());

            JSONObject jPosition = getJsonTrackPointRequest(position, extra);
            jLocations.put(jPosition);
        }
        try {
            request.accumulate("request_type", "track_point_array");
            request.accumulate("locations", jLocations);
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "logTrackingArray");
        }

        String query = PARAM + request.toString();
        try {
            String response = HttpUtil.doPost(url, query);
            if (response.length() == 0) {
                Debugger.log("Success false " + time);
                return false;
            }
        }
        catch (IOException e) {
            Debugger.log("Get Address: " + e.toString());
            success = false;
        }

        Debugger.log("Success " + success + " " + time);
        return success;
    }

    /**
     * Log in or register a user at the main JSON server.
     * 
     * @param userName user name
     * @param password the password
     * @param type the request type (login or register)
     * @return the user id returned by the server; -2 in error
     */
    public static long loginRegisterUser(String userName, String password, String type) {
        String response = "";
        // Starts as the failure code, and every caught error returns that same value.
        long userID = Constants.CONNECTION_FAIL;
        try {
            // Parameters
            JSONObject request = new JSONObject();
            request.accumulate("request_type", type);
            request.accumulate("username", userName);
            request.accumulate("password", password);
            // Compose the parameter string
            String query = PARAM + request.toString();
            // Send the request
            response = HttpUtil.doPost(Constants.MAIN_JSON_SERVER, query);
            // Process JSON response
            try {
                // The reply's message field carries the user id. It is read as a long before the
                // status is checked, so a reply whose message is text gives the failure code with
                // no alert.
                JSONObject jResponse = new JSONObject(response);
                String status = jResponse.getString("status");
                userID = jResponse.getLong("message");
                // Only an OK status with a non-negative id creates a UserInfo and stores it in the
                // data controller, before the photo and route counts are set on it. Otherwise the
                // server's "error" text is shown and the parsed id is still returned.
                if (status.compareTo("OK") == 0 && userID >= 0) {
                    UserInfo userInfo = new UserInfo();
                    userInfo.setUserID(userID);
                    Controller.getInstance().getDataController().setUserInfo(userInfo);
                    userInfo.getGallery().setPicCount(jResponse.getInt("photoNumber"));
                    userInfo.getRouteGallery().setPicCount(jResponse.getInt("routeNumber"));
                }
                else
                    ScreenFactory.getInstance().showAlert("Error", jResponse.getString("error"), Constants.LONG_ALERT);
            }
            catch (Exception ex) {
                Debugger.log("loginRegisterUser:" + ex.toString());
                Debugger.log("response:" + response);
                return Constants.CONNECTION_FAIL;
            }
        }
        catch (Exception e) {
            Debugger.log("loginUser: " + e.toString());
            return Constants.CONNECTION_FAIL;
        }
        return userID;
    }

    /**
     * Runs a keyword search around location and returns one Result per entry of "recommendations",
     * in reply order, using the array index as the Result's position. If an entry lacks a field
     * the loop stops there, and the entries parsed before it are still returned.
     */
    public static Vector getResult(PositionPacket location, String keyword, String option) {
        String response = "";
        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = new JSONObject();
        try {
            request.accumulate("request_type", "mobile_search");
            request.accumulate("lat", new Double(location.getLatitude()));
            request.accumulate("lon", new Double(location.getLongitude()));
            request.accumulate("keyword", keyword);
            request.accumulate("option", option);
            request.accumulate("userid", new Long(Controller.getInstance().getDataController().getUserID()));
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "getRecommendation");
        }
        String query = PARAM + request.toString();
        Vector searchResults = new Vector();
        try {
            response = HttpUtil.doPost(url, query);
            JSONObject jResponse = new JSONObject(response);
            JSONArray jResults = jResponse.getJSONArray("recommendations");
           
            for (int i = 0; i < jResults.length(); i++) {
                JSONObject jResult = jResults.getJSONObject(i);
                String name = jResult.getString("name");
                // Distance is always "0" and commune is always empty. The two info fields depend
                // on color: green carries tel and keywords, yellow carries date and author, and
                // any other color leaves both empty.
                String distance = "0";
                String lat = jResult.getString("lat");
                String lon = jResult.getString("lon");
                String address = jResult.getString("address");
                String commune = "";
                String link = jResult.getString("url");
                String color = jResult.getString("color");
                String info1 = "";
                String info2 = "";
                if (color.compareTo("green") == 0) {
                    info1 = jResult.getString("tel");
                    info2 = jResult.getString("keywords");
                }
                if (color.compareTo("yellow") == 0) {
                    info1 = jResult.getString("date");
                    info2 = jResult.getString("author");
                }
                String timestamp = jResult.getString("timestamp");
                Result result = new Result(name, distance, lat, lon, address, commune, link, info1, info2, color, timestamp, i);
                if (color.compareTo("yellow") == 0)
                    result.setId(jResult.getLong("id"));
                else
                    result.setId(jResult.getLong("id"));
                searchResults.addElement(result);
            }
        }
        catch (Exception e) {
            Debugger.log("GET_RESULTS: " + e.toString());
            Debugger.log("response: " + response);
            ExceptionHandler.handleException(e, "getRecommendation");
        }
        return searchResults;
    }

    /**
     * Check the latest version
     * @param appName the application name (unique)
     * @return true if the version is lower; false if the version is up-to-date
     */
    public static boolean checkLatestVersion(String appName) {
        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = new JSONObject();
        try {
            request.accumulate("request_type", "get_app_version");
            request.accumulate("app", appName);
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "loadMessage");
        }

        String query = PARAM + request.toString();
        try {
            String response = HttpUtil.doPost(url, query);
            JSONObject jResponse = new JSONObject(response);
            // The reply is keyed by the app name itself, so the value read is the latest version
            // string for this app.
            String version = jResponse.getString(appName);
            // Versions are compared number by number: a local "1.10" against a server "1.9" is
            // newer, so no update is reported; a missing number counts as 0.
            String[] local = StringUtil.split(ScreenFactory.getInstance().getVersion(), '.');
            String[] latest = StringUtil.split(version, '.');
            // diff stays 0 while the numbers match, and the loop stops at the first difference. A
            // local 1.2 against a latest 1.2.1 gives 0, 0, then 0 - 1 = -1, so an update is
            // reported.
            int diff = 0;
            for (int i = 0; diff == 0 && i < Math.max(local.length, latest.length); i++) {
                diff = (i < local.length ? Integer.parseInt(local[i]) : 0) - (i < latest.length ? Integer.parseInt(latest[i]) : 0);
            }
            // An equal or newer local version means no update. A non-numeric part makes parseInt
            // throw, and the catch then returns false, as it does for any network error.
            if (diff >= 0)
                return false;
            return true;
        }
        catch (Exception e) {
            Debugger.log("checkLatestVersion: " + e.toString());
        }
        return false;
    }

    /**
     * Load a thumbnail picture of the user
     * 
     * @param userID load image for this user
     * @param width width of the thumbnail
     * @param height height of the thumbnail
     * @return loaded image, null if not found
     */
    public static Image loadThumbnailPicture(long userID, int width, int height) {
        // null is returned only when the link request or its parsing fails. Once a link is
        // received, getResizedImage downloads and scales it in a second request and returns a
        // blank or error image instead of null.
        Image picData = null;
        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = new JSONObject();
        try {
            request.accumulate("request_type", "get_user_icon_link");
            request.accumulate("userid", new Long(userID));
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "loadMessage");
        }

        String query = PARAM + request.toString();
        try {
            String response = HttpUtil.doPost(url, query);
            JSONObject jResponse = new JSONObject(response);
            String iconlink = jResponse.getString("iconlink");
            picData = getResizedImage(iconlink, width, height);
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex, "UserInfo: userLoggedIn - problem retrieving the user's picture");
        }
        return picData;
    }

    /**
     * Load an image from the given link and scale it to the given size;
     * in error an image with an error text is returned
     */
    public static Image getResizedImage(String link, int width, int height) {
        // Downloads link, decodes it and scales it with ImageUtil.createThumbnail. When the
        // download gives null bytes, a blank mutable image of the requested size is returned
        // instead.
        System.out.println(link);
        Image image = null;
        byte[] rawImage = null;
        try {
            rawImage = HttpUtil.loadHttpFile(link);
            if (rawImage != null) {
                image = Image.createImage(rawImage, 0, rawImage.length);
                image = ImageUtil.createThumbnail(image, width, height);
            } else
                image = Image.createImage(width, height);
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e, "getResultImage " + link);
            // The bytes are logged as text when they could not be decoded as an image, which shows
            // what the server sent.
            if (rawImage != null) {
                String s = new String(rawImage);
                Debugger.log(s);
            }

            // The fallback is a white image of the requested size with black "Error loading image"
            // text at its top-left corner, so callers get an Image rather than null.
            Image error = Image.createImage(width, height);
            Graphics g = error.getGraphics();
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, width, height);
            g.setColor(0, 0, 0);
            g.drawString("Error loading image", 0, 0, Graphics.TOP | Graphics.LEFT);
            return error;
        }
        return image;
    }

    /**
     * Send the tracking flag to the server
     * 
     * @param userID user ID for this tracking; needed for notifications
     * @param flag "start" is sent to let the server know a tracking starts ; "stop" is sent at the end of the tracking
     * 
     * @return true if the flag was sent; false in error
     */
    public static boolean sendTrackingFlag(long userID, String flag) {
        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = new JSONObject();
        // Unlike most requests here, a failure to build the JSON returns false at once instead of
        // posting.
        try {
            request.accumulate("request_type", "tracking_flag");
            request.accumulate("userid", new Long(userID));
            request.accumulate("flag", flag);
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "sendTrackingFlag");
            return false;
        }
        String query = PARAM + request.toString();
        try {
            String response = HttpUtil.doPost(url, query);
            // status and message are both required, and a reply missing either is treated as an
            // error. A non-OK status shows message in an alert but still returns true. An OK reply
            // to the "stop" flag notifies the tracking controller, and an OK reply to any other
            // flag does nothing further.
            JSONObject jResponse = new JSONObject(response);
            String status = jResponse.getString("status");
            String message = jResponse.getString("message");
            if (status.compareTo("OK") != 0)
                ScreenFactory.getInstance().showAlert("Error", message, Constants.LONG_ALERT);
            else if (flag.compareTo("stop") == 0)
                Controller.getInstance().getTrackingController().facebookSucceded();
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex, "SendTrackingFlag");
            return false;
        }

        return true;
    }

    /**
     * Send a request to the server in order to make the current location visible to others
     * 
     * @param userID user id is required since we could be using a non-dedicated thread
     * @param latitude exact position where the user is
     * @param longitude exact position where the user is
     * @return true if request successfully processed; false in error
     */
    public static boolean shareLocation(long userID, double latitude, double longitude) {
        // Posts the coordinates with request_type update_user_time. The result is true only for a
        // status of exactly "OK", and false for any other status or failure.
        JSONObject request = new JSONObject();
        String status = "";
        try {
            request.accumulate("request_type", "update_user_time");
            request.accumulate("lat", new Double(latitude));
            request.accumulate("lon", new Double(longitude));
            request.accumulate("userid", new Long(userID));
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "shareLocation");
        }
        String query = PARAM + request.toString();
        String url = Constants.MAIN_JSON_SERVER;
        
        String response = ""; 
        try {
            response = HttpUtil.doPost(url, query);
            JSONObject jResponse = new JSONObject(response);
            status = jResponse.getString("status");
        }
        catch (Exception e) {
            Debugger.log("shareLocation: " + e.toString());
            return false;
        }
        if (status.compareTo("OK") == 0)
            return true;
        return false;
    }

    /**
     * Load a map image from a web mapping server over HTTP.
     * 
     * @param map the map where the data is shown
     * @param url webmapping service which is used to serve out the images
     * @param zoom zoom level of the image
     * @param listener image listener
     * @return true if the image was loaded (or map is null); false in error
     */
    public static boolean loadHttpMapImage(MapImage map, String url, int zoom, MapImageListener listener) {
        // A null map returns true without any request.
        if (map == null)
            return true;

        byte[] byteData = null;
        Image image = null;
        // We need to remember the lat and lon the image is, so that
        // the correct image is shown for given lat and lon
        double latitude = map.getLatitude(zoom);
        double longitude = map.getLongitude(zoom);
        // The loading flag for this zoom is cleared and the coordinates are stored as ints before
        // the download. The flag is therefore cleared even when the download fails, and a fraction
        // is cut toward zero, so 12.7 is stored as 12.
        map.setLoading(false, zoom);
        map.setLatitude((int) latitude, zoom);
        map.setLongitude((int) longitude, zoom);

        // load from the server
        try {
            // A null byte array makes byteData.length throw, and the catch turns that into false.
            // Bytes that do not decode as an image also give false.
            byteData = HttpUtil.loadHttpFile(url);
            image = Image.createImage(byteData, 0, byteData.length);
            // Update the map with the new image
            map.setImage(image, zoom);
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex, "loadHttpMapImage()1:"+url);
            return false;
        }
        try {
            // The listener is called only after the image is stored on the map. An exception it
            // throws is reported and gives false even though the image was already set.
            if (listener != null)
                listener.imageLoaded(map);
            return true;
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex, "loadHttpMapImage()2:");
            return false;
        }
    }

    /**
     * Load data from a HTTPS server.  The other details are the same than in the loadHttpMapImage()
     * 
     * @param map the map where the data is shown
     * @param url webmapping service which is used to serve out the images
     * @param userName user name for the server
     * @param password password for the server
     * @param zoom zoom level of the image
     * @param listener image listener
     */
    public static boolean loadHttpsMapImage(MapImage map, String url, String userName, String password, int zoom, MapImageListener listener) {
        if (map == null)
            return true;

        byte[] byteData = null;
        Image image = null;
        // We need to remember the lat and lon the image is, so that
        // the correct image is shown for given lat and lon
        double latitude = map.getLatitude(zoom);
        double longitude = map.getLongitude(zoom);
        map.setLoading(false, zoom);
        map.setLatitude((int) latitude, zoom);
        map.setLongitude((int) longitude, zoom);

        // load from the server
        try {
            // Same steps as the HTTP variant, but the bytes come from loadHttpsFile with the given
            // credentials, and a download or decode failure is only logged rather than passed to
            // ExceptionHandler.
            byteData = HttpUtil.loadHttpsFile(url, userName, password);
            image = Image.createImage(byteData, 0, byteData.length);
            // Update the map with the new image
            map.setImage(image, zoom);
        }
        catch (Exception e) {
            Debugger.log("loadHttpsMapImage: " + e.toString());
            return false;
        }
        try {
            if (listener != null)
                listener.imageLoaded(map);
            return true;
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex, "loadHttpMapImage()2:");
            return false;
        }
    }
    
    /**
     * Pre-load map to the cache
     * 
     * @param defaultServer Web mapping service
     * @param listener image listener
     */
    public static void preLoadMap(MapServer defaultServer, MapImageListener listener) {
        Debugger.log("preLoadMap called", System.currentTimeMillis());
        // Only a MapServerImpl is handled, so any other MapServer does nothing. One request for a
        // 4 by 4 image of a fixed bounding box at zoom 6 is made, using HTTPS with the stored
        // credentials when the https flag is set. The boolean results are ignored.
        if(defaultServer instanceof MapServerImpl){
            MapServerImpl defaultServerImpl = (MapServerImpl)defaultServer;
            if (defaultServerImpl.https)
                loadHttpsMapImage(new MapImage(4,4), defaultServerImpl.url + defaultServerImpl.parameters + "&WIDTH=" + 4 + "&HEIGHT=" + 4 + "&BBOX=" + 640757 + "," + 6943690 + "," + 640957 + "," + 6943990, defaultServerImpl.userName, defaultServerImpl.password, 6, listener);
            else
                loadHttpMapImage(new MapImage(4,4), defaultServerImpl.url + defaultServerImpl.parameters + "&WIDTH=" + 4 + "&HEIGHT=" + 4 + "&BBOX=" + 640757 + "," + 6943690 + "," + 640957 + "," + 6943990, 6, listener);
        
        }
    }

    /**
     * Get description suggestions for the given prefix near the given location
     */
    public static Vector getDescriptionRecommendation(String keyword, double latitude, double longitude) {
        // Returns the description strings from the "keywords" array in reply order. On any failure
        // the strings collected so far are returned, which may be an empty Vector.
        Debugger.log("loadRecommendDesp called", System.currentTimeMillis());
        Vector keywords = new Vector();
        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = new JSONObject();
        try {
            request.accumulate("request_type", "get_desc_recom");
            request.accumulate("prefix", keyword);
            request.accumulate("lat", new Double(latitude));
            request.accumulate("lon", new Double(longitude));
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "getDescriptionRecommendation");
        }
        String query = PARAM + request.toString();
        try {
            String response = HttpUtil.doPost(url, query);
            JSONObject jResponse = new JSONObject(response);
            JSONArray jKeywords = jResponse.getJSONArray("keywords");
            for (int i = 0; i < jKeywords.length(); i++) {
                JSONObject jKeyword = jKeywords.getJSONObject(i);
                keywords.addElement(jKeyword.getString("description"));
            }
        }
        catch (Exception e) {
            Debugger.log("loadMessage: " + e.toString());
        }
        return keywords;
    }

    /**
     * Parses the reply the same way as the keyword search, but sends no keyword or user id in the
     * request.
     */
    public static Vector getRecommendation(double latitude, double longitude) {
        String response = "";
        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = new JSONObject();
        try {
            request.accumulate("request_type", "get_serv_recom");
            request.accumulate("lat", new Double(latitude));
            request.accumulate("lon", new Double(longitude));
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "getRecommendation");
        }
        String query = PARAM + request.toString();
        Vector searchResults = new Vector();
        try {
            response = HttpUtil.doPost(url, query);
            JSONObject jResponse = new JSONObject(response);
            JSONArray jResults = jResponse.getJSONArray("recommendations");

            for (int i = 0; i < jResults.length(); i++) {
                JSONObject jResult = jResults.getJSONObject(i);
                String name = jResult.getString("name");
                String distance = "0";
                String lat = jResult.getString("lat");
                String lon = jResult.getString("lon");
                String address = jResult.getString("address");
                String commune = "";
                String link = jResult.getString("url");
                String color = jResult.getString("color");
                String info1 = "";
                String info2 = "";
                if (color.compareTo("green") == 0) {
                    info1 = jResult.getString("tel");
                    info2 = jResult.getString("keywords");
                }
                if (color.compareTo("yellow") == 0) {
                    info1 = jResult.getString("date");
                    info2 = jResult.getString("author");
                }
                String timestamp = jResult.getString("timestamp");
                Result result = new Result(name, distance, lat, lon, address, commune, link, info1, info2, color, timestamp, i);
                // photos carry their id in "photoid"
                if (color.compareTo("yellow") == 0)
                    result.setId(jResult.getLong("photoid"));
                else
                    result.setId(jResult.getLong("id"));
                searchResults.addElement(result);
            }
        }
        catch (Exception e) {
            Debugger.log("GET_RESULTS: " + e.toString());
            Debugger.log("response: " + response);
            ExceptionHandler.handleException(e, "getRecommendation");
        }
        return searchResults;
    }

    /**
     * Load the user's photo gallery between the given ids and pass it to the listener
     * 
     * @return true if the gallery was loaded and handled; false in error
     */
    public static boolean getImageGallery(long userid, int photoStartId, int photoEndId, GalleryInfoListener listener, String type) {
        // Fetches one page of a user's gallery between photoStartId and photoEndId for the given
        // type and passes the parsed list to listener. Parsing downloads every image, so this call
        // makes one extra request per photo.
        String response = null;
        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = new JSONObject();
        try {
            request.accumulate("request_type", "get_my_photo");
            request.accumulate("userid", new Long(userid));
            // The int ids are sent as JSON longs.
            request.accumulate("startid", new Long(photoStartId));
            request.accumulate("endid", new Long(photoEndId));
            request.accumulate("type", type);
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "getAddress");
        }
        String query = PARAM + request.toString();
        Debugger.log("getImageGallery query: " + query);
        try {
            response = HttpUtil.doPost(url, query);
            // The parser catches its own errors, so an unparsable reply still reaches the listener
            // as an empty Vector. With no listener the method returns true after parsing, and a
            // listener exception gives false.
            Vector gallery = parsePhotoGalleryFromString(response, type);
            if (listener == null)
                return true;
            try {
                listener.galleryInfoReceived(gallery, photoStartId, photoEndId);
                return true;
            }
            catch (Exception e) {
                Debugger.log("galleryInfoReceived: " + e.toString());
                ExceptionHandler.handleException(e, "galleryInfoReceived");
            }
            return false;
        }
        catch (Exception e) {
            Debugger.log("LOAD_IMAGE_GALLERY: " + e.toString());
            ExceptionHandler.handleException(e, "getImageGallery");
            return false;
        }
    }

    /**
     * Builds one ServerImageInfo per entry of "photos". Each entry's image is downloaded right
     * away through loadHttpImage, so a failed download leaves a null image but keeps the entry.
     */
    private static Vector parsePhotoGalleryFromString(String jsonString, String type) {
        Vector gallery = new Vector();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Debugger.log("Json String: " + jsonString);
            JSONArray objArray = jsonObject.getJSONArray("photos");
            for (int i = 0; i < objArray.length(); i++) {
                try {
                    ServerImageInfo info = new ServerImageInfo();
                    JSONObject infoObj = objArray.getJSONObject(i);
                    // Address and a numeric time string are read only when type is "photo". Other
                    // types carry just a description, a source URL and the image.
                    if ("photo".equals(type)) {
                        info.setAddress(infoObj.getString("address"));
                        info.setTimeStamp(Long.parseLong(infoObj.getString("time")));
                    }
                    info.setDescription(infoObj.getString("description"));
                    info.setUrl(infoObj.getString("src"));
                    info.setImage(loadHttpImage(info.getUrl()));
                    gallery.addElement(info);
                }
                catch (JSONException e) {
                    ExceptionHandler.handleException(e, "ImageGallery:parseFromString");
                }
            }
        }
        catch (JSONException e) {
            ExceptionHandler.handleException(e, "ImageGallery:parseFromString");
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex, "ImageGallery:parseFromString");
        }
        return gallery;
    }

    /**
     * Load an image from the given url
     * 
     * @return the image, null in error
     */
    public static Image loadHttpImage(String url) {
        // Null bytes leave the image null. A decode failure, seen as IllegalArgumentException from
        // createImage, or any other exception is reported and also gives null, so callers must
        // handle null.
        Image image = null;
        byte[] picData = null;
        try {
            picData = HttpUtil.loadHttpFile(url);
            if (picData != null)
                image = Image.createImage(picData, 0, picData.length);
        }
        catch (IllegalArgumentException e) {
            ExceptionHandler.handleException(e, "loadGalleryPicture");
            image = null;
            picData = null;
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex, "loadGalleryPicture");
            picData = null;
        }
        return image;
    }

    /**
     * Rate a service
     * 
     * @return the rating returned by the server; 0 in error
     */
    public static double rateService(long userId, int rating, long serviceId) {
        // Posts the rating with the request type from Constants and returns the server's rating
        // value. The status field must be present, but its value is not checked, so a non-OK
        // status that carries a rating still returns that rating. A missing field or any failure
        // returns 0.
        String response = "";
        try {
            JSONObject request = new JSONObject();
            request.accumulate("request_type", Constants.RATE_SERVICE_TYPE);
            request.accumulate("user_id", new Long(userId));
            request.accumulate("serv_id", new Long(serviceId));
            request.accumulate("rating", new Integer(rating));
            String query = PARAM + request.toString();
            response = HttpUtil.doPost(Constants.MAIN_JSON_SERVER, query);
            try {
                JSONObject jResponse = new JSONObject(response);
                jResponse.getString("status");
                double score = jResponse.getDouble("rating");
                return score;
            }
            catch (Exception ex) {
                Debugger.log("rateService:" + ex.toString());
                Debugger.log("response:" + response);
                return 0;
            }
        }
        catch (Exception e) {
            Debugger.log("loginUser: " + e.toString());
            return 0;
        }
    }

    /**
     * Returns true once the reply parses and has a status field of any value. A missing status, an
     * unparsable reply or a failed post gives false.
     */
    public static boolean ratePhoto(long userId, int rating, long photoID) {
        String response = "";
        try {
            JSONObject request = new JSONObject();
            request.accumulate("request_type", Constants.RATE_PHOTO_TYPE);
            request.accumulate("user_id", new Long(userId));
            request.accumulate("photo_id", new Long(photoID));
            request.accumulate("rating", new Integer(rating));
            String query = PARAM + request.toString();
            response = HttpUtil.doPost(Constants.MAIN_JSON_SERVER, query);
            try {
                JSONObject jResponse = new JSONObject(response);
                jResponse.getString("status");
                return true;
            }
            catch (Exception ex) {
                Debugger.log("rateService:" + ex.toString());
                Debugger.log("response:" + response);
                return false;
            }
        }
        catch (Exception e) {
            Debugger.log("loginUser: " + e.toString());
            return false;
        }
    }

    /**
     * Find the next buses from the stops nearest to the given location
     * 
     * @return a vector of bus lines with their routes
     */
    public static Vector getNextBus(double latitude, double longitude, MopsiForm nextScreen) {
        // Returns one BusLine per line departing from the nearby stops, flattened across stops in
        // reply order. All lines of one stop share the same BusStop object as their nearest
        // station. A failure partway through the reply keeps the lines already added.
        Vector results = new Vector();
        Calendar calendar = Calendar.getInstance();
        Date date = new Date(System.currentTimeMillis());
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        // time in HHMM format
        String time = "";
        // Each part is padded to two digits, so hour 9 and minute 5 give "0905" in the device's
        // local time.
        String h = Integer.toString(hour);
        if (h.length() == 1)
            time = time + '0';
        time = time + h;
        String m = Integer.toString(min);
        if (m.length() == 1)
            time = time + '0';
        time = time + m;
        String response = "";
        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = new JSONObject();
        try {
            request.accumulate("request_type", "get_nearest_bus_new");
            request.accumulate("latitude", new Double(latitude));
            request.accumulate("longitude", new Double(longitude));
            request.accumulate("time", time);
            request.accumulate("timestamp", new Long(System.currentTimeMillis()));
            request.accumulate("queryRoute", new Integer(1));
            Debugger.log("Bus Search: " + request.toString());
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "getNextBus");
        }
        String query = PARAM + request.toString();
        int count = 0;
        try {
            response = HttpUtil.doPost(url, query);
            JSONObject jResponse = new JSONObject(response);
            JSONArray jStops = jResponse.getJSONArray("bus_stops");
            for (int i = 0; i < jStops.length(); i++) {
                JSONObject jStop = jStops.getJSONObject(i);
                String name = jStop.getString("name");
                String lat = jStop.getString("latitude");
                String lon = jStop.getString("longitude");
                BusStop nearestStation = new BusStop();
                nearestStation.setName(name);
                // Stop coordinates arrive as strings and are parsed with Double.valueOf, while
                // route stops are read with getDouble.
                nearestStation.setLatitude(Double.valueOf(lat));
                nearestStation.setLongitude(Double.valueOf(lon));
                nearestStation.setColor("bus_start");
                JSONArray jResults = jStop.getJSONArray("lines");
                for (int j = 0; j < jResults.length(); j++) {
                    BusLine line = new BusLine();
                    JSONObject jLine = jResults.getJSONObject(j);
                    String lineno = jLine.getString("line");
                    String departure_time = jLine.getString("departure_time");
                    String destination = jLine.getString("destination");
                    line.setLineno(lineno);
                    line.setDestination(destination);
                    line.setTime(departure_time);
                    JSONArray jRoute = jLine.getJSONArray("route");
                    Vector route = new Vector();
                    for (int k = 0; k < jRoute.length(); k++) {
                        BusStop stop = new BusStop();
                        // The first stop of a route is bus_start, the last is bus_end, and those
                        // between are bus. A one-stop route gets only bus_start because the first
                        // test wins.
                        if (k == 0)
                            stop.setColor("bus_start");
                        else if (k == jRoute.length() - 1)
                            stop.setColor("bus_end");
                        else
                            stop.setColor("bus");
                        stop.setName(jRoute.getJSONObject(k).getString("name"));
                        stop.setLatitude(jRoute.getJSONObject(k).getDouble("latitude"));
                        stop.setLongitude(jRoute.getJSONObject(k).getDouble("longitude"));
                        route.addElement(stop);
                    }
                    line.setRoute(route);
                    line.setNearestStation(nearestStation);
                    results.addElement(line);
                }
                count++;
            }
        }
        catch (Exception e) {
            count = 0;
            Debugger.log("GET_RESULTS: " + e.toString());
            Debugger.log("response: " + response);
            ExceptionHandler.handleException(e, "getNextBus");
        }
        return results;
    }

    /**
     * Appends the user's past search keywords to the caller's Vector in reply order and returns
     * true on success. A failure partway through leaves the keywords already appended in the
     * Vector but returns false.
     */
    public static boolean getSearchHistory(long userID, Vector keywords) {
        String response = "";
        String url = Constants.MAIN_JSON_SERVER;
        JSONObject request = new JSONObject();
        try {
            request.accumulate("request_type", "search_history");
            request.accumulate("userid", new Long(userID));
        }
        catch (JSONException e1) {
            ExceptionHandler.handleException(e1, "getSearchHistory");
        }
        String query = PARAM + request.toString();
        try {
            response = HttpUtil.doPost(url, query);
            JSONObject jResponse = new JSONObject(response);
            JSONArray jKeywords = jResponse.getJSONArray("keywords");
            for (int i = 0; i < jKeywords.length(); i++) {
                JSONObject jKeyword = jKeywords.getJSONObject(i);
                keywords.addElement(jKeyword.getString("keyword"));
            }
        }
        catch (Exception ex) {
            Debugger.log("SEARCH_HISTORY: " + ex.toString() + " " + ex.getMessage());
            Debugger.log("response: " + response);
            return false;
        }
        if (response.length() > 0)
            return true;
        return false;
    }
}
