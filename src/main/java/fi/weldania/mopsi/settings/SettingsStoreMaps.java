/*
 * Holds the default map server setting and persists it in its own RMS record store as a single
 * record whose value joins the server's fields with "<>". readSettingsRecord first resets to the
 * built-in server, then replaces it when the MAPSERVER record yields at least 13 fields; if the
 * store has no records, it writes the built-in server to it. saveToSettingsRecord writes the
 * current server through the shared SettingsStore. getDefaultServer builds a built-in server if
 * the field is still null. The 512 tile size, zoom 8 and cache width 10 feed both built-in
 * servers.
 */
package fi.weldania.mopsi.settings;

import fi.weldania.mopsi.maps.MapServer;
import fi.weldania.mopsi.maps.MapServerImpl;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsStoreMaps implements SettingsStoreInterface {

	private SettingsStore settingsStore;

	// default map server
	public MapServer defaultServer;

	// tile height
	public final int MAP_HEIGHT = 512;

	// tile width
	public final int MAP_WIDTH = 512;

	// zoom
	public final int MAP_ZOOM = 8;

	// cache width
	public final int MAP_CACHEWIDTH = 10;

	private RecordStore recordStoreSettings;
	public static final String RECORDSTORENAME = "Mob2SEMaps";

	/**
	 * Constructor
	 * 
	 * @param settingsStore
	 */
	public SettingsStoreMaps(SettingsStore settingsStore) {
		super();
		this.settingsStore = settingsStore;
	}

	
	/** sets the default map server to be used */
	public void setDefaultServer(MapServer mapServer) {
		// Replaces the server only when equals reports a difference; any exception from equals
		// goes to ExceptionHandler and the field keeps its value.
		try {
			if (!defaultServer.equals(mapServer)) {
				defaultServer = mapServer;
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "setMapServerIdx");
		}
	}

	public MapServer getDefaultServer() {
		// Lazy fallback for callers that run before readSettingsRecord or initializeSettings; it
		// passes "WGS" where initializeSettings passes "ETRS".
		if (defaultServer == null) {
			defaultServer = new MapServerImpl("Keypro",
					"http://203.0.113.10/mapetrs.php", "?REQUEST=GetMap"
							+ "&VERSION=1.1.1" + "&FORMAT=image/png"
							+ "&BGCOLOR=0xffffff" + "&LAYERS=mml"
							+ "&STYLES=default" + "&SRS=EPSG:3067", "", "",
					false, "WGS", MAP_HEIGHT, MAP_WIDTH, MAP_ZOOM, 0, 0, MAP_CACHEWIDTH);
		}
		return defaultServer;
	}

	/**
	 * Reads settings data from the RMS setting store
	 */
	public synchronized void readSettingsRecord() {
		try {
			recordStoreSettings = RecordStore.openRecordStore(RECORDSTORENAME,
					true);
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "readRecordStores settings");
			// When the store cannot be opened, the built-in server is used.
			initializeSettings();
			return;
		}
		initializeSettings();
		try {
			int x;
			String inputString1 = null;
			String inputString2 = null;
			byte[] byteInputData = new byte[1024];
			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					byteInputData);
			DataInputStream inputDataStream = new DataInputStream(inputStream);

			Debugger.log("Setting Record: ");
			// An empty store gets the built-in server written to it, and the method returns
			// without reading.
			if (recordStoreSettings.getNumRecords() == 0) {
				// The settings record store was empty, add default settings to
				// it
				initializeSettings();
				saveToSettingsRecord();
				return;
			}

			// Only the record whose ID equals MAPSERVER is interpreted; any other record is only
			// logged.
			for (x = 1; x <= recordStoreSettings.getNumRecords(); x++) {
				recordStoreSettings.getRecord(x, byteInputData, 0);

				inputString1 = inputDataStream.readUTF();
				inputString2 = inputDataStream.readUTF();
				// Rewinds so the next record, copied into the same 1024-byte buffer, is read from
				// byte 0.
				inputStream.reset();

				switch (x) {
				case SettingItemsMaps.MAPSERVER:

					if (inputString1.equals("MapServer")) {
						// The value is written by saveToSettingsRecord as
						// defaultServer.toString("<>"), so it is split on the same delimiter.
						String[] fields = StringUtil.split(inputString2, "<>");
						// 13 fields are needed
						if (fields.length > 12) {
							MapServerImpl server = new MapServerImpl();
							server.name = fields[0];
							server.url = fields[1];
							server.parameters = fields[2];
							server.password = fields[3];
							server.userName = fields[4];
							// Any value starting with 't' enables HTTPS; an empty field throws and
							// keeps the built-in server.
							if (fields[5].charAt(0) == 't') {
								server.https = true;
							} else {
								server.https = false;
							}
							server.system = fields[6];
							// A non-numeric field throws before defaultServer is assigned, so a
							// partly parsed server is never installed.
							server.xCorrection = Integer.parseInt(fields[7]);
							server.yCorrection = Integer.parseInt(fields[8]);
							server.coordHeight = Integer.parseInt(fields[9]);
							server.coordWidth = Integer.parseInt(fields[10]);
							server.zoom = Integer.parseInt(fields[11]);
							server.cachewidth = Integer.parseInt(fields[12]);
							
							Debugger.log("Default server: "+ defaultServer.toString());
							
							defaultServer = server;
						}
					}
					break;
				default:
				}
				Debugger.log(x + ". " + inputString1 + " " + inputString2);
			}

			inputStream.close();
			inputDataStream.close();
		} catch (RecordStoreException e) {
			ExceptionHandler.handleException(e, "Record store Settings error");
		} catch (IOException e) {
			ExceptionHandler.handleException(e,
					"IO Exception error in RecordSettings");
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "Error in RecordSettings");
		}
	}

	/**
	 * Resets the default map server
	 */
	public void initializeSettings() {
		defaultServer = new MapServerImpl("Keypro",
				"http://203.0.113.10/mapetrs.php", "?REQUEST=GetMap"
						+ "&VERSION=1.1.1" + "&FORMAT=image/png"
						+ "&BGCOLOR=0xffffff" + "&LAYERS=mml"
						+ "&STYLES=default" + "&SRS=EPSG:3067", "", "", false,
				"ETRS", MAP_HEIGHT, MAP_WIDTH, MAP_ZOOM, 0, 0, MAP_CACHEWIDTH);
	}

	/**
	 * Saves settings data to the RMS settings record store
	 */
	public synchronized void saveToSettingsRecord() {
		try {
			recordStoreSettings = RecordStore.openRecordStore(RECORDSTORENAME,
					true);
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "readRecordStores settings");
			initializeSettings();
			return;
		}

		// The whole server goes into one record, serialized with the "<>" delimiter that
		// readSettingsRecord splits on.
		settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsMaps.MAPSERVER,
				"MapServer", defaultServer.toString("<>"));
		try {
			recordStoreSettings.closeRecordStore();
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "readRecordStores settings");
		}
	}

	/**
	 * Closes the handle from the last open, if any; a close error is only reported.
	 */
	public void closeRecordStore() {
		try {
			if (recordStoreSettings != null) {
				recordStoreSettings.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			ExceptionHandler.handleException(e,
					"settingsStoreMaps->closeRecordStore");
		}
	}

}
