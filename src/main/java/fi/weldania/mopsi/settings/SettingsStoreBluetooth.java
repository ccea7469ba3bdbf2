/*
 * Persists Bluetooth device settings in a record store: the last used device slot, a flag for
 * remembering the device, and up to ten alias/address pairs. readSettingsRecord rebuilds all
 * fields from the records, and the lazy getters run it on first access. writeNewBTDevice places a
 * new pair into a ring of slots and writes only the changed records. saveToSettingsRecord writes
 * every field back. Each method opens the store itself and closes it before returning, and the
 * record writes go through the shared SettingsStore.
 */
package fi.weldania.mopsi.settings;

import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsStoreBluetooth implements SettingsStoreInterface {

    // Record store for settings
    protected RecordStore recordStoreSettings = null;

    // RecordStore name
    public static final String RECORDSTORENAME = "Mob2SEBTDevices";

    // Bluetooth settings
    protected int lastBT = -1;
    protected boolean rememberBTDevice = false;
    /**
     * Size of the device ring; slot numbers wrap back to 0 at this value.
     */
    public final int lastBTDevicesSize = 10;
    /**
     * Parallel to btAdresses: the alias at index i belongs to the address at index i.
     */
    protected Vector btAliases;		// Bluetooth device aliases
    protected Vector btAdresses;	// Bluetooth device addresses
    
    private SettingsStore settingsStore;

    // Constructor
    public SettingsStoreBluetooth(SettingsStore _settingsStore) {
        this.settingsStore = _settingsStore;
    }

    public boolean isRememberBTDevice() {
        return (rememberBTDevice);
    }

    public void setRememberBTDevice(boolean b) {
        rememberBTDevice = b;
    }

    public Vector getBtAliases() {
        // A null vector means the records have not been read yet; the read replaces both vectors.
        if (btAliases == null) {
            readSettingsRecord();
        }
        return btAliases;
    }

    public Vector getBtAdresses() {
        if (btAdresses == null) {
            readSettingsRecord();
        }
        return btAdresses;
    }

    public void setBtAliases(Vector v) {
        btAliases = v;
    }

    public void setBtAddresses(Vector v) {
        btAdresses = v;
    }

    public int getLastBT() {
        return lastBT;
    }

    /**
     * Opens the store, creating it when absent, and resets every field to its default so that any
     * record missing from the store keeps a default value.
     */
    public synchronized void readSettingsRecord() {
        try {
            recordStoreSettings = RecordStore.openRecordStore(
                    RECORDSTORENAME, true);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "readRecordStores BT devices");
        }
        initializeSettings();
        try {
            String strVal1 = "", strVal2 = "";
            // Each record is copied into this 100-byte buffer, and the data stream reads two UTF
            // strings from its start: a key and a value.
            byte[] byteInputData = new byte[100];
            ByteArrayInputStream inputStream = new ByteArrayInputStream(byteInputData);
            DataInputStream inputDataStream = new DataInputStream(inputStream);
            // Both vectors are set before the loop, so the getBtAliases and getBtAdresses calls in
            // the default branch find them non-null and do not start another read.
            setBtAliases(new Vector(lastBTDevicesSize));
            setBtAddresses(new Vector(lastBTDevicesSize));
            Debugger.log("BT Devices Record: " + recordStoreSettings.getNumRecords() + " records");

            // If none, then create them.
            if (recordStoreSettings.getNumRecords() == 0) {
                initializeSettings();
                saveToSettingsRecord();
                return;
            } else {
                // Record IDs start at 1, and the record ID selects which setting the pair holds.
                for (int x = 1; x <= recordStoreSettings.getNumRecords(); x++) {
                    if (x <= lastBTDevicesSize + 2) {
                        recordStoreSettings.getRecord(x, byteInputData, 0);
                        strVal1 = inputDataStream.readUTF();
                        strVal2 = inputDataStream.readUTF();
                        // Rewinds the stream to the buffer start so the next record is read from
                        // offset 0.
                        inputStream.reset();
                        switch (x) {

                            // BT settings
                            case SettingItemsBluetooth.LASTDEVICE:
                                try {
                                    // An unparsable stored value resets the last slot to 0 rather
                                    // than to -1.
                                    lastBT = Integer.parseInt(strVal2);
                                } catch (Exception e) {
                                    lastBT = 0;
                                }
                                break;
                            case SettingItemsBluetooth.REMEMBERBT:
                                try {
                                    // Any non-zero number turns the flag on; for example "1" or
                                    // "2" give true and "0" gives false.
                                    int intVal = Integer.parseInt(strVal2);
                                    if (intVal == 0) {
                                        rememberBTDevice = false;
                                    } else {
                                        rememberBTDevice = true;
                                    }
                                } catch (Exception e) {
                                    rememberBTDevice = false;
                                }
                                break;

                            default:
                                // Only records whose ID is within the ring size are added as
                                // devices, in record ID order.
                                if (x <= lastBTDevicesSize) {
                                    Debugger.log(x + ": " + strVal1 + " " + strVal2);
                                    getBtAliases().addElement(strVal1);
                                    getBtAdresses().addElement(strVal2);
                                }
                                break;
                        }
                    } else {
                        // Records beyond the ring size plus the two setting records are removed
                        // while the loop runs.
                        recordStoreSettings.deleteRecord(x);
                    }
                }
            }
            inputStream.close();
            inputDataStream.close();
        } catch (RecordStoreException e) {
            ExceptionHandler.handleException(e, "Record store BT Devices error");
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "IO Exception error in RecordStoreBTDevices");
        }
        try {
            recordStoreSettings.closeRecordStore();
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "readRecordStores BT devices close error");
        }
    }

    public void writeNewBTDevice(String btalias, String btaddress) {
        boolean repeat = false;
        // getBtAdresses() here also triggers the lazy read, which fills btAliases before it is
        // used directly below. A pair whose alias and address are both already stored is not
        // written again; its slot becomes lastBT.
        for (int i = 0; i < getBtAdresses().size(); i++) {
            if (btAliases.elementAt(i).toString().equals(btalias) && btAdresses.elementAt(i).toString().equals(btaddress)) {
                repeat = true;
                // The stored device becomes the last one again.
                lastBT = i;
            }
        }
        if (!repeat) {
            // Advances to the next slot and wraps around: with lastBT at 9, 9 + 1 = 10, and 10 %
            // 10 = 0, so the oldest pair in slot 0 is overwritten.
            lastBT++;
            lastBT %= lastBTDevicesSize;
            // A slot below the current size is replaced in place; otherwise the vector is still
            // growing and the pair is appended.
            if (getBtAliases().size() > lastBT) {
                getBtAliases().setElementAt(btalias, lastBT);
            } else {
                getBtAliases().addElement(btalias);
            }
            if (getBtAdresses().size() > lastBT) {
                getBtAdresses().setElementAt(btaddress, lastBT);
            } else {
                getBtAdresses().addElement(btaddress);
            }
            try {
                recordStoreSettings = RecordStore.openRecordStore(
                        RECORDSTORENAME, true);
            } catch (Exception e) {
                ExceptionHandler.handleException(e, "readRecordStores settings");
                return;
            }
            // BT settings
            settingsStore.writeToSettingsRecord(recordStoreSettings , SettingItemsBluetooth.LASTDEVICE, "LastDevice", "" + lastBT);
            settingsStore.writeToSettingsRecord(recordStoreSettings , SettingItemsBluetooth.DEVICESSTART + lastBT, btalias, btaddress);

        }
        try {
            recordStoreSettings.closeRecordStore();
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "readRecordStores settings");
        }
    }

    public void initializeSettings() {
        lastBT = -1;
        rememberBTDevice = false;
        btAdresses = new Vector();
        btAliases = new Vector();
    }

    /**
     * Writes the last slot, the flag as "1" or "0", and one record per device, whose ID is
     * DEVICESSTART plus the list index. The alias and address vectors must be the same size. If
     * the store cannot be opened, the fields are reset to defaults and nothing is written.
     */
    public synchronized void saveToSettingsRecord() {
        try {
            recordStoreSettings = RecordStore.openRecordStore(
                    RECORDSTORENAME, true);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "saveToSettingsRecord settings");
            initializeSettings();
            return;
        }

        settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsBluetooth.LASTDEVICE, "LastDevice", "" + lastBT);

        // Write boolean
        if (rememberBTDevice) {
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsBluetooth.REMEMBERBT, "RememberBT", "1");
        } else {
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsBluetooth.REMEMBERBT, "RememberBT", "0");
        }

        for (int i = 0; i < btAliases.size(); i++) {
            String btalias = (String) btAliases.elementAt(i);
            String btaddress = (String) btAdresses.elementAt(i);
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsBluetooth.DEVICESSTART + i, btalias, btaddress);
        }
        try {
            recordStoreSettings.closeRecordStore();
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "readRecordStores settings");
        }
    }
    
    /**
     * The field stays null until the first open, so the check keeps the close from being called on
     * a store that was never opened.
     */
    public void closeRecordStore() {
        try {
            if (recordStoreSettings != null) {
                recordStoreSettings.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            ExceptionHandler.handleException(e, "settingsStoreBT->closeRecordStore");
        }
    }

}
