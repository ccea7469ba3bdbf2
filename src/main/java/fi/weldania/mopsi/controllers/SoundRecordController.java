/*
 * Records microphone audio as PCM through an MMAPI capture Player and then writes the recorded
 * bytes to a file. RecThread creates the controller's shared player p and fills its own
 * RecordControl and output buffer, so stopRecord works only after that thread has set them up.
 * startRecord must come first. stopRecord interrupts the thread, stops the player and the
 * recording, commits it, keeps a copy of the bytes in recordedSoundArray and then writes them to
 * storage.
 */
package fi.weldania.mopsi.controllers;

import fi.weldania.mopsi.util.ExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * Control class for sound recording functionality.
 */
public class SoundRecordController {

    protected Player p;
    protected byte[] recordedSoundArray;
    protected RecThread t;
    private static SoundRecordController instance;

    protected SoundRecordController() {
    }

    public static SoundRecordController getInstance() {
        if (instance == null) {
            instance = new SoundRecordController();
        }

        return instance;
    }

    /**
     * Runs the player setup on its own thread, so realizing and starting the capture player happen
     * off the caller's thread.
     */
    protected static class RecThread extends Thread {

        public RecordControl rc;
        public ByteArrayOutputStream output;
        final SoundRecordController controller;

        public RecThread(final SoundRecordController controller) {
            this.controller = controller;
        }

        public void run() {
            try {
                controller.p = Manager.createPlayer("capture://audio?encoding=pcm");
                controller.p.realize();
                // Get the RecordControl, set the record stream
                rc = (RecordControl) controller.p.getControl("RecordControl");
                output = new ByteArrayOutputStream();
                rc.setRecordStream(output);
                rc.startRecord();
                controller.p.start();
                // The long sleep keeps the thread alive while recording runs; the interrupt from
                // stopRecord wakes it, and the catch absorbs the resulting InterruptedException.
                Thread.sleep(100000000L);
            } catch (Exception e) {
            }
        }
    }

    private void startRecord() {

        t.start();
    }

    /**
     * The player and the recording are stopped and committed before the buffer is copied, so the
     * copy holds the complete recording.
     */
    private void stopRecord() {
        t.interrupt();
        try {
            p.stop();
            t.rc.stopRecord();
            t.rc.commit();
            setRecordedSoundArray(t.output.toByteArray());
            p.close();
            FileConnection fc = null;
            DataOutputStream dos = null;
            // Opens the drive root first and creates it if missing, then opens or creates the
            // target file.
            fc = (FileConnection) Connector.open("file:///E:/");
            if (!fc.exists()) {
                fc.mkdir();
            }
            fc = (FileConnection) Connector.open("file:///E:/testsound.wav");
            if (!fc.exists()) {
                fc.create();
            }
            dos = fc.openDataOutputStream();
            dos.write(recordedSoundArray);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex, "stopRecord");
        }

    }

    public void setRecordedSoundArray(byte[] recordedSoundArray) {
        this.recordedSoundArray = recordedSoundArray;
    }
}
