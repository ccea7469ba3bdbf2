/*
 * Record ids for the application settings store: ids 1 to 10 hold recent locations, and the single
 * settings take ids 11 to 16, each one past the previous.
 */
package fi.weldania.mopsi.settings;

class SettingItemsApplication {
    //SettingStoreApp
    public static final int LOCATIONSSTART = 1;
    public static final int LOCATIONSEND = 10;
    public static final int INTERNALGPS = LOCATIONSEND + 1;
    public static final int LASTLOCATION = INTERNALGPS + 1;
    public static final int DEBUGON = LASTLOCATION + 1;
    public static final int GETADDRESS = DEBUGON + 1;
    public static final int EXTRAGPS = GETADDRESS + 1;
    public static final int LAST_GPS_LOCATION = EXTRAGPS + 1;
}
