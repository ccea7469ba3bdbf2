/*
 * Record ids for the user settings store, numbered consecutively from 1 to 6. Stored records are
 * looked up by these numbers, so inserting a constant shifts every later id.
 */
package fi.weldania.mopsi.settings;

class SettingItemsUser {
    //SettingStoreUser
    public static final int REMEMBERUSER = 1;
    public static final int USERNAME = REMEMBERUSER + 1;
    public static final int PASSWORD = USERNAME + 1;
    public static final int LANGUAGE = PASSWORD + 1;
    public static final int DEFAULTAPP = LANGUAGE + 1;
    public static final int EXPOSED = DEFAULTAPP + 1;
}
