/*
 * Wraps the platform StringItem so that each instance keeps the MopsiScreen given at construction
 * and returns it through getParentScreen for MopsiItem; both constructors pass label, text and the
 * optional appearance mode straight to StringItem.
 */
package fi.weldania.mopsi.ui.items;

import fi.weldania.mopsi.ui.MopsiScreen;

import javax.microedition.lcdui.StringItem;

/**
 * Extension to the j2me StringItem class. Each MopsiStringItem "knows" it parent Screen.
 */
public class MopsiStringItem extends StringItem implements MopsiItem {

    private MopsiScreen parentScreen;

    public MopsiStringItem(String label, String text, MopsiScreen parentScreen) {
        super(label, text);
        this.parentScreen = parentScreen;
    }

    public MopsiStringItem(String label, String text, int appearanceMode, MopsiScreen parentScreen) {
        super(label, text, appearanceMode);
        this.parentScreen = parentScreen;
    }

    public MopsiScreen getParentScreen() {
        return parentScreen;
    }
}
