/*
 * Adds a parent-screen reference and touch activation to StringItemCustom. The setDefaultCommand
 * and setItemCommandListener overrides pass each value to the superclass and also keep a copy,
 * because pointerPressed needs both to fire the default command directly on the listener.
 */
package fi.weldania.mopsi.ui.items;

import fi.weldania.mopsi.ui.MopsiScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Extension to the StringItemCustom class. Each MopsiStringItemCustom
 * "knows" it parent Screen.
 *
 */
public class MopsiStringItemCustom extends StringItemCustom implements MopsiItem {

    protected MopsiScreen parentScreen;
    protected Command defaultTouchableCommand;
    protected ItemCommandListener itemCommandListener;

    public MopsiStringItemCustom(String label, String text, Display device, MopsiScreen parentScreen) {
        super(label, text, device);
        this.parentScreen = parentScreen;
    }

    public MopsiScreen getParentScreen() {
        return parentScreen;
    }

    public void setDefaultCommand(Command cmd) {
        super.setDefaultCommand(cmd);
        defaultTouchableCommand = cmd;
    }

    public void setItemCommandListener(ItemCommandListener l) {
        super.setItemCommandListener(l);
        itemCommandListener = l;
    }

    protected void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);

        // A press only fires the command once both setters have run; until then it just reaches
        // the superclass.
        if (defaultTouchableCommand != null && itemCommandListener != null) {
            itemCommandListener.commandAction(defaultTouchableCommand, this);
        }
    }
}
