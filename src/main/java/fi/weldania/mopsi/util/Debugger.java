/*
 * Buffers timestamped log lines in a static StringBuffer while logging is on and, when
 * setOn(false) is called with a non-empty buffer, writes them to mopsidebug.txt at the root of the
 * E: drive through a FileConnection. A separate print flag echoes each line to System.err. All
 * state is static, so one log serves the whole app.
 */
package fi.weldania.mopsi.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Debug log, collected in memory and written to a file when turned off
 */
public class Debugger {

    private static boolean on;
    private static boolean print = false;
    private static StringBuffer debugString = new StringBuffer("");

    public static boolean isOn() {
        return on;
    }

    public static void setOn(boolean aOn) {
        on = aOn;
        // Only turning off flushes; the buffer is emptied on every setOn call, so entries are
        // dropped if the write fails or when logging is switched on again.
        if (!on && debugString.length() > 0) {
            try {
                FileConnection fc =
                        (FileConnection) Connector.open("file:///E:/");

                if (!fc.exists()) {
                    fc.mkdir();
                }
                fc.close();

                fc = (FileConnection) Connector.open(
                        "file:///E:/mopsidebug.txt");

                if (!fc.exists()) {
                    fc.create();
                }

                OutputStream dos = fc.openOutputStream();
                dos.write("MobSE Debug\r\n".getBytes());
                dos.write(debugString.toString().getBytes());
                dos.close();
                fc.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        debugString.delete(0, debugString.length());
    }

    public static void log(String string) {
        // Skips the timestamp work when neither output is active.
        if (isOn() || print) {
            log(string, System.currentTimeMillis());
        }
    }

    public static void log(String string, long timestamp) {
        if (isOn()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(timestamp));

            // Example: a call at 3:05:07.042 in the afternoon gives "[3:5:7.42 " plus the raw
            // milliseconds, then "] text" and CRLF, since Calendar.HOUR is on the 12-hour clock
            // and the fields are not zero-padded.
            String debugStr = "[" + calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE) + ":" +
                    calendar.get(Calendar.SECOND) + "." + calendar.get(Calendar.MILLISECOND) + " " + timestamp + "] " + string + "\r\n";
            debugString.append(debugStr);
        }
        if (print) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(timestamp));

            String debugStr = "[" + calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE) + ":" +
                    calendar.get(Calendar.SECOND) + "." + calendar.get(Calendar.MILLISECOND) + " " + timestamp + "] " + string + "\r\n";
            System.err.println(debugStr);
        }
    }

    /**
     * Log some text as ERROR.
     */
    public static void logError(String string) {
        log("ERROR: " + string);
        log("ERROR: " + string);
    }
}
