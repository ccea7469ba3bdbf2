package fi.weldania.mopsi;

import static fi.weldania.mopsi.AppHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import fi.weldania.mopsi.bluetooth.BluetoothGPSDevice;
import fi.weldania.mopsi.controllers.BluetoothController;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.gps.GpsPosition;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.settings.SettingsStoreApplication;
import fi.weldania.mopsi.settings.SettingsStoreBluetooth;
import fi.weldania.mopsi.ui.MopsiAlert;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.screens.BTDevicesScreen;
import fi.weldania.mopsi.ui.screens.MainMenuListScreen;
import fi.weldania.mopsi.ui.screens.SettingsAdvancedScreen;

/**
 * The Bluetooth GPS on BlueCove's emulated radio, with the stand-in receiver as a child process;
 * no location API, so the position comes from Bluetooth alone. The app starts as after a run that
 * saved "Bluetooth" and remembered the receiver.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {

	static final String RECEIVER = "BT-GPS Receiver";
	static Process radio, receiver;
	/** Output of the last child started. */
	static File childLog;

	@BeforeClass
	public static void startRadioReceiverAndApp() throws Exception {
		startRadio();
		startReceiver();
		AppHarness.startServer();
		AppHarness.startAfter(() -> {
			SettingsStoreApplication app = new SettingsStoreApplication(SettingsStore.getInstance());
			app.readSettingsRecord();
			app.setUseInternalGPS(false);
			app.saveToSettingsRecord();
			SettingsStoreBluetooth bt = new SettingsStoreBluetooth(SettingsStore.getInstance());
			bt.writeNewBTDevice(RECEIVER, "0B1000000100");
			bt.setRememberBTDevice(true);
			bt.saveToSettingsRecord();
		});
		AppHarness.waitForScreen(MainMenuListScreen.class, 15000);
	}

	@Test
	public void aSavedReceiverIsConnectedAtStartWithoutASearch() throws Exception {
		AppHarness.waitFor(() -> BluetoothController.getInstance().getBtGPS() != null
				&& BluetoothController.getInstance().getBtGPS().isConnected(), 30000);
		assertEquals(RECEIVER, BluetoothController.getInstance().getBtGPS().getAlias());
		assertNull(field(BluetoothController.getInstance(), "btUtil")); // no device search ran
		waitForMoves();
	}

	@AfterClass
	public static void stopReceiverAndRadio() throws Exception {
		// The receiver first, so the app's link ends as when a receiver is switched off.
		for (Process p : new Process[] { receiver, radio }) {
			if (p != null) {
				p.destroy();
				p.waitFor();
			}
		}
	}

	/** A child JVM on the test class path and the emulated radio, its output in a temporary file. */
	static Process java(String log, String... args) throws Exception {
		childLog = File.createTempFile(log, ".log");
		childLog.deleteOnExit();
		String[] cmd = new String[args.length + 5];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "-Dbluecove.stack=emulator";
		cmd[4] = "-Dbluecove.emu.rmiRegistryPort=" + System.getProperty("bluecove.emu.rmiRegistryPort");
		System.arraycopy(args, 0, cmd, 5, args.length);
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(childLog).start();
	}

	/** The emulated radio as a child process, and this JVM's JSR-82 on it. */
	static void startRadio() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		String port = String.valueOf(socket.getLocalPort());
		socket.close();
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryPort", port);
		radio = java("bt-radio", "-Dbluecove.emulator.properties=stubs/data/bluecove.emulator.properties",
				"com.intel.bluetooth.rmi.Server", "--port", port);
	}

	static void startReceiver() throws Exception {
		receiver = java("bt-receiver", "btgps.BtGpsReceiver", "stubs/data/route.nmea");
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() throws Exception {
				return new String(Files.readAllBytes(childLog.toPath())).indexOf("serving") >= 0;
			}
		}, 30000);
	}


	static GpsPosition shared() {
		return Controller.getInstance().getGpsController().getCurrentCoordinates();
	}

	static Displayable shown() {
		return Display.getDisplay(ScreenFactory.getInstance().getMIDlet()).getCurrent();
	}

	/** Settings › Advanced with GPS device "Bluetooth". */
	static SettingsAdvancedScreen bluetoothSettings() throws Exception {
		final SettingsAdvancedScreen advanced = SettingsAdvancedScreen.getInstance();
		// The user sees the screen the app went to (after a Save, the one before Advanced) first:
		// a switch reads the screen it leaves from the Display, which shows a switch a moment later.
		AppHarness.waitFor(() -> shown() == AppHarness.current(), 15000);
		ScreenFactory.getInstance().switchToDisplayable(advanced);
		// The Display shows it a moment later; the search's screen history starts from there.
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return shown() == advanced;
			}
		}, 15000);
		ChoiceGroup type = (ChoiceGroup) field(advanced, "choiceGroupGPSType");
		type.setSelectedIndex(1, true);
		advanced.itemStateChanged(type);
		return advanced;
	}

	static SettingsAdvancedScreen search() throws Exception {
		SettingsAdvancedScreen advanced = bluetoothSettings();
		advanced.commandAction((Command) field(advanced, "itemCommandSearchBT"), (Item) field(advanced, "stringItemSearchBT"));
		return advanced;
	}

	/** Searches, chooses the receiver in the list and presses Ok; returns the connected device. */
	static BluetoothGPSDevice searchAndChoose() throws Exception {
		search();
		BTDevicesScreen devices = (BTDevicesScreen) AppHarness.waitForScreen(BTDevicesScreen.class, 30000);
		ChoiceGroup list = (ChoiceGroup) field(devices, "choiceGroupBT");
		int index = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(RECEIVER)) {
				index = i;
			}
		}
		assertTrue("receiver listed", index >= 0);
		list.setSelectedIndex(index, true);
		devices.commandAction((Command) field(devices, "okCommand"), devices);
		SettingsAdvancedScreen advanced = (SettingsAdvancedScreen) AppHarness.waitForScreen(SettingsAdvancedScreen.class, 15000);
		// Back in Advanced Settings, the unsaved "Bluetooth" is still chosen.
		assertEquals(1, ((ChoiceGroup) field(advanced, "choiceGroupGPSType")).getSelectedIndex());
		BluetoothGPSDevice device = BluetoothController.getInstance().getBtGPS();
		assertEquals(RECEIVER, device.getAlias());
		assertTrue(device.isConnected());
		return device;
	}

	/** Waits until the sentences coming in move the shared position. */
	static void waitForMoves() {
		final double lat = shared().getLatitude();
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return shared().isValid() && shared().getLatitude() != lat && !Double.isNaN(shared().getLatitude());
			}
		}, 15000);
		assertEquals(62.60, shared().getLatitude(), 0.05);
		assertEquals(29.76, shared().getLongitude(), 0.05);
	}

	static void clearStore() throws Exception {
		try {
			RecordStore.deleteRecordStore(SettingsStoreBluetooth.RECORDSTORENAME);
		} catch (Exception e) {
			// none yet
		}
		SettingsStore.getInstance().getSettingsBT().readSettingsRecord();
	}

	@Test
	public void chosenReceiverMovesThePositionWithoutLocationApi() throws Exception {
		assertNull(Controller.getInstance().getGpsController().getLocationData());
		clearStore();
		searchAndChoose();
		waitForMoves();
		// "Remember Last Device" is off: nothing stored.
		assertFalse(new SettingsStoreBluetooth(SettingsStore.getInstance()).getBtAliases().contains(RECEIVER));
	}

	@Test
	public void rememberedReceiverIsStoredAndConnectedFromTheStore() throws Exception {
		SettingsAdvancedScreen advanced = bluetoothSettings();
		((ChoiceGroup) field(advanced, "choiceGroupRememberBT")).setSelectedIndex(0, true);
		advanced.commandAction((Command) field(advanced, "backCommandSave"), advanced);
		try {
			BluetoothGPSDevice device = searchAndChoose();
			// connectBTGPS builds the device from the stored last one, not from the search list.
			assertFalse(BluetoothController.getInstance().getBtUtil().getDevices().contains(device));
			assertEquals("0B1000000100", device.getAddress());
			// Read back as at the next start, once Save's background write is done.
			AppHarness.waitFor(() -> AppHarness.stored(new SettingsStoreBluetooth(SettingsStore.getInstance())).isRememberBTDevice(), 15000);
			SettingsStoreBluetooth stored = new SettingsStoreBluetooth(SettingsStore.getInstance());
			assertEquals(RECEIVER, stored.getBtAliases().elementAt(stored.getLastBT()));
			assertEquals("0B1000000100", stored.getBtAdresses().elementAt(stored.getLastBT()));
			waitForMoves();
		} finally {
			SettingsStore.getInstance().getSettingsBT().setRememberBTDevice(false);
		}
	}

	@Test
	public void storeKeepsTenDevicesInARingAndResetsABadFlag() throws Exception {
		clearStore();
		try {
			ring();
		} finally {
			clearStore();
		}
	}

	static void ring() throws Exception {
		SettingsStoreBluetooth store = new SettingsStoreBluetooth(SettingsStore.getInstance());
		for (int i = 0; i < 11; i++) {
			store.writeNewBTDevice("gps" + i, "00000000000" + i);
		}
		// The eleventh overwrote the oldest slot; a stored device becomes the last one again.
		assertEquals(0, store.getLastBT());
		store.writeNewBTDevice("gps5", "000000000005");
		assertEquals(5, store.getLastBT());
		RecordStore rs = RecordStore.openRecordStore(SettingsStoreBluetooth.RECORDSTORENAME, true);
		SettingsStore.getInstance().writeToSettingsRecord(rs, 12, "RememberBT", "yes");
		rs.closeRecordStore();
		SettingsStoreBluetooth read = new SettingsStoreBluetooth(SettingsStore.getInstance());
		assertEquals(10, read.getBtAliases().size());
		assertEquals("gps10", read.getBtAliases().elementAt(0));
		assertEquals("000000000009", read.getBtAdresses().elementAt(9));
		assertEquals(0, read.getLastBT());
		assertFalse(read.isRememberBTDevice());
	}

	@Test
	public void lostLinkAndNoDeviceThenReconnect() throws Exception {
		final BluetoothGPSDevice device = searchAndChoose();
		receiver.destroy();
		receiver.waitFor();
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return !device.isConnected();
			}
		}, 15000);

		final SettingsAdvancedScreen advanced = search();
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return shown() instanceof Alert && "No devices found".equals(((Alert) shown()).getString());
			}
		}, 30000);
		MopsiAlert.getInstance().commandAction(Alert.DISMISS_COMMAND, MopsiAlert.getInstance());
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return shown() == advanced;
			}
		}, 15000);

		startReceiver();
		searchAndChoose();
		waitForMoves();
	}
}
