/*
 * Replaces MicroEmulator 2.0.4's javax.microedition.media.Manager (it sits ahead of microemu-midp on
 * the classpath) so that "capture://video" reaches a stand-in for the phone's camera.
 *
 * Every other call behaves as the emulator's Manager does (read from its bytecode with javap):
 * createPlayer(InputStream, type) hands audio/x-wav, audio/basic and audio/mpeg to the emulator's
 * SampledAudioPlayer and audio/midi to its MidiAudioPlayer (package-private classes of this package
 * in microemu-midp), registers them with MIDletBridge.addMediaPlayer, and returns null for any
 * other type; createPlayer(String) returns null for locators it does not know; playTone plays
 * through the emulator's PCTone; getSupportedContentTypes and getSupportedProtocols return empty
 * arrays. The only change: "capture://video" (with or without "?parameters") returns the stand-in
 * camera, and other "capture://" locators (the microphone "capture://audio" among them) throw
 * MediaException, because no capture device but the camera is stood in for.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    /** The camera's locator, as JSR-135 names it. */
    private static final String CAPTURE_VIDEO = "capture://video";

    private static final String CAPTURE = "capture://";

    public Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith(CAPTURE)) {
            if (locator.equals(CAPTURE_VIDEO) || locator.startsWith(CAPTURE_VIDEO + "?")) {
                Player camera = new StandInCamera(locator);
                MIDletBridge.addMediaPlayer(camera);
                return camera;
            }
            throw new MediaException("Capture device not supported: " + locator);
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
