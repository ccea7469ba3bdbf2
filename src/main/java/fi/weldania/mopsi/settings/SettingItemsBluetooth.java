/*
 * Record ids for the Bluetooth settings store: device slots 1 to 10, then ids 11 and 12.
 */
package fi.weldania.mopsi.settings;

class SettingItemsBluetooth {
    //SettingStoreBluetooth
    public static final int DEVICESSTART = 1;
    public static final int DEVICESEND = 10;
    public static final int LASTDEVICE = DEVICESEND + 1;
    public static final int REMEMBERBT = LASTDEVICE + 1;
}
