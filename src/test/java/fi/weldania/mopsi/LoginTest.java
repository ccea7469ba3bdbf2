/*
 * Drives the whole MIDlet in the emulator through the start-up version check, refused and failed
 * logins, registration, logout from the own profile, a remembered user, the About screen and exit.
 * startApp runs once: it records output, gives the location provider its properties, starts the
 * HTTP server the app talks to, and collects browser URLs from emulator messages into requests. It
 * then waits until the start-up calls have settled. Every test shares that one running app, so a
 * test that logs in ends logged out again, and the About test returns to the menu. Tests fill
 * fields and fire item commands through select, and poll with AppHarness.waitFor for at most T.
 */
package fi.weldania.mopsi;

import static fi.weldania.mopsi.AppHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import fi.weldania.mopsi.connection.threads.AbstractMopsiThread;
import fi.weldania.mopsi.connection.threads.CheckVersionThread;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.controllers.DataController;
import fi.weldania.mopsi.controllers.FriendsController;
import fi.weldania.mopsi.data.UserInfo;
import fi.weldania.mopsi.maps.wgsmaps.GoogleMapServer;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.settings.SettingsStoreApplication;
import fi.weldania.mopsi.settings.SettingsStoreUser;
import fi.weldania.mopsi.ui.MobSE;
import fi.weldania.mopsi.ui.ModalAlert;
import fi.weldania.mopsi.ui.MopsiAlert;
import fi.weldania.mopsi.ui.MopsiConfirmAlert;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.screens.AboutScreen;
import fi.weldania.mopsi.ui.screens.MainMenuListScreen;
import fi.weldania.mopsi.ui.screens.UploadStatusScreen;
import fi.weldania.mopsi.ui.screens.UserInfoScreen;
import fi.weldania.mopsi.ui.screens.UserLoginScreen;
import fi.weldania.mopsi.util.ThreadPool;

/**
 * Issue 4: start-up version check, login, register, remember user, own profile, logout, About and
 * exit, against the backend stand-in. The remembered-user test runs first, before any alert of
 * the others can time out and show the menu again; the exit test ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

	/**
	 * Timeout in milliseconds for every wait in this class (15 s).
	 */
	private static final long T = 15000;
	/**
	 * URLs the app handed to the platform, such as download links; it is a Vector, whose methods
	 * are synchronized, because the listener adds to it while waitForRequest polls contains.
	 */
	private static final List requests = new Vector();

	@BeforeClass
	public static void startApp() throws Exception {
		AppHarness.recordOutput();
		// The location API version the app checks for, set before the MIDlet starts.
		System.setProperty("microedition.location.version", "1.0");
		// The route file is passed as an absolute path, so it resolves the same whatever directory
		// the emulator runs in.
		System.setProperty("location.nmea", new File("stubs/data/route.nmea").getAbsolutePath());
		// The server must answer before start, because the start-up version check calls it at
		// once.
		AppHarness.startServer();
		// The emulator reports MIDlet.platformRequest (the browser) as a message.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				// 15 is the length of "following URL: ", so the substring keeps only the URL after
				// it.
				if (text != null && text.indexOf("following URL: ") >= 0)
					requests.add(text.substring(text.indexOf("following URL: ") + 15));
			}
		});
		AppHarness.start();
		AppHarness.waitForScreen(MainMenuListScreen.class, T);
		// Every pool task that ends leaves the wait screen, so the start-up calls must be over and
		// the address lookups of the moving position off before a login waits there.
		SettingsStore.getInstance().getSettingsApp().setGetAddress(false);
		// The start is settled once exactly one get_app_version call was logged and the map server
		// list ends with the Google server; until then a start-up task could still leave a login's
		// wait screen.
		AppHarness.waitFor(() -> {
			Vector servers = (Vector) field(dc(), "mapServers");
			return AppHarness.count("get_app_version") == 1 && servers.size() > 0 && servers.lastElement() instanceof GoogleMapServer;
		}, T);
	}

	@Test
	public void aboutOffersTheDownloadOfANewerVersion() throws Exception {
		// The server's static version field is swapped by reflection to a higher "9.9", so the
		// check finds a newer release; finally puts the old value back for the other tests.
		Field version = Class.forName("server.StubServer").getDeclaredField("version");
		version.setAccessible(true);
		Object old = version.get(null);
		version.set(null, "9.9");
		try {
			// The check runs on its own thread, as at start-up, so this thread can wait for its
			// dialog.
			new Thread(new CheckVersionThread("MobileSE")).start();
			final ModalAlert dialog = (ModalAlert) AppHarness.waitForScreen(ModalAlert.class, T);
			assertEquals("Attention", dialog.getTitle());
			// Yes asks the platform to open the download URL, which reaches requests through the
			// message listener.
			dialog.commandAction(ModalAlert.YES, dialog);
			waitForRequest(Constants.DOWNLOAD_SERVICE + "MobileSE.jar");
			// The flag kept by ScreenFactory is what makes the About screen offer the download
			// below.
			assertTrue(ScreenFactory.getInstance().hasNewVersion());
		} finally {
			version.set(null, old);
		}
		// Emptied so the next wait only passes on a request made from the About screen.
		requests.clear();
		// reset drops the cached screen, so getInstance builds it again, now seeing the newer
		// version.
		AboutScreen.reset();
		AboutScreen about = AboutScreen.getInstance();
		ScreenFactory.getInstance().switchToDisplayable(about);
		assertTrue(text(about), text(about).indexOf("Version 2.4.1") >= 0);
		// Item 4 of the About form is the download link.
		Item download = about.get(4);
		assertEquals("Download the latest version", field(download, "label"));
		select(download);
		waitForRequest(Constants.DOWNLOAD_SERVICE + "MobileSE.jar");
		// Opening the link leaves the About screen current.
		assertSame(about, AppHarness.current());
		// Item 6 leads to the Upload Status screen.
		select(about.get(6));
		AppHarness.waitForScreen(UploadStatusScreen.class, T);
		// Back to the menu, where the following tests start.
		ScreenFactory.getInstance().switchToDisplayable(MainMenuListScreen.getInstance());
	}

	@Test
	public void connectionFailureIsShown() throws Exception {
		// A server that is out of service; it counts the calls.
		final int[] calls = new int[1];
		// Port 0 lets the system pick a free port, read back below to build the URL.
		com.sun.net.httpserver.HttpServer down = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		down.createContext("/", exchange -> {
			calls[0]++;
			// 503 with length -1 sends no body.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		down.start();
		// Points the app's main server at the failing one.
		Constants.setMainServer("http://127.0.0.1:" + down.getAddress().getPort() + "/paikka/");
		try {
			login("anna", "demo");
			waitForAlert("Connection error", "Could not login. Connection not available.");
			// A user ID of 0 means nobody is logged in.
			assertEquals(0, dc().getUserID());
			// The login is tried again in the background; its end would leave the next wait screen.
			AppHarness.waitFor(() -> calls[0] == 2, T);
		} finally {
			// Restores the main server from the stored settings even when an assertion failed.
			Constants.setMainServer(SettingsStore.getInstance().getSettingsDataCollection().getMainServerUrl());
			down.stop(0);
		}
	}

	@Test
	public void emptyNameAndWrongPasswordAreRefused() throws Exception {
		// The empty name is refused in the app; it never reaches the server.
		UserLoginScreen screen = login("", "demo");
		waitForAlert("Login error!", "Enter both username and password!");
		assertSame(screen, AppHarness.current());
		// Counts are taken relative to this baseline, since other tests may already have logged
		// the same refusal.
		int refused = AppHarness.count("username=anna -> error=Wrong password");
		login("anna", "wrong");
		// The server's reason stays up after the login is tried again in the background.
		waitForAlert("Error", "Wrong password");
		// Plus 2: the refused login and its background retry; the test waits for both before going
		// on.
		AppHarness.waitFor(() -> AppHarness.count("username=anna -> error=Wrong password") == refused + 2, T);
		assertSame(screen, AppHarness.current());
		assertEquals(0, dc().getUserID());
		// Bars around the name match the whole Login row.
		assertTrue(menuRows(), menuRows().indexOf("|Login|") >= 0);
	}

	@Test
	public void loginIsTakenWhenAnotherTaskLeftItsWaitScreenMeanwhile() throws Exception {
		// The server's user table is its lock; holding it here delays the login reply.
		Object server = field(Class.forName("server.StubServer"), "users");
		synchronized (server) { // the server answers once the wait screen is left
			login("anna", "demo");
			// An empty pool task; its end leaves the wait screen while the login is still waiting.
			ThreadPool.getInstance().addTask(new AbstractMopsiThread() {
				public boolean execute() {
					return true;
				}
			});
			// The lock is released only after the wait screen is gone, so the reply arrives after
			// it.
			AppHarness.waitFor(() -> !ScreenFactory.getInstance().isWaiting(), T);
		}
		waitForTicker("Logged in: anna");
		assertEquals("anna", dc().getUserInfo().getUsername());
		// Waits for the picture tasks the login started, so their end cannot disturb the next
		// test's wait screen.
		waitForFriendsPictures();
		dc().logoutUser();
	}

	@Test
	public void registerLogsInThenOwnProfileLogsOut() throws Exception {
		UserLoginScreen screen = openLogin();
		((TextField) screen.get(0)).setString("newbie");
		((TextField) screen.get(1)).setString("pw1");
		// Item 5 is Register, which registers and logs in the typed user.
		select(screen.get(5));
		final MainMenuListScreen menu = (MainMenuListScreen) AppHarness.waitForScreen(MainMenuListScreen.class, T);
		waitForUserRowWithIcon(menu, "newbie");
		waitForFriendsPictures();
		// Logged in: the menu shows Friends and no Login row.
		assertTrue(menuRows(), menuRows().indexOf("|Friends|") > 0 && menuRows().indexOf("|Login|") < 0);
		waitForTicker("Logged in: newbie");

		// When logged in, the last menu row is the user row that opens the own profile.
		menu.setSelectedIndex(menu.size() - 1, true);
		menu.listAction();
		UserInfoScreen profile = (UserInfoScreen) AppHarness.waitForScreen(UserInfoScreen.class, T);
		// The last item of the profile logs out.
		select(profile.get(profile.size() - 1));
		AppHarness.waitForScreen(MainMenuListScreen.class, T);
		assertEquals(0, dc().getUserID());
		assertTrue(menuRows(), menuRows().endsWith("|Login|") && menuRows().indexOf("Friends") < 0);
		// Logout also clears the ticker and stops both status timers, which the null fields prove.
		assertEquals("", MopsiForm.getGameTicker().getString());
		assertNull(field(dc(), "statusTimer"));
		assertNull(field(FriendsController.getInstance(), "timer"));

		// A second registration of the same name is refused.
		screen = openLogin();
		((TextField) screen.get(0)).setString("newbie");
		((TextField) screen.get(1)).setString("pw2");
		select(screen.get(5));
		waitForAlert("Error", "User name already taken");
		assertEquals(0, dc().getUserID());
	}

	@Test
	public void aRememberedUserLogsInAtTheNextStart() throws Exception {
		UserLoginScreen screen = openLogin();
		((TextField) screen.get(0)).setString("matti");
		((TextField) screen.get(1)).setString("demo");
		((ChoiceGroup) screen.get(2)).setSelectedIndex(0, true);
		// Item 3 is Log in.
		select(screen.get(3));
		AppHarness.waitFor(() -> dc().getUserID() > 0 && AppHarness.current() instanceof MainMenuListScreen, T);
		// What the next start reads from the record store, once the login has written it.
		SettingsStoreUser stored = new SettingsStoreUser(SettingsStore.getInstance());
		AppHarness.waitFor(() -> AppHarness.stored(stored).isRememberUser(), T);
		assertEquals("matti", stored.getUsername());
		assertEquals("demo", stored.getPassword());

		dc().logoutUser();
		// The next start: background login from the menu, without the menu being shown again.
		dc().setFirstTimeLogin(true);
		dc().bgLoginUser();
		waitForUserRowWithIcon(MainMenuListScreen.getInstance(), "matti");
		waitForTicker("Logged in: matti");
		dc().logoutUser();
		// Turns remembering off and saves it, so later starts in this JVM don't log in by
		// themselves.
		SettingsStore.getInstance().getSettingsUser().setRememberUser(false);
		SettingsStore.getInstance().getSettingsUser().saveToSettingsRecord();
	}

	@Test
	public void zExitAsksWhileTrackingThenStopsItAndSavesThePosition() throws Exception {
		final MainMenuListScreen menu = MainMenuListScreen.getInstance();
		ScreenFactory.getInstance().switchToDisplayable(menu);
		// Waits for a position newer than the app's start, so the value saved at exit is a real
		// fix.
		AppHarness.waitFor(() -> Controller.getInstance().getGpsController().getCurrentCoordinates().getTimestamp() > MobSE.startTime, T);
		// With tracking on, exit asks first instead of quitting.
		Controller.getInstance().getTrackingController().startTracking();
		Command exit = MainMenuListScreen.exitCommand;
		menu.commandAction(exit, menu);
		Displayable quit = AppHarness.waitForScreen(MopsiConfirmAlert.class, T);
		assertEquals("Quit applicaton?", quit.getTitle());
		assertEquals("Tracking is still running.", ((Alert) quit).getString());
		// No cancels the exit; the menu returns and tracking goes on.
		menu.commandAction(MopsiConfirmAlert.NO, quit);
		waitForDisplay(menu);
		assertTrue(Controller.getInstance().getTrackingController().isTracking());

		menu.commandAction(exit, menu);
		// Yes stops tracking and ends the MIDlet.
		menu.commandAction(MopsiConfirmAlert.YES, AppHarness.waitForScreen(MopsiConfirmAlert.class, T));
		assertFalse(Controller.getInstance().getTrackingController().isTracking());
		// The MIDlet has ended once the emulator no longer reports this app as its current MIDlet.
		AppHarness.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MobSE), T);
		// A new store object reads the record the exit wrote.
		SettingsStoreApplication stored = new SettingsStoreApplication(SettingsStore.getInstance());
		stored.readSettingsRecord();
		assertEquals(Controller.getInstance().getGpsController().getCurrentCoordinates().getLatitude(),
				stored.getLastGpsLocation().getLatitude(), 0.01);
		assertTrue(stored.getLastGpsLocation().getTimestamp() > MobSE.startTime);
	}

	// ------------------------------------------------------------------------------ helpers

	private static DataController dc() {
		return Controller.getInstance().getDataController();
	}

	private static UserLoginScreen openLogin() {
		MainMenuListScreen menu = MainMenuListScreen.getInstance();
		ScreenFactory.getInstance().switchToDisplayable(menu);
		waitForDisplay(menu);
		// The last menu row is Login while nobody is logged in.
		menu.setSelectedIndex(menu.size() - 1, true);
		menu.listAction();
		UserLoginScreen screen = (UserLoginScreen) AppHarness.waitForScreen(UserLoginScreen.class, T);
		// The emulator shows a screen a moment after it is set; the user sees it before typing.
		waitForDisplay(screen);
		return screen;
	}

	/** Types the credentials into the login screen and presses its Log in item. */
	private static UserLoginScreen login(String name, String password) throws Exception {
		UserLoginScreen screen = openLogin();
		((TextField) screen.get(0)).setString(name);
		((TextField) screen.get(1)).setString(password);
		// Item 3 is the Log in item.
		select(screen.get(3));
		return screen;
	}

	/**
	 * Waits until the login screen is the app's screen with the alert over it, then presses the
	 * alert's Ok as the user does.
	 */
	private static void waitForAlert(final String title, final String text) throws Exception {
		AppHarness.waitFor(() -> {
			// The display shows the alert while the app still counts the login screen as its
			// screen.
			Displayable shown = ScreenFactory.getInstance().getDisplay().getCurrent();
			if (AppHarness.current() instanceof UserLoginScreen && shown instanceof Alert
					&& title.equals(shown.getTitle()) && text.equals(((Alert) shown).getString()))
				return true;
			// Any other state raises an exception naming what is shown, instead of returning
			// false.
			throw new Exception("showing " + shown + " " + shown.getTitle()
					+ (shown instanceof Alert ? ": " + ((Alert) shown).getString() : ""));
		}, T);
		MopsiAlert alert = MopsiAlert.getInstance();
		// Ok is read by reflection from the shared alert and fired as a key press would.
		alert.commandAction((Command) field(alert, "okCommand"), alert);
		// The display returns to the app's screen after Ok.
		waitForDisplay(AppHarness.current());
	}

	static void waitForDisplay(final Displayable screen) {
		AppHarness.waitFor(() -> ScreenFactory.getInstance().getDisplay().getCurrent() == screen, T);
	}

	private static void waitForRequest(final String url) {
		AppHarness.waitFor(() -> requests.contains(url), T);
	}

	private static void waitForUserRowWithIcon(final MainMenuListScreen menu, final String name) {
		AppHarness.waitFor(() -> {
			int last = menu.size() - 1;
			// The row shows the name first; the check also needs its image, which is set
			// separately.
			return menu.getString(last).equals("User: " + name) && menu.getImage(last) != null;
		}, T);
	}

	private static void waitForTicker(String text) {
		AppHarness.waitFor(() -> text.equals(MopsiForm.getGameTicker().getString()), T);
	}

	/** The friends' pictures the login asked for; the end of their tasks would leave a next wait screen. */
	private static void waitForFriendsPictures() {
		AppHarness.waitFor(() -> {
			// Pictures are set on each friend as they load; an empty list does not count as done.
			Vector friends = (Vector) field(FriendsController.getInstance(), "friendsList");
			for (int i = 0; i < friends.size(); i++) {
				if (((UserInfo) friends.elementAt(i)).getUserOnlineImage() == null) {
					return false;
				}
			}
			return friends.size() > 0;
		}, T);
	}

	static String menuRows() {
		MainMenuListScreen menu = MainMenuListScreen.getInstance();
		// Rows are joined as "|Friends|Login|", so "|Login|" matches only a whole row.
		StringBuffer rows = new StringBuffer("|");
		for (int i = 0; i < menu.size(); i++)
			rows.append(menu.getString(i)).append('|');
		return rows.toString();
	}

	private static String text(Form form) {
		StringBuffer b = new StringBuffer();
		// Only StringItems are read; each text is followed by a space.
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof StringItem)
				b.append(((StringItem) form.get(i)).getText()).append(' ');
		return b.toString();
	}

	/** Fires the item's default command, as the phone does when the item is selected. */
	static void select(Item item) throws Exception {
		// select is not public on Item, so reflection opens it; it returns whether a command was
		// fired, and the assertion needs one.
		java.lang.reflect.Method select = Item.class.getDeclaredMethod("select");
		select.setAccessible(true);
		assertTrue(((Boolean) select.invoke(item)).booleanValue());
	}

}
