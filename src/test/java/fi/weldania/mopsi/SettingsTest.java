/*
 * Drives the app's settings forms through Main menu › Settings, fires their Save and Cancel
 * commands, and checks the effect on the app's static constants, on the in-memory stores, and on a
 * fresh store object that re-reads the record store. open navigates to a form, and save and
 * command fire a command and wait for the settings list again. The app, its login state and the
 * stub server are shared across tests, and the tests run in name order, so the two clear-all tests
 * run last. sharesLocation reads and changes the stub server's user objects by reflection.
 */
package fi.weldania.mopsi;

import static fi.weldania.mopsi.AppHarness.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.controllers.DataController;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.data.Result;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.settings.SettingsStoreApplication;
import fi.weldania.mopsi.settings.SettingsStoreCamera;
import fi.weldania.mopsi.settings.SettingsStoreDataCollection;
import fi.weldania.mopsi.settings.SettingsStoreUser;
import fi.weldania.mopsi.ui.MopsiConfirmAlert;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.screens.MainMenuListScreen;
import fi.weldania.mopsi.ui.screens.SettingsAdvancedScreen;
import fi.weldania.mopsi.ui.screens.SettingsListScreen;
import fi.weldania.mopsi.ui.screens.SettingsSearchScreen;

/**
 * Issue 12: Settings › User, Data Collection, Camera and Advanced save, cancel, reload and take
 * effect; Main Server without the proxy; Clear all settings (last). A fresh store object reading
 * the record store stands for the next start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

	/**
	 * Timeout in milliseconds for every wait in this class.
	 */
	private static final long T = 15000;
	/**
	 * The main server URL that the Advanced form shows before any change, and that clearing all
	 * settings must bring back.
	 */
	private static final String BUILT_IN = "http://server.example/paikka/";
	/**
	 * Port of the harness server. The finally block in the Advanced test also uses it as the HTTP
	 * proxy port.
	 */
	private static int port;

	@BeforeClass
	public static void startApp() throws Exception {
		// Set before the app starts, so the Camera form can offer both encodings; the camera test
		// picks index 1 and expects "png" to be stored.
		System.setProperty("video.snapshot.encodings", "encoding=image/jpeg encoding=image/png");
		port = AppHarness.startServer();
		AppHarness.start();
		// Later tests open the menus from here, so none starts before the main menu is current.
		AppHarness.waitForScreen(MainMenuListScreen.class, T);
	}

	@Test
	public void advancedSettingsAndMainServerWorkWithoutTheProxy() throws Exception {
		// Row 3 is Advanced: index 2 is the upload server, 3 the main server URL and 4 get
		// address.
		Form advanced = open(3);
		assertEquals(BUILT_IN, ((TextField) advanced.get(3)).getString());
		((ChoiceGroup) advanced.get(2)).setSelectedIndex(1, true); // upload server KeyPro
		((ChoiceGroup) advanced.get(4)).setSelectedIndex(1, true); // get address: No
		// Points the main server straight at the harness instead of going through the proxy.
		final String local = "http://127.0.0.1:" + port + "/paikka/";
		((TextField) advanced.get(3)).setString(local);
		// With no proxy, the login and search below can only succeed through the saved URL. The
		// finally block restores the proxy for the later tests.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		try {
			save(advanced);
			// The derived URLs append fixed paths to the saved base, for example local +
			// "mobile/server.php".
			assertEquals(local + "mobile/server.php", Constants.MAIN_JSON_SERVER);
			assertEquals(local + "osm2/", Constants.OSM_MAP_SERVICE);
			assertEquals(5, SettingsStoreApplication.COORD_DIGITS);
			assertFalse(SettingsStore.getInstance().getSettingsApp().isGetAddress());
			// Polled, because each try builds a fresh store object that reads the record store
			// again.
			AppHarness.waitFor(() -> {
				SettingsStoreApplication app = stored(new SettingsStoreApplication(SettingsStore.getInstance()));
				SettingsStoreCamera camera = stored(new SettingsStoreCamera(SettingsStore.getInstance()));
				SettingsStoreDataCollection dc = stored(new SettingsStoreDataCollection(SettingsStore.getInstance()));
				return !app.isGetAddress() && camera.getUploadServer().equals("KeyPro") && dc.getMainServerUrl().equals(local);
			}, T);
			// The next start sets it again from the store.
			Constants.setMainServer(BUILT_IN);
			Controller.getInstance().initRoutine();
			assertEquals(local, Constants.MAIN_SERVER);

			// A login and a database search over the direct URL show that the saved server really
			// answers.
			dc().loginUser("anna", "demo", false);
			waitForLogin(true);
			Vector results = MopsiInternetUtility.getResult(new PositionPacket(62.6010, 29.7630), "pizza", "db");
			assertTrue(results.size() > 0);
			assertEquals("Pizzeria Torikatu", ((Result) results.elementAt(0)).getName());
			// Logs out so the later tests do not inherit anna's session.
			dc().logoutUser();
		} finally {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
		}
	}

	@Test
	public void dataCollectionAndCameraSettingsSaveCancelAndReload() throws Exception {
		// Row 1 is Data Collection. Selecting index 0 or 2 stores the same number, as the next
		// check shows.
		Form data = open(1);
		((ChoiceGroup) data.get(0)).setSelectedIndex(0, true); // Click-Click: Yes
		((ChoiceGroup) data.get(1)).setSelectedIndex(0, true); // route: Facebook
		((ChoiceGroup) data.get(2)).setSelectedIndex(2, true); // photos: Always ask
		((ChoiceGroup) data.get(3)).setSelectedIndex(0, true); // autostart tracking
		((TextField) data.get(4)).setString("7");
		save(data);
		// Expects the stored values 0, 0, 2, true and 7 from the selections above.
		AppHarness.waitFor(() -> {
			SettingsStoreDataCollection s = stored(new SettingsStoreDataCollection(SettingsStore.getInstance()));
			return s.getAutoSendPhoto() == 0 && s.getRoutePublish() == 0 && s.getPhotoPublish() == 2
					&& s.isStartTracking() && s.getSendDelay() == 7;
		}, T);
		// Edits made on a reopened form and then cancelled must not reach the store. Reopening
		// must still show index 2 and "7".
		data = open(1);
		((ChoiceGroup) data.get(2)).setSelectedIndex(0, true);
		((TextField) data.get(4)).setString("9");
		command(data, "cancelCommand");
		data = open(1);
		assertEquals(2, ((ChoiceGroup) data.get(2)).getSelectedIndex());
		assertEquals("7", ((TextField) data.get(4)).getString());
		// Autostart tracking starts a route at login, with the stored delay.
		dc().loginUser("matti", "demo", false);
		waitForLogin(true);
		// Started once its timer runs (start marks the route before it makes the timer).
		AppHarness.waitFor(() -> AppHarness.field(Controller.getInstance().getTrackingController(), "trackingTimer") != null, T);
		// The tracking controller took the stored delay of 7, not the edit to 9 that was
		// cancelled.
		assertEquals(7, AppHarness.field(Controller.getInstance().getTrackingController(), "sendDelay"));
		// Stops tracking and logs out, then closes the form that is still open from the cancel
		// check.
		Controller.getInstance().getTrackingController().stopTracking(false);
		dc().logoutUser();
		command(data, "cancelCommand");

		// Row 2 is Camera: encoding, resolution and store photo.
		Form camera = open(2);
		((ChoiceGroup) camera.get(0)).setSelectedIndex(1, true); // png
		((ChoiceGroup) camera.get(1)).setSelectedIndex(4, true); // 640x480
		((ChoiceGroup) camera.get(2)).setSelectedIndex(0, true); // store photo: Yes
		save(camera);
		AppHarness.waitFor(() -> {
			SettingsStoreCamera s = stored(new SettingsStoreCamera(SettingsStore.getInstance()));
			return s.getEncoding().equals("png") && s.getResolution().equals("640x480") && s.getAutoSavePhoto() == 0;
		}, T);
		camera = open(2);
		// Reopening reads the stored resolution back into the selection.
		assertEquals("640x480", ((ChoiceGroup) camera.get(1)).getString(((ChoiceGroup) camera.get(1)).getSelectedIndex()));
		command(camera, "cancelCommand");
	}

	@Test
	public void userSettingsSaveCancelAndTakeEffect() throws Exception {
		// Logs in first, so the form shows anna's credentials and saving keeps her logged in.
		dc().loginUser("anna", "demo", false);
		waitForLogin(true);
		Form user = open(0);
		// The current credentials are shown, so saving other settings keeps the user logged in.
		assertEquals("anna", ((TextField) user.get(0)).getString());
		((ChoiceGroup) user.get(4)).setSelectedIndex(1, true); // share location: No
		((ChoiceGroup) user.get(5)).setSelectedIndex(2, true); // autostart Data Collection
		save(user);
		// A user id above zero means the user is still logged in.
		assertTrue(dc().getUserID() > 0);
		AppHarness.waitFor(() -> {
			SettingsStoreUser s = stored(new SettingsStoreUser(SettingsStore.getInstance()));
			return s.getExposed() == 1 && s.getDefaultApp() == 2;
		}, T);
		// With sharing set to No, one run of the share task does not reach the server.
		assertFalse(sharesLocation());

		user = open(0);
		((ChoiceGroup) user.get(4)).setSelectedIndex(0, true);
		// Cancel leaves exposed at 1, and the reopened form shows that index again.
		command(user, "cancelCommand");
		assertEquals(1, SettingsStore.getInstance().getSettingsUser().getExposed());
		user = open(0);
		assertEquals(1, ((ChoiceGroup) user.get(4)).getSelectedIndex());
		((ChoiceGroup) user.get(4)).setSelectedIndex(0, true);
		// Saving sharing Yes lets the next share period reach the server again.
		save(user);
		assertTrue(sharesLocation());

		// A changed password logs the user out.
		user = open(0);
		((TextField) user.get(1)).setString("other");
		// A different password ends the session. The menu's last row then reads "Login".
		save(user);
		waitForLogin(false);
		assertTrue(MainMenuListScreen.getInstance().getString(MainMenuListScreen.getInstance().size() - 1).equals("Login"));
	}

	@Test
	public void zClearAllSettingsBringsTheDefaultsBack() throws Exception {
		// Turns debug mode on, and sets a changed upload server and main server, so clearing has
		// something to undo.
		Form advanced = open(3);
		((ChoiceGroup) advanced.get(5)).setSelectedIndex(0, true); // debug mode
		((ChoiceGroup) advanced.get(2)).setSelectedIndex(1, true);
		((TextField) advanced.get(3)).setString("http://127.0.0.1:" + port + "/paikka/");
		save(advanced);
		// The Clear item is there when the screen is built in debug mode, as at the next start.
		SettingsAdvancedScreen.reset();
		advanced = open(3);
		StringItem clear = (StringItem) advanced.get(advanced.size() - 1);
		assertEquals("Clear all settings", clear.getText());
		LoginTest.select(clear);

		// Clearing restores the built-in server in the constant and in the form's own fields.
		assertEquals(BUILT_IN, Constants.MAIN_SERVER);
		assertEquals(BUILT_IN, ((TextField) advanced.get(3)).getString());
		assertEquals(0, ((ChoiceGroup) advanced.get(2)).getSelectedIndex());
		assertFalse(((ChoiceGroup) advanced.get(5)).isSelected(0));
		// Pass 0 checks the stores the app holds now; pass 1 checks fresh stores read from the
		// record store.
		for (int i = 0; i < 2; i++) {
			// First the stores the app now holds, then what the next start reads.
			SettingsStore s = SettingsStore.getInstance();
			SettingsStoreApplication app = i == 0 ? s.getSettingsApp() : stored(new SettingsStoreApplication(s));
			SettingsStoreDataCollection data = i == 0 ? s.getSettingsDataCollection() : stored(new SettingsStoreDataCollection(s));
			SettingsStoreCamera camera = i == 0 ? s.getSettingsCamera() : stored(new SettingsStoreCamera(s));
			assertTrue(!app.isDebugOn() && app.isGetAddress() && app.isUseInternalGPS());
			assertEquals(BUILT_IN, data.getMainServerUrl());
			// The defaults, written as "photo route autosend delay tracking", for example "1 1 1 4
			// false".
			assertEquals("1 1 1 4 false", data.getPhotoPublish() + " " + data.getRoutePublish() + " "
					+ data.getAutoSendPhoto() + " " + data.getSendDelay() + " " + data.isStartTracking());
			assertEquals("UEF 800x600 jpg 1", camera.getUploadServer() + " " + camera.getResolution() + " "
					+ camera.getEncoding() + " " + camera.getAutoSavePhoto());
		}
	}

	@Test
	public void searchServiceSettingsAreOnTheSettingsList() throws Exception {
		// Row 4 opens the MOPSI Services search settings.
		Form services = open(4);
		assertTrue(services instanceof SettingsSearchScreen);
		command(services, "cancelCommand");
	}

	@Test
	public void backFromAScreenShownAgainAfterAConfirmationGoesToTheSettingsList() throws Exception {
		Form user = open(0);
		// Shows a confirmation with the User form as its listener, then shows the form again.
		// Cancel must still return to the settings list, which command checks.
		ScreenFactory.getInstance().showConfirmAlert("Quit applicaton?", "Tracking is still running.", (CommandListener) user);
		LoginTest.waitForDisplay(MopsiConfirmAlert.getInstance());
		ScreenFactory.getInstance().switchToDisplayable(user);
		LoginTest.waitForDisplay(user);
		command(user, "cancelCommand");
	}

	@Test
	public void userSettingsWithRememberOffLeaveNoCredentialsStored() throws Exception {
		// Logs in with Remember on and waits until the name is stored.
		dc().loginUser("anna", "demo", true);
		waitForLogin(true);
		AppHarness.waitFor(() -> "anna".equals(stored(new SettingsStoreUser(SettingsStore.getInstance())).getUsername()), T);
		Form user = open(0);
		((ChoiceGroup) user.get(2)).setSelectedIndex(0, false); // remember user name: off
		save(user);
		// The next start finds neither the name nor the password.
		waitForNoCredentialsStored();
		dc().logoutUser();
		waitForLogin(false);
		// The same by a login with Remember off after a remembered one.
		dc().loginUser("anna", "demo", true);
		waitForLogin(true);
		AppHarness.waitFor(() -> stored(new SettingsStoreUser(SettingsStore.getInstance())).isRememberUser(), T);
		dc().logoutUser();
		dc().loginUser("anna", "demo", false);
		waitForLogin(true);
		waitForNoCredentialsStored();
		dc().logoutUser();
		waitForLogin(false);
	}

	@Test
	public void zzClearAllSettingsAlsoForgetsTheUser() throws Exception {
		// Fills the in-memory user settings, then deletes the record stores. Both the stored
		// values and the in-memory name must come back empty.
		SettingsStore.getInstance().getSettingsUser().setUsername("anna");
		SettingsStore.getInstance().getSettingsUser().setPassword("demo");
		SettingsStore.getInstance().getSettingsUser().setRememberUser(true);
		SettingsStore.getInstance().deleteRecordStores();
		SettingsStoreUser s = stored(new SettingsStoreUser(SettingsStore.getInstance()));
		// Expects Remember false and empty name and password, so the string is "false" and two
		// spaces.
		assertEquals("false  ", s.isRememberUser() + " " + s.getUsername() + " " + s.getPassword());
		assertEquals("", SettingsStore.getInstance().getSettingsUser().getUsername());
	}

	// ------------------------------------------------------------------------------ helpers

	/** Waits until the stored user settings hold Remember off and no name or password. */
	private static void waitForNoCredentialsStored() {
		// Polled with a fresh store on each try, until Remember is off and both fields are empty
		// strings.
		AppHarness.waitFor(() -> {
			SettingsStoreUser s = stored(new SettingsStoreUser(SettingsStore.getInstance()));
			return !s.isRememberUser() && s.getUsername().equals("") && s.getPassword().equals("");
		}, T);
	}

	private static DataController dc() {
		return Controller.getInstance().getDataController();
	}

	/** Opens row 0-4 (User, Data Collection, Camera, Advanced, MOPSI Services) of Main menu › Settings. */
	private static Form open(int row) {
		// Shows the main menu first, so each navigation starts from the same screen.
		MainMenuListScreen menu = MainMenuListScreen.getInstance();
		ScreenFactory.getInstance().switchToDisplayable(menu);
		// The emulator shows a screen a moment after it is set; the user sees each one first.
		LoginTest.waitForDisplay(menu);
		// Selects the row whose text is Settings instead of a fixed index, since the menu's length
		// can change, for example with the Login row.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getString(i).equals("Settings"))
				menu.setSelectedIndex(i, true);
		menu.listAction();
		SettingsListScreen list = (SettingsListScreen) AppHarness.waitForScreen(SettingsListScreen.class, T);
		LoginTest.waitForDisplay(list);
		list.setSelectedIndex(row, true);
		list.listAction();
		// The Settings list sets the chosen form at once, so it is taken as the current screen
		// before waiting for its display.
		Form screen = (Form) AppHarness.current();
		LoginTest.waitForDisplay(screen);
		return screen;
	}

	private static void save(Form screen) throws Exception {
		// Save fires the form's backCommandSave command.
		command(screen, "backCommandSave");
	}

	/** Save or Cancel; both return to the settings list. */
	private static void command(Form screen, String name) throws Exception {
		((CommandListener) screen).commandAction((Command) AppHarness.field(screen, name), screen);
		// Any other current screen makes the condition raise an exception naming it, instead of
		// answering false.
		AppHarness.waitFor(() -> {
			if (AppHarness.current() instanceof SettingsListScreen)
				return true;
			throw new Exception("on " + AppHarness.current());
		}, T);
	}

	private static void waitForLogin(final boolean in) {
		// Logged in means a user id above zero; in selects which state to wait for.
		AppHarness.waitFor(() -> (dc().getUserID() > 0) == in, T);
	}

	/** Runs one period of the share-location timer; true if the server got update_user_time. */
	private static boolean sharesLocation() throws Exception {
		// Finds anna among the stub server's users by reflection.
		Field users = Class.forName("server.StubServer").getDeclaredField("users");
		users.setAccessible(true);
		Object anna = null;
		for (Object u : ((Map<?, ?>) users.get(null)).values())
			if ("anna".equals(AppHarness.field(u, "name")))
				anna = u;
		// Sets loginTime to 0. After one run of the task, a value above zero shows that the server
		// received the update.
		Field loginTime = anna.getClass().getDeclaredField("loginTime");
		loginTime.setAccessible(true);
		loginTime.setLong(anna, 0);
		// Builds the app's share task for the current DataController and runs one period on this
		// thread, without its timer.
		java.lang.reflect.Constructor task = Class.forName("fi.weldania.mopsi.controllers.SharePositionTask")
				.getDeclaredConstructor(DataController.class);
		task.setAccessible(true);
		((TimerTask) task.newInstance(dc())).run();
		return loginTime.getLong(anna) > 0;
	}
}
