/*
 * Stores a user's reported position, address, login time and location time, the times in seconds.
 * When the current flag is set, the latitude, longitude, address and location-time getters read
 * the live GPS fix instead, and getDistance returns 0. getDistance caches its result in distance.
 * copyFrom copies every field, with the location copied into the existing PositionPacket.
 */
package fi.weldania.mopsi.data;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.coordinates.BasicCoordinates;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.util.Debugger;

public class UserPositionInfo {

    private PositionPacket location = new PositionPacket();
    private String address;  // given by the user
    /**
     * Seconds; UserInfo.updateOnlineStatus compares it with SERVER_TIME.
     */
    private long loginTime;

    /** User location time */
    private long locationTime;  // timestamp when location was given by the user

    /** distance */
    private double distance;
    
    /**
     * When true, the position, address and location time come from the live GPS fix, and
     * getDistance returns 0.
     */
    private boolean current;

    public UserPositionInfo() {
        // NaN coordinates mark an unknown position, so getDistance returns NaN until setLocation
        // is called; distance keeps its default of 0.
        this.location = new PositionPacket(Double.NaN, Double.NaN);
        this.address = "";
        this.loginTime = 0;
        this.locationTime = 0;
    }

    public UserPositionInfo(long latitude, long longitude, String address, long loginTime, long locationTime) {
        this.location = new PositionPacket(latitude, longitude);
        this.address = address;
        this.loginTime = loginTime;
        this.locationTime = locationTime;
        this.distance = Double.NaN;
    }

    public double getLatitude() {
        if (current) {
            return Controller.getInstance().getGpsController().getCurrentCoordinates().getLatitude();
        } else {
            return location.getLatitude();
        }
    }

    public double getLongitude() {
        if (current) {
            return Controller.getInstance().getGpsController().getCurrentCoordinates().getLongitude();
        } else {
            return location.getLongitude();
        }
    }

    public String getAddress() {
        if (current) {
            return Controller.getInstance().getGpsController().getCurrentCoordinates().getAddress();
        } else {
            return address;
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public long getLocationTime() {
        if (current) {
            long timestamp = Controller.getInstance().getGpsController().getCurrentCoordinates().getTimestamp();
            // A GPS fix without a timestamp is treated as taken now. Milliseconds become seconds,
            // as the server gives locationTime.
            if (timestamp == 0) {
                timestamp = System.currentTimeMillis();
            }
            return timestamp / 1000;
            
        } else {
            return locationTime;
        }
    }

    public void setLoginTime(long timestamp) {
        loginTime = timestamp;
    }

    public void setLocationTime(long timestamp) {
        locationTime = timestamp;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance(PositionPacket position) {
        if (current) {
            return 0;

        } else {
            // If any of the four coordinates is NaN, the result is NaN. Otherwise BasicCoordinates
            // measures from the stored position to the given one, and the result is cached in
            // distance.
            if (Double.isNaN(position.getLatitude()) == false
                    && Double.isNaN(position.getLongitude()) == false
                    && Double.isNaN(getLatitude()) == false
                    && Double.isNaN(getLongitude()) == false) {

                Debugger.log("here1:" + getLatitude() + " " + getLongitude() + " " + getLatitude() + " " + getLongitude());

                this.distance = BasicCoordinates.getDistance(
                        getLatitude(),
                        getLongitude(),
                        position.getLatitude(),
                        position.getLongitude());
            } else {
                Debugger.log("here2:" + getLatitude() + " " + getLongitude() + " " + getLatitude() + " " + getLongitude());
                this.distance = Double.NaN;
            }

            Debugger.log("user distance:" + distance);
            System.out.println("ADistance: " + position + " " + this.location);

            return this.distance;
        }
    }

    /** Copies parameters from other UserPositionInfo */
    public void copyFrom(UserPositionInfo posInfo) {
        this.address = posInfo.address;
        this.distance = posInfo.distance;
        // The location is copied into the existing PositionPacket, so references from getLocation
        // stay valid.
        this.location.copyFrom(posInfo.getLocation());
        this.locationTime = posInfo.locationTime;
        this.loginTime = posInfo.loginTime;
        this.current = posInfo.current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public boolean isCurrent() {
        return current;
    }

    public PositionPacket getLocation() {
        return location;
    }

    public void setLocation(double latitude, double longitude) {
        System.out.println("Set coordinates " + latitude +  " " + longitude);
        // Changes the existing PositionPacket in place rather than replacing it.
        this.location.setCoordinates(latitude, longitude);
        System.out.println("Coordinates are " + this.getLocation());
    }
}
