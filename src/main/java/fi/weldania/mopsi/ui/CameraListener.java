/*
 * Contract for setting up a camera, capturing, and exposing its VideoControl.
 */
package fi.weldania.mopsi.ui;

import javax.microedition.media.control.VideoControl;

public interface CameraListener {
    public void initCamera();
    public void capture();
    public VideoControl getVideoControl();
}
