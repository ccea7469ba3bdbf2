/*
 * Loads and saves the user's login, language, default-application and exposure settings in the RMS
 * record store named by RECORDSTORENAME, one name/value record per setting ID. readSettingsRecord
 * resets every field to its default, then copies each record whose stored name matches its ID into
 * the matching field; an empty store is filled with the defaults instead. saveToSettingsRecord
 * writes all settings back through the shared SettingsStore and blanks the stored username and
 * password unless rememberUser is set. Setters only change memory, except setRememberUser, which
 * may trigger a save.
 */
package fi.weldania.mopsi.settings;

import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsStoreUser implements SettingsStoreInterface {

    private SettingsStore settingsStore;

    /**
     * Opened and closed again by each read or save; closeRecordStore acts on the handle assigned
     * last.
     */
    protected RecordStore recordStoreSettings = null;
    public static final String RECORDSTORENAME = "Mob2SEUser";
    private boolean rememberUser = false;
    /**
     * Both credentials start as a single space, but initializeSettings, which runs on every read,
     * sets them to empty strings.
     */
    private String username = " ";
    private String password = " ";
    protected String language = "English";
    protected int defaultApp = 0;
    private String locale = "en";
    /**
     * Only English is offered.
     */
    public String languages[] = {"English"};
    private boolean startDefaultApp = true;
    /**
     * Field default is 1, initializeSettings sets 0, and an unparseable stored value falls back to
     * 1.
     */
    private int exposed = 1;

    public SettingsStoreUser(SettingsStore settingsStore) {
        super();
        this.settingsStore = settingsStore;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setDefaultApp(int app) {
        this.defaultApp = app;
    }

    public boolean isStartDefaultApp() {
        return startDefaultApp;
    }

    public void setStartDefaultApp(boolean startDefaultApp) {
        this.startDefaultApp = startDefaultApp;
    }

    /**
     * Example: false to true saves the credentials, true to false saves blanks, and false to false
     * writes nothing.
     */
    public void setRememberUser(boolean selected) {
        // Turning it off saves too, so the stored name and password are blanked.
        boolean remembered = rememberUser;
        rememberUser = selected;
        if (rememberUser || remembered) {
            saveToSettingsRecord();
        }
    }

    public boolean isRememberUser() {
        return rememberUser;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String[] getLanguages() {
        return languages;
    }

    public String getLocale() {
        return locale;
    }

    public String getLanguage() {
        return language;
    }

    public int getDefaultApp() {
        return defaultApp;
    }

    public int getExposed() {
        return exposed;
    }

    public void setExposed(int exposed) {
        this.exposed = exposed;
    }

    /**
     * Reads each record as two UTF strings, name then value, through a 1024-byte buffer that every
     * record must fit.
     */
    public synchronized void readSettingsRecord() {
        try {
            recordStoreSettings = RecordStore.openRecordStore(RECORDSTORENAME, true);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "readRecordStores settings");
            return;
        }

        // Defaults are set before parsing, so missing or misnamed records leave their settings at
        // those values.
        initializeSettings();

        try {
            String inputString1 = null;
            String inputString2 = null;

            byte byteInputData[] = new byte[1024];
            ByteArrayInputStream inputStream = new ByteArrayInputStream(byteInputData);
            DataInputStream inputDataStream = new DataInputStream(inputStream);

            Debugger.log("Setting Record: ");

            if (recordStoreSettings.getNumRecords() != 0) {
                for (int x = 1; x <= recordStoreSettings.getNumRecords(); x++) {

                    recordStoreSettings.getRecord(x, byteInputData, 0);

                    inputString1 = inputDataStream.readUTF();
                    inputString2 = inputDataStream.readUTF();

                    // Returns the stream to offset 0 so the next record is parsed from the buffer
                    // start.
                    inputStream.reset();

                    switch (x) {
                        case SettingItemsUser.REMEMBERUSER:
                            if (inputString1.equals("RememberUser")) {

                                // An empty value makes charAt throw; the general catch below then
                                // ends the loop, leaving the later records at their defaults.
                                if (inputString2.charAt(0) == '1') {
                                    rememberUser = true;
                                } else {
                                    rememberUser = false;
                                }
                            }
                            break;
                        case SettingItemsUser.USERNAME:
                            if (inputString1.equals("Username")) {
                                username = inputString2;
                            }
                            break;

                        case SettingItemsUser.PASSWORD:
                            if (inputString1.equals("Password")) {
                                password = inputString2;
                            }
                            break;

                        case SettingItemsUser.LANGUAGE:
                            if (inputString1.equals("Language")) {
                                language = inputString2;
                                // The stored language is replaced by English, so this branch sets
                                // the locale to en.
                                language = "English";
                                if (language.compareTo("English") == 0) {
                                    setLocale("en");
                                } else {
                                    setLocale("fi-FI");
                                }
                            }
                            break;

                        case SettingItemsUser.DEFAULTAPP:
                            if (inputString1.equals("DefaultApp")) {
                                try {
                                    defaultApp = Integer.parseInt(inputString2);
                                } catch (Exception ex) {
                                    defaultApp = 0;
                                }
                            }
                            break;

                        case SettingItemsUser.EXPOSED:
                            if (inputString1.equals("Exposed")) {
                                try {
                                    exposed = Integer.parseInt(inputString2);
                                } catch (Exception ex) {
                                    exposed = 1;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // record 3 holds the password, keep it out of the log
                    Debugger.log(x + ". " + inputString1 + " " + (x == SettingItemsUser.PASSWORD ? "***" : inputString2));
                }
            } else {
                // An empty store gets the defaults written so the next read finds every record.
                initializeSettings();
                saveToSettingsRecord();
            }
            inputStream.close();
            inputDataStream.close();
        } catch (RecordStoreException rse) {
            ExceptionHandler.handleException(rse, "Record store Settings error");
        } catch (IOException e) {
            ExceptionHandler.handleException(e, "IO Exception error in RecordSettings");
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "Error in RecordSettings");
        }

        try {
            recordStoreSettings.closeRecordStore();
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "readRecordStores settings");
        }
    }

    /**
     * If the store cannot be opened, the in-memory settings are reset to defaults, which also
     * clears the username and password.
     */
    public synchronized void saveToSettingsRecord() {
        try {
            recordStoreSettings = RecordStore.openRecordStore(RECORDSTORENAME, true);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "readRecordStores settings");
            initializeSettings();
            return;
        }
        if (rememberUser) {
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsUser.REMEMBERUSER, "RememberUser", "1");
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsUser.USERNAME, "Username", getUsername());
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsUser.PASSWORD, "Password", getPassword());
        } else {
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsUser.REMEMBERUSER, "RememberUser", "0");
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsUser.USERNAME, "Username", "");
            settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsUser.PASSWORD, "Password", "");
        }
        // The language and numbers are stored as text; the read side turns the numbers back with
        // Integer.parseInt.
        settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsUser.LANGUAGE, "Language", "" + language);
        settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsUser.DEFAULTAPP, "DefaultApp", "" + defaultApp);
        settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsUser.EXPOSED, "Exposed", "" + exposed);
        try {
            recordStoreSettings.closeRecordStore();
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "readRecordStores settings");
        }
    }

    /**
     * Resets every field that a read can restore, but leaves locale and startDefaultApp untouched.
     */
    public void initializeSettings() {
        rememberUser = false;
        username = "";
        password = "";
        language = "English";
        defaultApp = 0;
        exposed = 0;
    }

    /**
     * Closes only the handle last stored in recordStoreSettings.
     */
    public void closeRecordStore() {
        try {
            if (recordStoreSettings != null) {
                recordStoreSettings.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            ExceptionHandler.handleException(e, "settingsStoreDataCol->closeRecordStore");
        }
    }
}
