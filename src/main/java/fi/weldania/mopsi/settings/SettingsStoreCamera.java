/*
 * Persists camera settings in a record store: resolution, image encoding, stepping, request,
 * upload server, auto-save flag and photo save path. readSettingsRecord resets the fields to
 * defaults and then applies each record whose ID and key name match a setting.
 * saveToSettingsRecord writes all seven settings back through the shared SettingsStore. The
 * encoding table is built lazily from the platform's snapshot encodings property. It maps short
 * format names such as "jpg" to the full platform token, which getEncodingString returns for the
 * chosen encoding.
 */
package fi.weldania.mopsi.settings;

import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsStoreCamera implements SettingsStoreInterface {

    // Record store for settings
    private RecordStore recordStoreSettings = null;
    
    // RecordStore name
    public static final String RECORDSTORENAME = "Mob2SECamera";
    
    private SettingsStore settingsStore;

    /**
     * Maps a short format name to the platform token it came from; it stays empty until
     * parseEncodings runs.
     */
    protected Hashtable encodings = new Hashtable();
    protected String[] imageFormats = new String[0];
    protected String[] resolutions = {"1600x1200", "1280x960", "1024x768", "800x600", "640x480"};
    protected String[] steppings = new String[2];
    protected String[] requests = new String[2];

    protected String resolution = "1024x768";
    protected String encoding = "jpg";
    protected String stepping = "Automaattinen";
    protected String request = "Ei";

    // Automatically save the photo.
    private int autoSavePhoto = 0;
    
    /**
     * An empty path is replaced by the default drive path after a read.
     */
    private String photoSavePath = "";
    
    private String[] uploadServers = {"UEF", "KeyPro"};
    protected String uploadServer = "UEF";
        
    // Constructor
    public SettingsStoreCamera(SettingsStore _settingsStore) {
        this.settingsStore = _settingsStore;
    }

    public void setResolution(String s) {
        resolution = s;
    }

    public void setEncoding(String s) {
        encoding = s;
        if (encodings.size() == 0) {
            parseEncodings();
        }
    }

    public void setRequest(String s) {
        request = s;
    }

    public String[] getRequests() {
        return requests;
    }

    public String[] getUploadServers() {
        return uploadServers;
    }
    
    public void setUploadServers(String[] serverList) {
        uploadServers = serverList;
    }
    
     public String getUploadServer() {
        return uploadServer;
    }

    public void setUploadServer(String serverName) {
        uploadServer = serverName;
    }

    
    public void setStepping(String s) {
        stepping = s;
    }

    public String getResolution() {
        return (resolution);
    }

    public String getEncoding() {
        return (encoding);
    }

    public String getStepping() {
        return (stepping);
    }

    public String getRequest() {
        return (request);
    }

    public String[] getResolutions() {
        return (resolutions);
    }

    public String[] getImageFormats() {
        if (encodings.size() == 0) {
            parseEncodings();
        }
        return (imageFormats);
    }

    public String[] getSteppings() {
        return (steppings);
    }
    
    public String getPhotoSavePath() {
        return (photoSavePath);
    }

    public void setPhotoSavePath(String path) {
        photoSavePath = path;
    }    
      
    public int getAutoSavePhoto() {
        return  autoSavePhoto;
    }
    
    public void setAutoSavePhoto(int autoSavePhoto) {
        this.autoSavePhoto = autoSavePhoto;
    }    
    
    /**
     * If the store cannot be opened, the defaults are applied with the path set to "E:/" and
     * nothing is read.
     */
    public synchronized void readSettingsRecord() {
        try {
            recordStoreSettings = RecordStore.openRecordStore(
                    RECORDSTORENAME, true);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "readRecordStores settings");
            initializeSettings();
            //load path in nokia phones
            photoSavePath = "E:/";
            return;
        }
        initializeSettings();
        try {
            String inputString1 = null, inputString2 = null;
            // Reused for every record; each record holds a key string followed by a value string,
            // read from the buffer start.
            byte[] byteInputData = new byte[1024];
            ByteArrayInputStream inputStream = new ByteArrayInputStream(byteInputData);
            DataInputStream inputDataStream = new DataInputStream(inputStream);
            Debugger.log("Setting Record: ");

            // If none, then create them.
            if (recordStoreSettings.getNumRecords() == 0) {
                initializeSettings();
                saveToSettingsRecord();
            } else {
                for (int x = 1; x <= recordStoreSettings.getNumRecords(); x++) {
                    recordStoreSettings.getRecord(x, byteInputData, 0);
                    inputString1 = inputDataStream.readUTF();
                    inputString2 = inputDataStream.readUTF();
                    inputStream.reset();
                    switch (x) {
                        // Camera settings
                        case SettingItemsCamera.RESOLUTION:
                            // Resolution
                            if (inputString1.equals("Resolution")) {
                                setResolution(inputString2);
                            }
                            break;
                        case SettingItemsCamera.ENCODING:
                            // Encoding
                            if (inputString1.equals("Encoding")) {
                                // Setting the encoding also builds the encoding table if it is
                                // still empty.
                                setEncoding(inputString2);
                            }
                            break;
                        case SettingItemsCamera.STEPPING:
                            // Stepping
                            if (inputString1.equals("Stepping")) {
                                setStepping(inputString2);
                            }
                            break;
                        case SettingItemsCamera.REQUEST:
                            // Request
                            if (inputString1.equals("Request")) {
                                setRequest(inputString2);
                            }
                            break;
                        case SettingItemsCamera.AUTOSAVEPHOTO:
                            // Auto save photo
                            if (inputString1.equals("AutoSavePhoto")) {
                                // A non-numeric value throws here; the general catch below handles
                                // it, the remaining records are skipped and the store is still
                                // closed.
                                autoSavePhoto = Integer.parseInt(inputString2);
                            }
                            break;
                        case SettingItemsCamera.PHOTOSAVEPATH:
                            // Photo save path
                            if (inputString1.equals("PhotoSavePath")) {
                                setPhotoSavePath(inputString2);
                            }
                            break;
                        case SettingItemsCamera.UPLOADSERVER:
                            // Upload server
                            if (inputString1.equals("UploadServer")) {
                                setUploadServer(inputString2);
                            }
                            break;                            
                        default:
                            break;
                    }
                    Debugger.log(x + ". " + inputString1 + " " + inputString2);
                }
            }
            if (photoSavePath.length() == 0) {
                 initializePhotoPath();
            }
            inputStream.close();
            inputDataStream.close();
        } catch (RecordStoreException e) {
            ExceptionHandler.handleException(e, "Record store Settings error");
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
     * Resets the stored settings but leaves the upload server and photo save path unchanged. The
     * defaults differ from the field initializers: after a read, the resolution starts at
     * "800x600" and auto-save at 1.
     */
    public void initializeSettings() {
        resolution = "800x600";
        encoding = "jpg";
        stepping = "Automaattinen";
        request = "Ei";
        autoSavePhoto = 1;
    }

    /**
     * Writes the seven settings to fixed record IDs. The "" + value form turns each field into a
     * String, so a null field is stored as "null". If the store cannot be opened, the fields are
     * reset to defaults and nothing is written.
     */
    public synchronized void saveToSettingsRecord() {
        try {
            recordStoreSettings = RecordStore.openRecordStore(
                    RECORDSTORENAME, true);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "readRecordStores settings");
            initializeSettings();
            return;
        }

        // Camera settings
        // Resolution
        settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsCamera.RESOLUTION, "Resolution", "" + resolution);
        // Encoding
        settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsCamera.ENCODING, "Encoding", "" + encoding);
        // Stepping
        settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsCamera.STEPPING, "Stepping", "" + stepping);
        // Request
        settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsCamera.REQUEST, "Request", "" + request);
        // Upload server
        settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsCamera.UPLOADSERVER, "UploadServer", "" + uploadServer);
        // Auto save photo
        settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsCamera.AUTOSAVEPHOTO, "AutoSavePhoto", "" + autoSavePhoto);
        // Photo save path
        settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsCamera.PHOTOSAVEPATH, "PhotoSavePath", photoSavePath);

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
            ExceptionHandler.handleException(e, "settingsStorecamera->closeRecordStore");
        }
    }
    
    private void initializePhotoPath() {
        //load path in nokia phones
        photoSavePath = "E:/";
    }
    
    /**
     * Toggles between two drive paths: "E:/" becomes "C:/", and any other value, including an
     * empty one, becomes "E:/".
     */
    public void changePhotoPath() {
        //change from E to C or vice versa
        if (photoSavePath.compareTo("E:/") == 0 )
            photoSavePath = "C:/";
        else
            photoSavePath = "E:/";
    }
    
    /**
     * Reads the space-separated property and falls back to a single jpg token when the property is
     * missing or empty. Each token is reduced to a short name. For example, "encoding=image/jpeg
     * encoding=image/png" takes the piece after "encoding=", giving "image/jpeg", drops "image/"
     * to get "jpeg", and then maps it to "jpg". The result is imageFormats {"jpg", "png"}, with
     * "jpg" mapped to "encoding=image/jpeg".
     */
    public void parseEncodings() {
        // Get supported snapshot encodings
        String formats = System.getProperty("video.snapshot.encodings");
        if (formats == null || formats.length() == 0) {
            formats = "encoding=image/jpg";
        }
        // This local array shadows the table field, which is why the table is reached through
        // this.encodings in the loop.
        String[] encodings = StringUtil.split(formats, " ");
        int ptr = 0;
        // The array is sized by token count. A later token that maps to a name already present is
        // skipped, and the array is cut to the names found after the loop.
        imageFormats = new String[encodings.length];
        for (int i = 0; i < encodings.length; i++) {
            String encoding = StringUtil.split(encodings[i], "encoding=")[1];
            if (encoding.startsWith("image/")) {
                encoding = StringUtil.replaceAll(encoding, "image/", "");
            }
            if (encoding.compareTo("jpeg") == 0) {
                encoding = "jpg";
            }
            if (!this.encodings.containsKey(encoding)) {
                imageFormats[ptr++] = StringUtil.replaceAll(encoding, "image/", "");
                this.encodings.put(imageFormats[ptr - 1], encodings[i]);
            }

        }
        // Trims the array to the names actually stored; with two tokens that both reduce to "jpg",
        // the length drops from 2 to 1.
        if (ptr < imageFormats.length) {
            String[] found = new String[ptr];
            System.arraycopy(imageFormats, 0, found, 0, ptr);
            imageFormats = found;
        }
        // If no encodings, then fall back to jpg
        if (this.encodings.size() == 0) {
            this.encodings.put("jpg", "encoding=image/jpg");
            imageFormats = new String[1];
            imageFormats[0] = "jpg";
        }
    }
    
    public String getEncodingString() {
        // Returns the platform token for the current encoding, or null when the table does not
        // contain that name. The table is parsed on first use.
        if (encodings.size() == 0) {
            parseEncodings();
        }
        return (String) this.encodings.get(encoding);
    }
    
}
