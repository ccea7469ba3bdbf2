package fi.weldania.mopsi;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.controllers.DataController;
import fi.weldania.mopsi.gps.GpsPosition;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.settings.SettingsStoreUser;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.screens.FriendsListScreen;
import fi.weldania.mopsi.ui.screens.MainMenuListScreen;
import fi.weldania.mopsi.ui.screens.MopsiServicesScreen;
import fi.weldania.mopsi.ui.screens.UserInfoScreen;

/**
 * Issue 15: a start with Autostart = MOPSI Services and a remembered user, as an earlier run
 * stored them. The login at start ends before the main menu exists; the menu opened afterwards
 * has the logged-in rows, and the own profile shows the age of the own last fix.
 */
public class AutostartTest {

	static final long T = 15000;

	@Test
	public void menuOpenedAfterALoginAtStartShowsFriendsAndUser() throws Exception {
		AppHarness.startServer();
		AppHarness.startAfter(() -> {
			SettingsStoreUser user = new SettingsStoreUser(SettingsStore.getInstance());
			user.readSettingsRecord();
			user.setUsername("anna");
			user.setPassword("demo");
			user.setDefaultApp(1); // MOPSI Services
			user.setRememberUser(true); // and saves
		});
		AppHarness.waitForScreen(MopsiServicesScreen.class, T);
		AppHarness.waitFor(() -> dc().getUserID() != 0, T);

		MainMenuListScreen menu = MainMenuListScreen.getInstance();
		show(menu);
		AppHarness.waitFor(() -> LoginTest.menuRows().equals("|MOPSI Services|Data Collection|Friends|Settings|About|User: anna|"), T);

		// The own profile: the own last fix was five minutes ago.
		GpsPosition gps = Controller.getInstance().getGpsController().getCurrentCoordinates();
		gps.setCoordinates(62.6012, 29.7636);
		gps.setTimestamp(System.currentTimeMillis() - 5 * 60000 - 30000);
		menu.setSelectedIndex(menu.size() - 1, true);
		menu.listAction();
		UserInfoScreen profile = (UserInfoScreen) AppHarness.waitForScreen(UserInfoScreen.class, T);
		Object item = AppHarness.field(profile, "userInfoItem");
		AppHarness.waitFor(() -> {
			Vector rows = (Vector) AppHarness.field(item, "textRows");
			if (rows.size() > 1 && ((String) rows.elementAt(1)).endsWith("5 mins")) {
				return true;
			}
			throw new Exception("rows " + rows);
		}, T);

		show(menu);
		menu.setSelectedIndex(2, true);
		menu.listAction();
		AppHarness.waitForScreen(FriendsListScreen.class, T);
		dc().logoutUser();
		assertEquals("|MOPSI Services|Data Collection|Settings|About|Login|", LoginTest.menuRows());
		dc().loginUser("anna", "demo", false);
		AppHarness.waitFor(() -> LoginTest.menuRows().equals("|MOPSI Services|Data Collection|Friends|Settings|About|User: anna|"), T);
	}

	static DataController dc() {
		return Controller.getInstance().getDataController();
	}

	static void show(Displayable d) {
		ScreenFactory.getInstance().switchToDisplayable(d);
		LoginTest.waitForDisplay(d);
	}
}
