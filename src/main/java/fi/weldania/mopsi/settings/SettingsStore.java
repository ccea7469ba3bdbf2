/*
 * Holds one lazily created object per settings group, plus the shared code that writes a settings
 * entry into an RMS record store. Each getter builds its group with a back-reference to this
 * object and loads the group from its store before the first return. Each entry is one record
 * holding two writeUTF strings, a key and a value, at a fixed record id. The public writer skips
 * the write when the stored pair already matches, and appends padding records when the id does not
 * exist yet. deleteRecordStores removes the groups' stores and drops the cached objects.
 */
package fi.weldania.mopsi.settings;

import fi.weldania.mopsi.util.ExceptionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main Class of Settings package handling all Settings Records.
 * Global access handled by singleton pattern
 */
public class SettingsStore {

    /**
     * One field per settings group. Each is null until its getter first runs, and
     * deleteRecordStores sets it back to null so the next getter call reads the store anew.
     */
    private SettingsStoreApplication settingsApp;

    private SettingsStoreBluetooth settingsBT;

    private SettingsStoreCamera settingsCamera;

    private SettingsStoreDataCollection settingsDataCollection;

    private SettingsStoreMaps settingsMaps;

    private SettingsStoreSearch settingsSearch;

    private SettingsStoreUser settingsUser;

    private static SettingsStore instance = null;

    /**
     * Returns the instance of SettingStore. If the instance is null, a new instance
     * is constructed.
     *
     * @return a SettingsStore instance
     */
    public static SettingsStore getInstance() {
        // Only this object is created here; each settings group is built later by its own getter.
        if(instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    /**
     * Builds the group with a back-reference to this store, whose shared writer it uses, and calls
     * its readSettingsRecord before the first return. Later calls return the same object until
     * deleteRecordStores clears the field. The other six getters follow the same pattern.
     */
    public SettingsStoreApplication getSettingsApp() {
        if(settingsApp == null) {
            settingsApp = new SettingsStoreApplication(this);
            settingsApp.readSettingsRecord();
        }
        return settingsApp;
    }

    public SettingsStoreBluetooth getSettingsBT() {
        if(settingsBT == null) {
            settingsBT = new SettingsStoreBluetooth(this);
            settingsBT.readSettingsRecord();
        }
        return settingsBT;
    }

    public SettingsStoreCamera getSettingsCamera() {
        if(settingsCamera == null) {
            settingsCamera = new SettingsStoreCamera(this);
            settingsCamera.readSettingsRecord();
        }
        return settingsCamera;
    }

    public SettingsStoreDataCollection getSettingsDataCollection() {
        if(settingsDataCollection == null) {
            settingsDataCollection = new SettingsStoreDataCollection(this);
            settingsDataCollection.readSettingsRecord();
        }
        return settingsDataCollection;
    }

    public SettingsStoreMaps getSettingsMaps() {
        if(settingsMaps == null) {
            settingsMaps = new SettingsStoreMaps(this);
            settingsMaps.readSettingsRecord();
        }
        return settingsMaps;
    }

    public SettingsStoreSearch getSettingsSearch() {
        if(settingsSearch == null) {
            settingsSearch = new SettingsStoreSearch(this);
            settingsSearch.readSettingsRecord();
        }
        return settingsSearch;
    }

    public SettingsStoreUser getSettingsUser() {
        if(settingsUser == null) {
            settingsUser = new SettingsStoreUser(this);
            settingsUser.readSettingsRecord();
        }
        return settingsUser;
    }

    /**
     * Writes one key/value entry as record recordID. The existing record is read and compared
     * first, so an unchanged entry is not rewritten. Any failure while reading just leaves
     * sameValue false, and the write goes ahead.
     */
    public void writeToSettingsRecord(RecordStore recordstoreSettings, int recordID , String outputString1, String outputString2){
        boolean sameValue = false;
        try{
            String inputString1=null, inputString2=null;

            // The buffer is a fixed 1024 bytes. getRecord throws if the stored record does not
            // fit, the last catch logs that, and the write then proceeds.
            byte[] byteInputData = new byte[1024];
            ByteArrayInputStream inputStream = new ByteArrayInputStream(byteInputData);
            DataInputStream inputDataStream = new DataInputStream(inputStream);

            // Fills the array the streams already wrap, so the two readUTF calls see this record's
            // key and value.
            recordstoreSettings.getRecord(recordID, byteInputData, 0);
            inputString1 = inputDataStream.readUTF();
            inputString2 = inputDataStream.readUTF();
            inputStream.reset();
            // Both strings must match to skip the write. For example, a stored ("DebugOn","0")
            // against a new ("DebugOn","1") differs in the value, so the record is rewritten.
            if(inputString1.equals(outputString1) && inputString2.equals(outputString2)) sameValue = true;
            inputStream.close();
            inputDataStream.close();

        }
        catch(IOException e1) {
            ExceptionHandler.handleException(e1, "settingsStore->1");
        }
        catch (InvalidRecordIDException e) {
            // A missing id only logs a warning here. setRecord below then fails the same way, and
            // its handler creates the record.
            ExceptionHandler.handleWarning(e, "Tried to read a non existing property (recordID="+ recordID);
        }
        catch(RecordStoreException re) {
            ExceptionHandler.handleException(re, "settingsStore->1RecordStoreExc");
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex, "settingsStore->2RecordStoreExc");
        }

        if(!sameValue){
            try{
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                DataOutputStream outputDataStream = new DataOutputStream(outputStream);
                // This is the layout every reader expects: each string is a two-byte length
                // followed by its modified UTF-8 bytes, so ("DebugOn","1") takes 2+7+2+1 = 12
                // bytes.
                outputDataStream.writeUTF(outputString1);
                outputDataStream.writeUTF(outputString2);
                byte[] outputRecord;
                outputDataStream.flush();
                outputRecord = outputStream.toByteArray();
                // setRecord replaces an existing record and throws InvalidRecordIDException when
                // the id does not exist yet.
                recordstoreSettings.setRecord(recordID, outputRecord, 0, outputRecord.length);
                outputStream.reset();
                outputStream.close();
                outputDataStream.close();
            }
            catch (InvalidRecordIDException e) {
                // record does not exist yet: pad the store with empty records up to recordID
                try {
                    int numRec = recordstoreSettings.getNumRecords();
                    // Relies on the next id assigned by addRecord being the record count plus one.
                    // With 3 records and recordID 7, the loop runs for i = 3, 4, 5 and adds empty
                    // ids 4 to 6; the call below then adds id 7.
                    for(int i=recordstoreSettings.getNumRecords(); i<recordID-1; i++){
                        writeToSettingsRecord(recordstoreSettings, "","");
                    }
                    // This three-argument call is the private appender, not a recursive call to
                    // this method.
                    writeToSettingsRecord(recordstoreSettings, outputString1, outputString2);
                    ExceptionHandler.handleWarning(e, "Tried to write a property (recordID="+ recordID + ", " +
                            outputString1 + ", "+ outputString2 +") to Record Store of size " +
                            numRec + " -> increased Records Store capacity; WriteToSettingsRecord1");
                }
                catch (Exception ex) {
                    ExceptionHandler.handleException(ex, "WriteToSettingsRecord2");
                } 
            }
            catch (Exception error) {
                ExceptionHandler.handleException(error, "WriteToSettingsRecord");
            }
        }
    }

    /**
     * Appends the pair as a new record with the same two-string layout. The record store chooses
     * the id, which is why the padding code above counts records before calling it.
     */
    private void writeToSettingsRecord(RecordStore recordstoreSettings, String outputString1, String outputString2){
        try{
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream outputDataStream = new DataOutputStream(outputStream);
            outputDataStream.writeUTF(outputString1);
            outputDataStream.writeUTF(outputString2);
            byte[] outputRecord;
            outputDataStream.flush();
            outputRecord = outputStream.toByteArray();
            recordstoreSettings.addRecord(outputRecord, 0, outputRecord.length);
            outputStream.reset();
            outputStream.close();
            outputDataStream.close();
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex, "WriteToSettingsRecord");
        }
    }

    /**
     * Every substore is read first, so its record store exists, then closed, as
     * RMS refuses to delete an open store, and deleted. The first failure skips all remaining deletions. A
     * deleted substore is dropped, so the next request reads it again with its defaults.
     */
    public void deleteRecordStores() {
        try {
            if (getSettingsApp()!=null) {
                settingsApp.closeRecordStore();
                RecordStore.deleteRecordStore(SettingsStoreApplication.RECORDSTORENAME);
                settingsApp = null;
            }            
            if (getSettingsBT()!=null) {
                settingsBT.closeRecordStore();
                RecordStore.deleteRecordStore(SettingsStoreBluetooth.RECORDSTORENAME);
                settingsBT = null;
            }
            if (getSettingsCamera()!=null) {
                settingsCamera.closeRecordStore();
                RecordStore.deleteRecordStore(SettingsStoreCamera.RECORDSTORENAME);
                settingsCamera = null;
            }
            if (getSettingsDataCollection()!=null) {
                settingsDataCollection.closeRecordStore();
                RecordStore.deleteRecordStore(SettingsStoreDataCollection.RECORDSTORENAME);
                settingsDataCollection = null;
            }
            if (getSettingsMaps()!=null) {
                settingsMaps.closeRecordStore();
                RecordStore.deleteRecordStore(SettingsStoreMaps.RECORDSTORENAME);
                settingsMaps = null;
            }
            if (getSettingsSearch()!=null) {
                settingsSearch.closeRecordStore();
                RecordStore.deleteRecordStore(SettingsStoreSearch.RECORDSTORENAME);
                settingsSearch = null;
            }
            if (getSettingsUser()!=null) {
                settingsUser.closeRecordStore();
                RecordStore.deleteRecordStore(SettingsStoreUser.RECORDSTORENAME);
                settingsUser = null;
            }
        }
        catch (RecordStoreException e) {
            ExceptionHandler.handleException(e, "Delete record store");
        }
    }

}
