/*
 * Lists the Bluetooth GPS devices remembered in the settings, newest first, and lets the user
 * leave or pick one. The remembered addresses and aliases are parallel vectors used as a ten-slot
 * ring buffer whose newest slot is lastBT. populateRecentBT maps that ring onto list rows each
 * time the screen is shown. createRecentBTGPS maps the selected row back to a slot and hands a new
 * device built from that slot's address and alias to the Bluetooth controller.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.bluetooth.BluetoothGPSDevice;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiChoiceGroup;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class RecentBTScreen extends Form implements MopsiScreen, CommandListener,
		ItemCommandListener {

	private final static String TITLE = "Recent Devices";
	
	private static RecentBTScreen instance = null;
	
	/**
	 * Holds one row per remembered alias, ordered newest to oldest. Row positions are turned back
	 * into ring slots by createRecentBTGPS.
	 */
	MopsiChoiceGroup choiceGroupRecentBT;

	private Command backCommandBT;

	private Command cancelCommandBT;

	public static RecentBTScreen getInstance() {
		// Singleton
		if (instance == null) {
			instance = new RecentBTScreen();
		}
		return instance;
	}

	/**
	 * The choice group is inserted at index 0 so it is the form's first item.
	 */
	private RecentBTScreen() {
		super(TITLE);
		
		this.insert(0, getChoiceGroupRecentBT());
		this.addCommand(getBackCommandBT());
		this.addCommand(getCancelCommandBT());
		this.setCommandListener(this);
	}

	public MopsiChoiceGroup getChoiceGroupRecentBT() {
		if (choiceGroupRecentBT == null) {
			choiceGroupRecentBT = new MopsiChoiceGroup("Recent Bluetooth Devices", MopsiChoiceGroup.EXCLUSIVE, this);
			choiceGroupRecentBT.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
		}
		return choiceGroupRecentBT;
	}

	private Command getBackCommandBT() {
		if (backCommandBT == null) {
			// Although typed BACK, this command is labelled as a device search. Selecting it
			// returns to the previous screen.
			backCommandBT = new Command("Find devices...", Command.BACK, 1);
		}
		return backCommandBT;
	}

	private Command getCancelCommandBT() {
		if (cancelCommandBT == null) {
			// EXIT type with priority 0. In MIDP a lower number means higher priority, so this
			// outranks the back command's 1.
			cancelCommandBT = new Command("Cancel", Command.EXIT, 0);
		}
		return cancelCommandBT;
	}
	
	public static void reset() {
		instance = null;
	}


	public void screenActivated() {
		// The list is rebuilt on every activation, so devices saved since the last visit show up.
		populateRecentBT();
	}

	public void screenDeActivated() {
	}

	public void commandAction(Command command, Displayable arg1) {
		if (command == backCommandBT) {
			ScreenFactory.getInstance().switchToPreviousDisplayable();
		} 		
		else if (command == backCommandBT){
			// Up to 10 recent devices are remembered
			if (10 > 0){ // Connect to recent device
				createRecentBTGPS();
				
				// Here we connect
				Controller.getInstance().getBluetoothController().connectBTGPS();
				if (Controller.getInstance().getBluetoothController().getBtGPS().isConnected()){
					Debugger.log("isBTConnected: BT is Connected");
					Controller.getInstance().getGpsController().getCurrentCoordinates().setStatus("Bluetooth connected");
					
					ScreenFactory.getInstance().switchToPreviousDisplayable();	
					ScreenFactory.getInstance().switchToPreviousDisplayable();
				}
				else {
					Debugger.log("isBTConnected: BT is not Connected");
					ScreenFactory.getInstance().showAlert("Bluetooth error", "Error conencting to Bluetooth device", Alert.FOREVER);
				}
					
				}
		}
		
		else if (command == cancelCommandBT){
			// Two pops leave both this screen and the one it was opened from.
			ScreenFactory.getInstance().switchToPreviousDisplayable();	
			ScreenFactory.getInstance().switchToPreviousDisplayable();
		} 
		else if (command == Alert.DISMISS_COMMAND) {
			Debugger.log("RecentBTScreen DISMISS_COMMAND");
			// After an alert is dismissed, this form is made current again instead of whatever
			// screen was below the alert.
			ScreenFactory.getInstance().setCurrentScreen(this);
		}
		

	}

	public void commandAction(Command c, Item arg1) {
	
	}

	/**
	 * Turns the selected row into a ring slot as (10 - row + lastBT) % 10. With lastBT = 3, row 0
	 * gives 13 % 10 = 3 (the newest slot) and row 1 gives 2. The address and alias at that slot,
	 * plus the current coordinate packet, build the device. Any exception, such as a slot beyond
	 * the stored vectors, is passed to the handler and no device is set.
	 */
	public void createRecentBTGPS() {
		try{
			// The recent devices form a ring buffer of 10 entries ending at lastBT
			int i = 10 - getChoiceGroupRecentBT().getSelectedIndex() + SettingsStore.getInstance().getSettingsBT().getLastBT();
			i = i % 10;
			Debugger.log("createRecentBTGPS: Creating from element at: "+i);
			Controller.getInstance().getBluetoothController().setBtGPS( new BluetoothGPSDevice(SettingsStore.getInstance().getSettingsBT().getBtAdresses().elementAt(i).toString(),
																				SettingsStore.getInstance().getSettingsBT().getBtAliases().elementAt(i).toString(),
																				Controller.getInstance().getGpsController().getCurrentCoordinates()));
			
		} catch (Exception e){
			ExceptionHandler.handleException(e, "createRecentBTGPS");
		}
		// Only logs. The controller's device is null here when neither this call nor an earlier
		// one stored one.
		if (Controller.getInstance().getBluetoothController().getBtGPS() == null) { Debugger.log("createRecentBTGPS: btGPS still null");}
	}
	/**
	 * Clears the list first so repeated activations do not duplicate rows. Then it walks the ring
	 * from the newest slot backwards: with lastBT = 3, i = 10 gives (10 + 10 + 3) % 10 = 3, then i
	 * = 9 gives 2, and so on down to 4. Slots past the end of the alias vector or holding null are
	 * skipped.
	 */
	public void populateRecentBT(){
		int idx = -1;
		getChoiceGroupRecentBT().deleteAll();
		try{
			for (int i = 10; 0 < i; i--){
				idx = i + 10 + SettingsStore.getInstance().getSettingsBT().getLastBT();
				idx = idx % 10;
				if (SettingsStore.getInstance().getSettingsBT().getBtAliases().size() > idx && 
						SettingsStore.getInstance().getSettingsBT().getBtAliases().elementAt(idx) != null)
					getChoiceGroupRecentBT().append(SettingsStore.getInstance().getSettingsBT().getBtAliases().elementAt(idx).toString(), null);
			}
		} catch (Exception e){
			// The message includes the last slot tried and the alias count so a failing slot can
			// be located.
			ExceptionHandler.handleException(e, "populateRecentBT idx: "+idx + " size: "+SettingsStore.getInstance().getSettingsBT().getBtAliases().size());
		}
	}

	public String getDefaultTitle() {
		return TITLE;
	}

}
