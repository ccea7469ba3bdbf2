/*
 * Keeps data-collection settings in memory: the tracking flag, send delay, server URL, publish and
 * auto-send choices. It mirrors them to an RMS record store in which each setting sits at a fixed
 * record ID. readSettingsRecord resets everything to defaults, then overwrites fields from the
 * records it finds, and seeds the store with defaults when it is empty. saveToSettingsRecord
 * writes every field back through the shared SettingsStore. Recent descriptions form a ring of up
 * to 20 entries, with lastDescription pointing at the newest; writeNewDescription adds one and
 * persists only that slot and the pointer. The read, save and add-description paths open the store
 * themselves and close it before returning.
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

public class SettingsStoreDataCollection implements SettingsStoreInterface {

	private SettingsStore settingsStore;

	/**
	 * Holds the handle from the most recent openRecordStore call in any method below;
	 * closeRecordStore closes whatever handle is stored here.
	 */
	protected RecordStore recordStoreSettings = null;
	public static final String RECORDSTORENAME = "Mob2SEDataCollection";

	protected static final int SWITCH_DELAY = 3;

	protected boolean startTracking = false;
	/**
	 * Clamped to zero or more by both setters and by getSendDelay, since a value read from the
	 * store is assigned without that check.
	 */
	private int sendDelay;

	private String mainServerUrl = "http://server.example/paikka/";

	private int autoSendPhoto = 0;

	private int photoPublish = 0;
	private int routePublish = 0;

	/**
	 * Ring of recent descriptions, created lazily by getLastDescriptions and replaced by
	 * initializeSettings; vector order follows ring slots, not the order descriptions were added.
	 */
	protected Vector lastDescriptions;
	public final int lastDescriptionsSize = 20;
	/**
	 * Ring index of the newest description; initializeSettings sets it to -1 so the first
	 * description added lands at index 0.
	 */
	protected int lastDescription;
	/**
	 * Constructor
	 * 
	 * @param settingsStore
	 */
	public SettingsStoreDataCollection(SettingsStore settingsStore) {
		super();
		this.settingsStore = settingsStore;
	}

	public String getMainServerUrl() {
		return mainServerUrl;
	}

	public void setMainServerUrl(String mainServerUrl) {
		this.mainServerUrl = mainServerUrl;
	}

	public boolean isStartTracking() {
		return startTracking;
	}

	/**
	 * @return the send delay, never negative
	 */
	public int getSendDelay() {
		// A negative value can reach the field from readSettingsRecord, so it is clamped here and
		// the clamped value is stored.
		if (sendDelay < 0) {
			sendDelay = 0;
		}
		return sendDelay;
	}

	public void setStartTracking(boolean selected) {
		startTracking = selected;
	}

	public void setPhotoPublish(int choiceGroupIndex) {
		photoPublish = choiceGroupIndex;
	}
	
	public void setRoutePublish(int choiceGroupIndex) {
		routePublish = choiceGroupIndex;
	}

	/**
	 * @param delay
	 *            - negative values are stored as 0
	 */
	public void setSendDelay(int delay) {
		if (delay < 0) {
			delay = 0;
		}
		sendDelay = delay;
	}

	public void setSendDelay(String strDelay) {
		int delay;
		try {
			delay = Integer.parseInt(strDelay);
		} catch (Exception e) {
			// Non-numeric or null input keeps the current delay, e.g. "abc" with a delay of 4
			// leaves 4.
			delay = sendDelay;
		}
		setSendDelay(delay);
	}

	public int getPhotoPublish() {
		return photoPublish;
	}
	
	public int getRoutePublish() {
		return routePublish;
	}

	public int getAutoSendPhoto() {
		return autoSendPhoto;
	}

	public void setAutoSendPhoto(int autoSendPhoto) {
		this.autoSendPhoto = autoSendPhoto;
	}

	/**
	 * @return the lastDescriptions
	 */
	public Vector getLastDescriptions() {
		if (lastDescriptions == null) {
			lastDescriptions = new Vector(lastDescriptionsSize);
		}
		return lastDescriptions;
	}

	/**
	 * @return the lastDescription
	 */
	public int getLastDescription() {
		return lastDescription;
	}

	/**
	 * Adds a description to the ring unless it is empty or equals a stored one, then writes that
	 * slot and the pointer. Example: with 20 entries and lastDescription 19, the next index is
	 * (19+1)%20 = 0, so element 0 is overwritten. With 3 entries and lastDescription 2, index 3
	 * equals the size and the string is appended. A null description throws and reaches the outer
	 * handler.
	 */
	public void writeNewDescription(String description) {
		try {
			boolean repeat = false;
			int s = getLastDescriptions().size();
			for (int i = 0; i < s; i++) {
				// Exact, case-sensitive comparison against every stored entry.
				if (getLastDescriptions().elementAt(i).toString().compareTo(description) == 0) {
					repeat = true;
				}
			}
			
			// empty descriptions are not stored
			if (description.length() == 0) {
				repeat = true;
			}

			if (!repeat) {
				// The new number in the vector
				lastDescription = (lastDescription + 1) % lastDescriptionsSize;

				if (getLastDescriptions().size() > lastDescription) {
					getLastDescriptions().setElementAt(description,
							lastDescription);
				} else {
					getLastDescriptions().addElement(description);
				}

				// set the vector element number where the most recent
				// description is stored
				try {
					// If the store cannot be opened, the in-memory ring already holds the new
					// entry but nothing is written.
					recordStoreSettings = RecordStore.openRecordStore(
							RECORDSTORENAME, true);
				} catch (Exception e) {
					ExceptionHandler
							.handleException(e, "readRecordStores settings");
					return;
				}

				// The slot's record ID is DESCRIPTIONS_START plus the ring index, the same range
				// readSettingsRecord loads descriptions from.
				settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsDataCollection.DESCRIPTIONS_START
						+ lastDescription, "Description", description);
				settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsDataCollection.LASTDESCRIPTION,
						"LastDescription", "" + lastDescription);

				try {
					recordStoreSettings.closeRecordStore();
				} catch (Exception e) {
					ExceptionHandler
							.handleException(e, "readRecordStores settings");
				}
			} else {
				Debugger.log("Description already in database.");
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex, "writeNewDescription");
		}
	}

	/**
	 * Reads settings data from the RMS setting store
	 */
	public synchronized void readSettingsRecord() {
		// If opening fails, fields keep their current values because initializeSettings is not
		// reached.
		try {
			recordStoreSettings = RecordStore.openRecordStore(RECORDSTORENAME,
					true);
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "readRecordStores settings");
			return;
		}

		// Defaults are set before reading, so a setting whose record is missing, has another key
		// or fails to parse stays at its default. This also empties lastDescriptions before stored
		// descriptions are appended.
		initializeSettings();

		try {
			int x;
			String inputString1 = null;
			String inputString2 = null;
			// One 1024-byte buffer serves every record; RMS getRecord throws if a record does not
			// fit, which ends the loop through the generic catch below.
			byte[] byteInputData = new byte[1024];
			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					byteInputData);
			DataInputStream inputDataStream = new DataInputStream(inputStream);
			if (lastDescriptions == null) {
				lastDescriptions = new Vector(lastDescriptionsSize);
			}

			Debugger.log("Setting Record: ");

			if (recordStoreSettings.getNumRecords() != 0) {

				// Record IDs are assumed to run from 1 to getNumRecords without gaps, and the ID
				// alone decides which setting a record holds.
				for (x = 1; x <= recordStoreSettings.getNumRecords(); x++) {
					recordStoreSettings.getRecord(x, byteInputData, 0);

					// Each record is read as two UTF strings: a key, checked against the expected
					// name, then the value.
					inputString1 = inputDataStream.readUTF();
					inputString2 = inputDataStream.readUTF();
					// Rewinds to byte 0 so the next record, copied into the same buffer, is parsed
					// from its start.
					inputStream.reset();

					switch (x) {
					case SettingItemsDataCollection.STARTTRACKING:
						if (inputString1.equals("StartTracking")) {
							// Any value not starting with '0' turns tracking on; an empty value
							// throws and ends the read through the catch below.
							if (inputString2.charAt(0) == '0') {
								startTracking = false;
							} else {
								startTracking = true;
							}
						}
						break;

					case SettingItemsDataCollection.SENDDELAY:
						if (inputString1.equals("SendDelay")) {
							try {
								sendDelay = Integer.parseInt(inputString2);
							} catch (Exception e) {
								// 4 matches the default set by initializeSettings.
								sendDelay = 4;
							}
						}
						break;

					case SettingItemsDataCollection.SHOWTRACKINGSPEED:
						if (inputString1.equals("ShowSpeed")) {
							// ignored
						}
						break;

					case SettingItemsDataCollection.SHOWTRACKINGDIST:
						if (inputString1.equals("ShowDist")) {
							// ignored
						}
						break;

					case SettingItemsDataCollection.MAINSERVER:
						if (inputString1.equals("MainServer")) {
							mainServerUrl = inputString2;
						}
						break;
					case SettingItemsDataCollection.PHOTOPUBLISH:
						if (inputString1.equals("Publish")) {
							// Unlike the delay, a non-numeric value here is not caught locally, so
							// it skips all remaining records.
							photoPublish = Integer.parseInt(inputString2);
						}
						break;
					case SettingItemsDataCollection.AUTOSENDPHOTO:
						if (inputString1.equals("AutoSendPhoto")) {
							autoSendPhoto = Integer.parseInt(inputString2);
						}
						break;
					case SettingItemsDataCollection.ROUTEPUBLISH:
						// Both publish settings use the key "Publish"; only the record ID tells
						// them apart.
						if (inputString1.equals("Publish")) {
							routePublish = Integer.parseInt(inputString2);
						}
						break;
					case SettingItemsDataCollection.LASTDESCRIPTION:
						if (inputString1.compareTo("LastDescription") == 0) {
							try {
								lastDescription = Integer.parseInt(inputString2);
							} catch (Exception e) {
								lastDescription = 0;
							}
						}
						break;
					default:
						// Description slots are appended in record order, so vector index i maps
						// back to record DESCRIPTIONS_START + i, the layout saveToSettingsRecord
						// writes.
						if (x >= SettingItemsDataCollection.DESCRIPTIONS_START && x <= SettingItemsDataCollection.DESCRIPTIONS_END) {
							Debugger.log(x + ": " + inputString2);
							// A record is kept when its key is "Description" or its value is
							// non-empty, so an empty value under that key is still added.
							if (inputString1.compareTo("Description") == 0 || inputString2.length() > 0) {
								getLastDescriptions().addElement(inputString2);
							}
						}
					}
					Debugger.log(x + ". " + inputString1 + " "
							+ inputString2);
				}
			} else {
				// The settings record store was empty, add default settings to
				// it
				initializeSettings();
				// Seeds the empty store so later reads find every setting at its record ID.
				saveToSettingsRecord();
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

		try {
			recordStoreSettings.closeRecordStore();
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "readRecordStores settings");
		}

	}

	/**
	 * Saves settings data to the RMS settings record store
	 */
	public synchronized void saveToSettingsRecord() {

		// On open failure the in-memory settings are reset to defaults and nothing is written.
		try {
			recordStoreSettings = RecordStore.openRecordStore(RECORDSTORENAME,
					true);
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "readRecordStores settings");
			initializeSettings();
			return;
		}

		// Record IDs come from SettingItemsDataCollection and keys match those readSettingsRecord
		// checks; the flag is stored as "1" or "0".
		settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsDataCollection.STARTTRACKING,
				"StartTracking", "" + (startTracking ? 1 : 0));
		settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsDataCollection.SENDDELAY,
				"SendDelay", "" + sendDelay);
		settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsDataCollection.MAINSERVER,
				"MainServer", "" + mainServerUrl);
		settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsDataCollection.PHOTOPUBLISH, "Publish",
				"" + photoPublish);
		settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsDataCollection.ROUTEPUBLISH, "Publish",
				"" + routePublish);
		settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsDataCollection.AUTOSENDPHOTO,
				"AutoSendPhoto", "" + autoSendPhoto);
		settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsDataCollection.LASTDESCRIPTION,
				"LastDescription", "" + lastDescription);

		// Ring entry i goes to record DESCRIPTIONS_START + i, in index order, whichever entry is
		// newest.
		for (int i = 0; i < getLastDescriptions().size(); i++) {
			String description = (String) getLastDescriptions().elementAt(i);
			settingsStore.writeToSettingsRecord(recordStoreSettings, SettingItemsDataCollection.DESCRIPTIONS_START + i,
					"Description", description);
		}

		try {
			recordStoreSettings.closeRecordStore();
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "readRecordStores settings");
		}
	}

	/**
	 * Resets every field to its default and replaces the ring with an empty Vector; the store is
	 * not touched.
	 */
	public void initializeSettings() {
		startTracking = false;
		sendDelay = 4;
		mainServerUrl = "http://server.example/paikka/";
		photoPublish = 1;
		routePublish = 1;
		autoSendPhoto = 1;
		lastDescription = -1;
		lastDescriptions = new Vector();
	}

	/**
	 * Closes the handle kept in recordStoreSettings, if any. RMS counts opens, and a close with no
	 * open left raises a RecordStoreException that is only reported.
	 */
	public void closeRecordStore() {
		try {
			if (recordStoreSettings != null) {
				recordStoreSettings.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			ExceptionHandler.handleException(e,
					"settingsStoreDataCol->closeRecordStore");
		}
	}

}
