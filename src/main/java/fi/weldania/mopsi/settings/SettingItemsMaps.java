/*
 * Record id for the maps settings store, whose one setting sits at id 1.
 */
package fi.weldania.mopsi.settings;

class SettingItemsMaps {
    //SettingStoreMaps
    public static final int MAPSERVER = 1;
}
