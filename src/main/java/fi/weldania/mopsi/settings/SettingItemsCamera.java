/*
 * Record ids for the camera settings store, numbered consecutively from RESOLUTION at 1 to
 * UPLOADSERVER at 7, each one past the previous.
 */
package fi.weldania.mopsi.settings;

class SettingItemsCamera {
    //SettingStoreCamera
    public static final int RESOLUTION = 1;
    public static final int ENCODING = RESOLUTION + 1;
    public static final int STEPPING = ENCODING + 1;
    public static final int REQUEST = STEPPING + 1;
    public static final int AUTOSAVEPHOTO = REQUEST + 1;
    public static final int PHOTOSAVEPATH = AUTOSAVEPHOTO + 1;
    public static final int UPLOADSERVER = PHOTOSAVEPATH + 1;
}
