/*
 * Integer constants identifying applications, with NONE as zero.
 */
package fi.weldania.mopsi.ui;

public class Applications {
    public static final int NONE = 0;
    public static final int CITYSEARCH = 1;
    public static final int DATACOLLECTION = 2;
}
