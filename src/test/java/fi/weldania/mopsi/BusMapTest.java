/*
 * Drives the running app through its Next Bus results, the map screen and the map classes under
 * it, and checks screens, marker images, the text on the map and the image requests that the stub
 * server writes to the log. All tests share one app started once, the app's own GPS position that
 * at() sets, and the MapScreen singleton with its tile map. For that reason the methods run in
 * name order, and each visit to the map ends with back() so the next test starts from the services
 * screen. Helpers read private fields through AppHarness.field and compare the log's "GET map"
 * lines with Web Mercator pixel positions.
 */
package fi.weldania.mopsi;

import static fi.weldania.mopsi.AppHarness.field;
import static org.junit.Assert.*;

import java.util.*;
import java.util.List;
import java.util.regex.*;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import fi.weldania.mopsi.controllers.*;
import fi.weldania.mopsi.coordinates.BasicCoordinates;
import fi.weldania.mopsi.coordinates.GeoCoordinates;
import fi.weldania.mopsi.data.*;
import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.gps.GpsPosition;
import fi.weldania.mopsi.maps.PlaceMarker;
import fi.weldania.mopsi.maps.osmtilemap.*;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.*;
import fi.weldania.mopsi.ui.screens.*;

/**
 * Next Bus and the map (issue 6): a line's stops, the own position with the keys, navigating to a
 * result and to a friend, the map images and the projection they rest on. The position is set on
 * the app's GPS position, by the market square (A).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BusMapTest {

	/**
	 * Latitude first, then longitude, in degrees; at() and every coordinate array in these tests
	 * use this order.
	 */
	static final double[] A = { 62.6012, 29.7636 };
	/**
	 * The harness's shared output list; tests note its size before an action and read only the
	 * lines added after it.
	 */
	static final List<String> log = AppHarness.output;

	@BeforeClass
	public static void startApp() throws Exception {
		// Recording starts before the server and the app, so their first requests also land in the
		// log.
		AppHarness.recordOutput();
		AppHarness.startServer();
		AppHarness.start();
		AppHarness.waitForScreen(MainMenuListScreen.class, 15000);
		// Waits for the two startup requests for version and map info, so that counts taken later
		// in the log are not mixed with startup traffic.
		AppHarness.waitFor(() -> AppHarness.count("get_app_version") + AppHarness.count("get_map_info") == 2, 15000);
		// Every pool task that ends leaves the wait screen, so no address lookups of the moved
		// position end a search's wait screen here.
		SettingsStore.getInstance().getSettingsApp().setGetAddress(false);
	}

	@Test
	public void a_nextBusListsLinesByTimeAndNavigateShowsTheLineStops() throws Exception {
		at(A);
		BusResultsScreen buses = open("itemCommandNextBus", "stringItemNextBus", BusResultsScreen.class);
		// More than two rows are needed because row 1 is opened below and the time order is
		// checked across several rows.
		assertTrue(buses.size() > 2);
		for (int i = 0; i < buses.size(); i++) {
			BusLine line = SearchController.getInstance().getBusResultAt(i);
			// Times are four-digit strings read as integers and must not decrease from row to row;
			// for example "0945" gives 945 and "1002" gives 1002.
			assertTrue(i == 0 || Integer.parseInt(line.getTime()) >= Integer.parseInt(SearchController.getInstance().getBusResultAt(i - 1).getTime()));
			String row = ((MopsiStringItemBus) buses.get(i)).getText(), t = line.getTime();
			// The time is split into hours and minutes, so "0945" makes a row that starts with
			// "09:45 ", the nearest stop's name and " (".
			assertTrue(row, row.startsWith(t.substring(0, 2) + ":" + t.substring(2) + " " + line.getNearestStation().getName() + " ("));
			assertTrue(row, row.endsWith(" to " + line.getDestination() + " (" + line.getLineno() + ")"));
			// The first route stop must be coloured bus_start, the last bus_end and the rest bus;
			// a route of one stop takes bus_start, because k == 0 is tested first.
			for (int k = 0; k < line.getRoute().size(); k++) {
				assertEquals(k == 0 ? "bus_start" : k == line.getRoute().size() - 1 ? "bus_end" : "bus",
						((BusStop) line.getRoute().elementAt(k)).getColor());
			}
		}
		MopsiStringItemBus row = (MopsiStringItemBus) buses.get(1);
		// Fires the row's default touch command, read from a private field, in the same way as a
		// tap on the row.
		buses.commandAction((Command) field(row, "defaultTouchableCommand"), row);
		MapScreen map = (MapScreen) AppHarness.waitForScreen(MapScreen.class, 15000);
		BusLine line = row.getBusLine();
		BusStop stop = line.getNearestStation();
		assertEquals(MapScreen.BUS_SEARCH, map.getStatus());
		assertEquals(stop.getName(), map.getTitle());
		// One marker per route stop, in route order, each drawn with the picture cached under its
		// stop's colour name.
		Vector markers = (Vector) field(field(tileMap(), "placeMarkLayer"), "placemarkers");
		assertEquals(line.getRoute().size(), markers.size());
		for (int k = 0; k < markers.size(); k++) {
			assertSame(PictureCache.get(((BusStop) line.getRoute().elementAt(k)).getColor()), ((PlaceMarker) markers.elementAt(k)).getImage());
		}
		// The map text must equal the line's own text for its nearest stop's name and position.
		assertEquals(line.toString(stop.getName(), stop.getLatitude(), stop.getLongitude()), mapText());
		assertCompassOn(stop.getLatitude(), stop.getLongitude());
		back();

		// At 0,0 no buses are found, so the search must end in an alert instead of rows.
		at(new double[] { 0, 0 });
		open("itemCommandNextBus", "stringItemNextBus", BusResultsScreen.class);
		AppHarness.waitFor(() -> ScreenFactory.getInstance().getDisplay().getCurrent() instanceof Alert, 15000);
		Alert alert = (Alert) ScreenFactory.getInstance().getDisplay().getCurrent();
		assertEquals("No results in your area", alert.getString());
		((CommandListener) field(Alert.class, "defaultListener")).commandAction(Alert.DISMISS_COMMAND, alert);
		// Dismissing through Alert's static default listener must bring back the results screen,
		// now with no rows.
		AppHarness.waitFor(() -> ScreenFactory.getInstance().getDisplay().getCurrent() == BusResultsScreen.getInstance(), 15000);
		assertEquals(0, BusResultsScreen.getInstance().size());
	}

	@Test
	public void b_mapOfTheOwnPositionLoadsItsImagesAndFollowsTheKeys() throws Exception {
		double[] p = { 62.61, 29.78 }; // away from the images of the bus map before
		at(p);
		// The log length before opening, so that assertTiles counts only the requests made for
		// this map.
		int before = log.size();
		MapScreen map = open("itemCommandMap", "stringItemMap", MapScreen.class);
		assertEquals(MapScreen.USER_POSITION, map.getStatus());
		assertFalse((Boolean) field(tileMap(), "showCompass"));
		assertEquals(0, tileMap().getTextItems().size());
		// The 176-pixel map is 4 tiles of 44 pixels across, so 16 tiles at zoom 16 are awaited
		// (176 / 44 = 4, 4 × 4 = 16).
		assertTiles(before, 16);
		// The user is at the screen centre, 176 / 2 = 88 on both axes.
		assertUserAt(88, 88);
		before = log.size();
		// KEY_NUM1 zooms in by one step, keeps the user centred, and asks for a fresh set of tiles
		// at zoom 17.
		tileMap().keyPressed(Canvas.KEY_NUM1);
		assertEquals(17, tileMap().getZoom());
		assertUserAt(88, 88);
		assertTiles(before, 17);
		// After key code -3 and KEY_NUM8, the user must be drawn 20 pixels right of and 20 pixels
		// above the centre (108, 68); KEY_NUM5 must centre the user again.
		tileMap().keyPressed(-3);
		tileMap().keyPressed(Canvas.KEY_NUM8);
		assertUserAt(108, 68);
		tileMap().keyPressed(Canvas.KEY_NUM5);
		assertUserAt(88, 88);
		// Whatever KEY_NUM3 and key code -4 change, the centre command must leave the user
		// centred, and the zoom must then be back at 16.
		tileMap().keyPressed(Canvas.KEY_NUM3);
		tileMap().keyPressed(-4);
		map.commandAction(map.getCenterCommand(), map);
		assertUserAt(88, 88);
		assertEquals(16, tileMap().getZoom());
		Object layer = field(tileMap(), "placeMarkLayer");
		boolean sound = (Boolean) field(layer, "playSounds");
		// KEY_NUM0 must flip the place mark layer's sound flag.
		tileMap().keyPressed(Canvas.KEY_NUM0);
		assertEquals(!sound, field(layer, "playSounds"));
		// A tap 2 pixels inside the right edge and just above the middle must zoom in to 17.
		tileMap().pointerPressed(tileMap().getWidth() - 2, tileMap().getHeight() / 2 - 2);
		assertEquals(17, tileMap().getZoom());
		// Leaving must return to the services screen, put the zoom back to 16 and the title back
		// to "Map".
		back();
		assertSame(MopsiServicesScreen.getInstance(), AppHarness.current());
		assertEquals(16, tileMap().getZoom());
		assertEquals("Map", map.getTitle());

		// A map made before any position was known centres on the position, with the user there.
		OsmTileMap early = new OsmTileMap(176, 176, Double.NaN, Double.NaN);
		// The NaN centre gives the map no place until it is centred, so the GPS position p must
		// land within a pixel of the centre of the 176-pixel map, and the user marker must take
		// p's longitude.
		early.centerOnUserPosition();
		assertEquals(88, early.getScreenX(new GeoCoordinates(p[0], p[1])), 1);
		assertEquals(88, early.getScreenY(new GeoCoordinates(p[0], p[1])), 1);
		assertEquals(p[1], ((PlaceMarker) field(field(early, "placeMarkLayer"), "userPosition")).getCoordinates().getLongitude(), 1e-9);

		// The location item offers the same map once the position has a fix.
		MopsiStringItemLocation item = (MopsiStringItemLocation) field(MopsiServicesScreen.getInstance(), "stringItemLocation");
		// Between showNotify and hideNotify the fix is lost and found again; after that, the
		// item's map command must bring back the same MapScreen instance in user-position mode.
		item.showNotify();
		gps().setValid(false);
		gps().setValid(true);
		item.hideNotify();
		item.commandAction((Command) field(item, "itemCommandMap"), item);
		assertSame(map, AppHarness.waitForScreen(MapScreen.class, 15000));
		assertEquals(MapScreen.USER_POSITION, map.getStatus());
		back();
	}

	@Test
	public void c_navigateToAResultAndToAFriendShowsDistanceDirectionAndCompass() throws Exception {
		at(A);
		// The keyword is set before the search item's command fires, so the search uses it.
		SearchController.getInstance().setKeyword("cafe");
		ResultsListScreen list = open("backCommandSearch", "stringItemSearch", ResultsListScreen.class);
		// Waits until exactly one "option=own" request has been logged and the search has
		// finished.
		AppHarness.waitFor(() -> AppHarness.count("option=own") == 1 && !SearchController.getInstance().isSearching(), 15000);
		// Row 2 is the third result; its text is the name followed by a newline.
		assertTrue(list.getString(2).startsWith("Campus Cafe\n"));
		list.setSelectedIndex(2, true);
		list.commandAction((Command) field(list, "itemCommandDetails"), list);
		ResultDetailsScreen details = (ResultDetailsScreen) AppHarness.waitForScreen(ResultDetailsScreen.class, 15000);
		// The navigate command is fired with the address item as its source.
		details.commandAction((Command) field(details, "backCommandNavigate"), (Item) field(details, "stringItemAddress"));
		MapScreen map = (MapScreen) AppHarness.waitForScreen(MapScreen.class, 15000);
		assertEquals(MapScreen.RESULT_NAVIGATE, map.getStatus());
		assertEquals("Campus Cafe", map.getTitle());
		assertNavigateText(62.6049, 29.7433);
		assertCompassOn(62.6049, 29.7433);
		// The target marker of a navigated search result uses the "green" picture.
		assertSame(PictureCache.get("green"), ((PlaceMarker) field(field(tileMap(), "placeMarkLayer"), "targetPosition")).getImage());
		back();

		// Logs in to the demo account, then waits until the friend's info and online image have
		// both arrived, so the info screen has them.
		Controller.getInstance().getDataController().loginUser("matti", "demo", false);
		AppHarness.waitFor(() -> FriendsController.getInstance().getUserInfo("anna") != null
				&& FriendsController.getInstance().getUserInfo("anna").getUserOnlineImage() != null, 15000);
		FriendsController.getInstance().setSelectedUser(FriendsController.getInstance().getUserInfo("anna"));
		show(UserInfoScreen.getInstance());
		UserInfoScreen.getInstance().commandAction((Command) field(UserInfoScreen.getInstance(), "userNavigateCommand"),
				(Item) field(UserInfoScreen.getInstance(), "userInfoItem"));
		AppHarness.waitForScreen(MapScreen.class, 15000);
		// The same MapScreen instance serves this view as well, now in friend-navigation mode.
		assertEquals(MapScreen.USER_NAVIGATE, map.getStatus());
		assertEquals("anna", map.getTitle());
		assertNavigateText(62.6017, 29.7612);
		assertCompassOn(62.6017, 29.7612);
		assertNotNull(field(field(tileMap(), "placeMarkLayer"), "targetPosition"));
		// The own position moves, and the distance and bearing must be computed again against the
		// new position.
		at(new double[] { 62.6046, 29.7444 }); // the text follows the own position
		assertNavigateText(62.6017, 29.7612);
		// anna moves: the next friends refresh moves her marker and turns the compass to her (#23).
		FriendsTest.moveOnServer(1, 62.5980, 29.7634);
		// Waits longer than elsewhere, because only the next friends refresh moves the marker; the
		// comparison is exact because the marker takes the latitude the server sends.
		AppHarness.waitFor(() -> ((PlaceMarker) field(field(tileMap(), "placeMarkLayer"), "targetPosition")).getCoordinates().getLatitude() == 62.5980, 25000);
		assertCompassOn(62.5980, 29.7634);
		back();
	}

	@Test
	public void d_aMapImageThatWasSkippedIsAskedForAgainAndALoadedOneIsKept() throws Exception {
		// A fresh cache manager on the current tile map, which keeps its own loading queue and
		// images.
		OsmMapTileCacheManager cache = new OsmMapTileCacheManager(tileMap());
		GeoCoordinates far = new GeoCoordinates(62.7, 29.9);
		int zoom = tileMap().getZoom();
		// A tile object comes back at once, even for a zoom one step off the map's zoom.
		assertNotNull(cache.getTileImage(far, zoom + 1, 44, 44));
		// An image of another zoom than the map's is skipped, and asked for again when needed.
		AppHarness.waitFor(() -> cache.getTileImage(far, zoom + 1, 44, 44) != null, 15000);
		// No request at all for this centre in the log shows that the off-zoom image was skipped
		// and never sent.
		assertEquals(0, AppHarness.count("GET map center=62.7,29.9"));
		// At the map's own zoom the image is loaded; exactly one logged request shows that the
		// repeated calls in the wait reuse the kept image and do not fetch it again.
		AppHarness.waitFor(() -> cache.getTileImage(far, zoom, 44, 44) != null && cache.getTileImage(far, zoom, 44, 44).getImage() != null, 15000);
		assertEquals(1, AppHarness.count("GET map center=62.7,29.9 zoom=" + zoom + " 44x44"));
	}

	@Test
	public void e_projectionRoundTripsMatchWebMercatorAndTileIndicesHoldWestAndNorth() throws Exception {
		for (int z : new int[] { 1, 10, 16, 18 }) {
			// Width of the world in pixels at zoom z; for example, z = 1 gives 256 × 2 = 512.
			double world = 256 * Math.pow(2, z);
			for (double lat : new double[] { -85, -60.5, 0, 62.6012, 85 }) {
				double y = OsmMercatorWorldMap.getPixelY(lat, z), phi = Math.toRadians(lat);
				// Web Mercator y is (1 − ln(tan φ + sec φ) / π) / 2 × world, so latitude 0 gives
				// world / 2; the tolerance grows with the size of the world.
				assertEquals(lat + "@" + z, (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * world, y, 1e-6 * world);
				// Turning y back into a latitude must give the starting latitude again, to 1e-9
				// degrees.
				assertEquals(lat, OsmMercatorWorldMap.getLat(y, z), 1e-9);
			}
			for (double lon : new double[] { -179.9, -29.7, 0, 29.7636, 179.9 }) {
				double x = OsmMercatorWorldMap.getPixelX(lon, z);
				// x is (lon + 180) / 360 × world, so longitude 0 gives world / 2 and −179.9 gives
				// a value just above 0.
				assertEquals((lon + 180) / 360 * world, x, 1e-9 * world);
				assertEquals(lon, OsmMercatorWorldMap.getLon(x, z), 1e-9);
			}
			// A y above the top of the world (−10) must clamp exactly to TOP_EDGE.
			assertEquals(OsmMercatorWorldMap.TOP_EDGE, OsmMercatorWorldMap.getLat(-10, z), 0);
		}
		// correctLon wraps 540 to 180 and maps −180 to 180 as well.
		assertEquals(180, OsmMercatorWorldMap.correctLon(540), 0);
		assertEquals(180, OsmMercatorWorldMap.correctLon(-180), 0);

		// Grid indices of places whole tiles west and north of the centre, and of places between tiles.
		new OsmMapLayer(null, 44, 16, null, new GeoCoordinates(A[0], A[1])) {
			{
				// The anonymous subclass's initializer reaches the protected index methods of a
				// layer with 44-pixel tiles at zoom 16, centred on A; x and y are A's world
				// pixels.
				double x = OsmMercatorWorldMap.getPixelX(A[1], 16), y = OsmMercatorWorldMap.getPixelY(A[0], 16);
				for (int k = -3; k <= 2; k++) {
					// A point k tiles from A, nudged 2 pixels east (or 2 north for y), must get
					// index 3 + k, so k from −3 to 2 covers indices 0 to 5, including the tiles
					// west and north of the centre.
					assertEquals(3 + k, getTileXIndex(new GeoCoordinates(A[0], OsmMercatorWorldMap.getLon(x + k * 44 + 2, 16))));
					assertEquals(3 + k, getTileYIndex(new GeoCoordinates(OsmMercatorWorldMap.getLat(y + k * 44 - 2, 16), A[1])));
					// A tile's own corner coordinates must map back to its own x index.
					assertEquals(3 + k, getTileXIndex(new GeoCoordinates(getTileLat(0, 3 + k), getTileLon(0, 3 + k))));
					// A point 22 pixels past the one above, half a tile on, must get −1, the index
					// for a place between tile positions.
					assertEquals(-1, getTileXIndex(new GeoCoordinates(A[0], OsmMercatorWorldMap.getLon(x + k * 44 + 22, 16))));
				}
			}
		};

		// Moving the map by negative offsets shifts whole tiles and keeps the offset within one tile.
		OsmTileMap moved = new OsmTileMap(176, 176, A[0], A[1]);
		GeoCoordinates centre = new GeoCoordinates(A[0], A[1]);
		// x0 and y0 are the centre's first screen position; d sums the offsets applied so far.
		double x0 = moved.getScreenX(centre), y0 = moved.getScreenY(centre), d = 0;
		// The offsets include moves of more than one tile (−130, −300), a move of exactly one
		// tile, a move of one pixel and a positive move.
		for (int off : new int[] { -130, -44, -1, -300, 95 }) {
			moved.moveX(off);
			moved.moveY(off);
			d += off;
			// After each move the tile offset stays in −44..0 while the centre follows the running
			// sum; for example, after −130 the centre sits 130 pixels left of and above x0, y0, so
			// whole tiles were shifted.
			assertTrue(moved.getX() >= -44 && moved.getX() <= 0 && moved.getY() >= -44 && moved.getY() <= 0);
			assertEquals(x0 + d, moved.getScreenX(centre), 1e-6);
			assertEquals(y0 + d, moved.getScreenY(centre), 1e-6);
		}
	}

	@Test
	public void f_compassArrowIsDrawnAtBearingsAllRound() throws Exception {
		at(A);
		// Screen-sized canvas of 176 by 208 for the compass layer to paint on.
		Image screen = Image.createImage(176, 208);
		int[] centre = new int[1];
		for (int bearing = 0; bearing < 360; bearing += 5) { // 130-174 and 310-354 among them
			double r = Math.toRadians(bearing);
			// The target lies 0.01° of latitude and 0.02° of longitude away, scaled by cos and
			// sin; the longitude step is doubled because at about 62.6° a degree of longitude is
			// roughly half as long (cos 62.6° ≈ 0.46).
			new CompassLayer(new BasicCoordinates(A[0] + 0.01 * Math.cos(r), A[1] + 0.02 * Math.sin(r))).paint(screen.getGraphics());
			// The arrow turns about its point (6, 32), drawn one arrow height in from the left and bottom.
			int h = PictureCache.get("arrow").getHeight();
			// Reads the single pixel at (h + 1, 208 − h − 1), the arrow's pivot, which must have
			// the same colour at every bearing.
			screen.getRGB(centre, 0, 1, h + 1, 208 - h - 1, 1, 1);
			assertEquals("bearing " + bearing, 0x5a8cc8, centre[0] & 0xffffff);
		}
	}

	@Test
	public void g_aPathIsPaintedAndATileLargerThanTheClipIsDrawn() throws Exception {
		OsmTileMap map = new OsmTileMap(176, 176, A[0], A[1]);
		Image screen = Image.createImage(176, 176);
		map.setShowPath(true);
		// A first paint with the path turned on, over the whole map.
		map.paint(screen.getGraphics());
		// The top left tile now spans -24..20 on both axes, over the whole 10x10 clip.
		map.moveX(20);
		map.moveY(20);
		Graphics g = screen.getGraphics();
		// The second paint is clipped to the 10 by 10 corner that lies entirely inside one tile.
		g.setClip(0, 0, 10, 10);
		map.paint(g);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 5, 5, 1, 1);
		// The corner pixel at 5,5 must not be black, so the tile was drawn although it is larger
		// than the clip.
		assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xffffff) != 0);
	}

	@Test
	public void h_aSoundPlayerLeftWhileApproachingATargetIsClosed() throws Exception {
		// The emulator's list of open sound players, read by reflection.
		List<?> players = (List<?>) field(org.microemu.MIDletBridge.class, "players");
		at(A);
		OsmTileMap map = new OsmTileMap(176, 176, A[0], A[1]);
		// Target at A, its marker made with the last argument true.
		map.setTarget(new PlaceMarker(new GeoCoordinates(A[0], A[1]), PictureCache.get("green"), true));
		// 470 m south of the target its sound plays (here as well as on its timer) ...
		at(new double[] { A[0] - 0.47 / 111.195, A[1] });
		map.positionChanged();
		// The layer's sound task is run once by hand instead of waiting for its timer; its field p
		// holds the player it opened.
		TimerTask task = (TimerTask) field(field(map, "placeMarkLayer"), "soundTask");
		task.run();
		Object first = field(task, "p");
		assertTrue(players.contains(first));
		// ... and 250 m south another sound and rhythm take over.
		at(new double[] { A[0] - 0.25 / 111.195, A[1] });
		map.positionChanged();
		// At 250 m the first player must have been closed and removed from the emulator's list.
		assertFalse(players.contains(first));
		// Ends 2 km south of the target, beyond both distances used above.
		at(new double[] { A[0] - 2 / 111.195, A[1] });
		map.positionChanged();
	}

	// ------------------------------------------------------------------ helpers

	static GpsPosition gps() {
		// The app's own GPS position object; the tests change it in place.
		return Controller.getInstance().getGpsController().getCurrentCoordinates();
	}

	static void at(double[] p) {
		// Coordinates are set before the fix is marked valid.
		gps().setCoordinates(p[0], p[1]);
		gps().setValid(true);
	}

	static OsmTileMap tileMap() throws Exception {
		// Reads the private tile map of the MapScreen singleton.
		return (OsmTileMap) field(MapScreen.getInstance(), "tileMap");
	}

	static String mapText() throws Exception {
		// The text held by the map screen's text item.
		return (String) field(field(MapScreen.getInstance(), "mapText"), "text");
	}

	static void show(Displayable d) {
		ScreenFactory.getInstance().switchToDisplayable(d);
		// Switching screens is not immediate, so this waits until the display shows d.
		AppHarness.waitFor(() -> ScreenFactory.getInstance().getDisplay().getCurrent() == d, 15000);
	}

	static void back() throws Exception {
		// Fires the map screen's back command on the singleton.
		MapScreen.getInstance().commandAction(MapScreen.getInstance().getBackCommand(), MapScreen.getInstance());
	}

	/**
	 * Fires a MOPSI Services item's command once the map images asked for before have come (each
	 * pool task that ends leaves a wait screen shown meanwhile), and waits for the screen it leads to.
	 */
	static <T> T open(String command, String item, Class<T> screen) throws Exception {
		// Waits until no MapScreen exists yet, or its tile loading queue is empty.
		AppHarness.waitFor(() -> field(MapScreen.class, "instance") == null
				|| ((Vector) field(field(tileMap(), "osmTileCacheManager"), "loadingQueue")).isEmpty(), 15000);
		Object s = MopsiServicesScreen.getInstance();
		show((Displayable) s);
		((ItemCommandListener) s).commandAction((Command) field(s, command), (Item) field(s, item));
		// For bus results it also waits until the row count equals the result count, because rows
		// can be added after the screen is shown.
		AppHarness.waitFor(() -> screen.isInstance(AppHarness.current()) && (screen != BusResultsScreen.class
				|| BusResultsScreen.getInstance().size() == SearchController.getInstance().getBusResultsSize()), 15000);
		return screen.cast(AppHarness.current());
	}

	/** "<distance> <cardinal> (<degrees>°)" from the own position, against the great circle and its bearing. */
	static void assertNavigateText(double lat, double lon) throws Exception {
		// Matches text such as "1.2 km NE (45°)", split into the number, the unit, the direction
		// and the whole degrees.
		Matcher m = Pattern.compile("([\\d.]+) (k?m) (N|NE|E|SE|S|SW|W|NW) \\((\\d+)\u00b0\\)").matcher(mapText());
		assertTrue(mapText(), m.matches());
		double la1 = Math.toRadians(gps().getLatitude()), la2 = Math.toRadians(lat), dLon = Math.toRadians(lon - gps().getLongitude());
		// Haversine distance with an Earth radius of 6371000 m.
		double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLon / 2), 2);
		double metres = 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		// Below 1 km the tolerance is 0.6 m; above it, 51 m, which covers a value given in
		// kilometres with one decimal, for example 1.2 km for anything from 1150 to 1250 m.
		assertEquals(mapText(), metres, Double.parseDouble(m.group(1)) * (m.group(2).equals("km") ? 1000 : 1), metres < 1000 ? 0.6 : 51);
		// Initial great-circle bearing, shifted into 0..360 by adding 360 and taking the
		// remainder.
		double bearing = (Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(la2),
				Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dLon))) + 360) % 360;
		assertEquals(mapText(), bearing, Integer.parseInt(m.group(4)), 1.5);
		// Each direction covers 45°, centred on itself; 30° gives (52.5 / 45) = 1, so NE, and 340°
		// gives 362.5 / 45 = 8, and 8 % 8 = 0, so N.
		assertEquals("N NE E SE S SW W NW".split(" ")[(int) ((bearing + 22.5) / 45) % 8], m.group(3));
	}

	static void assertCompassOn(double lat, double lon) throws Exception {
		// The compass must be on and aimed exactly at the given point.
		assertTrue((Boolean) field(tileMap(), "showCompass"));
		BasicCoordinates target = (BasicCoordinates) field(field(tileMap(), "compassLayer"), "target");
		assertEquals(lat, target.getLatitude(), 1e-9);
		assertEquals(lon, target.getLongitude(), 1e-9);
	}

	static void assertUserAt(double x, double y) throws Exception {
		GeoCoordinates user = new GeoCoordinates(gps().getLatitude(), gps().getLongitude());
		assertEquals(x, tileMap().getScreenX(user), 2); // whole pixels, rounded down twice at most
		assertEquals(y, tileMap().getScreenY(user), 2);
	}

	/**
	 * The map images asked for since the log had this many lines: at this zoom, 44 pixels square
	 * (a quarter of the screen), centres whole tiles apart, and one of them under the user.
	 */
	static void assertTiles(int from, int zoom) throws Exception {
		Pattern p = Pattern.compile("GET map center=([-\\d.]+),([-\\d.]+) zoom=" + zoom + " 44x44");
		// The user's world pixels at this zoom.
		double ux = OsmMercatorWorldMap.getPixelX(gps().getLongitude(), zoom), uy = OsmMercatorWorldMap.getPixelY(gps().getLatitude(), zoom);
		List<double[]> px = new ArrayList<double[]>();
		AppHarness.waitFor(() -> {
			px.clear();
			boolean under = false;
			// Works on a copy, because app threads keep adding lines to the shared log.
			List<String> lines = new ArrayList<String>(log);
			for (String line : lines.subList(from, lines.size())) {
				Matcher m = p.matcher(line);
				if (m.find()) {
					double[] c = { OsmMercatorWorldMap.getPixelX(Double.parseDouble(m.group(2)), zoom),
							OsmMercatorWorldMap.getPixelY(Double.parseDouble(m.group(1)), zoom) };
					px.add(c);
					// A tile counts as under the user when its centre is within half a tile (22
					// pixels) on both axes.
					under |= Math.abs(c[0] - ux) <= 22 && Math.abs(c[1] - uy) <= 22;
				}
			}
			// Done once at least 16 tiles are found and one of them is under the user.
			return px.size() >= 16 && under;
		}, 15000);
		for (double[] c : px) {
			// Every centre is a whole number of 44-pixel tiles from the first on both axes, so the
			// remainder is zero.
			assertEquals(0, Math.IEEEremainder(c[0] - px.get(0)[0], 44), 1e-6);
			assertEquals(0, Math.IEEEremainder(c[1] - px.get(0)[1], 44), 1e-6);
		}
	}

}
