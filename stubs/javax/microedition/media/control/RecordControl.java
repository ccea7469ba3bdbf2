/*
 * API stand-in: the MMAPI (JSR-135) interface javax.microedition.media.control.RecordControl, which
 * MicroEmulator 2.0.4 does not ship. Members as in the public JSR-135 API.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Records what a player is playing or capturing.
 */
public interface RecordControl extends Control {

    /** @throws IllegalStateException if called after startRecord and before commit or reset */
    void setRecordStream(OutputStream stream);

    /** @throws IllegalStateException if called after startRecord and before commit or reset */
    void setRecordLocation(String locator) throws IOException, MediaException;

    String getContentType();

    void startRecord();

    void stopRecord();

    void commit() throws IOException;

    int setRecordSizeLimit(int size) throws MediaException;

    void reset() throws IOException;
}
