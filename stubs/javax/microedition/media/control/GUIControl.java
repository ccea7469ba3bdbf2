/*
 * API stand-in: the MMAPI (JSR-135) interface javax.microedition.media.control.GUIControl, which
 * MicroEmulator 2.0.4 does not ship. Members as in the public JSR-135 API.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Control for a player that shows something on screen.
 */
public interface GUIControl extends Control {

    /** Mode in which initDisplayMode returns a GUI primitive (an lcdui Item on MIDP). */
    int USE_GUI_PRIMITIVE = 0;

    /**
     * Initializes the display mode. For USE_GUI_PRIMITIVE the argument names the primitive's class
     * (null or "javax.microedition.lcdui.Item" on MIDP) and the primitive is returned.
     *
     * @throws IllegalStateException if called again after a successful call
     * @throws IllegalArgumentException if the mode or argument is not supported
     */
    Object initDisplayMode(int mode, Object arg);
}
