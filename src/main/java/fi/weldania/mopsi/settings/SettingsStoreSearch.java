/*
 * Keeps the user's recent search keywords and two source flags in the RMS record store named by
 * RECORDSTORENAME, one name/value record per slot. The keyword list is loaded lazily: the first
 * getLastKeywords or getLastKeyword call runs readSettingsRecord. That method seeds an empty store
 * with one keyword, and otherwise resets the fields to defaults and parses each record by its
 * record ID. writeNewKeyWord adds one keyword into a ten-slot ring and saves the ring position
 * lastKeyword with it, while writeKeywords and saveToSettingsRecord rewrite whole ranges of
 * records through the shared SettingsStore.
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

public class SettingsStoreSearch implements SettingsStoreInterface {

    private SettingsStore settingsStore;

    /**
     * Opened and closed again by each read or write method; closeRecordStore acts on whichever
     * handle was assigned last.
     */
    protected RecordStore recordStoreSettings = null;
    public static final String RECORDSTORENAME = "Mob2SEKeywords";
    /**
     * Recent keywords in slot order; null until first requested, which getLastKeywords treats as
     * not yet read.
     */
    protected Vector lastKeywords;
    /**
     * Keywords from an online source that are not already among the recent ones; held only in
     * memory and never written to the store here.
     */
    protected Vector onlineKeywords;
    /**
     * Capacity of the keyword ring; readSettingsRecord also parses at most this many plus three
     * records and deletes any above that.
     */
    public final int lastKeywordsSize = 10;
    /**
     * Ring index of the slot written most recently; -1 before any load, then taken from the store
     * once readSettingsRecord has run.
     */
    protected int lastKeyword = -1;
    private boolean useOwn = true;
    private boolean useWap = false;

    public SettingsStoreSearch(SettingsStore settingsStore) {
        super();
        this.settingsStore = settingsStore;
    }

    /**
     * The list is assigned before reading so that calls back into this method during the read,
     * such as from writeNewKeyWord, see a non-null list and start no second read. The returned
     * Vector is whatever the read left in the field, since initializeSettings replaces it.
     */
    public Vector getLastKeywords() {
        if (lastKeywords == null) {
            lastKeywords = new Vector(this.lastKeywordsSize);
            readSettingsRecord();
        }
        return lastKeywords;
    }

    public Vector getOnlineKeywords() {
        if (onlineKeywords == null) {
            onlineKeywords = new Vector();
        }
        return onlineKeywords;
    }

    /**
     * Calls getLastKeywords only for its loading side effect, so the first call returns the stored
     * index rather than -1.
     */
    public int getLastKeyword() {
        getLastKeywords();
        return lastKeyword;
    }

    public void setUseOwn(boolean selected) {
        useOwn = selected;
    }

    public void setUseWap(boolean selected) {
        useWap = selected;
    }

    public boolean isUseOwn() {
        return true;
    }

    public boolean isUseWap() {
        return false;
    }

    /**
     * Rewrites the keyword records from KEYWORDSSTART onward with keywordsList in order and resets
     * the ring index to 0 in memory and in the store. lastKeywords itself is left unchanged, and
     * slots past the list's size keep their old records. Elements become text by string
     * concatenation, so a null element is stored as "null".
     */
    public void writeKeywords(Vector keywordsList) {
        try {
            lastKeyword = 0;
            try {
                recordStoreSettings = RecordStore.openRecordStore(RECORDSTORENAME, true);
            } catch (Exception e) {
                ExceptionHandler.handleException(e, "readRecordStores settings");
                return;
            }
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsSearch.LASTKEYWORD, "LastKeyword", "" + lastKeyword);
            for (int i = 0; i < keywordsList.size(); i++) {
                settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsSearch.KEYWORDSSTART + i, "Keyword", "" + keywordsList.elementAt(i));
            }
            try {
                recordStoreSettings.closeRecordStore();
            } catch (Exception e) {
                ExceptionHandler.handleException(e, "readRecordStores settings");
                return;
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "writeKeywords");
        }
    }

    /**
     * Adds keyword to the ring unless it is empty or equal to an existing entry, then writes its
     * slot and the new index. Example: with ten keywords and lastKeyword 9, the index becomes 10 %
     * 10 = 0 and slot 0 is overwritten; with three keywords and lastKeyword 2, it becomes 3 and
     * the keyword is appended.
     */
    public void writeNewKeyWord(String keyword) {
        try {
            boolean repeat = false;
            // The first getLastKeywords call here also loads the store, so lastKeyword holds the
            // stored index before it is incremented below.
            for (int i = 0; i < getLastKeywords().size(); i++) {
                if (getLastKeywords().elementAt(i).toString().equals(keyword)) {
                    repeat = true;
                }
            }
            if (keyword.length() == 0) {
                repeat = true;
            }
            if (!repeat) {
                lastKeyword++;
                // keyword slots wrap around
                lastKeyword = lastKeyword % lastKeywordsSize;
                if (lastKeyword == lastKeywordsSize) {
                    lastKeyword++;
                }
                // Until the ring is full the list grows by appending; after that, slots are
                // replaced in place.
                if (getLastKeywords().size() > lastKeyword) {
                    getLastKeywords().setElementAt(keyword, lastKeyword);
                } else {
                    getLastKeywords().addElement(keyword);
                }
                // The list is updated before the store opens, so if opening fails the keyword
                // stays in memory but is not saved.
                try {
                    recordStoreSettings = RecordStore.openRecordStore(RECORDSTORENAME, true);
                } catch (Exception e) {
                    ExceptionHandler.handleException(e, "readRecordStores settings");
                    return;
                }
                settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsSearch.KEYWORDSSTART + lastKeyword, "Keyword", keyword);
                settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsSearch.LASTKEYWORD, "LastKeyword", "" + lastKeyword);

                try {
                    recordStoreSettings.closeRecordStore();
                } catch (Exception e) {
                    ExceptionHandler.handleException(e, "readRecordStores settings");
                    return;
                }
            } else {
                Debugger.log("Keyword already in database.");
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "writeNewKeyword");
        }
    }

    public synchronized void readSettingsRecord() {
        try {
            recordStoreSettings = RecordStore.openRecordStore(RECORDSTORENAME, true);

            // A new store gets one default keyword written instead of being parsed, and the fields
            // are not reset on this path.
            if (recordStoreSettings.getNumRecords() == 0) {
                writeNewKeyWord("Pizzeria");
                return;
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "readRecordStores Keywords");
            return;
        }

        // Resetting first means any missing record, or one with an unexpected name, leaves its
        // setting at the default.
        initializeSettings();
        try {
            String inputString1 = null;
            String inputString2 = null;

            // Each record is copied into this buffer, so records must fit in 1024 bytes or
            // getRecord throws.
            byte byteInputData[] = new byte[1024];
            ByteArrayInputStream inputStream = new ByteArrayInputStream(byteInputData);
            DataInputStream inputDataStream = new DataInputStream(inputStream);
            if (lastKeywords == null) {
                lastKeywords = new Vector(this.lastKeywordsSize);
            }

            Debugger.log("Keywords Record: " + recordStoreSettings.getNumRecords() + " records");

            if (recordStoreSettings.getNumRecords() == 0) {
                initializeSettings();
                saveToSettingsRecord();
                return;
            } else {
                for (int x = 1; x <= recordStoreSettings.getNumRecords(); x++) {
                    // Only IDs up to lastKeywordsSize + 3, that is 13, are parsed; any higher
                    // record is deleted.
                    if (x <= this.lastKeywordsSize + 3) {
                        recordStoreSettings.getRecord(x, byteInputData, 0);
                        inputString1 = inputDataStream.readUTF();
                        inputString2 = inputDataStream.readUTF();

                        // Moves the stream back to the buffer start so the next record is also
                        // parsed from offset 0.
                        inputStream.reset();

                        switch (x) {
                            case SettingItemsSearch.LASTKEYWORD:
                                if (inputString1.compareTo("LastKeyword") == 0) {
                                    try {
                                        lastKeyword = Integer.parseInt(inputString2);
                                    } catch (Exception ex) {
                                        lastKeyword = 0;
                                    }
                                }
                                break;

                            case SettingItemsSearch.USEOWN:
                                if (inputString1.compareTo("UseOwn") == 0) {
                                    try {
                                        int intVal = Integer.parseInt(inputString2);
                                        if (intVal == 0) {
                                            useOwn = false;
                                        } else {
                                            useOwn = true;
                                        }
                                    } catch (Exception ex) {
                                        useOwn = true;
                                    }
                                }
                                break;

                            case SettingItemsSearch.USEWAP:
                                if (inputString1.compareTo("UseWap") == 0) {
                                    try {
                                        int intVal = Integer.parseInt(inputString2);
                                        if (intVal == 0) {
                                            useWap = false;
                                        } else {
                                            useWap = true;
                                        }
                                    } catch (Exception ex) {
                                        // An unparseable stored value turns WAP use on, the
                                        // opposite of the default set by initializeSettings.
                                        useWap = true;
                                    }
                                }
                                break;

                            default:
                                // Keyword records are appended in record-ID order; one is kept
                                // when its name is Keyword or its value is non-empty.
                                if (x <= SettingItemsSearch.KEYWORDSEND) {
                                    Debugger.log("" + x + ": " + inputString2);
                                    if (inputString1.compareTo("Keyword") == 0 || inputString2.length() > 0) {
                                        getLastKeywords().addElement(inputString2);
                                    }
                                }
                                break;
                        }
                    } else {
                        recordStoreSettings.deleteRecord(x);
                    }
                }
                inputStream.close();
                inputDataStream.close();
            }
        } catch (RecordStoreException rse) {
            ExceptionHandler.handleException(rse, "Record store Keywords error");
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "IO Exception error in KeywordsRecord");
        }
        try {
            recordStoreSettings.closeRecordStore();
        } catch (RecordStoreException e) {
            ExceptionHandler.handleException(e, "Error closing KeywordsRecord");
        }
    }

    /**
     * Replaces both lists with new empty Vectors, so Vectors returned earlier by the getters no
     * longer track the fields.
     */
    public void initializeSettings() {
        lastKeyword = 0;
        useOwn = true;
        useWap = false;
        lastKeywords = new Vector();
        onlineKeywords = new Vector();
    }

    /**
     * Writes the ring index, the two flags as 1 or 0, and each keyword into consecutive slots from
     * KEYWORDSSTART. If the store cannot be opened, the in-memory settings are reset to defaults
     * instead.
     */
    public synchronized void saveToSettingsRecord() {
        try {
            recordStoreSettings = RecordStore.openRecordStore(RECORDSTORENAME, true);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "readRecordStores settings");
            initializeSettings();
            return;
        }
        settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsSearch.LASTKEYWORD, "LastKeyword", "" + lastKeyword);
        if (useOwn) {
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsSearch.USEOWN, "UseOwn", "1");
        } else {
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsSearch.USEOWN, "UseOwn", "0");
        }
        if (useWap) {
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsSearch.USEWAP, "UseWap", "1");
        } else {
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsSearch.USEWAP, "UseWap", "0");
        }

        for (int i = 0; i < getLastKeywords().size(); i++) {
            // Elements must be Strings or this cast throws, and that exception is not caught in
            // this method.
            String keyword = (String) getLastKeywords().elementAt(i);
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsSearch.KEYWORDSSTART + i, "Keyword", keyword);
        }

        try {
            recordStoreSettings.closeRecordStore();
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "readRecordStores settings");
        }
    }

    public void closeRecordStore() {
        try {
            if (recordStoreSettings != null) {
                recordStoreSettings.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            ExceptionHandler.handleException(e, "settingsStoreSearch->closeRecordStore");
        }
    }

    /**
     * Appends each incoming keyword's toString unless it is already a recent keyword. Existing
     * onlineKeywords entries are not checked, so repeated calls can add the same keyword twice.
     */
    public void addOnlineKeywords(Vector keywords) {
        for (int i = 0; i < keywords.size(); i++) {
            String keyword = keywords.elementAt(i).toString();
            if (!getLastKeywords().contains(keyword)) {
                getOnlineKeywords().addElement(keyword);
            }
        }
    }
}
