/*
 * Drives the running app against a local HTTP server to test the friends list, a friend's profile
 * screen, and the ordering rules in UserInfo.compare. The tests run in name order because they
 * share one app, one server and the logged-in user: a_ registers users, b_ and c_ reuse the list
 * a_ built, and z_ logs out last. The helpers move friends by posting update_user_time to the
 * server, set the phone's position through the GpsController, and find list rows by username.
 * Refreshes run on the app's own timer, so every check polls with a timeout.
 */
package fi.weldania.mopsi;

import static fi.weldania.mopsi.AppHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.controllers.FriendsController;
import fi.weldania.mopsi.data.UserInfo;
import fi.weldania.mopsi.gps.GpsPosition;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiFriendItemCustom;
import fi.weldania.mopsi.ui.screens.FriendsListScreen;
import fi.weldania.mopsi.ui.screens.MainMenuListScreen;
import fi.weldania.mopsi.ui.screens.UserInfoScreen;

/**
 * Friends list (F1), a friend's User Info (F2) and the rules they rest on: the friend order by
 * online status, day group, distance and name, and the re-sort after moving more than 50 m.
 * The seeded users anna (id 1) and matti (id 2) are the friends; eeva and olli are registered
 * from the app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {

	@BeforeClass
	public static void startApp() throws Exception {
		// The server is started first so the app's first requests have somewhere to go;
		// moveOnServer calls startServer again to get the port.
		AppHarness.startServer();
		AppHarness.start();
		shown(MainMenuListScreen.class);
		// Friend 2 sits 0.001 degrees north of friend 1, about 111 m.
		moveOnServer(1, 62.6000, 29.7600);
		moveOnServer(2, 62.6010, 29.7600);
	}

	@Test
	public void a_friendsListShowsRowsAndRefreshesAfterANewLogin() throws Exception {
		// The first registration starts the friends refresh timer; logging out must then clear the
		// friend data, which the assertion after the logout checks.
		register("eeva");
		// The timer field becomes non-null once the periodic refresh has been scheduled for the
		// first login.
		AppHarness.waitFor(() -> field(FriendsController.getInstance(), "timer") != null, 15000);
		Controller.getInstance().getDataController().logoutUser();
		assertEquals(null, FriendsController.getInstance().getUserInfo("anna"));
		register("olli");
		// The phone is put 0.001 degrees of longitude east of anna: 0.001 × cos(62.6°) × 111.19 km
		// ≈ 51.2 m, which is the distance the row must show.
		setGps(62.6000, 29.7610);
		menu("Friends");
		final FriendsListScreen list = (FriendsListScreen) shown(FriendsListScreen.class);
		AppHarness.waitFor(() -> row(list, "eeva") != null && row(list, "matti") != null && row(list, "anna") != null, 15000);

		final MopsiFriendItemCustom anna = row(list, "anna");
		// textRows are filled asynchronously; the test waits for the name, the distance-and-time
		// row and the address row.
		AppHarness.waitFor(() -> ((Vector) field(anna, "textRows")).size() >= 3, 15000);
		assertTrue(anna.getUserInfo().isOnline());
		assertTrue(anna.getUserInfo().getUserPositionInfo().getAddress().startsWith("@"));
		Vector rows = (Vector) field(anna, "textRows");
		assertEquals("anna", rows.elementAt(0));
		assertEquals("51.2 m, 1 min", rows.elementAt(1));
		// The third row only has to be a prefix of the address, so the row may shorten it.
		assertTrue(anna.getUserInfo().getUserPositionInfo().getAddress().startsWith((String) rows.elementAt(2)));

		// The 10 s refresh runs again after logout and a new login, and updates the row.
		moveOnServer(1, 62.6020, 29.7600);
		// The exact double comparison holds because the latitude is posted and parsed back without
		// arithmetic on it.
		AppHarness.waitFor(() -> row(list, "anna").getUserInfo().getUserPositionInfo().getLatitude() == 62.6020, 15000);
		// anna is now 0.002 degrees north (about 222.4 m) and 51.2 m west: sqrt(222.4² + 51.2²) ≈
		// 228 m.
		AppHarness.waitFor(() -> ((Vector) field(row(list, "anna"), "textRows")).elementAt(1).equals("228 m, 1 min"), 5000);
	}

	@Test
	public void b_friendsUserInfoShowsPictureAndLinks() throws Exception {
		FriendsListScreen list = FriendsListScreen.getInstance();
		MopsiFriendItemCustom anna = row(list, "anna");
		// Two visits check that the profile can be opened again and is rebuilt the same way,
		// including the listener swap.
		for (int visit = 0; visit < 2; visit++) {
			list.commandAction(anna.getDefaultCommand(), anna);
			UserInfoScreen info = (UserInfoScreen) shown(UserInfoScreen.class);
			// Seven items: the friend row at index 0 and the three link texts at indices 2, 4 and
			// 6.
			assertEquals(7, info.size());
			assertSame(anna.getUserInfo(), ((MopsiFriendItemCustom) info.get(0)).getUserInfo());
			assertEquals("Chat", ((StringItem) info.get(2)).getText());
			assertEquals("Picture Collection", ((StringItem) info.get(4)).getText());
			assertEquals("Routes", ((StringItem) info.get(6)).getText());
			// The profile repaints on the friend's changes (the picture) while shown; then the row again.
			assertSame(info.get(0), field(anna.getUserInfo(), "userInfoChangedListener"));
			info.commandAction((javax.microedition.lcdui.Command) field(info, "backCommand"), info);
			shown(FriendsListScreen.class);
			assertSame(anna, field(anna.getUserInfo(), "userInfoChangedListener"));
		}
		// The friend's own picture replaces the default icon (get_user_icon_link and the image).
		final UserInfo user = anna.getUserInfo();
		// The picture arrives after the screens are shown, so it is polled for.
		AppHarness.waitFor(() -> user.getUserLargeImage() != null, 15000);
	}

	@Test
	public void c_friendsAreOrderedAndReSortedAfterMovingMoreThan50m() throws Exception {
		// Both friends are reset because a_ left anna at 62.6020.
		moveOnServer(1, 62.6000, 29.7600);
		moveOnServer(2, 62.6010, 29.7600);
		final FriendsListScreen list = FriendsListScreen.getInstance();
		// Waiting for the refreshed positions and online flags keeps the later order checks from
		// seeing stale data.
		AppHarness.waitFor(() -> row(list, "anna").getUserInfo().getUserPositionInfo().getLatitude() == 62.6000
				&& row(list, "anna").getUserInfo().isOnline() && row(list, "matti").getUserInfo().isOnline(), 15000);
		// A jump of about 11 km first guarantees that the next move exceeds 50 m and triggers a
		// sort.
		setGps(62.7000, 29.7600);
		setGps(62.6004, 29.7600); // anna 44 m, matti 67 m
		assertTrue(index(list, "anna") < index(list, "matti"));
		// Moving 0.0003 degrees (about 33 m) stays under 50 m, so the order stays as it was even
		// though matti is now about 22 m away and anna about 78 m.
		setGps(62.6007, 29.7600); // 33 m on: matti is nearer, but no re-sort yet
		assertTrue(index(list, "anna") < index(list, "matti"));
		// The 50 m is measured from where the list was last sorted: 0.0005 degrees from 62.6004 is
		// about 56 m, so the sort runs with matti about 11 m away and anna about 100 m.
		setGps(62.6009, 29.7600); // 55 m from the last sort
		assertTrue(index(list, "matti") < index(list, "anna"));

		// online first, then the more recent day group, then the nearer, then the name
		long now = System.currentTimeMillis() / 1000;
		// Each pair differs in one key: on and off in online status only, on and old in a location
		// time three days apart.
		UserInfo on = user(3, "Bob", true, now), off = user(4, "al", false, now), old = user(5, "cy", true, now - 3 * 86400);
		// compare returns -1 when the receiver sorts first and 1 when it sorts after.
		assertEquals(-1, on.compare(off));
		assertEquals(1, off.compare(on));
		assertEquals(-1, on.compare(old));
		UserInfo near = user(6, "zed", true, now), far = user(7, "amy", true, now);
		near.setLocation(62.6009, 29.7601);
		far.setLocation(62.6009, 29.7700);
		// By name alone "amy" would precede "zed", so -1 shows that distance is weighed before the
		// name.
		assertEquals(-1, near.compare(far));
		UserInfo al = user(8, "al", true, now); // no positions: the name decides, in lower case
		// Case-sensitive order would put "Bob" ("B" is 66) before "al" ("a" is 97), so -1 shows
		// the names are compared in lower case.
		assertEquals(-1, al.compare(on));
		assertEquals(1, on.compare(al));
	}

	@Test
	public void z_userInfoGoesBackWithoutBuildingWhenLoggedOut() throws Exception {
		Controller.getInstance().getDataController().logoutUser();
		ScreenFactory.getInstance().switchToDisplayable(MainMenuListScreen.getInstance());
		shown(MainMenuListScreen.class);
		// Without a logged-in user the switch bounces back to the main menu and leaves the profile
		// empty.
		ScreenFactory.getInstance().switchToDisplayable(UserInfoScreen.getInstance());
		shown(MainMenuListScreen.class);
		assertEquals(0, UserInfoScreen.getInstance().size());
	}

	// ------------------------------------------------------------------------ helpers

	/** Waits until the screen is shown, on the display too (the display follows a little later). */
	static Displayable shown(final Class type) {
		// Both the app's notion of the current screen and the display's are checked, because the
		// display catches up later.
		AppHarness.waitFor(() -> type.isInstance(AppHarness.current()) && type.isInstance(ScreenFactory.getInstance().getDisplay().getCurrent()), 15000);
		return AppHarness.current();
	}

	static UserInfo user(long id, String name, boolean online, long locationTime) {
		// Only the online flag and the location time are set; positions stay at whatever the
		// constructor gives.
		UserInfo u = new UserInfo(id, name);
		u.setOnline(online);
		u.getUserPositionInfo().setLocationTime(locationTime);
		return u;
	}

	static void register(String name) {
		Controller.getInstance().getDataController().registerUser(name, "pw", false);
		// A non-zero user id means registration finished and the user is logged in.
		AppHarness.waitFor(() -> Controller.getInstance().getDataController().getUserID() != 0, 15000);
	}

	static void menu(String label) {
		MainMenuListScreen menu = MainMenuListScreen.getInstance();
		ScreenFactory.getInstance().switchToDisplayable(menu);
		shown(MainMenuListScreen.class);
		for (int i = 0; i < menu.size(); i++) {
			// A prefix match lets a menu row carry more text after its label; the first match is
			// selected and SELECT is sent to the list.
			if (menu.getString(i).startsWith(label)) {
				menu.setSelectedIndex(i, true);
				menu.commandAction(List.SELECT_COMMAND, menu);
				return;
			}
		}
		throw new AssertionError("no menu row " + label);
	}

	static void setGps(double lat, double lon) {
		Controller.getInstance().getGpsController().setCurrentCoordinates(new GpsPosition(lat, lon));
	}

	static MopsiFriendItemCustom row(Form list, String name) {
		int i = index(list, name);
		// null when the row is absent, so waitFor conditions can poll on it.
		return i < 0 ? null : (MopsiFriendItemCustom) list.get(i);
	}

	static int index(Form list, String name) {
		for (int i = 0; i < list.size(); i++) {
			// Every item is cast to MopsiFriendItemCustom, so the form must hold only friend rows.
			if (((MopsiFriendItemCustom) list.get(i)).getUserInfo().getUsername().equals(name)) {
				return i;
			}
		}
		return -1;
	}


	static void moveOnServer(long id, double lat, double lon) throws Exception {
		// update_user_time takes the user id and a new position; the reply is ignored.
		post(AppHarness.startServer(), new JSONObject().put("request_type", "update_user_time").put("userid", id).put("lat", lat).put("lon", lon));
	}

	/** One JSON call to the backend stand-in, as the app makes it. */
	static JSONObject post(int port, JSONObject request) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/paikka/mobile/server.php").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		// The request is sent as a single form field named param that holds the JSON text.
		out.write(("param=" + request).getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		// The "\A" delimiter reads the whole body as one token.
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(body);
	}
}
