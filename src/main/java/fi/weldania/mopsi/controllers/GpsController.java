/*
 * Keeps one shared GpsPosition for the current location and lends it out, so listeners attach to
 * that object and callers overwrite its values instead of replacing it. The position is created on
 * first use with NaN coordinates, so code that reads it before any fix sees NaN rather than null.
 * A LocationData built through getLocationData feeds the same object. It is created only when the
 * location API is supported and, in the two event methods, only when settings enable the internal
 * GPS. setRecentCoord fills the shared position from fixed default coordinates, the last stored
 * GPS fix or a saved location, and marks it as not valid.
 */
package fi.weldania.mopsi.controllers;

import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.gps.ConfigurationProvider;
import fi.weldania.mopsi.gps.GpsPosition;
import fi.weldania.mopsi.gps.LocationData;
import fi.weldania.mopsi.gps.PositionListener;
import fi.weldania.mopsi.gps.ProviderStatusListener;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;

/**
 * Provides GPS controlling including storing, updating and querying current position.
 */
public class GpsController implements ProviderStatusListener {

    private SettingsStore settings;
    protected LocationData locationData;
    // holds the current position of the user
    protected GpsPosition coords = null;
    protected GpsPosition lastAddress = null;
    protected final static long UPDATE_INTERVAL = 1000;
    
    private static GpsController instance;
    
    public static GpsController getInstance(){
    	if(instance == null){
    		instance = new GpsController();
    	}
    	
    	return instance;
    }
    
    private GpsController() {
        settings = SettingsStore.getInstance();
        Debugger.log("GPS Controller constructor");
    } // constructor

    public void setLocationData(LocationData ld) {
        locationData = ld;
    }
    
    /**
     * Copies values into the existing object rather than storing the argument, so listeners
     * registered on the shared position stay attached.
     */
    public void setCurrentCoordinates(GpsPosition coords){
    	getCurrentCoordinates().copyFrom(coords);
    }
    
    public void setLastAddress(GpsPosition address){
    	this.lastAddress = address;
    }

    /**
     * Builds LocationData at most once; later calls return that first instance and ignore both
     * arguments. The result is null while the location API is unsupported.
     */
    public LocationData getLocationData(GpsPosition coordinates, ProviderStatusListener statusListener) {
        if (locationData == null) {
            // check if API supported
            if (ConfigurationProvider.isLocationApiSupported()) {
                locationData = new LocationData(coordinates, statusListener);
            } // JSR-179 supported
        } // locationData == null
        return locationData;
    } // getLocationData

    public LocationData getLocationData() {
        return locationData;
    } // getLocationData

    public GpsPosition getCurrentCoordinates() {
    	// Lazy creation lets listeners be added before any position is known; they all share this
    	// one object.
    	if (coords == null){
    		Debugger.log("Coordinates null.");
    		coords = new GpsPosition(Double.NaN, Double.NaN, 0, 0, "", false);
    	}
        return coords;
    }

    public GpsPosition getLastAddress() {
        return lastAddress;
    }

    public void addPositionListener(PositionListener listener) {
        getCurrentCoordinates().addPositionListener(listener);
    }

    public void removePositionListener(PositionListener listener) {
        getCurrentCoordinates().removePositionListener(listener);
    }

    public void firstLocationUpdateEvent() {
        // attach listening to JSR179 position updates
        if (settings.getSettingsApp().isUseInternalGPS()) {
            GpsPosition coordinates = getCurrentCoordinates();
            LocationData ld = getLocationData(coordinates, this);
            ld.setPosition(coordinates);
        } // if useInternalGps
    }

    public void providerSelectedEvent() {
        if (settings.getSettingsApp().isUseInternalGPS()) {
            getLocationData(getCurrentCoordinates(), this);
        } // use internal GPS
    }

    /**
     * value chooses the source: 0 or less gives the built-in default, 1 gives the last GPS fix
     * from settings, and 2 or more gives a saved location counted back from the one
     * getLastLocation points at.
     */
    public void setRecentCoord(int value) {
        try {
            // 0 is default coordinates.
            if (value <= 0) {
                // Use default coordinates
                getCurrentCoordinates().setCoordinates(62.5980945, 29.74447833);
                getCurrentCoordinates().setValid(false);
                getCurrentCoordinates().setTimestamp(-1);
            } else if (value == 1) {
                // The last GPS location
                getCurrentCoordinates().copyFrom(SettingsStore.getInstance().getSettingsApp().getLastGpsLocation());
                getCurrentCoordinates().setValid(false);
            } else {

                int idx = -1;
                try {

                    // Walks the saved locations as a ring. With 5 entries and getLastLocation 3,
                    // value 2 gives (5 - 0 + 3) % 5 = 3, the pointed entry, and value 3 gives (5 -
                    // 1 + 3) % 5 = 2, one step back. An empty list divides by zero, and the
                    // handler below logs it.
                    idx = (settings.getSettingsApp().getLastLocations().size() - (value - 2) + settings.getSettingsApp().getLastLocation()) % settings.getSettingsApp().getLastLocations().size();
                    PositionPacket pos = (PositionPacket) settings.getSettingsApp().getLastLocations().elementAt(idx);
                    getCurrentCoordinates().setCoordinates(pos.getLatitude(), pos.getLongitude());
                    getCurrentCoordinates().setTimestamp(pos.getTimestamp());
                    getCurrentCoordinates().setValid(false);
                } catch (Exception e) {
                    ExceptionHandler.handleException(e, "setRecentCoord");
                }
                // Stays -1 when the index was never computed, for example for an empty list.
                Debugger.log(new StringBuffer("Idx = ").append(idx).toString());
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "setRecentCoord");
        }
        Debugger.log("Out of setRecentCoord");
    }
}
