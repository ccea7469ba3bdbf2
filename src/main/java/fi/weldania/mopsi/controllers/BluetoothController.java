/*
 * Singleton that owns the Bluetooth discovery helper and the Bluetooth GPS device, and connects or
 * disconnects that device. The discovery helper is created lazily from the current GPS
 * coordinates. The device is either set from outside through setBtGPS or rebuilt in connectBTGPS
 * from the remembered address and alias in the Bluetooth settings. Searches run off the caller's
 * thread: startBluetoothSearch shows the wait screen and queues a search task on the shared thread
 * pool.
 */
package fi.weldania.mopsi.controllers;

import fi.weldania.mopsi.bluetooth.BluetoothGPSDevice;
import fi.weldania.mopsi.bluetooth.BluetoothUtility;
import fi.weldania.mopsi.connection.threads.AbstractMopsiThread;
import fi.weldania.mopsi.connection.threads.BluetoothSearchThread;
import fi.weldania.mopsi.gps.GpsPosition;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.WaitScreenListener;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.ThreadPool;

import javax.microedition.lcdui.Displayable;

public class BluetoothController {

	private SettingsStore settings;
	private Controller controller;
	protected BluetoothUtility btUtil;
	protected BluetoothGPSDevice btGPS;
	protected boolean showDevices = true;

	private static BluetoothController instance;

	public static BluetoothController getInstance() {
		if (instance == null) {
			instance = new BluetoothController();
		}
		return instance;
	}

	/**
	 * Constructor
	 */
	private BluetoothController() {
		this.controller = Controller.getInstance();
		this.settings = SettingsStore.getInstance();
	}

	/**
	 * The coordinates are used only when no utility exists yet; once it is created, later calls
	 * return the same instance and ignore the argument.
	 */
	public BluetoothUtility getBtUtil(GpsPosition coords) {
		if (btUtil == null) {
			Debugger.log("getBtUtil: btUtil is null");
			btUtil = new BluetoothUtility(coords);
		}

		return btUtil;
	}

	public BluetoothUtility getBtUtil() {
		if (btUtil == null) {
			Debugger.log("getBtUtil: btUtil is null");
			btUtil = new BluetoothUtility(controller.getGpsController().getCurrentCoordinates());
		}

		return btUtil;
	}

	/**
	 * May return null until a device has been set or connectBTGPS has run; the null case is only
	 * logged.
	 */
	public BluetoothGPSDevice getBtGPS() {
		if (btGPS == null) {
			Debugger.log("getBtGPS: BtGPS is null");
		}
		return btGPS;
	}

	public void setBtGPS(BluetoothGPSDevice btGPS) {
		this.btGPS = btGPS;
	}

	public void setBtUtil(BluetoothUtility btUtil) {
		this.btUtil = btUtil;
	}

	/**
	 * Attempt to re-connect to the device that was chosen last time or
	 * otherwise connects to the currently chosen Bluetooth Device
	 */
	public boolean connectBTGPS() {
		Debugger.log("connectBTGPS: model.rememberBTDevice = "
				+ settings.getSettingsBT().isRememberBTDevice());

		if (settings.getSettingsBT().isRememberBTDevice()) {
			try {
				Debugger.log("connectBTGPS: lastBT = " + settings.getSettingsBT().getLastBT() + " array size = "
								+ settings.getSettingsBT().getBtAdresses().size());
				Debugger.log("connectBTGPS: btgps = " + settings.getSettingsBT().getLastBT() + " : "
								+ settings.getSettingsBT().getBtAdresses().elementAt(settings.getSettingsBT().getLastBT()) + " "
								+ settings.getSettingsBT().getBtAliases().elementAt(settings.getSettingsBT().getLastBT()));

				// getLastBT is one index shared by the address and alias lists, so the two must
				// stay in step: index 2 pairs the third stored address with the third alias. Any
				// failure here, such as an index out of range, goes to ExceptionHandler and the
				// current btGPS is kept.
				setBtGPS(new BluetoothGPSDevice((String) settings.getSettingsBT().getBtAdresses().elementAt(settings.getSettingsBT().getLastBT()),
										(String) settings.getSettingsBT().getBtAliases().elementAt(settings.getSettingsBT().getLastBT()),
										controller.getGpsController().getCurrentCoordinates()));
			} catch (Exception e) {
				ExceptionHandler.handleException(e, "connectBTGPS exception");
			}
		} else {
			try {
				Debugger.log("connectBTGPS: Do not remember BT Device");
				if (getBtGPS() == null) {
					Debugger.log("connectBTGPS: btGPS == null");
				}

				Debugger.log("connectBTGPS: Chosen " + getBtGPS().getAlias());
			} catch (Exception e) {
				ExceptionHandler.handleException(e, "connectBTGPS error");
			}
		}

		if (getBtGPS() != null) {
			try {
				getBtGPS().connect();
				Debugger.log("connectBTGPS: " + getBtGPS().getAlias() + " is connecting...");
			} catch (Exception e) {
				ExceptionHandler.handleException(e, "connectBTGPS: Connect error");
			}
		} else {
			// With no device, a placeholder with no address and no position is stored, so the
			// isConnected query below has an object and later getBtGPS calls return non-null.
			setBtGPS(new BluetoothGPSDevice("", "", null));
			Debugger.log("connectBTGPS error: btGPS is null");
		}

		// Returns the device's own connected state, so a failed connect, which is only logged,
		// yields false.
		if (getBtGPS().isConnected()) {
			return true;
		}
		else {
			return false;
		}
	}

	public void disconnectBT() {
		try {
			// Only a connected device is disconnected, and its current position then gets a
			// disconnected status message.
			if (getBtGPS() != null && getBtGPS().isConnected()) {
				getBtGPS().disconnect();
				Debugger.log("disconnectBT: " + getBtGPS().getAlias() + " is disconnecting...");
				getBtGPS().getCurrentPosition().setStatus("Bluetooth GPS is disconnected");
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e, "disconnectBT: ");
		}
	}

	public void cancelSearch() {
		// getBtUtil creates the utility if needed, so cancelling works even before any search was
		// started.
		if (getBtUtil() != null) {
			getBtUtil().cancelDeviceDescovery();
			Debugger.log("cancelSearch cancelDeviceDescovery");
		}
	}

	/**
	 * Create a new Bluetooth search thread
	 *
	 * @param nextScreen
	 * @param errorScreen
	 */
	public void startBluetoothSearch(Displayable nextScreen, Displayable errorScreen) {
		// The wait screen is optional: when the factory has none, the search still starts without
		// a screen switch.
		WaitScreenListener waitCanvas = ScreenFactory.getInstance().getWaitScreenListener();
		if (waitCanvas != null) {
			waitCanvas.setMessage("Searching for Bluetooth devices...");
			ScreenFactory.getInstance().switchToDisplayable(waitCanvas.getDisplayable());
		}

		// The thread gets the screens to show on success or failure; this method returns as soon
		// as the task is queued.
		AbstractMopsiThread task = new BluetoothSearchThread(nextScreen, errorScreen);
		ThreadPool.getInstance().addTask(task);
	}
}
