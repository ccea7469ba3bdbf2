/*
 * A stand-in for the phone's GPS behind the JSR-179 API stand-in (the emulator has none).
 *
 * It plays an NMEA 0183 file, named by the system property "location.nmea" (a path), as if
 * a GPS receiver were sending it: one second of sentences each second, and the file loops.
 * The sentences are grouped by second: a new group starts at each GGA or RMC sentence whose
 * UTC time differs from the current group's. Each group becomes one Location whose
 * coordinates, altitude, speed (m/s), course and accuracy are parsed from its sentences and
 * whose getExtraInfo("application/X-jsr179-location-nmea") returns the sentences themselves.
 *
 * States: AVAILABLE while the file plays; TEMPORARILY_UNAVAILABLE while the file cannot be
 * read (it is tried again every few seconds; listeners get invalid locations meanwhile);
 * OUT_OF_SERVICE when the file holds no usable sentence. Without the property there is no
 * provider: getInstance and addProximityListener throw LocationException.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

@SuppressWarnings("unchecked") // raw Vectors, as on CLDC
final class NmeaFileProvider extends LocationProvider implements Runnable {

    /** System property with the path of the NMEA file to play. */
    static final String FILE_PROPERTY = "location.nmea";

    /** Seconds between updates when the listener asks for the default interval (-1). */
    private static final int DEFAULT_INTERVAL = 1;
    /** Seconds between attempts to read a file that could not be read. */
    private static final int RETRY_SECONDS = 5;
    /** Metres of position error per unit of DOP, to turn HDOP and VDOP into accuracies. */
    private static final float METRES_PER_DOP = 5.0f;
    /** Mean earth radius in metres, for proximity distances. */
    private static final double EARTH_RADIUS = 6371008.8;

    private static NmeaFileProvider instance;

    private final String path;
    /** Second 0 of the playback clock; the file plays in step with the wall clock. */
    private final long epoch;

    // All below are guarded by this object's lock.
    private Fix[] fixes;            // one per second of the file, null until read
    private String loadProblem;     // why the file could not be used
    private long nextLoadTick;
    private int state;
    private LocationListener listener;
    private int interval;           // seconds, 0 for state changes only
    private long listenerStartTick;
    private final Vector proximity = new Vector();     // of Proximity
    private final Vector toldMonitoring = new Vector(); // proximity listeners told the state
    private Thread thread;

    private NmeaFileProvider(String path) {
        this.path = path;
        this.epoch = System.currentTimeMillis();
        load();
        state = fixes != null ? AVAILABLE : loadProblemState();
    }

    /** The provider for LocationProvider.getInstance: null when the criteria ask for what a GPS cannot give. */
    static synchronized NmeaFileProvider select(Criteria criteria) throws LocationException {
        NmeaFileProvider p = provider();
        // A GPS gives no street addresses; every other criterion is met.
        if (criteria != null && criteria.isAddressInfoRequired()) {
            return null;
        }
        return p;
    }

    private static synchronized NmeaFileProvider provider() throws LocationException {
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || path.length() == 0) {
            throw new LocationException("No location provider: system property "
                    + FILE_PROPERTY + " (NMEA file to play) is not set");
        }
        if (instance == null || !instance.path.equals(path)) {
            instance = new NmeaFileProvider(path);
        }
        return instance;
    }

    static void addProximity(ProximityListener listener, Coordinates coordinates, float radius)
            throws LocationException {
        NmeaFileProvider p = provider();
        synchronized (p) {
            p.proximity.addElement(new Proximity(listener, coordinates, radius));
            p.startThread();
        }
    }

    static void removeProximity(ProximityListener listener) {
        NmeaFileProvider p;
        synchronized (NmeaFileProvider.class) {
            p = instance;
        }
        if (p == null) {
            return;
        }
        synchronized (p) {
            for (int i = p.proximity.size() - 1; i >= 0; i--) {
                if (((Proximity) p.proximity.elementAt(i)).listener == listener) {
                    p.proximity.removeElementAt(i);
                }
            }
            p.toldMonitoring.removeElement(listener);
        }
    }

    public synchronized int getState() {
        return state;
    }

    public void setLocationListener(LocationListener listener, int interval, int timeout,
            int maxAge) {
        if (interval < -1) {
            throw new IllegalArgumentException("interval " + interval);
        }
        if (interval > 0) {
            if (timeout > interval || (timeout < 1 && timeout != -1)) {
                throw new IllegalArgumentException("timeout " + timeout);
            }
            if (maxAge > interval || (maxAge < 1 && maxAge != -1)) {
                throw new IllegalArgumentException("maxAge " + maxAge);
            }
        }
        synchronized (this) {
            this.listener = listener;
            this.interval = interval == -1 ? DEFAULT_INTERVAL : interval;
            // The first update comes at the next second, on the provider's thread, after this
            // call has returned.
            this.listenerStartTick = currentTick() + 1;
            if (listener != null) {
                startThread();
            }
        }
    }

    public String toString() {
        return "NmeaFileProvider[" + path + "]";
    }

    // ------------------------------------------------------------------------------------
    // Playback

    private long currentTick() {
        return (System.currentTimeMillis() - epoch) / 1000;
    }

    /** Starts the playback thread if it is not running. Call with the lock held. */
    private void startThread() {
        if (thread == null) {
            thread = new Thread(this, "location.nmea playback");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void run() {
        long tick = currentTick() + 1;
        while (true) {
            long wait = epoch + tick * 1000 - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // go on with this tick
                }
            }
            LocationListener l;
            boolean sendUpdate;
            boolean stateChanged;
            int newState;
            Location location;
            Vector monitoringToTell = new Vector();
            Vector proximityHits = new Vector();
            synchronized (this) {
                if (listener == null && proximity.isEmpty()) {
                    thread = null;
                    return;
                }
                if (fixes == null && tick >= nextLoadTick) {
                    load();
                }
                newState = fixes != null ? AVAILABLE : loadProblemState();
                stateChanged = newState != state;
                state = newState;

                if (fixes != null) {
                    // Tick 1 is the first second of the file.
                    location = fixes[(int) ((tick - 1) % fixes.length)]
                            .toLocation(System.currentTimeMillis());
                } else {
                    location = new Location(false, null, Float.NaN, Float.NaN,
                            System.currentTimeMillis(), null);
                }

                l = listener;
                sendUpdate = l != null && interval > 0 && state != OUT_OF_SERVICE
                        && tick >= listenerStartTick && (tick - listenerStartTick) % interval == 0;

                for (int i = 0; i < proximity.size(); i++) {
                    ProximityListener pl = ((Proximity) proximity.elementAt(i)).listener;
                    if (stateChanged || !toldMonitoring.contains(pl)) {
                        if (!toldMonitoring.contains(pl)) {
                            toldMonitoring.addElement(pl);
                        }
                        if (!monitoringToTell.contains(pl)) {
                            monitoringToTell.addElement(pl);
                        }
                    }
                }
                if (location.isValid()) {
                    QualifiedCoordinates here = location.getQualifiedCoordinates();
                    for (int i = proximity.size() - 1; i >= 0; i--) {
                        Proximity p = (Proximity) proximity.elementAt(i);
                        if (distance(here, p.coordinates) <= p.radius) {
                            proximity.removeElementAt(i);
                            proximityHits.insertElementAt(p, 0);
                        }
                    }
                }
                for (int i = 0; i < proximityHits.size(); i++) {
                    ProximityListener pl = ((Proximity) proximityHits.elementAt(i)).listener;
                    if (!isRegistered(pl)) {
                        toldMonitoring.removeElement(pl);
                    }
                }
            }

            // Callbacks run without the lock, so listeners may call back into the provider.
            // Each has its own try, so one failing listener does not silence the others.
            if (stateChanged && l != null) {
                try {
                    l.providerStateChanged(this, newState);
                } catch (Throwable t) {
                    report(t);
                }
            }
            for (int i = 0; i < monitoringToTell.size(); i++) {
                try {
                    ((ProximityListener) monitoringToTell.elementAt(i))
                            .monitoringStateChanged(newState == AVAILABLE);
                } catch (Throwable t) {
                    report(t);
                }
            }
            if (sendUpdate) {
                try {
                    l.locationUpdated(this, location);
                } catch (Throwable t) {
                    report(t);
                }
            }
            for (int i = 0; i < proximityHits.size(); i++) {
                Proximity p = (Proximity) proximityHits.elementAt(i);
                try {
                    p.listener.proximityEvent(p.coordinates, location);
                } catch (Throwable t) {
                    report(t);
                }
            }
            tick++;
        }
    }

    private static void report(Throwable t) {
        System.err.println("location.nmea playback: a listener threw " + t);
        t.printStackTrace();
    }

    private boolean isRegistered(ProximityListener pl) {
        for (int i = 0; i < proximity.size(); i++) {
            if (((Proximity) proximity.elementAt(i)).listener == pl) {
                return true;
            }
        }
        return false;
    }

    /** Great-circle distance in metres on a sphere of the earth's mean radius. */
    static double distance(Coordinates a, Coordinates b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    // ------------------------------------------------------------------------------------
    // Reading the file

    private int loadProblemState() {
        // A file that was read but had nothing usable will not get better by itself.
        return loadProblem != null && loadProblem.startsWith("no usable") ? OUT_OF_SERVICE
                : TEMPORARILY_UNAVAILABLE;
    }

    /** Reads the file into fixes, or sets loadProblem. Call with the lock held (or from the constructor). */
    private void load() {
        nextLoadTick = currentTick() + RETRY_SECONDS;
        Vector groups = new Vector();
        int badChecksums = 0;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "ISO-8859-1"));
            Vector group = new Vector();
            String groupTime = null;
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                int start = line.indexOf('$');
                if (start < 0) {
                    continue;
                }
                String sentence = line.substring(start);
                if (!checksumOk(sentence)) {
                    badChecksums++;
                    continue;
                }
                String type = sentence.length() >= 6 ? sentence.substring(3, 6) : "";
                if (type.equals("GGA") || type.equals("RMC")) {
                    String time = field(sentence, 1);
                    if (groupTime != null && !time.equals(groupTime) && !group.isEmpty()) {
                        groups.addElement(group);
                        group = new Vector();
                    }
                    groupTime = time;
                }
                group.addElement(sentence);
            }
            if (!group.isEmpty() && groupTime != null) {
                groups.addElement(group);
            }
        } catch (IOException e) {
            fixes = null;
            loadProblem = "cannot read " + path + ": " + e;
            System.err.println("location.nmea: " + loadProblem);
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        if (badChecksums > 0) {
            System.err.println("location.nmea: skipped " + badChecksums
                    + " sentence(s) with a wrong checksum in " + path);
        }
        if (groups.isEmpty()) {
            fixes = null;
            loadProblem = "no usable GGA or RMC sentence in " + path;
            System.err.println("location.nmea: " + loadProblem);
            return;
        }
        Fix[] f = new Fix[groups.size()];
        for (int i = 0; i < f.length; i++) {
            f[i] = new Fix((Vector) groups.elementAt(i));
        }
        fixes = f;
        loadProblem = null;
    }

    /** True when the sentence has no checksum or a right one (XOR of the bytes between '$' and '*'). */
    static boolean checksumOk(String sentence) {
        int star = sentence.lastIndexOf('*');
        if (star < 0) {
            return true;
        }
        if (star + 3 > sentence.length()) {
            return false;
        }
        int sum = 0;
        for (int i = 1; i < star; i++) {
            sum ^= sentence.charAt(i);
        }
        try {
            return Integer.parseInt(sentence.substring(star + 1, star + 3), 16) == sum;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Field n of the sentence (0 is the "$GPxxx" address), without the checksum; "" when absent. */
    static String field(String sentence, int n) {
        int star = sentence.lastIndexOf('*');
        String body = star >= 0 ? sentence.substring(0, star) : sentence;
        int from = 0;
        for (int i = 0; i < n; i++) {
            from = body.indexOf(',', from);
            if (from < 0) {
                return "";
            }
            from++;
        }
        int to = body.indexOf(',', from);
        return to < 0 ? body.substring(from) : body.substring(from, to);
    }

    /** ddmm.mmmm (or dddmm.mmmm) with its hemisphere letter to signed degrees; NaN when empty. */
    static double degrees(String value, String hemisphere) {
        if (value.length() == 0) {
            return Double.NaN;
        }
        double v = Double.parseDouble(value);
        double deg = Math.floor(v / 100);
        double result = deg + (v - deg * 100) / 60;
        if (hemisphere.equals("S") || hemisphere.equals("W")) {
            result = -result;
        }
        return result;
    }

    static float number(String value) {
        if (value.length() == 0) {
            return Float.NaN;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /** One second of the file. */
    static final class Fix {
        final String nmea;
        final boolean valid;
        final double latitude;
        final double longitude;
        final float altitude;
        final float speed;
        final float course;
        final float horizontalAccuracy;
        final float verticalAccuracy;

        Fix(Vector sentences) {
            StringBuffer text = new StringBuffer();
            String gga = null;
            String rmc = null;
            String vtg = null;
            String gsa = null;
            for (int i = 0; i < sentences.size(); i++) {
                String s = (String) sentences.elementAt(i);
                text.append(s).append("\r\n");
                String type = s.length() >= 6 ? s.substring(3, 6) : "";
                if (type.equals("GGA") && gga == null) {
                    gga = s;
                } else if (type.equals("RMC") && rmc == null) {
                    rmc = s;
                } else if (type.equals("VTG") && vtg == null) {
                    vtg = s;
                } else if (type.equals("GSA") && gsa == null) {
                    gsa = s;
                }
            }
            nmea = text.toString();

            double lat = Double.NaN;
            double lon = Double.NaN;
            float alt = Float.NaN;
            float hdop = Float.NaN;
            boolean fix = false;
            try {
                if (gga != null) {
                    fix = field(gga, 6).length() > 0 && !field(gga, 6).equals("0");
                    if (fix) {
                        lat = degrees(field(gga, 2), field(gga, 3));
                        lon = degrees(field(gga, 4), field(gga, 5));
                        // GGA altitude is above mean sea level; JSR-179 wants it above the
                        // ellipsoid, so the geoid separation is added when given.
                        alt = number(field(gga, 9));
                        float geoid = number(field(gga, 11));
                        if (!Float.isNaN(geoid)) {
                            alt += geoid;
                        }
                        hdop = number(field(gga, 8));
                    }
                } else if (rmc != null) {
                    fix = field(rmc, 2).equals("A");
                    if (fix) {
                        lat = degrees(field(rmc, 3), field(rmc, 4));
                        lon = degrees(field(rmc, 5), field(rmc, 6));
                    }
                }
            } catch (RuntimeException e) {
                fix = false;
            }
            float spd = Float.NaN;
            float crs = Float.NaN;
            if (rmc != null && field(rmc, 2).equals("A")) {
                spd = number(field(rmc, 7)) * 1852f / 3600f; // knots to m/s
                crs = number(field(rmc, 8));
            }
            if (vtg != null) {
                if (Float.isNaN(spd)) {
                    spd = number(field(vtg, 7)) / 3.6f; // km/h to m/s
                }
                if (Float.isNaN(crs)) {
                    crs = number(field(vtg, 1));
                }
            }
            float vdop = Float.NaN;
            if (gsa != null) {
                vdop = number(field(gsa, 17));
                if (Float.isNaN(hdop)) {
                    hdop = number(field(gsa, 16));
                }
            }
            if (crs >= 360f) {
                crs -= 360f;
            }
            valid = fix && !Double.isNaN(lat) && !Double.isNaN(lon)
                    && lat >= -90 && lat <= 90 && lon >= -180 && lon < 180;
            latitude = lat;
            longitude = lon;
            altitude = alt;
            speed = spd;
            course = crs;
            horizontalAccuracy = Float.isNaN(hdop) ? Float.NaN : hdop * METRES_PER_DOP;
            verticalAccuracy = Float.isNaN(vdop) ? Float.NaN : vdop * METRES_PER_DOP;
        }

        Location toLocation(long timestamp) {
            QualifiedCoordinates qc = null;
            if (valid) {
                qc = new QualifiedCoordinates(latitude, longitude, altitude,
                        horizontalAccuracy, verticalAccuracy);
            }
            return new Location(valid, qc, valid ? speed : Float.NaN,
                    valid ? course : Float.NaN, timestamp, nmea);
        }
    }

    /** One proximity registration. */
    static final class Proximity {
        final ProximityListener listener;
        final Coordinates coordinates;
        final float radius;

        Proximity(ProximityListener listener, Coordinates coordinates, float radius) {
            this.listener = listener;
            this.coordinates = coordinates;
            this.radius = radius;
        }
    }
}
