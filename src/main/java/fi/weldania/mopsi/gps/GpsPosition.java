package fi.weldania.mopsi.gps;

import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * GPS position that keeps the latest parsed NMEA data and notifies
 * registered <code>PositionListener</code>s about changes.
 */
public final class GpsPosition extends PositionPacket implements CoordinateListener {

    /**
     * Tolerance in degrees. Moving latitude from 62.599300 to 62.599305 differs by 0.000005 and
     * sends no positionChanged, while 62.599320 does.
     */
    private static final double COORD_TOLERANCE = 0.00001d;
    /**
     * Speed in meters in second
     */
    private double speed = -1.0;
    /**
     * If the watcher is locked we will not set any
     * new values. This was done so that your program
     * can update multitple attributes without having
     * to worry about the other updating position etc.
     *
     * After updating you should unlock the
     * GpsPosition object.
     */
    private boolean locked = false;
    public String MIMETYPE = "gpsposition";
    /**
     * Unknown, Active, Connecting. Out of service, Temporarily unavailable
     */
    private String status = "Unknown";
    private Vector positionListeners = new Vector();
    /**
     * Last coordinates so we can track if we have new
     * coordinates...
     */
    private double lastLatitude = 0.0;
    private double lastLongitude = 0.0;
    private boolean fastMode = true;
    private String gpsStream = "";
    private GPGSAData gsaData = null;
    private GPGGAData ggaData = null;
    private GPGSVData gsvData = null;
    private GPRMCData rmcData = null;
    private GPVTGData vtgData = null;

    /**
     * Create a GpsPosition object with coordinates. *
     * @param latitude Latitude
     * @param longitude Longitude
     * @param speed Speed
     * @param altitude Altitude
     * @param address   Street address
     * @param isValid True or false
     */
    public GpsPosition(double latitude, double longitude, double speed,
            double altitude, String address, boolean isValid) {
        super(latitude, longitude, altitude, address, isValid);
        this.speed = speed;
        fastMode = true;
    }

    /**
     * Create an empty GpsPosition object.
     */
    public GpsPosition() {
        fastMode = true;
        // Overrides the -1.0 initializer. Speed comes from a caller only through the six-argument
        // and copy constructors.
        speed = 0.0;
    }

    /**
     * Create a GpsPosition object with coordinates.
     */
    public GpsPosition(double latitude, double longitude) {
        super(latitude, longitude);
        speed=0.0;
    }

    /**
     * Copy contructor
     */
    public GpsPosition(GpsPosition coords) {
        // Field initializers run first, so the object is unlocked and has no listeners; the copy
        // goes through and notifies nobody.
        copyFrom(coords);
    }

    /**
     * Modify this GPS Pposition using an another GPS Position. *
     * @param coords Position to copy data from.
     */
    public void copyFrom(GpsPosition coords) {
        // While locked nothing is copied and no listener is called. Otherwise positionChanged is
        // always sent, with no tolerance check and no update of the last notified pair. Message
        // data is copied into this object's own data objects, which keep this object as their
        // coordinate listener.
        if (isLocked() == false) {
            super.copyFrom(coords);
            this.fastMode = coords.isFastMode();
            this.speed = coords.getSpeed();
            this.getGgaData().copyFrom(coords.getGgaData());
            this.getGsaData().copyFrom(coords.getGsaData());
            this.getGsvData().copyFrom(coords.getGsvData());
            this.getRmcData().copyFrom(coords.getRmcData());
            this.getVtgData().copyFrom(coords.getVtgData());
        } else {
            return; // Don't allow change...
        }
        if (positionListeners.size() > 0) {
            for (int i = 0; i < positionListeners.size(); i++) {
                PositionListener positionListener = (PositionListener) positionListeners.elementAt(i);
                positionListener.positionChanged();
            }
        }
    }

    /**
     * Modify this GPS Pposition using an another GPS Position. *
     * @param coords Position to copy data from.
     */
    public void copyFrom(PositionPacket coords) {
        if (isLocked() == false) {
            super.copyFrom(coords);
        } else {
            return; // Don't allow change...
        }
        if (positionListeners.size() > 0) {
            for (int i = 0; i < positionListeners.size(); i++) {
                PositionListener positionListener = (PositionListener) positionListeners.elementAt(i);
                positionListener.positionChanged();
            }
        }
    }

    /**
     * Check if given GpsPosition has same latitude and longitude.
     */
    public boolean equals(GpsPosition position) {
        // Exact double comparison, unlike the tolerance in setCoordinates. This is an overload
        // taking GpsPosition, so Object.equals and collection lookups are not affected.
        if (this.getLongitude() == position.getLongitude() && this.getLatitude() == position.getLatitude()) {
            return true;
        }
        return false;
    }

    /**
     * Get <code>GPGSAData</code> data object of the <code>GpsPosition</code>.
     *
     * @return <code>GPGSAData</code> data object
     */
    public GPGSAData getGsaData() {
        // Created on first use with this object as its coordinate listener. The setters store the
        // given object as is and do not register this object on it; storing null makes the next
        // get create a fresh one.
        if (this.gsaData == null) {
            gsaData = new GPGSAData();
            gsaData.setCoordinateListener(this);
        }
        return gsaData;
    }

    /**
     * Set the <code>GPGSAData</code> data object of the <code>GpsPosition</code>.
     *
     * @param gsaData GPGSA data object
     */
    public void setGsaData(GPGSAData gsaData) {
        this.gsaData = gsaData;
    }

    /**
     * Get <code>GPGGAData</code> data object of the <code>GpsPosition</code>.
     *
     * @return <code>GPGGAData</code> data object
     */
    public GPGGAData getGgaData() {
        if (this.ggaData == null) {
            ggaData = new GPGGAData();
            ggaData.setCoordinateListener(this);
        }
        return ggaData;
    }

    /**
     * Set the <code>GPGGAData</code> data object of the <code>GpsPosition</code>.
     *
     * @param ggaData GPGGA data object
     */
    public void setGgaData(GPGGAData ggaData) {
        this.ggaData = ggaData;
    }

    /**
     * Get <code>GPGSVData</code> data object of the <code>GpsPosition</code>.
     *
     * @return <code>GPGSVData</code> data object
     */
    public GPGSVData getGsvData() {
        if (this.gsvData == null) {
            gsvData = new GPGSVData();
            gsvData.setCoordinateListener(this);
        }
        return gsvData;
    }

    /**
     * Set the <code>GPGSVData</code> data object of the <code>GpsPosition</code>.
     *
     * @param gsvData GPGSV data object
     */
    public void setGsvData(GPGSVData gsvData) {
        this.gsvData = gsvData;
    }

    /**
     * Get <code>GPRMCData</code> data object of the <code>GpsPosition</code>.
     *
     * @return <code>GPRMCData</code> data object
     */
    public GPRMCData getRmcData() {
        if (this.rmcData == null) {
            rmcData = new GPRMCData();
            rmcData.setCoordinateListener(this);
        }
        return rmcData;
    }

    /**
     * Set the <code>GPRMCData</code> data object of the <code>GpsPosition</code>.
     *
     * @param rmcData GPRMC data object
     */
    public void setRmcData(GPRMCData rmcData) {
        this.rmcData = rmcData;
    }

    /**
     * Get <code>GPVTGData</code> data object of the <code>GpsPosition</code>.
     *
     * @return <code>GPVTGData</code> data object
     */
    public GPVTGData getVtgData() {
        if (this.vtgData == null) {
            vtgData = new GPVTGData();
            vtgData.setCoordinateListener(this);
        }
        return vtgData;
    }

    /**
     * Set the <code>GPVTGData</code> data object of the <code>GpsPosition</code>.
     *
     * @param vtgData GPVTG data object
     */
    public void setvtgData(GPVTGData vtgData) {
        this.vtgData = vtgData;
    }

    /**
     * Mime type of the position (where the data comes from)
     *
     * @return Mime type
     */
    public String getMimeType() {
        return this.MIMETYPE;
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * Get location string. <em>Note:</em> All directions (N,S,E,W belong with
     * the numbers). <em>Example:</em>"N 62.599300 E 29.763400"
     *
     * @param separator Separator between latitude and longitude
     * @param decimals Number of decimals
     * @return Latitude/longitude in format of: N xx.yyyyyy [separator] E
     * xx.yyyyyyy
     */
    public String toString(String separator, int decimals) {
        // The sign picks the hemisphere letter and the absolute value is printed, so latitude
        // -33.5 gives "S " followed by 33.5. Zero counts as N or E.
        String Lat = "N ";
        String Lon = "E ";
        if (getLatitude() < 0.0) {
            Lat = "S ";
        }

        if (getLongitude() < 0.0) {
            Lon = "W ";
        }
        return (Lat + StringUtil.valueOf(Math.abs(getLatitude()), decimals) + separator
                + Lon + StringUtil.valueOf(Math.abs(getLongitude()), decimals));
    }

    /**
     * Set longitude but keep the latitude.
     *
     * @param longitude
     */
    public void setLongitude(double longitude) {
        if (this.isLocked() == false) {
            this.setCoordinates(this.getLatitude(), longitude);
        }
    }

    /**
     * Set latitude but keep the longitude.
     *
     * @param latitude
     */
    public void setLatitude(double latitude) {
        if (this.isLocked() == false) {
            this.setCoordinates(latitude, this.getLongitude());
        }
    }

    /**
     * Set new coordinates. Use this to set wgs84 coordinates in degrees. *
     * @param latitude
     * @param longitude
     */
    public void setCoordinates(double latitude, double longitude) {
        System.out.println("setCoordinates" + latitude + " " + longitude);
        if (this.isLocked() == false) {
            // Set coordinates
            wgsLatitude = latitude;
            wgsLongitude = longitude;
            // The timestamp moves only while the fix is already valid, so it marks the last valid
            // update.
            if (isValid()) {
                this.setTimestamp(System.currentTimeMillis());
            }                         // Call listeners...

            // Listeners hear positionChanged only when latitude or longitude moved more than
            // COORD_TOLERANCE from the last notified pair. With no listeners that pair is not
            // updated, so a listener added later is compared against older values.
            if (positionListeners.size() > 0) {
                if ((Math.abs(this.lastLatitude - latitude) > COORD_TOLERANCE) ||
                        (Math.abs(this.lastLongitude - longitude) > COORD_TOLERANCE)) {
                    this.lastLatitude = latitude;
                    this.lastLongitude = longitude;
                    for (int i = 0; i < positionListeners.size(); i++) {
                        PositionListener positionListener = (PositionListener) positionListeners.elementAt(i);
                        positionListener.positionChanged();
                    }
                }
            }
        }
    }

    /**
     * Set if location is valid yet. This means if the gps fix is ready or not.
     *
     * @param isValid is the Location Valid?
     */
    public void setValid(boolean isValid) {
        // With no listeners the flag is only stored. With listeners, a false-to-true change sends
        // fixAquired, and a true-to-false change first sets status "Connecting..." (sending
        // statusChanged) and then sends fixLost. The flag is set before each loop so listeners
        // read the new value.
        if (this.isLocked() == false) {
            if (positionListeners.size() > 0) {
                if (isValid != this.isValid) {
                    if (isValid == true) {
                        this.isValid = isValid;
                        for (int i = 0; i < positionListeners.size(); i++) {
                            PositionListener positionListener = (PositionListener) positionListeners.elementAt(i);
                            positionListener.fixAquired();
                        }
                    }
                    if (isValid == false) {
                        this.setStatus("Connecting...");
                        this.isValid = isValid;
                        for (int i = 0; i < positionListeners.size(); i++) {
                            PositionListener positionListener = (PositionListener) positionListeners.elementAt(i);
                            positionListener.fixLost();
                        }
                    }
                }
            }
            // Also covers the no-listener case, where no callbacks run.
            this.isValid = isValid;
        }
    }

    /**
     * Set the address.
     *
     * @param address
     */
    public void setAddress(String address) {
        if (this.isLocked() == false) {
            if (this.address.compareTo(address) != 0) {
                this.address = address;
                // Any change is stored, but addressChanged is sent only for a non-empty address,
                // so clearing it is not announced.
                if (address.length() > 0) {
                    if (positionListeners.size() > 0) {
                        for (int i = 0; i < positionListeners.size(); i++) {
                            PositionListener positionListener = (PositionListener) positionListeners.elementAt(i);
                            positionListener.addressChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Get speed in meters in second.
     *
     * @return Speed
     */
    public double getSpeed() {
        return speed;
    }

    /**
     * Set speed in meters in second.
     *
     * @param speed Speed
     */
    public void setSpeed(double speed) {
        if (this.isLocked() == false) {
            Debugger.log("Set speed " + speed);
            this.speed = speed;
        }
    }

    /**
     * Update status. Status should be one of: <ul> <li>Active: position is
     * updated automatically <li>Temporary unavailable: this means that the
     * position is not going to be updated for a while <li>Out of service: This
     * means that automatic updating is no longer available <li>Unknown: status
     * can't be read from the provider </ul>
     *
     * @param status Status
     */
    public void setStatus(String status) {
        // With listeners, statusChanged is sent only when the text actually changes; without
        // listeners the text is just stored.
        if (this.isLocked() == false) {
            if (positionListeners.size() > 0) {
                if (this.status.compareTo(status) != 0) {
                    this.status = status;
                    for (int i = 0; i < positionListeners.size(); i++) {
                        PositionListener positionListener = (PositionListener) positionListeners.elementAt(i);
                        positionListener.statusChanged();
                    }
                }
            } else {
                this.status = status;
            }
        }
    }

    /**
     * Set a new altitude at the given location
     *
     * @param altitude
     */
    public void setAltitude(double altitude) {
        if (isLocked() == false) {
            this.altitude = altitude;
        }
    }

    /**
     * While locked, the coordinate, validity, address, speed, status, altitude and copy setters do
     * nothing. setTimestamp, setFastMode and the data object setters still apply.
     */
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Adds a PositionListener to the GpsPosition Variables.
     *
     * @param positionListener The listener that is added...
     */
    public void addPositionListener(PositionListener positionListener) {
        // A listener already registered is ignored. A new one is replayed the current state at
        // once, inside this call: fixAquired or fixLost, then positionChanged, then statusChanged,
        // and addressChanged only if the address is non-empty.
        if (positionListeners.contains(positionListener) == false) {
            positionListeners.addElement(positionListener); // Add new listener
            if (positionListener != null) {
                if (isValid() == true) {
                    positionListener.fixAquired();
                } else {
                    positionListener.fixLost();
                }
                positionListener.positionChanged();
                positionListener.statusChanged();
                if (address.length() > 0) {
                    positionListener.addressChanged();
                }
            }
        }
    }

    /**
     * Removes a PositionListener from the position Variables.
     *
     * @param positionListener The listener that is removed...
     */
    public void removePositionListener(PositionListener positionListener) {
        // A listener that is not registered is ignored without a warning.
        if (positionListeners.contains(positionListener) == true) { // Remove listener
            boolean result = positionListeners.removeElement(positionListener);
            if (result == false) {
                ExceptionHandler.handleWarning(new Exception("Element was not in queue"), "removePositionListener");
            }
        }
    }

    /**
     * Set timestamp
     *
     * @param timestamp New timestamp...
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Is it a short json object. *
     */
    public boolean isShort() {
        return false;
    }

    /**
     * Writes a header line and the buffered text to nmeastream.txt on the E: root, then empties
     * the buffer even when writing failed. Text is encoded with the platform default charset.
     */
    public void writeGpsStream() {
        try {
            FileConnection fc = (FileConnection) Connector.open("file:///E:/");
            if (!fc.exists()) {
                fc.mkdir();
            }
            fc.close();
            fc = (FileConnection) Connector.open("file:///E:/nmeastream.txt");
            if (!fc.exists()) {
                fc.create();
            }
            OutputStream dos = fc.openOutputStream();
            dos.write("MobSE Debug\r\n".getBytes());
            dos.write(gpsStream.getBytes());
            dos.close();
            fc.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        gpsStream = "";
    }

    /**
     * Input is split on "$" and each piece gets "$" back, so several concatenated sentences can be
     * passed in one string. Only GPGGA, GPGSA, GPGSV, GPRMC and GPVTG sentences are parsed; others
     * are dropped without a log entry.
     */
    public void parseLines(String sentences) {
        if (sentences == null || sentences.length() == 0) {
            return;
        }

        String[] lines = StringUtil.split(sentences, "$");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() > 0) {
                // Each sentence has its own try, so a malformed one is logged and the rest are
                // still parsed.
                try {
                    String sentence = "$" + lines[i];
                    if (sentence.startsWith("$GPGGA")) {
                        this.getGgaData().parseGPGGA(sentence);
                    } else if (sentence.startsWith("$GPGSA")) {
                        this.getGsaData().parseGPGSA(sentence);
                    } else if (sentence.startsWith("$GPGSV")) {
                        this.getGsvData().parseGPGSV(sentence);
                    } else if (sentence.startsWith("$GPRMC")) {
                        this.getRmcData().parseGPRMC(sentence);
                    } else if (sentence.startsWith("$GPVTG")) {
                        this.getVtgData().parseGPVTG(sentence);
                    }
                } catch (Exception e) {
                    Debugger.log("parseLines: " + e.toString());
                    Debugger.log("Line: " + lines[i]);
                }
            }
        }
    }

    /**
     * Check if it is a valid NMEA sentence. Currently every sentence is accepted.
     *
     * @param nmeaString
     * @return always true
     */
    public boolean isValidNMEASentence(String nmeaString) {
        return true;
    }

    public boolean isFastMode() {
        return fastMode;
    }

    public void setFastMode(boolean fastMode) {
        this.fastMode = fastMode;
    }
}
