/*
 * Tests route tracking end to end through the Data Collection screen's tracking item, against the
 * stub server, with the test itself moving the position. The class setup starts the server and the
 * app and shows the screen. It then makes the tracking item live, gives the GPS a valid fix and
 * sets the send delay to zero. Each tracking test logs in a fresh user with login(), starts and
 * stops through press(), steps the position with move() and counts the server's stored points with
 * points(). The static screen, item and latitude are shared by all tests, so a later test
 * continues from where an earlier one left the position.
 */
package fi.weldania.mopsi;

import static fi.weldania.mopsi.AppHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;

import org.junit.BeforeClass;
import org.junit.Test;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.controllers.DataController;
import fi.weldania.mopsi.controllers.TrackingController;
import fi.weldania.mopsi.coordinates.BasicCoordinates;
import fi.weldania.mopsi.data.Route;
import fi.weldania.mopsi.gps.GpsPosition;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.settings.SettingsStoreDataCollection;
import fi.weldania.mopsi.ui.ModalAlert;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiStringItemTracking;
import fi.weldania.mopsi.ui.screens.DataCollectionScreen;
import fi.weldania.mopsi.ui.screens.GpsCanvasScreen;
import fi.weldania.mopsi.ui.screens.MainMenuListScreen;
import fi.weldania.mopsi.ui.screens.UserLoginScreen;
import fi.weldania.mopsi.util.StringUtil;
import fi.weldania.mopsi.util.ThreadPool;

/**
 * Route tracking (issue 8) through the Data Collection screen's tracking item, with the position
 * moved by the test as a GPS would move it (no location provider runs in this JVM).
 */
public class TrackingTest {

	/**
	 * Every wait in these tests gives up after this many milliseconds.
	 */
	static final long T = 15000;
	static DataCollectionScreen dcs;
	static MopsiStringItemTracking item;
	/**
	 * Only move() raises this value, so each route continues north of the previous test's
	 * positions.
	 */
	static double lat = 62.6010;

	@BeforeClass
	public static void start() throws Exception {
		AppHarness.startServer();
		AppHarness.start();
		AppHarness.waitForScreen(MainMenuListScreen.class, T);
		dcs = DataCollectionScreen.getInstance();
		ScreenFactory.getInstance().switchToDisplayable(dcs);
		// The tracking item is private to the screen, so it is read by reflection.
		item = (MopsiStringItemTracking) field(dcs, "stringItemTracking");
		// What the phone does when the form shows its custom items.
		Method show = CustomItem.class.getDeclaredMethod("showNotify");
		// showNotify is protected in CustomItem, so it is made accessible before the call.
		show.setAccessible(true);
		show.invoke(item);
		gps().setValid(true);
		gps().setCoordinates(lat, 29.7600);
		settings().setSendDelay(0); // a point on every position change: no waiting for ticks
	}

	@Test
	public void tracksAndPublishesEveryPointInBatches() throws Exception {
		// A new user for each test keeps the server's route list limited to this test's routes.
		Object user = login("dctrack1");
		// Setting 0 publishes, as the start and stop flags checked below show.
		settings().setRoutePublish(0);
		press("backCommandStart");
		AppHarness.waitFor(() -> field(user, "open") != null, T); // tracking_flag start
		assertTrue(tracking().isTracking());
		move(45); // more than one 30-tick batch
		Route route = tracking().getCurrentRoute();
		// At least 45, because each move adds a point with no send delay and the route may also
		// hold a point from the start.
		assertTrue(route.getRawlength() >= 45);
		press("backCommandStop");
		// every point of the route, the one of each batch hand-over too, and the stop flag
		AppHarness.waitFor(() -> points(user) == route.getRawlength() && (Long) field(field(user, "open"), "stopped") > 0, T);
		assertFalse(tracking().isTracking());
		// The batches all land in one route record on the server, not one record per batch.
		assertEquals(1, ((List) field(user, "routes")).size());
		assertTrue(item.getText(), item.getText().startsWith(
				StringUtil.formatTime(route.getTime()) + " " + StringUtil.formatDistance(route.getDistance())));
	}

	@Test
	public void publishChoiceDecidesTheFlags() throws Exception {
		Object user = login("dctrack2");
		settings().setRoutePublish(1); // no
		press("backCommandStart");
		move(4);
		press("backCommandStop");
		int first = tracking().getCurrentRoute().getRawlength();
		// Waiting for the pool's critical-data queue to drain ensures no send is still pending
		// when the stop flag is checked.
		AppHarness.waitFor(() -> points(user) == first && ThreadPool.getInstance().getCritialDataTasksSize() == 0, T);
		assertEquals(0L, field(field(user, "open"), "stopped")); // neither start nor stop flag

		settings().setRoutePublish(2); // always ask
		press("backCommandStart");
		move(4);
		press("backCommandStop");
		// With "always ask", stop opens a question and tracking goes on until it is answered.
		ModalAlert alert = (ModalAlert) AppHarness.waitForScreen(ModalAlert.class, T);
		assertEquals("Publish or not", alert.getTitle());
		assertTrue(tracking().isTracking());
		// The answer goes to the screen's handler with the alert as the source displayable, as the
		// alert would pass it.
		dcs.commandAction(ModalAlert.YES, alert);
		// The server total now holds both routes: the first's points plus the second's.
		AppHarness.waitFor(() -> points(user) == first + tracking().getCurrentRoute().getRawlength()
				&& (Long) field(field(user, "open"), "stopped") > 0, T);
		assertFalse(tracking().isTracking());
	}

	@Test
	public void startWithoutLoginOpensTheLoginScreen() throws Exception {
		// Once logged out the user ID is 0, so press() does not wait for tracking to begin.
		dc().logoutUser();
		press("backCommandStart");
		AppHarness.waitForScreen(UserLoginScreen.class, T);
		assertFalse(tracking().isTracking());
		// Later tests press the item on this screen, so it is shown again.
		ScreenFactory.getInstance().switchToDisplayable(dcs);
	}

	@Test
	public void autostartTracksOnceLoggedIn() throws Exception {
		dc().logoutUser();
		settings().setStartTracking(true);
		login("dctrack3");
		AppHarness.waitFor(() -> tracking().isTracking(), T);
		// Autostart is turned off so that later logins do not start tracking. Publish 1 lets stop
		// end tracking at once, without a question, which the assertion right after relies on.
		settings().setStartTracking(false);
		settings().setRoutePublish(1);
		press("backCommandStop");
		assertFalse(tracking().isTracking());
	}

	@Test
	public void trackingPanelShowsTheRoutesTimeAndDistance() throws Exception {
		login("dctrack4");
		settings().setRoutePublish(1);
		press("backCommandStart");
		GpsCanvasScreen canvas = GpsCanvasScreen.getInstance();
		ScreenFactory.getInstance().switchToDisplayable(canvas); // About > GPS status
		// The switch command moves the GPS canvas to the panel that shows the route's distance and
		// time.
		canvas.commandAction((Command) field(canvas, "backCommandSwitch"), canvas);
		move(8);
		Route route = tracking().getCurrentRoute();
		// Eight steps of about 11 m come to roughly 89 m, well over 40.
		assertTrue(route.getDistance() > 40);
		assertEquals(route.getDistance(), (Double) field(canvas, "distance"), 0);
		// One second of slack, because the clock may tick between the two reads.
		assertEquals(route.getSeconds(), (Integer) field(canvas, "seconds"), 1);
		ScreenFactory.getInstance().switchToDisplayable(dcs);
		press("backCommandStop");
	}

	@Test
	public void routeDistanceAndSpeed() {
		Route route = new Route("WGS", Controller.getInstance());
		// Time stamps are in milliseconds: three points 10 s apart, spanning 20 s.
		route.addTrackingPoint(62.60, 29.75, 1000000);
		route.addTrackingPoint(62.61, 29.75, 1010000);
		route.addTrackingPoint(62.61, 29.77, 1020000);
		// BasicCoordinates gives kilometres; multiplying by 1000 compares them with the route's
		// metres.
		double metres = 1000 * (BasicCoordinates.getDistance(62.60, 29.75, 62.61, 29.75)
				+ BasicCoordinates.getDistance(62.61, 29.75, 62.61, 29.77));
		assertEquals(metres, route.getDistance(), 1e-6);
		assertEquals(metres, route.calculateDistance(), 1e-6);
		route.setStopTime(1020000); // not tracking: time runs to the stop
		// The run is (1020000 - 1000000) / 1000 = 20 s from the first point to the stop.
		assertEquals(20, route.getSeconds());
		assertEquals(metres / 20, route.getAvgSpeed(), 1e-9);
		assertEquals(route.getAvgSpeed(), route.getInstantSpeed(), 0); // fewer than 5 points
		// A route with no points and no controller reports 0, not a division by zero.
		assertEquals(0, new Route("WGS", null).getAvgSpeed(), 0);
	}

	@Test
	public void instantSpeedSpansTheLastFourLegsInTheRoutesSystem() {
		// The live position is saved and restored, because other tests move on from it.
		double lat0 = gps().getLatitude(), lon0 = gps().getLongitude();
		try {
			for (String system : new String[] { "WGS", "ETRS" }) {
				// Five points 10 s apart northwards; the live position is the last one, now.
				long now = System.currentTimeMillis();
				Route route = new Route(system, Controller.getInstance());
				for (int i = 0; i < 5; i++) {
					// Latitudes run from 62.600 to 62.604 with times from now minus 40 s to now.
					route.addTrackingPoint(62.600 + i * 0.001, 29.75, now - (4 - i) * 10000);
				}
				// The live position sits on the last point, so the fourth leg has no length.
				gps().setCoordinates(62.604, 29.75);
				double metres = 1000 * BasicCoordinates.getDistance(62.601, 29.75, 62.604, 29.75);
				// The four legs run from 62.601 to the live fix: about 334 m over 30 s, or about
				// 11.1 m/s. Both systems must agree within 0.2.
				assertEquals(system, metres / 30, route.getInstantSpeed(), 0.2);
			}
		} finally {
			gps().setCoordinates(lat0, lon0);
		}
	}

	// ------------------------------------------------------------------ helpers

	static DataController dc() {
		return Controller.getInstance().getDataController();
	}

	static TrackingController tracking() {
		return Controller.getInstance().getTrackingController();
	}

	static SettingsStoreDataCollection settings() {
		return SettingsStore.getInstance().getSettingsDataCollection();
	}

	static GpsPosition gps() {
		// The position object the tests write to directly, standing for the GPS reading.
		return Controller.getInstance().getGpsController().getCurrentCoordinates();
	}

	/** Presses the tracking item's command, past its 500 ms double-press guard. */
	static void press(String command) throws Exception {
		// The item's last-press time is read by reflection, and the call waits for 600 ms to pass,
		// a margin over the guard.
		AppHarness.waitFor(() -> System.currentTimeMillis() - (Long) field(item, "lastPress") > 600, T);
		item.commandAction((Command) field(item, command), item);
		if (command.equals("backCommandStart") && dc().getUserID() != 0) {
			// Tracking only begins when a user is logged in. Waiting for the timer ensures the
			// moves that follow are recorded.
			AppHarness.waitFor(() -> tracking().isTracking() && field(tracking(), "trackingTimer") != null, T);
		}
	}

	/** Moves the position n times by about 11 m, each fix with its own time stamp. */
	static void move(int n) {
		for (int i = 0; i < n; i++) {
			long now = System.currentTimeMillis();
			// The loop spins until the millisecond changes, so no two fixes share a time stamp.
			while (System.currentTimeMillis() == now) {
				Thread.yield();
			}
			lat += 0.0001;
			gps().setValid(true); // a fix, whatever a slow run's watchdog said meanwhile
			gps().setCoordinates(lat, 29.7600);
		}
	}

	/** Registers a new user and returns the stub server's record of it. */
	static Object login(final String name) throws Exception {
		dc().registerUser(name, "pw", false);
		// The server keeps its users in a static map keyed by user ID.
		final Map users = (Map) field(server.StubServer.class, "users");
		// The name is checked as well, so a record left from an earlier user under the same ID is
		// not returned.
		AppHarness.waitFor(() -> users.get(dc().getUserID()) != null && name.equals(field(users.get(dc().getUserID()), "name")), T);
		return users.get(dc().getUserID());
	}

	static int points(Object user) throws Exception {
		// The count is taken while holding the users map's lock, and sums the points of every
		// route record of the user.
		synchronized (field(server.StubServer.class, "users")) {
			int n = 0;
			for (Object r : (List) field(user, "routes")) {
				n += ((List) field(r, "pts")).size();
			}
			return n;
		}
	}

}
