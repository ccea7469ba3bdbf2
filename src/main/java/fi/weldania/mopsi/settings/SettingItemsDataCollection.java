/*
 * Record ids for the data collection settings store: single settings at ids 1 to 10, counting from
 * STARTTRACKING, followed by a block of description slots.
 */
package fi.weldania.mopsi.settings;

class SettingItemsDataCollection {

    //SettingStoreDataCollection
    public static final int STARTTRACKING = 1;
    public static final int SENDDELAY = STARTTRACKING + 1;
    public static final int SHOWTRACKINGSPEED = SENDDELAY + 1;
    public static final int SHOWTRACKINGDIST = SHOWTRACKINGSPEED + 1;
    public static final int MAINSERVER = SHOWTRACKINGDIST + 1;
    public static final int PHOTOPUBLISH = MAINSERVER + 1;
    public static final int AUTOSENDPHOTO = PHOTOPUBLISH + 1;
    public static final int ROUTEPUBLISH = AUTOSENDPHOTO + 1;
    public static final int LASTDESCRIPTION = ROUTEPUBLISH + 1;
    public static final int RESERVED = LASTDESCRIPTION + 1;
    /**
     * Derived as 11, so descriptions use ids 11 to 30, twenty records in all.
     */
    public static final int DESCRIPTIONS_START = RESERVED + 1;
    public static final int DESCRIPTIONS_END = 30;
}
