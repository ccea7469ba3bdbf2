/*
 * Feeds location provider callbacks into a shared GpsPosition. The constructor registers this
 * object with the provider chosen by ConfigurationProvider. locationUpdated parses each fix's NMEA
 * text and sets the status, coordinates and validity, while providerStateChanged maps provider
 * states to status strings. The first location callback is also reported once to the
 * ProviderStatusListener. Proximity callbacks only log. The position can be swapped with
 * setPosition, so every callback except writeGpsStream checks it for null first.
 */
package fi.weldania.mopsi.gps;

import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.ProximityListener;
import javax.microedition.location.QualifiedCoordinates;

/**
 * LocationData captures the location data from GPS/WifI and passes the data to
 * the GpsPosition
 */
public class LocationData implements LocationListener, ProximityListener {

    private GpsPosition position;
    public static final float PROXIMITY_RADIUS = 100.0f;
    private Coordinates prevCoordinates;
    /**
     * Starts false and flips to true on the first locationUpdated call; nothing resets it.
     */
    private boolean firstLocationUpdate;
    private ProviderStatusListener statusListener;

    /**
     * Construct a new LocationData and register it as the location listener of
     * the selected provider.
     */
    public LocationData(GpsPosition position, ProviderStatusListener listener) {
        this.position = null;
        prevCoordinates = null;
        firstLocationUpdate = false;
        statusListener = null;
        this.position = position;
        this.statusListener = listener;
        ConfigurationProvider config = ConfigurationProvider.getInstance();
        try {
            LocationProvider provider = config.getSelectedProvider();
            if (provider != null) {
                // An interval of -1 asks the provider for its default update interval. If
                // registration throws, the exception is only logged and this object receives no
                // updates.
                int interval = -1;  // interval
                int timeout = 0;    // timeout
                int maxage = 0;     // age
                provider.setLocationListener(this, interval, timeout, maxage);
            }
        } catch (Exception e) {
            Debugger.log("LocationData: " + e.toString());
        }
    }

    public void createProximityListener(Coordinates coordinates) {
        try {
            // A static registration: the callback fires when the device comes within 100 metres of
            // the given coordinates. A LocationException is logged and nothing else happens.
            LocationProvider.addProximityListener(this, coordinates, LocationData.PROXIMITY_RADIUS);
        } catch (LocationException e) {
            Debugger.log("createProximityListener: " + e.toString());
        }

    }

    public void locationUpdated(LocationProvider provider, Location location) {
        // Runs on the very first callback, before the setting check and whether or not the fix is
        // valid.
        if (!firstLocationUpdate) {
            firstLocationUpdate = true;
            statusListener.firstLocationUpdateEvent();
        }
        // Once Bluetooth is the saved GPS device, only it moves the position.
        if (getPosition() != null && SettingsStore.getInstance().getSettingsApp().isUseInternalGPS()) {
            try {
                switch (provider.getState()) {
                    case LocationProvider.AVAILABLE:
                        // Once a fix is valid, the status stays unchanged here, so an "Active[n]"
                        // text set further down is not overwritten with "Connecting...".
                        if (!getPosition().isValid()) {
                            getPosition().setStatus("Connecting...");
                        }
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        getPosition().setStatus("Temporarily unavailable");
                        break;
                    case LocationProvider.OUT_OF_SERVICE:
                        getPosition().setStatus("Out of service");
                        break;
                    default:
                        getPosition().setStatus("Unknown");
                        break;
                }
            } catch (Exception e) {
                Debugger.log("providerStateChanged: " + e.toString());
            }
            try {
                if (location != null && location.isValid()) {
                    try {
                        // Parsing comes before the status update so that the GSV satellite count
                        // used next reflects this fix. A null or empty NMEA string makes
                        // parseLines return without changes.
                        getPosition().parseLines(location.getExtraInfo("application/X-jsr179-location-nmea"));
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e, "nmeaParser: ");
                    }

                    // For example, with seven satellites in the GSV list the status becomes
                    // "Active[7]".
                    getPosition().setStatus("Active[" + getPosition().getGsvData().getSatellitesSize() + "]");
                    QualifiedCoordinates qc = location.getQualifiedCoordinates();
                    location.getSpeed();
                    location.getCourse();
                    // Coordinates are set before validity. setCoordinates stamps the time only
                    // when the position is already valid, so on the first valid fix the timestamp
                    // is not updated.
                    getPosition().setCoordinates(qc.getLatitude(), qc.getLongitude());
                    // Listeners hear fixAquired only when validity changes from false to true, not
                    // on every fix.
                    getPosition().setValid(true);
                } else {
                    Debugger.log("Location is not valid !!!");
                    // On a change to invalid with listeners attached, the status becomes
                    // "Connecting..." and fixLost is sent. Clearing the satellites then makes
                    // later status counts start from zero.
                    getPosition().setValid(false);
                    getPosition().getGsvData().getSatellites().removeAllElements();
                }
            } catch (Exception e) {
                Debugger.log("locationUpdated: " + e.toString());
            }
        }

    }

    /**
     * Unlike locationUpdated, this applies status changes even when the internal GPS setting is
     * off.
     */
    public void providerStateChanged(LocationProvider provider, int newState) {
        if (getPosition() != null) {
            Debugger.log("Provider state changed");
            try {
                switch (newState) {
                    case LocationProvider.AVAILABLE:
                        getPosition().setStatus("Active[" + getPosition().getGsvData().getSatellitesSize() + "]");
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        getPosition().setStatus("Temporarily unavailable");
                        break;
                    case LocationProvider.OUT_OF_SERVICE:
                        getPosition().setStatus("Out of service");
                        break;
                    default:
                        getPosition().setStatus("Unknown");
                        break;
                }
            } catch (Exception e) {
                Debugger.log("providerStateChanged: " + e.toString());
            }
        }
    }

    /**
     * Proximity monitoring state change callback. Called after the monitoring
     * of proximity was enabled or disabled.
     */
    public void monitoringStateChanged(boolean isMonitoringActive) {
        if (getPosition() != null) {
            if (isMonitoringActive) {
                Debugger.log("Proximity Active");
            } else {
                Debugger.log("Proximity Off");
            }
        }

    }

    /**
     * Location Event callback. Called after the proximity event has
     * successfully occured.
     */
    public void proximityEvent(Coordinates coordinates, Location location) {
        if (getPosition() != null) {
            Debugger.log("Proximity Event");
        }

    }

    /**
     * @return the position
     */
    public GpsPosition getPosition() {
        return position;
    }

    /**
     * @param position the position to set
     */
    public void setPosition(GpsPosition position) {
        this.position = position;
    }

    public void writeGpsStream() {
        // Requires a position to be set; unlike the callbacks, there is no null check here.
        this.getPosition().writeGpsStream();
    }

}
