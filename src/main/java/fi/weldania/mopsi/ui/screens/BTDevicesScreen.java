/*
 * Singleton form that lists the Bluetooth devices found by the last search, with a checkbox to
 * remember the chosen one. Each activation rebuilds the exclusive choice list from the device
 * Vector, so choice index i always matches Vector element i. OK relies on this match to select the
 * device, store it if it should be remembered, connect to it and go back. Back returns to the
 * previous displayable.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.bluetooth.BluetoothGPSDevice;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiChoiceGroup;
import fi.weldania.mopsi.util.Debugger;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class BTDevicesScreen extends MopsiForm implements CommandListener,
		ItemCommandListener {

	private static BTDevicesScreen instance = null;
	private static final String TITLE = "Bluetooth Devices";
	private Command okCommand;
	private Command backCommand;
	private MopsiChoiceGroup choiceGroupBT;
	private MopsiChoiceGroup choiceGroupRememberBT;

	public static BTDevicesScreen getInstance() {
		if (instance == null) {
			instance = new BTDevicesScreen();
		}
		return instance;
	}

	private BTDevicesScreen() {
		super(TITLE);

		insert(0, getChoiceGroupBT());
		insert(1, getChoiceGroupRememberBT());

		addCommand(getOkCommand());
		addCommand(getBackCommand());
		setCommandListener(this);
	}

	public static void reset() {
		instance = null;
	}

	// Ok or next
	private Command getOkCommand() {
		if (okCommand == null) {
			okCommand = new Command("Ok", Command.OK, 0);
		}
		return okCommand;
	}

	// Back
	private Command getBackCommand() {
		if (backCommand == null) {
			backCommand = new Command("Back", Command.BACK, 0);
		}
		return backCommand;
	}

	private MopsiChoiceGroup getChoiceGroupBT() {
		if (choiceGroupBT == null) {
			choiceGroupBT = new MopsiChoiceGroup("Bluetooth Devices",
					ChoiceGroup.EXCLUSIVE, this);
			choiceGroupBT.setFitPolicy(ChoiceGroup.TEXT_WRAP_DEFAULT);
		}

		return choiceGroupBT;
	}

	private MopsiChoiceGroup getChoiceGroupRememberBT() {
		if (choiceGroupRememberBT == null) {
			choiceGroupRememberBT = new MopsiChoiceGroup("",
					ChoiceGroup.MULTIPLE, this);
			// A fresh boolean array is all false, so the remember checkbox starts unchecked.
			boolean array[] = new boolean[1];
			choiceGroupRememberBT.append("Remember GPS Device", null);
			choiceGroupRememberBT.setSelectedFlags(array);
		}

		return choiceGroupRememberBT;
	}

	/**
	 * Lists the devices found by the last search, in the order of getDevices().
	 */
	public void screenActivated() {
		// Clearing before appending keeps the choice indices aligned with the Vector after each
		// new search.
		Vector devices = Controller.getInstance().getBluetoothController().getBtUtil().getDevices();
		getChoiceGroupBT().deleteAll();
		for (int i = 0; i < devices.size(); i++) {
			getChoiceGroupBT().append(((BluetoothGPSDevice) devices.elementAt(i)).getAlias(), null);
		}
	}

	public void screenDeActivated() {

	}

	public void commandAction(Command c, Displayable d) {

		// Back
		if (c == backCommand) {
			// The wait screen of the search is skipped, so this returns to the screen that
			// started the search.
			ScreenFactory.getInstance().switchToPreviousDisplayable();

		}
		// Ok or Next command
		else if (c == okCommand) {
			// With no devices found, OK does nothing and the screen stays open.
			if (Controller.getInstance().getBluetoothController().getBtUtil()
					.getDevices().size() > 0) {
				BluetoothGPSDevice device = (BluetoothGPSDevice) Controller
										.getInstance()
										.getBluetoothController()
										.getBtUtil()
										.getDevices()
										.elementAt(
												getChoiceGroupBT()
														.getSelectedIndex());
				// The device is set on the Bluetooth controller before connectBTGPS() is called,
				// because that call uses the device set here.
				Controller.getInstance().getBluetoothController().setBtGPS(device);
				// A remembered device is stored as the last device, which connectBTGPS then
				// connects to.
				if (getChoiceGroupRememberBT().isSelected(0)
						|| SettingsStore.getInstance().getSettingsBT().isRememberBTDevice()) {
					SettingsStore.getInstance().getSettingsBT().writeNewBTDevice(device.getAlias(), device.getAddress());
				}
				Controller.getInstance().getBluetoothController().connectBTGPS();
				ScreenFactory.getInstance().switchToPreviousDisplayable();

			}
		} else if (c == Alert.DISMISS_COMMAND) {
			Debugger.log("BtDevScreen DISMISS_COMMAND");
			ScreenFactory.getInstance().setCurrentScreen(this);
		}
	}

	/**
	 * Neither choice group has item commands, so nothing is handled here.
	 */
	public void commandAction(Command c, Item item) {
	}

}
