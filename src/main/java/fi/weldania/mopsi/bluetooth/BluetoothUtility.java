package fi.weldania.mopsi.bluetooth;

import fi.weldania.mopsi.gps.GpsPosition;
import fi.weldania.mopsi.util.Debugger;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Finds nearby Bluetooth devices with a JSR-82 inquiry and keeps them, in discovery order, as
 * BluetoothGPSDevice objects that all feed the shared GpsPosition.
 * <p>
 * Discovery is asynchronous: doDeviceDiscovery() starts it and returns, and searchComplete() turns
 * true when the inquiry has completed, was cancelled or failed. All JSR-82 calls live in the
 * nested Inquiry class, so this class still loads on a platform without javax.bluetooth; there
 * the search fails at once and ends with an empty list.
 */
public class BluetoothUtility {

    private GpsPosition coords;
    /** Found devices. The same Vector for the whole life of this object, never null. */
    private final Vector devices = new Vector();
    /** The running inquiry, or null. A finished or replaced inquiry no longer adds devices. */
    private Inquiry inquiry;
    private boolean complete = true;

    public BluetoothUtility(GpsPosition coords) {
        this.coords = coords;
    }

    /**
     * Returns the live list of BluetoothGPSDevice found by the latest search. Callers may clear
     * it; the index of a device is its place in discovery order.
     */
    public Vector getDevices() {
        return devices;
    }

    /**
     * Starts a device inquiry and returns at once. If the inquiry cannot be started the search
     * is marked complete before the exception is thrown, so a caller polling searchComplete()
     * does not wait forever.
     */
    public void doDeviceDiscovery() throws IOException {
        Inquiry previous;
        synchronized (this) {
            previous = inquiry;
            inquiry = null;
            devices.removeAllElements();
            complete = false;
        }
        if (previous != null) {
            previous.cancel();
        }
        Inquiry next = null;
        try {
            // Loading Inquiry loads javax.bluetooth, so it is created inside the try.
            next = new Inquiry();
            synchronized (this) {
                inquiry = next;
            }
            if (!next.start()) {
                finished(next, "inquiry not started");
            }
        } catch (IOException e) {
            finished(next, "doDeviceDiscovery " + e.toString());
            throw e;
        } catch (Throwable t) {
            // For example NoClassDefFoundError when the platform has no JSR-82.
            finished(next, "doDeviceDiscovery " + t.toString());
            throw new IOException("Bluetooth not available: " + t.toString());
        }
    }

    /**
     * True when no search is running: the last inquiry completed, was cancelled or failed.
     */
    public synchronized boolean searchComplete() {
        return complete;
    }

    /**
     * Cancels a running inquiry and marks the search complete. The devices found so far stay in
     * the list.
     */
    public void cancelDeviceDescovery() {
        Inquiry running;
        synchronized (this) {
            running = inquiry;
        }
        if (running != null) {
            running.cancel();
        }
        finished(running, "cancelDeviceDescovery");
    }

    synchronized void finished(Inquiry which, String reason) {
        if (inquiry == which) {
            Debugger.log("BluetoothUtility: search ended, " + reason + ", " + devices.size() + " devices");
            inquiry = null;
            complete = true;
        }
    }

    synchronized void found(Inquiry which, String address, String name) {
        if (inquiry != which) {
            return;
        }
        for (int i = 0; i < devices.size(); i++) {
            if (((BluetoothGPSDevice) devices.elementAt(i)).getAddress().equals(address)) {
                return;
            }
        }
        Debugger.log("BluetoothUtility: found " + name + " (" + address + ")");
        devices.addElement(new BluetoothGPSDevice(address, name, coords));
    }

    /**
     * One inquiry through the local device's DiscoveryAgent.
     */
    class Inquiry implements DiscoveryListener {

        private DiscoveryAgent agent;

        boolean start() throws IOException {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            return agent.startInquiry(DiscoveryAgent.GIAC, this);
        }

        void cancel() {
            try {
                if (agent != null) {
                    agent.cancelInquiry(this);
                }
            } catch (Throwable t) {
                Debugger.log("BluetoothUtility cancel: " + t.toString());
            }
        }

        public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
            String address = device.getBluetoothAddress();
            String name = null;
            try {
                name = device.getFriendlyName(false);
            } catch (IOException e) {
                Debugger.log("BluetoothUtility getFriendlyName: " + e.toString());
            }
            if (name == null || name.length() == 0) {
                name = address;
            }
            found(this, address, name);
        }

        public void inquiryCompleted(int discType) {
            String reason;
            switch (discType) {
                case INQUIRY_COMPLETED:
                    reason = "completed";
                    break;
                case INQUIRY_TERMINATED:
                    reason = "terminated";
                    break;
                default:
                    reason = "error " + discType;
                    break;
            }
            finished(this, reason);
        }

        public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        }

        public void serviceSearchCompleted(int transID, int respCode) {
        }
    }
}
