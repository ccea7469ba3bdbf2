/*
 * Record ids for the search settings store: keyword slots 1 to 10, then single settings at ids 11,
 * 12 and 13.
 */
package fi.weldania.mopsi.settings;

class SettingItemsSearch {
    //SettingStoreSearch
    public static final int KEYWORDSSTART = 1;
    public static final int KEYWORDSEND = 10;
    public static final int LASTKEYWORD = KEYWORDSEND + 1;
    public static final int USEOWN = LASTKEYWORD + 1;
    public static final int USEWAP = USEOWN + 1;
}
