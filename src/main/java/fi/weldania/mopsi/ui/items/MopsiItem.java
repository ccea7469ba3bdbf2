package fi.weldania.mopsi.ui.items;

import fi.weldania.mopsi.ui.MopsiScreen;

/**
 * Each MopsiItem "knows" which screen it belongs to*
 */
public interface MopsiItem {

    /**
     * Screen handed to the item when it was created.
     */
    public MopsiScreen getParentScreen();
}
