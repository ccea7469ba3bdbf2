/*
 * Stand-in for a Bluetooth GPS device.
 *
 * Joins BlueCove's emulated radio as its own device, becomes discoverable, offers one serial-port
 * service (SPP, RFCOMM channel 1) and streams an NMEA file to every client that connects, one
 * second's group of sentences per second, looping at the end of the file.
 *
 * Start the radio (com.intel.bluetooth.rmi.Server [--port N], RMI registry port 8090 by default;
 * the receiver waits up to ten seconds for it), then:
 *
 *   java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=8090 \
 *        -cp target/classes:bluecove-2.1.0.jar:bluecove-emu-2.1.0.jar btgps.BtGpsReceiver [route.nmea]
 *
 * Properties (all optional; the defaults below are applied when a property is not set):
 *   bluecove.stack                emulator
 *   bluecove.emu.rmiRegistryHost  localhost   host of the radio
 *   bluecove.emu.rmiRegistryPort  8090        port of the radio
 *   bluecove.deviceAddress        0B1000000100  this receiver's Bluetooth address
 *   btgps.interval                1000        milliseconds between two groups of sentences
 *
 * The friendly name is not ours to set: the emulated radio names each device from its own
 * configuration, the property "<address>.deviceName" in the file named by the radio JVM's system
 * property bluecove.emulator.properties (default ./bluecove.emulator.properties), and otherwise
 * "EmuDevice<address>". For this receiver's default address the radio needs the line
 *   0B1000000100.deviceName=BT-GPS Receiver
 * (and deviceInquiryDuration=3 there shortens every inquiry from 11 s to about 3.5 s).
 */
package btgps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BtGpsReceiver {

    /** The name the radio should give this device; only used in messages (see the top comment). */
    static final String WANTED_NAME = "BT-GPS Receiver";
    static final String DEFAULT_ADDRESS = "0B1000000100";
    static final String DEFAULT_FILE = "stubs/data/route.nmea";
    /** Serial Port Profile. */
    static final UUID SPP = new UUID(0x1101);

    private final List<String[]> groups;
    private final long interval;
    /** Number of the group now on air; clients wait on this object for the next one. */
    private long tick = -1;

    BtGpsReceiver(List<String[]> groups, long interval) {
        this.groups = groups;
        this.interval = interval;
    }

    public static void main(String[] args) throws Exception {
        defaultProperty("bluecove.stack", "emulator");
        defaultProperty("bluecove.emu.rmiRegistryHost", "localhost");
        defaultProperty("bluecove.emu.rmiRegistryPort", "8090");
        defaultProperty("bluecove.deviceAddress", DEFAULT_ADDRESS);

        File file = new File(args.length > 0 ? args[0] : DEFAULT_FILE);
        List<String[]> groups = readGroups(file);
        if (groups.isEmpty()) {
            System.err.println("btgps: no NMEA sentences in " + file);
            System.exit(1);
        }
        long interval = Long.getLong("btgps.interval", 1000L);

        LocalDevice local = null;
        // The radio may still be starting; give it a few seconds.
        for (int attempt = 1; local == null; attempt++) {
            try {
                local = LocalDevice.getLocalDevice();
            } catch (BluetoothStateException e) {
                if (attempt == 20) {
                    throw e;
                }
                if (attempt == 1) {
                    System.out.println("btgps: waiting for the radio (" + e.getMessage() + ")");
                }
                Thread.sleep(500);
            }
        }
        local.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(
                "btspp://localhost:" + SPP + ";name=NMEA;authenticate=false;encrypt=false");
        String url = local.getRecord(notifier).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        // The emulated radio hands out the lowest free RFCOMM channel of this device, so the first
        // and only service gets channel 1, the channel clients dial without a service search.
        if (!url.startsWith("btspp://" + local.getBluetoothAddress() + ":1;")) {
            System.err.println("btgps: service did not get RFCOMM channel 1: " + url);
            System.exit(2);
        }

        String name = local.getFriendlyName();
        System.out.println("btgps: address " + local.getBluetoothAddress() + ", name \"" + name
                + "\", serving " + file + " (" + groups.size() + " groups) at btspp://"
                + local.getBluetoothAddress() + ":1");
        if (!WANTED_NAME.equals(name)) {
            System.out.println("btgps: to be listed as \"" + WANTED_NAME + "\", start the radio with "
                    + "the property " + local.getBluetoothAddress() + ".deviceName=" + WANTED_NAME
                    + " in its bluecove.emulator.properties");
        }

        BtGpsReceiver receiver = new BtGpsReceiver(groups, interval);
        Thread clock = new Thread(receiver::runClock, "btgps-clock");
        clock.setDaemon(true);
        clock.start();

        while (true) {
            StreamConnection connection = notifier.acceptAndOpen();
            Thread client = new Thread(() -> receiver.serve(connection), "btgps-client");
            client.setDaemon(true);
            client.start();
        }
    }

    private static void defaultProperty(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    /**
     * Reads the sentences and cuts them into groups, one per fix time: a sentence that carries a
     * UTC time (GGA, RMC, GNS, ZDA, GLL) different from the current group's starts a new group,
     * and sentences without a time (GSA, GSV, VTG...) stay with the group before them. A file with
     * no times at all is sent one sentence per group.
     */
    static List<String[]> readGroups(File file) throws IOException {
        List<String[]> groups = new ArrayList<>();
        List<String> current = new ArrayList<>();
        String currentTime = null;
        boolean anyTime = false;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.US_ASCII))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                int start = line.indexOf('$');
                if (start < 0) {
                    continue;
                }
                line = line.substring(start);
                String time = timeOf(line);
                if (time != null) {
                    anyTime = true;
                    if (currentTime != null && !time.equals(currentTime) && !current.isEmpty()) {
                        groups.add(current.toArray(new String[0]));
                        current.clear();
                    }
                    currentTime = time;
                }
                current.add(line);
            }
        }
        if (!current.isEmpty()) {
            groups.add(current.toArray(new String[0]));
        }
        if (!anyTime && groups.size() == 1) {
            List<String[]> single = new ArrayList<>();
            for (String s : groups.get(0)) {
                single.add(new String[] {s});
            }
            return single;
        }
        return groups;
    }

    /** The UTC time field (hhmmss, fraction dropped) of a sentence, or null if it has none. */
    static String timeOf(String sentence) {
        int star = sentence.indexOf('*');
        String[] f = (star >= 0 ? sentence.substring(0, star) : sentence).split(",", -1);
        if (f[0].length() < 4) {
            return null;
        }
        String type = f[0].substring(f[0].length() - 3);
        int index;
        if (type.equals("GGA") || type.equals("RMC") || type.equals("GNS") || type.equals("ZDA")) {
            index = 1;
        } else if (type.equals("GLL")) {
            index = 5;
        } else {
            return null;
        }
        if (f.length <= index || f[index].length() < 6) {
            return null;
        }
        return f[index].substring(0, 6);
    }

    /** Puts the next group on air every interval, whether or not anyone listens, like a real receiver. */
    void runClock() {
        long next = System.currentTimeMillis();
        while (true) {
            synchronized (this) {
                tick++;
                notifyAll();
            }
            next += interval;
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Sends each group as it comes on air to one client until the link breaks. */
    void serve(StreamConnection connection) {
        String who = "client";
        try {
            who = javax.bluetooth.RemoteDevice.getRemoteDevice(connection).getBluetoothAddress();
        } catch (IOException | RuntimeException e) {
            // keep the generic name
        }
        System.out.println("btgps: " + who + " connected");
        long sent = -1;
        try (OutputStream out = connection.openOutputStream()) {
            while (true) {
                long now;
                synchronized (this) {
                    while (tick == sent) {
                        wait();
                    }
                    now = tick;
                }
                StringBuilder text = new StringBuilder();
                for (String sentence : groups.get((int) (now % groups.size()))) {
                    text.append(sentence).append("\r\n");
                }
                out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
                out.flush();
                sent = now;
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("btgps: " + who + " gone (" + e + ")");
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
