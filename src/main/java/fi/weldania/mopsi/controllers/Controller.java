package fi.weldania.mopsi.controllers;

import fi.weldania.mopsi.gps.ConfigurationProvider;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ThreadPool;

/**
 * Controller is a singleton class and it is used to control other controllers (GpsController,...)
 */
public class Controller {

	/**
	 * Created on first use by getInstance. The other controllers' constructors call getInstance
	 * too.
	 */
	protected static Controller instance = null;

	protected Controller() {
		Debugger.log("Controller constructor");
	}


	/**
	 * Starts automatic GPS search through the Location API (JSR-179)
	 * if it is supported.
	 */
	public void autoSearchGPS() {
		Debugger.log("autoSearchGPS");
		// Automatic search runs only when the JSR-179 Location API is present. Otherwise it is
		// just logged.
		if (ConfigurationProvider.isLocationApiSupported()) {
			ConfigurationProvider.getInstance().autoSearch(getGpsController());
		} else {
			Debugger.log("Location API not supported");
		}
	}


	/**
	 * Each getter returns that controller's own singleton. Nothing is cached here.
	 */
	public GpsController getGpsController() {
		return GpsController.getInstance();
	}

	public TrackingController getTrackingController() {
		return TrackingController.getInstance();
	}

	public DataController getDataController() {
		return DataController.getInstance();
	}

	public CameraController getCameraController() {
		return CameraController.getInstance();
	}

	public BluetoothController getBluetoothController() {
		return BluetoothController.getInstance();
	}

	public SoundRecordController getSoundRecordController() {
		return SoundRecordController.getInstance();
	}

	public FriendsController getFriendsController() {
		return FriendsController.getInstance();
	}

	public SearchController getSearchController() {
		return SearchController.getInstance();
	}

	public static Controller getInstance() {
		if (instance == null) {
			Debugger.log("Controller getInstance is null");
			instance = new Controller();
		}
		return instance;
	}


	/**
	 * Controller sets up all needed operations at startup
	 */
	public void initRoutine() {
		// The main server stored in the settings is used by every request.
		Constants.setMainServer(SettingsStore.getInstance().getSettingsDataCollection().getMainServerUrl());
		//Check the map server
		this.getDataController().checkMapServer("MobileSE");
		//Perform autosearch
		this.autoSearchGPS();
		// The version check runs after GPS autosearch has been started. The thread pool is created
		// before login is started.
		this.getDataController().checkVersion();
		//Create the thread pool early
		ThreadPool.getInstance();
		//Start logging in
		this.getDataController().bgLoginUser();
		// A saved Bluetooth GPS device is connected again, the remembered one rebuilt from the store.
		if (!SettingsStore.getInstance().getSettingsApp().isUseInternalGPS()) {
			this.getBluetoothController().connectBTGPS();
		}
	}
}
