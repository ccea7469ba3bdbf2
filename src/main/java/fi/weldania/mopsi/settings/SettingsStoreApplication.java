/*
 * Keeps the application's general settings in memory and mirrors them in the RMS store named by
 * RECORDSTORENAME, one key/value record per setting at the ids from SettingItemsApplication.
 * readSettingsRecord resets the fields to defaults, then parses each stored record by its id,
 * rebuilding a ring of up to ten recent locations and the last GPS position. saveToSettingsRecord
 * writes the fields back through SettingsStore.writeToSettingsRecord. writeNewLocation adds one
 * location to the ring and persists just that slot and the ring pointer lastLocation. Locations
 * are kept as latitude/longitude/timestamp/address strings.
 */
package fi.weldania.mopsi.settings;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * General Settings for Application
 */
public class SettingsStoreApplication implements SettingsStoreInterface {
    /**
     * Parent store. Every write goes through its writeToSettingsRecord, which compares before
     * writing and creates missing ids.
     */
    private SettingsStore settingsStore;

    /**
     * Each read, save and writeNewLocation call reopens the store. Save and writeNewLocation close
     * their open again, but readSettingsRecord does not, so closeRecordStore is what releases it
     * before SettingsStore deletes the store.
     */
    protected RecordStore recordStoreSettings = null;
    public static final String RECORDSTORENAME = "Mob2SESettingsApp"; 

    private boolean useInternalGPS=true;
    /**
     * Index in lastLocations of the newest saved location. -1 means none, so the first
     * writeNewLocation uses index 0 and record 1.
     */
    protected int lastLocation=-1;
    protected boolean debugOn=false;
    protected boolean getAddress=true;
    protected boolean extraGPS=true;
    /**
     * Capacity of the ring; it matches the ten location ids from LOCATIONSSTART to LOCATIONSEND.
     */
    public final int lastLocationsSize=10;
    /**
     * Recent locations in ring order. Index i is stored as record i + 1, and lastLocation, not the
     * vector order, marks the newest.
     */
    protected Vector lastLocations;
    /**
     * Set true when reading finds a stored location without an address and asks for a reverse
     * lookup. It is only exposed through isSaveOnExit and never cleared here.
     */
    private boolean saveOnExit=false;
    /**
     * Default last GPS position, kept until record LAST_GPS_LOCATION is read or setLastGpsLocation
     * replaces it. initializeSettings leaves it alone.
     */
    private PositionPacket lastGpsLocation = new PositionPacket(62.5980945,29.74447833,System.currentTimeMillis(),"Example Street 1, Sampletown",false);
    /**
     * Raised when saveToSettingsRecord starts and lowered after it closes the store; isSaving
     * reports it.
     */
    private boolean saving = false;
    public static int COORD_DIGITS = 2;
    

    public SettingsStoreApplication(SettingsStore settingsStore) {
        this.settingsStore = settingsStore;
    }

    /**
     * Also passes the flag to Debugger.setOn, so loading a stored DebugOn record takes effect
     * there at once.
     */
    public void setDebugOn(boolean selected) {
        this.debugOn = selected;
        Debugger.setOn(debugOn);
    }

    public void setGetAddress(boolean getAddress) {
        this.getAddress = getAddress;
    }

    public void setExtraGPS(boolean extraGPS) {
        this.extraGPS = extraGPS;
        this.extraGPS = true;
    }

    public void setLastLocations(Vector lastLocations) {
        this.lastLocations = lastLocations;
    }

    public boolean isUseInternalGPS() {
        return this.useInternalGPS;
    }

    public void setUseInternalGPS(boolean useInternalGPS) {
        this.useInternalGPS = useInternalGPS;
    }

    /**
     * Creating the vector and then calling readSettingsRecord does not recurse. readSettingsRecord
     * swaps in a fresh vector through initializeSettings before it reaches its own
     * getLastLocations call, so the vector returned is the one just filled from the store.
     */
    public Vector getLastLocations() {
        if(lastLocations == null) {
            lastLocations = new Vector(lastLocationsSize);
            readSettingsRecord();
        }
        return lastLocations;
    }

    public boolean isDebugOn() {
        return debugOn;
    }

    public boolean isGetAddress() {
        return getAddress;
    }

    public boolean isExtraGPS() {
        return true;
    }

    public int getLastLocation() {
        return lastLocation;
    }

    /**
     * Loads the fields from the store, defaults first. It is synchronized with
     * saveToSettingsRecord on this object, so a load and a save of this group never interleave.
     */
    public synchronized void readSettingsRecord(){
        // read last search location from settings records
        try{
            // Passing true creates the store when absent. If opening fails, the reading block
            // below fails into one of its catches, and the defaults set next remain.
            recordStoreSettings = RecordStore.openRecordStore(RECORDSTORENAME, true);
        }
        catch(Exception e){
            ExceptionHandler.handleException(e, "readRecordStores settings");
        }

        // Defaults come first, so any record that is missing, has another key or fails to parse
        // leaves its field at the default. This also gives lastLocations an empty vector.
        initializeSettings();
        try{

            String inputString1 = null, inputString2 = null;
            byte[] byteInputData = new byte[1024];
            ByteArrayInputStream inputStream = new ByteArrayInputStream(byteInputData);
            DataInputStream inputDataStream = new DataInputStream(inputStream);
            Debugger.log("Setting Record: ");
            // A just-created store is empty, so the defaults are written out. The first write,
            // INTERNALGPS at id 11, finds no records and pads ids 1 to 10 with empty pairs; ids 12
            // to 16 are then appended in turn.
            if(recordStoreSettings.getNumRecords() == 0){
                initializeSettings();
                saveToSettingsRecord();
            }
            else{
                // x serves as the record id. Ids up to LAST_GPS_LOCATION (16) are parsed, and any
                // higher id is deleted.
                for(int x=1; x<=recordStoreSettings.getNumRecords(); x++){
                    if(x <= SettingItemsApplication.LAST_GPS_LOCATION) {
                        recordStoreSettings.getRecord(x, byteInputData, 0);
                        inputString1 = inputDataStream.readUTF();
                        inputString2 = inputDataStream.readUTF();
                        // Rewinds to offset 0, the stream's default mark, because the next record
                        // is copied to the start of the same buffer.
                        inputStream.reset();
                        switch(x){
                            case SettingItemsApplication.INTERNALGPS:
                                if(inputString1.equals("InternalGPS")) {
                                    // Only the first character counts: '0' means false, anything
                                    // else means true. An empty value makes charAt throw, which
                                    // ends the whole loop in the last catch.
                                    if(inputString2.charAt(0) == '0') {
                                        this.useInternalGPS = false;
                                    }
                                    else {
                                        this.useInternalGPS = true;
                                    }
                                }
                                break;
                            case SettingItemsApplication.LASTLOCATION:
                                if(inputString1.equals("LastLocation")){
                                    try{
                                        // A non-numeric value gives 0 instead of the -1 default,
                                        // so the next new location goes to index 1, which is
                                        // record 2.
                                        lastLocation = Integer.parseInt(inputString2);
                                    }
                                    catch(Exception e){
                                        lastLocation = 0;
                                    }
                                }
                                break;
                            case SettingItemsApplication.DEBUGON:
                                if(inputString1.equals("DebugOn")) {
                                    if(inputString2.charAt(0) == '0') {
                                        setDebugOn(false);
                                    }
                                    else {
                                        setDebugOn(true);
                                    }
                                }
                                break;
                            case SettingItemsApplication.GETADDRESS:
                                if(inputString1.equals("GetAddress")) {
                                    if(inputString2.charAt(0) == '0') {
                                        setGetAddress(false);
                                    }
                                    else {
                                        setGetAddress(true);
                                    }
                                }
                                break;
                            case SettingItemsApplication.EXTRAGPS:
                                if(inputString1.equals("ExtraGPS")) {
                                    if(inputString2.charAt(0) == '0') {
                                        setExtraGPS(false);
                                    }
                                    else {
                                        setExtraGPS(true);
                                    }
                                }
                                break;
                            // Reached by location ids 1 to 10 and by LAST_GPS_LOCATION (16); each
                            // value has the form latitude/longitude/timestamp/address.
                            default:
                                if((x <= SettingItemsApplication.LOCATIONSEND) || ( x == SettingItemsApplication.LAST_GPS_LOCATION )) {
                                    double latitude = 0;
                                    double longitude = 0;
                                    long timestamp = 0;
                                    String addr = "";
                                    if(lastLocations == null){
                                        lastLocations = new Vector(lastLocationsSize);
                                    }

                                    // For example, "60.1/24.9/1000/Main St" gives four parts. With
                                    // fewer than three parts both coordinates stay 0, and the
                                    // entry is dropped below.
                                    String locationElements[] = StringUtil.split(inputString2, "/");

                                    // Each part parses on its own: a bad number becomes 0 without
                                    // affecting the others, and the address is optional.
                                    if(locationElements.length >= 3) {
                                        try {
                                            latitude = Double.parseDouble(locationElements[0]);
                                        } catch (Exception e) {
                                            latitude = 0;
                                        }
                                        try {
                                            longitude = Double.parseDouble(locationElements[1]);
                                        } catch (Exception e) {
                                            longitude = 0;
                                        }
                                        try {
                                            timestamp = Long.parseLong(locationElements[2]);
                                        } catch (Exception e) {
                                            timestamp = 0;
                                        }
                                        if(locationElements.length >= 4) {
                                            try {
                                                addr = locationElements[3];
                                            } catch (Exception e) {
                                                addr = "";
                                            }
                                        }
                                    }
                                    else {
                                        latitude = 0;
                                        longitude = 0;
                                    }

                                    // A zero latitude or longitude marks an empty or unreadable
                                    // slot, so nothing is added to lastLocations for it.
                                    if(latitude != 0 && longitude != 0) {
                                        PositionPacket position = new PositionPacket(latitude, longitude, timestamp, addr, true);
                                        //if address is missing, do a reverse-geocoding
                                        if((position.getAddress().length() == 0) || (position.getAddress().compareTo("null") == 0)) {
                                            Controller.getInstance().getDataController().retrieveAddress(position);                                            
                                            saveOnExit = true;
                                        }
                                        // Location slots are appended in id order, while the
                                        // LAST_GPS_LOCATION record replaces the default GPS
                                        // position instead.
                                        if(x != SettingItemsApplication.LAST_GPS_LOCATION){
                                            getLastLocations().addElement(position);
                                        }
                                        else {
                                            lastGpsLocation = position;
                                        }
                                        Debugger.log(x + ": " + latitude + ". " + longitude + " " + timestamp + " " + addr);
                                    }
                                }
                                break;
                        }
                        Debugger.log(x + ". " + inputString1 + " " + inputString2);
                    }
                    else {
                        // remove untidy settings from record store
                        recordStoreSettings.deleteRecord(x);
                    }
                }

                inputStream.close();
                inputDataStream.close();
            }
        }
        catch(RecordStoreException e){
            ExceptionHandler.handleException(e, "Record store Settings error");
        }
        catch(IOException e){
            ExceptionHandler.handleException(e, "IO Exception error in RecordSettings");
        }
        catch(Exception e){
            ExceptionHandler.handleException(e, "Error in RecordSettings");
        }
    }

    public PositionPacket getLastGpsLocation() {
        if(lastGpsLocation==null) readSettingsRecord();
        return lastGpsLocation;
    }

    public void setLastGpsLocation(PositionPacket lastGpsLocation) {
        // Positions with a zero latitude or longitude are ignored, the same test reading applies.
        // The change stays in memory until saveToSettingsRecord writes it to id 16.
        if(lastGpsLocation.getLatitude()!=0 && lastGpsLocation.getLongitude()!=0) {
            this.lastGpsLocation = lastGpsLocation;
        }
    }

    public boolean isSaveOnExit() {
        return saveOnExit;
    }

    /**
     * Adds a location to the ring and persists only its slot and the pointer, rather than doing a
     * full save.
     */
    public void writeNewLocation(PositionPacket location) {
        try {
            boolean repeat = false;
            for(int i=0;i<getLastLocations().size();i++) {
                PositionPacket oldLocation = (PositionPacket)getLastLocations().elementAt(i);
                // A location counts as a repeat when it equals a stored one or has the same
                // address, even with different coordinates. A repeat changes nothing.
                if(oldLocation.equals(location) || oldLocation.getAddress().equals(location.getAddress())) {
                    repeat = true;
                    break;
                }
            }
            if(!repeat) {
                // update last location
                lastLocation++;
                // From -1 the first location gets index 0. After index 9 the pointer wraps to 10 %
                // 10 = 0, so the next location overwrites the one at index 0.
                lastLocation = lastLocation % lastLocationsSize;
                // update data structure
                if(getLastLocations().size()>lastLocation) {
                    getLastLocations().setElementAt(location, lastLocation);
                }
                else {
                    getLastLocations().addElement(location);
                }
                // update record store
                try{
                    // Memory is already updated at this point, so a failed open keeps the location
                    // in lastLocations but not in the store.
                    recordStoreSettings = RecordStore.openRecordStore(RECORDSTORENAME, true);
                }
                catch(Exception e){
                    ExceptionHandler.handleException(e, "readRecordStores settings");
                    return;
                }
                // Index 0 goes to record 1 and index 9 to record 10. The timestamp written here is
                // the current time, whereas saveToSettingsRecord writes the packet's own
                // timestamp.
                settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsApplication.LOCATIONSSTART + lastLocation, "Location", location.getLatitude()
                    + "/"+location.getLongitude()+"/"+System.currentTimeMillis()+"/"+location.getAddress());

                // Persisting the pointer lets the ring continue from the same slot after the next
                // readSettingsRecord.
                settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsApplication.LASTLOCATION, "LastLocation", lastLocation+"");
                try {
                    recordStoreSettings.closeRecordStore();
                } catch(Exception e) {
                    ExceptionHandler.handleException(e, "readRecordStores settings");
                }
            }
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e, "WriteNewLocation");
        }
    }

    /**
     * Resets the flags through their setters, so Debugger.setOn(false) runs as well, and empties
     * lastLocations. lastGpsLocation and saveOnExit are not touched.
     */
    public void initializeSettings(){
        this.useInternalGPS = true;
        this.lastLocation = -1;
        this.setDebugOn(false);
        this.setGetAddress(true);
        this.setExtraGPS(true);
        lastLocations = new Vector();
    }

    /**
     * Writes the fields, the last GPS position and the locations held in memory. Each write
     * compares with the stored record first, so only changed records are rewritten.
     */
    public synchronized void saveToSettingsRecord(){
        saving = true;
        try{
            recordStoreSettings = RecordStore.openRecordStore(RECORDSTORENAME, true);
        }
        catch(Exception e){
            // If the store cannot be opened, the in-memory settings fall back to defaults,
            // discarding unsaved changes.
            ExceptionHandler.handleException(e, "saveToSettingsRecord settings");
            initializeSettings();
            return;
        }

        if(useInternalGPS) {
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsApplication.INTERNALGPS, "InternalGPS", "1");
        }
        else {
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsApplication.INTERNALGPS, "InternalGPS", "0");
        }
        settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsApplication.LASTLOCATION, "LastLocation", lastLocation+"");
        if(debugOn) {
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsApplication.DEBUGON, "DebugOn", "1");
        }
        else {
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsApplication.DEBUGON, "DebugOn", "0");
        }
        if(getAddress) {
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsApplication.GETADDRESS, "GetAddress", "1");
        }
        else {
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsApplication.GETADDRESS, "GetAddress", "0");
        }
        if(extraGPS) {
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsApplication.EXTRAGPS, "ExtraGPS", "1");
        }
        else {
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsApplication.EXTRAGPS, "ExtraGPS", "0");
        }
        // Stored at id 16 in the same latitude/longitude/timestamp/address form that the reader
        // splits.
        settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsApplication.LAST_GPS_LOCATION, "Location", getLastGpsLocation().getLatitude()
            + "/"+getLastGpsLocation().getLongitude()+"/"+getLastGpsLocation().getTimestamp()+"/"+getLastGpsLocation().getAddress());

        // Index i is written to record LOCATIONSSTART + i. An empty vector writes no location
        // records and leaves ids 1 to 10 as they are.
        for(int i=0;i<lastLocations.size();i++) {
            PositionPacket location = (PositionPacket)lastLocations.elementAt(i);
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsApplication.LOCATIONSSTART + i, "Location", location.getLatitude()
                + "/"+location.getLongitude()+"/"+location.getTimestamp()+"/"+location.getAddress());
        }

        try {
            // Closes the open made at the start of this method; RMS keeps the store open while an
            // open from readSettingsRecord remains.
            recordStoreSettings.closeRecordStore();
        } catch(Exception e) {
            ExceptionHandler.handleException(e, "readRecordStores settings");
        }
        saving = false;
    }

    public boolean isSaving() {
        return saving;
    }

    /**
     * Releases the open that readSettingsRecord leaves. SettingsStore.deleteRecordStores calls
     * this just before deleting the store.
     */
    public void closeRecordStore() {
        try {
            if(recordStoreSettings!=null) {
                recordStoreSettings.closeRecordStore();
            }
        }
        catch (RecordStoreException e) {
            ExceptionHandler.handleException(e, "settingsStoreApp->closeRecordStore");
        }
    }
}
