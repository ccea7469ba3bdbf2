/*
 * API stand-in: the MMAPI (JSR-135) interface javax.microedition.media.control.VideoControl, which
 * MicroEmulator 2.0.4 does not ship. Members as in the public JSR-135 API.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * Controls the display of video and takes snapshots from it.
 */
public interface VideoControl extends GUIControl {

    /**
     * Mode in which the video is drawn directly onto the lcdui Canvas passed to initDisplayMode;
     * initDisplayMode then returns null.
     */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    /** @throws IllegalStateException if initDisplayMode has not been called */
    void setDisplayLocation(int x, int y);

    int getDisplayX();

    int getDisplayY();

    /** @throws IllegalStateException if initDisplayMode has not been called */
    void setVisible(boolean visible);

    /**
     * @throws MediaException if resizing is not supported
     * @throws IllegalStateException if initDisplayMode has not been called
     * @throws IllegalArgumentException if width or height is not positive
     */
    void setDisplaySize(int width, int height) throws MediaException;

    /**
     * @throws MediaException if full-screen mode is not supported
     * @throws IllegalStateException if initDisplayMode has not been called
     */
    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    int getSourceWidth();

    int getSourceHeight();

    /** @throws IllegalStateException if initDisplayMode has not been called */
    int getDisplayWidth();

    /** @throws IllegalStateException if initDisplayMode has not been called */
    int getDisplayHeight();

    /**
     * Takes a snapshot of the video. imageType is a string such as
     * "encoding=png&amp;width=160&amp;height=120"; null asks for the default format.
     *
     * @return the image encoded as asked
     * @throws MediaException if the format is not supported or snapshots are not supported
     * @throws IllegalStateException if initDisplayMode has not been called
     * @throws SecurityException if taking a snapshot is not allowed
     */
    byte[] getSnapshot(String imageType) throws MediaException;
}
