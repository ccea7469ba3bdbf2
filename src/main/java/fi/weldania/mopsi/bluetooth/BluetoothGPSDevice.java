/*
 * Reads NMEA sentences from a Bluetooth serial-port link on a background thread and hands the
 * valid ones to a shared GpsPosition. connect opens RFCOMM channel 1 read-only, records the reader
 * thread in threadMain and starts it. run keeps reading only while the running thread is still the
 * one stored there, so disconnect, which nulls threadMain and closes the streams, ends the loop
 * once the read in progress returns or fails. Each sentence ends at a carriage return and is
 * trimmed of non-printable characters before validation. After an I/O failure the reader waits
 * BREAK milliseconds, then disconnects so the device can be connected again.
 */
package fi.weldania.mopsi.bluetooth;

import fi.weldania.mopsi.gps.GpsPosition;
import fi.weldania.mopsi.util.Debugger;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class BluetoothGPSDevice implements Runnable {

    private StreamConnection sc;
    private InputStreamReader isr;
    /**
     * Compared against the current thread on every pass of run; volatile so the reader sees the
     * null written by disconnect on another thread.
     */
    private volatile Thread threadMain;
    private String BTalias;
    private String BTaddress;
    private GpsPosition currentPosition;
    /**
     * Milliseconds the reader sleeps after an I/O error before it disconnects.
     */
    public final static long BREAK = 2000;
    /**
     * Carriage return: characters read before it form one sentence, and a following line feed (10)
     * is trimmed as non-printable from the start of the next sentence.
     */
    public final static int LINE_DELIMITER = 13;
    private boolean connected = false;

    public BluetoothGPSDevice(String BTaddress, String BTalias, GpsPosition currentPosition) {
        this.BTalias = BTalias;
        this.BTaddress = BTaddress;
        this.currentPosition = currentPosition;
    }

    public BluetoothGPSDevice(String BTaddress, String BTalias) {
        this.BTalias = BTalias;
        this.BTaddress = BTaddress;
    }

    public String getAddress() {
        return BTaddress;
    }

    public String getAlias() {
        return BTalias;
    }

    public GpsPosition getCurrentPosition() {
        return currentPosition;
    }

    public synchronized void connect() throws IOException {
        sc = (StreamConnection) Connector.open("btspp://" + getAddress() + ":1", Connector.READ);
        isr = new InputStreamReader(sc.openInputStream());
        // threadMain is assigned before start, so the new thread's first loop check in run finds
        // itself stored there.
        threadMain = new Thread(this);
        connected = true;
        threadMain.start();
    }

    /**
     * Closing the reader and the connection in separate try blocks means a failure on the first
     * still lets the second close.
     */
    public synchronized void disconnect() {
        //disconnect from GPS
        try {
            if (isr != null) {
                isr.close();
            }
        } catch (IOException e) {
            Debugger.log("disconnect inputReader: " + e.toString());
        }

        try {
            if (sc != null) {
                sc.close();
            }
        } catch (IOException e) {
            Debugger.log("disconnect streamConnection: " + e.toString());
        }

        isr = null;
        sc = null;
        // Clearing threadMain is what makes the run loop stop.
        threadMain = null;
        connected = false;
        Debugger.log("disconnect: BT disconnected");
    }

    public void run() {
        try {
            connected = true;
            while (Thread.currentThread() == threadMain) {
                try {
                    StringBuffer outputStringBuffer = new StringBuffer();

                    int readChar;
                    // Blocks on each character; -1 means the peer closed the stream and is turned
                    // into an IOException so the error path below handles it.
                    while ((readChar = isr.read()) != LINE_DELIMITER) {
                        if (readChar == -1) {
                            throw new IOException("end of stream");
                        }
                        outputStringBuffer.append((char) readChar);
                    }

                    try {
                        // strip non-printable characters from both ends
                        while (!(outputStringBuffer.charAt(0) >= 33 && outputStringBuffer.charAt(0) <= 126)) {
                            outputStringBuffer.deleteCharAt(0);
                        }

                        while (!(outputStringBuffer.charAt(outputStringBuffer.length() - 1) >= 33 && outputStringBuffer.charAt(outputStringBuffer.length() - 1) <= 126)) {
                            outputStringBuffer.deleteCharAt(outputStringBuffer.length() - 1);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        Debugger.log("run " + e.toString());
                        continue;
                    }

                    String nmeaString = outputStringBuffer.toString();

                    // Only sentences that GpsPosition accepts are parsed into the position.
                    if (getCurrentPosition().isValidNMEASentence(nmeaString)) {
                        getCurrentPosition().parseLines(nmeaString);
                    }

                } catch (IOException ie) {
                    Debugger.log("BluetoothGPSDevice run IOException" + ie.toString());
                    try {
                        Thread.sleep(BREAK);
                    } catch (InterruptedException e) {
                        Debugger.log("BluetoothGPSDevice run IOException" + e.toString());
                    }

                    ie.printStackTrace();
                    // A lost link is closed, which ends the loop and lets the device be connected
                    // again. A reader whose link was already closed or replaced leaves it alone.
                    if (Thread.currentThread() == threadMain) {
                        disconnect();
                    }
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    Debugger.log("BluetoothGPSDevice NullPointerException run: " + npe.toString());
                    connected = false;
                } catch (Exception e) {
                    Debugger.log("BluetoothGPSDevice run: " + e.toString());
                    connected = false;
                }
            }
        } catch (Exception e) {
            Debugger.log("run " + e.toString());
            connected = false;
        }
    }

    public boolean isConnected() {
        return connected;
    }

}
