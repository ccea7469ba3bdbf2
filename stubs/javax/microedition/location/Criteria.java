/*
 * Part of the JSR-179 (Location API for J2ME) API stand-in: the emulator has none.
 * Only the members a caller needs to ask for a provider are here.
 */
package javax.microedition.location;

/**
 * What a LocationProvider must offer. A new Criteria has no requirements: any accuracy,
 * any response time and power use, cost allowed.
 */
public class Criteria {

    public static final int NO_REQUIREMENT = 0;
    public static final int POWER_USAGE_LOW = 1;
    public static final int POWER_USAGE_MEDIUM = 2;
    public static final int POWER_USAGE_HIGH = 3;

    private int horizontalAccuracy = NO_REQUIREMENT;
    private int verticalAccuracy = NO_REQUIREMENT;
    private int preferredResponseTime = NO_REQUIREMENT;
    private int powerConsumption = NO_REQUIREMENT;
    private boolean costAllowed = true;
    private boolean speedAndCourseRequired = false;
    private boolean altitudeRequired = false;
    private boolean addressInfoRequired = false;

    public Criteria() {
    }

    /** Required horizontal accuracy in metres, NO_REQUIREMENT for none. */
    public void setHorizontalAccuracy(int accuracy) {
        horizontalAccuracy = accuracy;
    }

    public int getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    /** Required vertical accuracy in metres, NO_REQUIREMENT for none. */
    public void setVerticalAccuracy(int accuracy) {
        verticalAccuracy = accuracy;
    }

    public int getVerticalAccuracy() {
        return verticalAccuracy;
    }

    /** Preferred response time in milliseconds, NO_REQUIREMENT for none. */
    public void setPreferredResponseTime(int time) {
        preferredResponseTime = time;
    }

    public int getPreferredResponseTime() {
        return preferredResponseTime;
    }

    /** NO_REQUIREMENT or one of the POWER_USAGE_* levels. */
    public void setPreferredPowerConsumption(int level) {
        powerConsumption = level;
    }

    public int getPreferredPowerConsumption() {
        return powerConsumption;
    }

    /** Whether the location may cost the user money. */
    public void setCostAllowed(boolean costAllowed) {
        this.costAllowed = costAllowed;
    }

    public boolean isAllowedToCost() {
        return costAllowed;
    }

    public void setSpeedAndCourseRequired(boolean required) {
        speedAndCourseRequired = required;
    }

    public boolean isSpeedAndCourseRequired() {
        return speedAndCourseRequired;
    }

    public void setAltitudeRequired(boolean required) {
        altitudeRequired = required;
    }

    public boolean isAltitudeRequired() {
        return altitudeRequired;
    }

    public void setAddressInfoRequired(boolean required) {
        addressInfoRequired = required;
    }

    public boolean isAddressInfoRequired() {
        return addressInfoRequired;
    }
}
