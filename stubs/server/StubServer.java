/*
 * Stand-in for the app's backend server (http://server.example/paikka/), which can't be had: the
 * JSON RPC at mobile/server.php (body "param=<JSON>", raw or URL-encoded, dispatched on
 * "request_type"), the multipart photo upload to the same URL (text part "param", file part
 * "Photo"), the map-image service osm2/?module=map (also under http://tiles.example/osm2/), and
 * the pictures behind the URLs it hands out (user icons, photos, route sketches).
 * The protocol it follows is written down in shared/notes/protocol.md.
 *
 * Start (from the repository root, after compiling stubs/server with org.json on the classpath):
 *   java -cp <classes>:<json.jar> server.StubServer [port [version]]
 * port defaults to 8765; the version answered by get_app_version is the second argument, or
 * -Dstub.version, or MIDlet-Version read from ./MobSE.jad, or "0" - so no update dialog.
 * -Dstub.data=<dir> sets the data folder (default stubs/data): places.json (places, seeded users
 * and photos) and bus.txt (timetable; its format is described at its top).
 *
 * It listens on 127.0.0.1 only and routes on the request path alone, so it answers both requests
 * sent to it through an HTTP proxy setting (absolute URIs naming server.example or tiles.example)
 * and direct ones (http://127.0.0.1:8765/paikka/...). State lives in memory for the life of the
 * process. Every request is logged on stdout in one line.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {

    static final class User {
        long id; String name, password;
        double lat, lon; boolean hasPos;
        long loginTime, locationTime;                       // epoch seconds
        final List<String> searches = new ArrayList<>();    // newest first, distinct
        final List<Route> routes = new ArrayList<>();       // routes with at least one point
        Route open;                                         // route being recorded
    }
    static final class Msg { long from, to, time; String fromName, toName, content; boolean delivered; }
    static final class Place {
        long id; String name, address, keywords, tel, url, color; double lat, lon;
        final Map<Long, Integer> ratings = new HashMap<>();
    }
    static final class Photo {
        long id, time; String uniqueId, owner, description; double lat, lon; boolean publish;
        byte[] image; String mime;
        final Map<Long, Integer> ratings = new HashMap<>();
    }
    static final class Route { final List<double[]> pts = new ArrayList<>(); long start, stopped; }   // pts {lat, lon, ms}; stopped: server s
    static final class Stop { String id, name; double lat, lon; }
    static final class Line { String no, dest; final List<Stop> stops = new ArrayList<>(); final List<Integer> mins = new ArrayList<>(), deps = new ArrayList<>(); }

    static final Map<Long, User> users = new LinkedHashMap<>();
    static final List<Msg> msgs = new ArrayList<>();
    static final List<Place> places = new ArrayList<>();
    static final List<Photo> photos = new ArrayList<>();
    static final Map<String, Stop> stops = new LinkedHashMap<>();
    static final List<Line> lines = new ArrayList<>();
    static long nextUserId = 1, nextPhotoId = 1001, lastTracker;
    static String version;
    static int port;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        version = args.length > 1 ? args[1] : System.getProperty("stub.version", jadVersion());
        File data = new File(System.getProperty("stub.data", "stubs/data"));
        loadPlaces(new File(data, "places.json"));
        loadBus(new File(data, "bus.txt"));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", StubServer::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        log("stub server on http://127.0.0.1:" + port + "/ version " + version + ", " + places.size() + " places, "
                + users.size() + " users, " + photos.size() + " photos, " + stops.size() + " bus stops, " + lines.size() + " line directions");
    }

    static String jadVersion() {
        try {
            for (String l : Files.readAllLines(new File("MobSE.jad").toPath(), StandardCharsets.UTF_8))
                if (l.startsWith("MIDlet-Version:")) return l.substring(15).trim();
        } catch (IOException e) {
            // no JAD: fall through
        }
        return "0";
    }

    // ------------------------------------------------------------------------------ data files

    static void loadPlaces(File f) throws IOException {
        JSONObject d = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        for (Object o : d.getJSONArray("places")) {
            JSONObject j = (JSONObject) o;
            Place p = new Place();
            p.id = j.getLong("id"); p.name = j.getString("name"); p.lat = j.getDouble("lat"); p.lon = j.getDouble("lon");
            p.address = j.getString("address"); p.keywords = j.getString("keywords"); p.tel = j.getString("tel");
            p.url = j.getString("url"); p.color = j.getString("color");
            places.add(p);
        }
        long now = now();
        for (Object o : d.optJSONArray("users") == null ? new JSONArray() : d.getJSONArray("users")) {
            JSONObject j = (JSONObject) o;
            User u = addUser(j.getString("name"), j.getString("password"));
            u.lat = j.getDouble("lat"); u.lon = j.getDouble("lon"); u.hasPos = true;
            u.loginTime = u.locationTime = now;
        }
        for (Object o : d.optJSONArray("photos") == null ? new JSONArray() : d.getJSONArray("photos")) {
            JSONObject j = (JSONObject) o;
            Photo p = new Photo();
            p.id = nextPhotoId++; p.uniqueId = "seed_" + p.id; p.owner = j.getString("owner"); p.description = j.getString("description");
            p.lat = j.getDouble("lat"); p.lon = j.getDouble("lon"); p.publish = j.optBoolean("publish", true);
            p.time = System.currentTimeMillis() - j.optLong("daysAgo") * 86400000L;
            p.image = Pictures.photo(p.description, p.id); p.mime = "image/png";
            photos.add(p);
        }
    }

    static void loadBus(File f) throws IOException {
        Line cur = null;
        for (String raw : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            String l = raw.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            String[] w = l.split("\\s+");
            if (w[0].equals("STOP")) {
                Stop s = new Stop();
                s.id = w[1]; s.lat = Double.parseDouble(w[2]); s.lon = Double.parseDouble(w[3]);
                s.name = l.replaceFirst("^STOP\\s+\\S+\\s+\\S+\\s+\\S+\\s+", "");
                stops.put(s.id, s);
            } else if (w[0].equals("LINE")) {
                cur = new Line();
                cur.no = w[1];
                cur.dest = l.substring(l.indexOf('=') + 1).trim();
                for (int i = 2; i < w.length && !w[i].equals("="); i++) {
                    String[] sm = w[i].split("\\+");
                    Stop s = stops.get(sm[0]);
                    if (s == null) throw new IOException("bus.txt: unknown stop " + sm[0]);
                    cur.stops.add(s); cur.mins.add(Integer.parseInt(sm[1]));
                }
                lines.add(cur);
            } else if (w[0].equals("DEP") && cur != null) {
                for (int i = 1; i < w.length; i++) {
                    Matcher m = Pattern.compile("(\\d{4})(?:-(\\d{4})/(\\d+))?").matcher(w[i]);
                    if (!m.matches()) throw new IOException("bus.txt: bad time " + w[i]);
                    int from = minutes(m.group(1)), to = m.group(2) == null ? from : minutes(m.group(2));
                    int step = m.group(3) == null ? 1 : Integer.parseInt(m.group(3));
                    for (int t = from; t <= to; t += step) cur.deps.add(t);
                }
            }
        }
    }

    static int minutes(String hhmm) { return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2, 4)); }

    // ------------------------------------------------------------------------------ HTTP

    static void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath();
            byte[] body = readAll(ex.getRequestBody());
            String host = uri.getAuthority() != null ? uri.getAuthority() : ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "127.0.0.1:" + port : host) + "/paikka/";
            Matcher m;
            if (path.endsWith("mobile/server.php")) {
                rpc(ex, body, uri.getRawQuery(), base);
            } else if (path.contains("osm2/")) {
                Map<String, String> q = query(uri.getRawQuery());
                String[] c = q.getOrDefault("center", "NaN,NaN").split(",");
                double lat = num(c[0]), lon = c.length > 1 ? num(c[1]) : Double.NaN;
                int zoom = (int) Math.max(0, Math.min(20, num(q.getOrDefault("zoom", "16"))));
                int w = size(q.get("width")), h = size(q.get("height"));
                List<Pictures.Mark> marks = new ArrayList<>();
                synchronized (users) {
                    for (Place p : places) marks.add(new Pictures.Mark(p.lat, p.lon, p.name, 'p'));
                    for (Stop s : stops.values()) marks.add(new Pictures.Mark(s.lat, s.lon, s.name, 'b'));
                }
                for (String pt : q.getOrDefault("points", "").split(";")) {
                    String[] ll = pt.split(",");
                    if (ll.length == 2) marks.add(new Pictures.Mark(num(ll[0]), num(ll[1]), null, 'm'));
                }
                log("GET map center=" + q.get("center") + " zoom=" + zoom + " " + w + "x" + h + (q.containsKey("points") ? " points=" + q.get("points") : ""));
                send(ex, 200, "image/png", Pictures.map(lat, lon, zoom, w, h, marks));
            } else if ((m = Pattern.compile("/icons/(\\d+)\\.png$").matcher(path)).find()) {
                User u;
                synchronized (users) { u = users.get(Long.parseLong(m.group(1))); }
                log("GET icon " + m.group(1));
                send(ex, 200, "image/png", Pictures.icon(Long.parseLong(m.group(1)), u == null ? "?" : u.name));
            } else if ((m = Pattern.compile("/photos/(\\d+)\\.\\w+$").matcher(path)).find()) {
                Photo p;
                synchronized (users) { p = photo(Long.parseLong(m.group(1))); }
                log("GET photo " + m.group(1) + (p == null ? " (none)" : ""));
                if (p == null) send(ex, 404, "text/plain", "no such photo\n".getBytes(StandardCharsets.US_ASCII));
                else send(ex, 200, p.mime, p.image);
            } else if ((m = Pattern.compile("/routes/(\\d+)/(\\d+)\\.png$").matcher(path)).find()) {
                byte[] img = null;
                synchronized (users) {
                    User u = users.get(Long.parseLong(m.group(1)));
                    int i = Integer.parseInt(m.group(2));
                    if (u != null && i < u.routes.size()) img = Pictures.route(u.routes.get(i).pts, routeText(u.routes.get(i)).substring(6));
                }
                log("GET route " + m.group(1) + "/" + m.group(2) + (img == null ? " (none)" : ""));
                if (img == null) send(ex, 404, "text/plain", "no such route\n".getBytes(StandardCharsets.US_ASCII));
                else send(ex, 200, "image/png", img);
            } else {
                log(ex.getRequestMethod() + " " + uri + " -> 404");
                send(ex, 404, "application/json", "{\"status\":\"FAIL\",\"message\":\"not found\"}".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (Throwable t) {
            log("ERROR " + ex.getRequestURI() + ": " + t);
            t.printStackTrace(System.out);
            send(ex, 200, "application/json", ("{\"status\":\"FAIL\",\"message\":" + JSONObject.quote(ascii(String.valueOf(t))) + ",\"error\":\"server error\"}").getBytes(StandardCharsets.US_ASCII));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), urlDecode(kv.substring(i + 1)));
            }
        return q;
    }

    static int size(String s) {
        double d = num(s == null ? "256" : s);
        return Double.isNaN(d) ? 256 : (int) Math.max(1, Math.min(2048, d));
    }

    static double num(String s) {
        try { return Double.parseDouble(s.trim()); } catch (RuntimeException e) { return Double.NaN; }
    }

    static String urlDecode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** Request bytes as text: UTF-8, or ISO-8859-1 when they are not valid UTF-8. */
    static String text(byte[] b) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    /** "param=<json>" (raw or URL-encoded) or a bare JSON object. */
    static JSONObject param(String s) {
        s = s.trim();
        if (s.startsWith("param=")) s = s.substring(6);
        if (s.startsWith("{")) {
            try { return new JSONObject(s); } catch (RuntimeException e) { /* maybe URL-encoded after all */ }
        }
        int amp = s.indexOf('&');
        return new JSONObject(urlDecode(amp >= 0 ? s.substring(0, amp) : s).trim());
    }

    /** Parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> multipart(byte[] body, String ctype) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ctype);
        if (!bm.find()) return parts;
        String s = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + bm.group(1);
        Pattern name = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");
        for (int i = s.indexOf(delim); i >= 0 && !s.startsWith("--", i + delim.length()); ) {
            int start = i + delim.length(), next = s.indexOf(delim, start);
            String part = s.substring(start, next < 0 ? s.length() : next);
            int h = part.indexOf("\r\n\r\n"), sep = 4;
            if (h < 0) { h = part.indexOf("\n\n"); sep = 2; }
            if (h >= 0) {
                Matcher nm = name.matcher(part.substring(0, h));
                String content = part.substring(h + sep);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                else if (content.endsWith("\n")) content = content.substring(0, content.length() - 1);
                if (nm.find()) parts.put(nm.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
            i = next;
        }
        return parts;
    }

    static void rpc(HttpExchange ex, byte[] body, String rawQuery, String base) throws IOException {
        String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        JSONObject q;
        byte[] file = null;
        try {
            if (ctype.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                Map<String, byte[]> parts = multipart(body, ctype);
                q = param(parts.containsKey("param") ? text(parts.get("param")) : "{}");
                file = parts.get("Photo");
            } else {
                q = param(body.length == 0 && rawQuery != null ? rawQuery : text(body));
            }
        } catch (RuntimeException e) {
            q = null;
        }
        JSONObject r;
        String type = q == null ? "(unparsable)" : q.optString("request_type", "(none)");
        if (q == null) r = fail("request is not param=<JSON object>");
        else synchronized (users) { r = dispatch(type, q, file, base); }
        log(ex.getRequestMethod() + " " + type + brief(q) + (file != null ? " Photo=" + file.length + "B" : "") + " ->" + brief(r));
        send(ex, 200, "application/json; charset=us-ascii", ascii(r.toString()).getBytes(StandardCharsets.US_ASCII));
    }

    /** One-line summary of a request or reply for the log. */
    static String brief(JSONObject o) {
        if (o == null) return " (no JSON)";
        StringBuilder b = new StringBuilder();
        for (String k : new TreeSet<>(o.keySet())) {
            if (k.equals("request_type") || k.startsWith("GP")) continue;
            Object v = o.get(k);
            String s = k.equals("password") ? "***" : v instanceof JSONArray ? "[" + ((JSONArray) v).length() + "]" : v instanceof JSONObject ? brief((JSONObject) v).trim().replace(' ', ',') : String.valueOf(v);
            b.append(' ').append(k).append('=').append(s.length() > 48 ? s.substring(0, 45) + "..." : s);
        }
        return b.toString();
    }

    /** JSON text with every non-ASCII character as a \\u escape (only strings can hold them). */
    static String ascii(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x80) b.append(c);
            else b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
        }
        return b.toString();
    }

    // ------------------------------------------------------------------------------ RPC

    static JSONObject dispatch(String type, JSONObject q, byte[] file, String base) {
        JSONObject r = new JSONObject();
        long now = now();
        double lat = q.optDouble("lat"), lon = q.optDouble("lon");
        User me = users.get(q.optLong("userid"));
        switch (type) {
        case "get_map_info":
            return r.put("name", "Stub map server").put("url", base + "osm2/").put("parameters", "?module=map").put("https", "0")
                    .put("username", "").put("password", "").put("system", "WGS").put("xoffset", "0").put("yoffset", "0");
        case "get_app_version":
            return r.put(q.optString("app"), version);
        case "user_login":
        case "user_register": {
            String name = q.optString("username").trim(), pw = q.optString("password");
            User u = byName(name);
            String err = null;
            if (type.equals("user_register")) {
                if (name.isEmpty()) err = "User name missing";
                else if (u != null) err = "User name already taken";
                else u = addUser(name, pw);
            } else if (u == null) err = "Unknown user name";
            else if (!u.password.equals(pw)) err = "Wrong password";
            if (err != null) return r.put("status", "FAIL").put("message", -1).put("error", err);
            u.loginTime = now;
            return r.put("status", "OK").put("message", u.id).put("photoNumber", photosOf(u.name, true).size()).put("routeNumber", u.routes.size());
        }
        case "get_friends_list": {
            int pending = 0;
            for (Msg m : msgs) if (me != null && m.to == me.id && !m.delivered) pending++;
            r.put("me", new JSONObject().put("message", pending).put("id", me == null ? 0 : me.id).put("name", me == null ? "" : me.name));
            JSONArray fr = new JSONArray();
            for (User u : users.values()) {   // the caller itself is listed too: the client copies its gallery sizes
                fr.put(new JSONObject().put("name", u.name).put("id", u.id).put("latitude", u.hasPos ? u.lat : 0).put("longitude", u.hasPos ? u.lon : 0)
                        .put("loginTime", u.loginTime).put("address", u.hasPos ? address(u.lat, u.lon) : "no position yet").put("locationTime", u.locationTime)
                        .put("photoNumber", photosOf(u.name, true).size()).put("routeNumber", u.routes.size()).put("online", now - u.loginTime <= 60));
            }
            return r.put("friends", fr).put("server_time", now);
        }
        case "receive_msg": {
            JSONArray a = new JSONArray();
            for (Msg m : msgs) if (me != null && m.to == me.id && !m.delivered) { m.delivered = true; a.put(msgJson(m)); }
            return r.put("messages", a);
        }
        case "send_msg": {
            User to = users.get(q.optLong("receiverId")), from = users.get(q.optLong("senderId"));
            if (to == null || from == null) return fail("unknown sender or receiver");
            String text = q.optString("message");
            Msg last = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
            if (last == null || last.from != from.id || last.to != to.id || !last.content.equals(text) || now - last.time > 5) {
                Msg m = new Msg();   // (an identical message within 5 s is taken as the client's repeat)
                m.from = from.id; m.fromName = from.name; m.to = to.id; m.toName = to.name; m.content = text; m.time = now;
                msgs.add(m);
            }
            from.loginTime = now;
            return ok("Message sent");
        }
        case "message_history": {
            long other = q.optLong("receiverid"), before = q.optLong("timestamp", System.currentTimeMillis()) / 1000;
            int limit = q.optInt("limit", 10);
            List<Msg> h = new ArrayList<>();
            for (Msg m : msgs)
                if (me != null && m.time < before && (m.from == me.id && m.to == other || m.from == other && m.to == me.id)) h.add(m);
            JSONArray a = new JSONArray();
            for (Msg m : h.subList(Math.max(0, h.size() - limit), h.size())) a.put(msgJson(m));
            return r.put("messages", a);
        }
        case "update_user_time":
            if (me == null) return fail("unknown user");
            me.loginTime = now;
            if (valid(lat, lon)) { me.lat = lat; me.lon = lon; me.hasPos = true; me.locationTime = now; }
            return ok("Position updated");
        case "user_location":
            return r.put("address", valid(lat, lon) ? address(lat, lon) : "Unknown position");
        case "track_point":
        case "track_point_array": {
            JSONArray pts = type.equals("track_point") ? new JSONArray().put(q) : q.optJSONArray("locations");
            int n = 0;
            for (int i = 0; pts != null && i < pts.length(); i++) {
                JSONObject p = pts.optJSONObject(i);
                if (p == null) continue;
                User u = tracker(p.optLong("Id"));
                double la = p.optDouble("Latitude"), lo = p.optDouble("Longitude");
                if (u == null || !valid(la, lo)) continue;
                // the last batch may arrive after the stop flag: it still joins that route for 2 minutes
                if (u.open == null || u.open.stopped > 0 && now - u.open.stopped > 120) u.open = new Route();
                if (u.open.pts.isEmpty()) { u.open.start = p.optLong("Timestamp", System.currentTimeMillis()); u.routes.add(u.open); }
                u.open.pts.add(new double[] {la, lo, p.optLong("Timestamp", System.currentTimeMillis())});
                n++;
            }
            return ok("Stored " + n + " points").put("stored", n);
        }
        case "tracking_flag": {
            User u = tracker(q.optLong("userid"));
            String flag = q.optString("flag");
            if (u == null) return ok("No user to track");
            if (flag.equals("start")) u.open = new Route();
            else if (u.open != null) u.open.stopped = now;
            return ok("Tracking " + (flag.equals("start") ? "started" : "stopped") + " for " + u.name);
        }
        case "get_user_icon_link":
            return r.put("iconlink", base + "icons/" + q.optLong("userid") + ".png");
        case "mobile_search": {
            String kw = q.optString("keyword").trim().toLowerCase(Locale.ROOT), opt = q.optString("option", "db");
            List<Object[]> hits = new ArrayList<>();
            if (opt.equals("db") || opt.equals("gmaps")) {
                for (Place p : places)
                    if (matches(kw, p.name, p.keywords, p.address)) hits.add(new Object[] {dist(lat, lon, p.lat, p.lon), placeJson(p)});
            } else {   // "photo": public photos of others; "own": all of the caller's photos
                String myName = me == null ? "" : me.name;
                for (Photo p : photos)
                    if ((opt.equals("own") ? p.owner.equals(myName) : p.publish && !p.owner.equals(myName)) && matches(kw, p.description, p.owner, address(p.lat, p.lon)))
                        hits.add(new Object[] {dist(lat, lon, p.lat, p.lon), photoJson(p, base)});
            }
            if (me != null && !kw.isEmpty()) { me.searches.remove(kw); me.searches.add(0, kw); }
            return r.put("recommendations", nearest(hits, 10000, 20));
        }
        case "get_serv_recom": {
            if (!valid(lat, lon)) return r.put("recommendations", new JSONArray());
            List<Object[]> ps = new ArrayList<>(), ph = new ArrayList<>();
            for (Place p : places) ps.add(new Object[] {dist(lat, lon, p.lat, p.lon), placeJson(p)});
            for (Photo p : photos) if (p.publish) ph.add(new Object[] {dist(lat, lon, p.lat, p.lon), photoJson(p, base)});
            JSONArray a = nearest(ps, 5000, 5);
            for (Object o : nearest(ph, 1000, 3)) a.put(o);
            return r.put("recommendations", a);
        }
        case "get_desc_recom": {
            String prefix = q.optString("prefix").trim().toLowerCase(Locale.ROOT);
            List<Object[]> hits = new ArrayList<>();
            for (Photo p : photos)
                if (p.description.toLowerCase(Locale.ROOT).startsWith(prefix) && !p.description.isEmpty())
                    hits.add(new Object[] {dist(lat, lon, p.lat, p.lon), p.description});
            JSONArray a = new JSONArray();
            for (Object d : new LinkedHashSet<>(nearest(hits, 5000, 50).toList())) if (a.length() < 10) a.put(new JSONObject().put("description", d));
            return r.put("keywords", a);
        }
        case "search_history": {
            JSONArray a = new JSONArray();
            if (me != null) for (String k : me.searches) a.put(new JSONObject().put("keyword", k));
            return r.put("keywords", a);
        }
        case "rate_service": {
            Place p = null;
            for (Place x : places) if (x.id == q.optLong("serv_id")) p = x;
            if (p == null) return fail("unknown service").put("rating", 0);
            p.ratings.put(q.optLong("user_id"), Math.max(1, Math.min(5, q.optInt("rating", 3))));
            return ok("Rated " + p.name).put("rating", average(p.ratings)).put("count", p.ratings.size());
        }
        case "rate_photo": {
            Photo p = photo(q.optLong("photo_id"));
            if (p == null) return fail("unknown photo");
            p.ratings.put(q.optLong("user_id"), q.optInt("rating") < 0 ? -1 : 1);
            return ok("Rated photo " + p.id).put("rating", average(p.ratings)).put("count", p.ratings.size());
        }
        case "get_nearest_bus_new":
            return r.put("bus_stops", buses(q.optDouble("latitude"), q.optDouble("longitude"), q.optString("time")));
        case "query_photo_id":
            for (Photo p : photos) if (p.uniqueId.equals(q.optString("photoid"))) return r.put("status", "PHOTO_EXISTED");
            return r.put("status", "PHOTO_NONEXISTED");
        case "upload_photo":
            return upload(q, file);
        case "get_my_photo": {
            User u = users.get(q.optLong("userid"));
            boolean route = q.optString("type", "photo").equals("route");
            List<Photo> mine = u == null ? new ArrayList<Photo>() : photosOf(u.name, true);
            int size = u == null ? 0 : route ? u.routes.size() : mine.size();
            JSONArray a = new JSONArray();
            for (int i = Math.max(0, q.optInt("startid")); i <= q.optInt("endid") && i < size; i++) {
                if (route) {
                    Route rt = u.routes.get(i);
                    a.put(new JSONObject().put("description", routeText(rt)).put("src", base + "routes/" + u.id + "/" + i + ".png")
                            .put("time", String.valueOf(rt.start)).put("address", address(rt.pts.get(0)[0], rt.pts.get(0)[1])));
                } else {
                    Photo p = mine.get(i);
                    a.put(new JSONObject().put("address", address(p.lat, p.lon)).put("time", String.valueOf(p.time))
                            .put("description", p.description).put("src", photoUrl(p, base)).put("id", p.id));
                }
            }
            return r.put("photos", a).put("total", size);
        }
        default:
            return fail("unknown request_type " + type);
        }
    }

    static JSONObject upload(JSONObject q, byte[] file) {
        String uid = q.optString("UniqueId");
        for (Photo p : photos) if (!uid.isEmpty() && p.uniqueId.equals(uid)) return ok("Photo already stored as " + p.id);
        if (file == null || file.length == 0) return fail("No Photo part in the upload");
        Photo p = new Photo();
        p.id = nextPhotoId++; p.uniqueId = uid.isEmpty() ? "upload_" + p.id : uid;
        p.owner = q.optString("UserId"); p.description = q.optString("Description");
        p.lat = num(q.optString("Latitude")); p.lon = num(q.optString("Longitude"));
        if (!valid(p.lat, p.lon)) { p.lat = 0; p.lon = 0; }
        long ts = (long) num(q.optString("Timestamp"));
        p.time = ts > 0 ? ts * 1000 : System.currentTimeMillis();
        p.publish = !q.optString("Publish", "1").equals("0");
        p.image = Pictures.toPng(file);
        p.mime = "image/png";
        if (p.image == null) {   // not readable here: keep the bytes as they came
            p.image = file;
            p.mime = file.length > 2 && (file[0] & 0xff) == 0xff && (file[1] & 0xff) == 0xd8 ? "image/jpeg" : "application/octet-stream";
        }
        photos.add(p);
        return ok("Photo stored as " + p.id).put("photoid", p.id);
    }

    static JSONArray buses(double lat, double lon, String time) {
        JSONArray out = new JSONArray();
        if (!valid(lat, lon) || stops.isEmpty()) return out;
        Calendar c = Calendar.getInstance();
        int t = time.matches("\\d{4}") ? minutes(time) : c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        List<Stop> near = new ArrayList<>(stops.values());
        near.sort(Comparator.comparingDouble(s -> dist(lat, lon, s.lat, s.lon)));
        int n = 1;   // the nearest stop, and up to two more within 800 m
        while (n < Math.min(3, near.size()) && dist(lat, lon, near.get(n).lat, near.get(n).lon) <= 800) n++;
        for (Stop s : near.subList(0, n)) {
            JSONArray ls = new JSONArray();
            for (Line l : lines) {
                int k = l.stops.indexOf(s);
                if (k < 0 || k == l.stops.size() - 1 || l.deps.isEmpty()) continue;
                List<Integer> at = new ArrayList<>();
                for (int d : l.deps) at.add((d + l.mins.get(k)) % 1440);
                Collections.sort(at);
                List<Integer> next = new ArrayList<>();
                for (int d : at) if (d >= t && next.size() < 2) next.add(d);
                for (int d : at) if (next.size() < 2) next.add(d);   // past the last one: tomorrow's first
                JSONArray route = new JSONArray();
                for (Stop x : l.stops.subList(k, l.stops.size())) route.put(new JSONObject().put("name", x.name).put("latitude", x.lat).put("longitude", x.lon));
                for (int d : next)
                    ls.put(new JSONObject().put("line", l.no).put("departure_time", String.format(Locale.ROOT, "%02d%02d", d / 60, d % 60)).put("destination", l.dest).put("route", route));
            }
            out.put(new JSONObject().put("name", s.name).put("latitude", String.valueOf(s.lat)).put("longitude", String.valueOf(s.lon))
                    .put("distance", Math.round(dist(lat, lon, s.lat, s.lon))).put("lines", ls));
        }
        return out;
    }

    // ------------------------------------------------------------------------------ helpers

    static long now() { return System.currentTimeMillis() / 1000; }

    static void log(String s) { System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + s); }

    static JSONObject ok(String message) { return new JSONObject().put("status", "OK").put("message", message); }

    static JSONObject fail(String message) { return new JSONObject().put("status", "FAIL").put("message", message).put("error", message); }

    static User addUser(String name, String pw) {
        User u = new User();
        u.id = nextUserId++; u.name = name; u.password = pw;
        users.put(u.id, u);
        return u;
    }

    static User byName(String name) {
        for (User u : users.values()) if (u.name.equals(name)) return u;
        return null;
    }

    /** The user a track point or flag belongs to; id 0 (sent after logout) means the last one tracking. */
    static User tracker(long id) {
        if (id != 0 && users.containsKey(id)) lastTracker = id;
        return users.get(id != 0 ? id : lastTracker);
    }

    static Photo photo(long id) {
        for (Photo p : photos) if (p.id == id) return p;
        return null;
    }

    /** A user's photos, newest first (also those not published). */
    static List<Photo> photosOf(String name, boolean all) {
        List<Photo> l = new ArrayList<>();
        for (Photo p : photos) if (p.owner.equals(name) && (all || p.publish)) l.add(0, p);
        return l;
    }

    static boolean valid(double lat, double lon) {
        return !Double.isNaN(lat) && !Double.isNaN(lon) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180 && !(lat == 0 && lon == 0);
    }

    /** Metres between two WGS84 points; 0 when the first is unknown (no distance filter then). */
    static double dist(double la1, double lo1, double la2, double lo2) {
        if (!valid(la1, lo1)) return 0;
        double dLa = Math.toRadians(la2 - la1), dLo = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Address of the nearest place within 150 m, else the coordinates. */
    static String address(double lat, double lon) {
        Place best = null;
        for (Place p : places) if (best == null || dist(lat, lon, p.lat, p.lon) < dist(lat, lon, best.lat, best.lon)) best = p;
        if (best != null && dist(lat, lon, best.lat, best.lon) <= 150) return best.address;
        return String.format(Locale.ROOT, "%.5f, %.5f", lat, lon);
    }

    static boolean matches(String kw, String... fields) {
        for (String f : fields) if (f.toLowerCase(Locale.ROOT).contains(kw)) return true;
        return false;
    }

    /** Values of {distance, value} pairs within maxDist, nearest first, at most max. */
    static JSONArray nearest(List<Object[]> hits, double maxDist, int max) {
        hits.sort(Comparator.comparingDouble(h -> (Double) h[0]));
        JSONArray a = new JSONArray();
        for (Object[] h : hits) if ((Double) h[0] <= maxDist && a.length() < max) a.put(h[1]);
        return a;
    }

    static JSONObject placeJson(Place p) {
        return new JSONObject().put("id", p.id).put("name", p.name).put("lat", String.valueOf(p.lat)).put("lon", String.valueOf(p.lon))
                .put("address", p.address).put("url", p.url).put("color", p.color).put("tel", p.tel).put("keywords", p.keywords).put("timestamp", "");
    }

    static JSONObject photoJson(Photo p, String base) {
        String name = p.description.isEmpty() ? "Photo by " + p.owner : p.description;
        return new JSONObject().put("id", p.id).put("photoid", p.id).put("name", name).put("lat", String.valueOf(p.lat)).put("lon", String.valueOf(p.lon))
                .put("address", address(p.lat, p.lon)).put("url", photoUrl(p, base)).put("color", "yellow")
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(p.time))).put("author", p.owner).put("timestamp", String.valueOf(p.time));
    }

    static String photoUrl(Photo p, String base) {
        return base + "photos/" + p.id + (p.mime.equals("image/jpeg") ? ".jpg" : ".png");
    }

    static JSONObject msgJson(Msg m) {
        return new JSONObject().put("content", m.content).put("senderId", m.from).put("senderName", m.fromName).put("sendTime", m.time)
                .put("receiverId", m.to).put("receiverName", m.toName);
    }

    static double average(Map<Long, Integer> ratings) {
        double s = 0;
        for (int v : ratings.values()) s += v;
        return ratings.isEmpty() ? 0 : Math.round(s / ratings.size() * 100) / 100.0;
    }

    static String routeText(Route r) {
        double km = 0;
        for (int i = 1; i < r.pts.size(); i++) km += dist(r.pts.get(i - 1)[0], r.pts.get(i - 1)[1], r.pts.get(i)[0], r.pts.get(i)[1]) / 1000;
        return String.format(Locale.ROOT, "Route %s, %d points, %.2f km", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(r.start)), r.pts.size(), km);
    }
}
