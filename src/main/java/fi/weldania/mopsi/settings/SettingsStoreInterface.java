package fi.weldania.mopsi.settings;

/**
 * Each implementation keeps its settings in its own RMS record store.
 */
public interface SettingsStoreInterface {

	public void readSettingsRecord();

	public void saveToSettingsRecord();

	/**
	* Resets the settings to their default values
	*/
	public void initializeSettings();

}
