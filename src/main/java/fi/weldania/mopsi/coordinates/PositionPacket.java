/*
 * Extends the basic coordinate with a validity flag, a username and an address text. A packet
 * starts invalid unless a constructor or setValid says otherwise, and TrackingController logs only
 * packets reporting valid. copyFrom and reset carry or clear these fields together with the
 * inherited coordinates and timestamp.
 */
package fi.weldania.mopsi.coordinates;

import fi.weldania.mopsi.util.StringUtil;

/**
 * The PositionPacket class extends the class BasicCoordinates by including also who recorded the position, its address and whether it is valid.
 * This class is used for tracking operations where algorithms update the users' whereabouts frequently.
 */
public class PositionPacket extends BasicCoordinates {

    protected String username = "";
    /**
     * False by default, so every constructor without a valid argument produces a packet that
     * tracking skips.
     */
    protected boolean isValid = false;
    protected String address = "";

    public PositionPacket() {
        super();
        username = "";
        isValid = false;
        address = "";
    }

    public PositionPacket(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public PositionPacket(double latitude, double longitude, double altitude) {
        super(latitude, longitude, altitude);
    }

    public PositionPacket(double latitude, double longitude, double altitude, long time) {
        super(latitude, longitude, altitude, time);
    }

    public PositionPacket(double latitude, double longitude, long time) {
        super(latitude, longitude, time);
    }

    /**
     * The address keeps its empty field default here.
     */
    public PositionPacket(double latitude, double longitude, double altitude, String username, long timeStamp, boolean isValid) {
        super(latitude, longitude, altitude, timeStamp);
        this.username = username;
        this.isValid = isValid;
    }

    /**
     * @param latitude
     * @param longitude
     * @param timeStamp
     * @param addr
     * @param valid
     */
    public PositionPacket(double latitude, double longitude, long timeStamp, String addr, boolean valid) {
        super(latitude, longitude, timeStamp);
        address = addr;
        isValid = valid;
    }

    public PositionPacket(double latitude, double longitude, double altitude, String address, boolean valid) {
        super(latitude, longitude, altitude);
        this.address = address;
        isValid = valid;
    }

    public String getUsername() {
        return username;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Strings are shared by reference; they are immutable, so later changes to either packet do
     * not affect the other.
     */
    public void copyFrom(PositionPacket position) {
        super.copyFrom(position);
        this.isValid = position.isValid();
        this.address = position.address;
        this.username = position.username;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Returns true here; TrackingController passes its negation, false, as the flag to the
     * coordinate logging calls.
     */
    public boolean isShort() {
        return true;
    }

    /**
     * Coordinates are shown with two decimals via getLatitude, so a planar GeoCoordinates prints
     * its planar values; with an empty address the result ends in a trailing space, e.g. "(60.45,
     * 22.27) ".
     */
    public String toShortString() {
        if (address.length() == 0) {
            return "(" + StringUtil.valueOf(getLatitude(), 2) + ", " + StringUtil.valueOf(getLongitude(), 2) + ") " + address;
        } else {
            return address + " (" + StringUtil.valueOf(getLatitude(), 2) + ", " + StringUtil.valueOf(getLongitude(), 2) + ") ";
        }
    }

    /**
     * The inherited reset sets the timestamp to -1 and coordinates to NaN; clearing isValid keeps
     * a reset packet out of tracking.
     */
    public void reset() {
        super.reset();
        username = "";
        isValid = false;
        address = "";
    }
}
