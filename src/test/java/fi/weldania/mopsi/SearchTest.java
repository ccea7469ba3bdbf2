package fi.weldania.mopsi;

import static fi.weldania.mopsi.AppHarness.field;
import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.*;
import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.controllers.SearchController;
import fi.weldania.mopsi.data.Result;
import fi.weldania.mopsi.gps.GpsPosition;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.settings.SettingsStoreSearch;
import fi.weldania.mopsi.ui.MopsiAlert;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiImageItemWait;
import fi.weldania.mopsi.ui.items.MopsiStringItemLocation;
import fi.weldania.mopsi.ui.screens.*;

/**
 * MOPSI Services (issue 5) against the backend stand-in: search, recommendations, details and
 * rating, keyword history, recent locations and the live address. Positions are set on the
 * app's GPS position (no JSR-179 here): A by the market square, B by the university, or none.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {

	static final double[] A = { 62.6012, 29.7636 }, B = { 62.6046, 29.7444 };
	static final String ADDR_A = "Kauppatori 1, 80100 Joensuu", ADDR_B = "Yliopistokatu 2, 80100 Joensuu";
	static final List<String> log = AppHarness.output;
	static int port;
	static String address;

	@BeforeClass
	public static void startApp() throws Exception {
		AppHarness.recordOutput();
		port = AppHarness.startServer();
		AppHarness.start();
		AppHarness.waitForScreen(MainMenuListScreen.class, 15000);
		AppHarness.waitFor(() -> AppHarness.count("get_app_version") + AppHarness.count("get_map_info") == 2, 15000);
		// Every pool task that ends leaves the wait screen, so no address lookups of the moved
		// position end a search's wait screen: the tests set the address that the server gives there.
		SettingsStore.getInstance().getSettingsApp().setGetAddress(false);
	}

	@Test
	public void a_withoutPositionSearchRecommendAndNextBusAlertThenOpenRecentLocations() throws Exception {
		gps().setValid(false);
		gps().setCoordinates(Double.NaN, Double.NaN);
		for (String item : new String[] { "Search", "Recommend", "NextBus" }) {
			show(MopsiServicesScreen.getInstance());
			fire(item.equals("Search") ? "backCommandSearch" : "itemCommand" + item, "stringItem" + item);
			dismiss("Invalid coordinates", RecentLocationsListScreen.getInstance());
			assertTrue(RecentLocationsListScreen.getInstance().getString(0).startsWith("Fixed: Science Park ("));
		}
		assertEquals(0, AppHarness.count("mobile_search") + AppHarness.count("get_serv_recom") + AppHarness.count("get_nearest_bus_new"));
	}

	@Test
	public void b_keywordSearchListsDatabaseThenPhotoResultsWithTheirDistances() throws Exception {
		at(A, ADDR_A);
		assertRows(search("pizza"), "Pizzeria Torikatu", 62.6019, 29.7618, "Riverside Pizza", 62.6034, 29.7549,
				"Pizza & Cafe L\u00e4nsi", 62.5987, 29.7494);
		assertEquals(Arrays.asList("db", "photo", "own"), log.stream().filter(l -> l.contains("mobile_search keyword=pizza "))
				.map(l -> l.replaceAll(".* option=(\\w+) .*", "$1")).collect(Collectors.toList()));
		// The photo lies nearer than the cafe, but photo results follow the database ones.
		assertRows(search("market"), "Kauppatori Market Cafe", 62.6014, 29.7631, "Market square in the morning", 62.6012, 29.7634);
		assertEquals("yellow", result(1).getColor());
		at(B, ADDR_B);
		assertRows(search("cafe"), "Campus Cafe", 62.6049, 29.7433, "Pizza & Cafe L\u00e4nsi", 62.5987, 29.7494,
				"Kauppatori Market Cafe", 62.6014, 29.7631);
	}

	@Test
	public void c_emptyKeywordAndRecommendGiveNearbyServicesAndPhotosOrNoResults() throws Exception {
		at(A, ADDR_A);
		ResultsListScreen list = search("");
		assertTrue(list.getString(0).startsWith("Kauppatori Market Cafe\n"));
		// The five nearest places, then the photos within a kilometre.
		assertEquals(7, list.size());
		assertEquals("green", result(4).getColor());
		assertEquals("yellow", result(5).getColor());
		run("itemCommandRecommend", "stringItemRecommend", "get_serv_recom", 1);
		assertEquals(7, ResultsListScreen.getInstance().size());
		at(new double[] { 60.1699, 24.9384 }, "Helsinki");
		show(MopsiServicesScreen.getInstance());
		// A busy phone: the display takes the wait screen after the answer has come.
		ScreenFactory.getInstance().getDisplay().callSerially(() -> sleep(500));
		fire("itemCommandRecommend", "stringItemRecommend");
		AppHarness.waitFor(() -> AppHarness.current() == ResultsListScreen.getInstance(), 15000);
		handled();
		dismiss("No results in your area", ResultsListScreen.getInstance());
		assertEquals("No results found", ResultsListScreen.getInstance().getString(0));
	}

	@Test
	public void d_detailsShowEachKindOfResultAndRatingsAreStoredOnTheServer() throws Exception {
		at(A, ADDR_A);
		search("market");
		ResultDetailsScreen details = details(1);
		assertEquals("Photo Result", details.getTitle());
		MopsiImageItemWait image = (MopsiImageItemWait) field(details, "imageItemResult");
		AppHarness.waitFor(() -> image.getImage() != null, 15000);
		assertEquals(1, AppHarness.count("GET photo 1001"));
		assertTrue(text(details, "stringItemSource").startsWith("anna, "));
		rate(details, 2, "-");
		AppHarness.waitFor(() -> Integer.valueOf(-1).equals(ratings("photos", 1001).get(0L)), 15000);
		AppHarness.waitFor(() -> "Rating photo completed".equals(MopsiAlert.getInstance().getString()), 15000);
		details.commandAction((Command) field(details, "backCommandInfo"), (Item) field(details, "stringItemSource"));
		assertEquals("User info not available", MopsiAlert.getInstance().getString());

		details = details(0);
		assertEquals("Database Result", details.getTitle());
		assertEquals("Kauppatori Market Cafe", text(details, "stringItemTitle"));
		assertTrue(text(details, "stringItemAddress").matches("Kauppatori 1, 80100 Joensuu \\(\\d+\\.?\\d* m\\)"));
		assertEquals("Keywords", ((Item) field(details, "stringItemSource")).getLabel());
		rate(details, 5, "4");
		AppHarness.waitFor(() -> Integer.valueOf(4).equals(ratings("places", 1).get(0L)), 15000);
		AppHarness.waitFor(() -> "Rating service done. Average rating is 4.0".equals(MopsiAlert.getInstance().getString()), 15000);

		// A web result shown after a database one has its own label back.
		search("town");
		details = details(0);
		assertEquals("Mopsi Result", details.getTitle());
		assertEquals("Source", ((Item) field(details, "stringItemSource")).getLabel());
		assertEquals("Web Search", text(details, "stringItemSource"));
		// The web page item, which opens the result's link.
		assertEquals(4, details.size());
		assertSame(field(details, "stringItemUrl"), details.get(3));
		assertSame(field(details, "backCommandLink"), field(details.get(3), "defaultCommand"));
	}

	@Test
	public void e_keywordRingKeepsTheLastTenNewestFirstAlsoWhenReadBack() throws Exception {
		SettingsStoreSearch store = SettingsStore.getInstance().getSettingsSearch();
		for (int i = 1; i <= 12; i++) {
			store.writeNewKeyWord("k" + i);
		}
		store.writeNewKeyWord("k5");
		RecentKeywordsListScreen list = keywords();
		for (int i = 0; i < 10; i++) {
			assertEquals("k" + (12 - i), list.getString(i));
		}
		SettingsStoreSearch readBack = new SettingsStoreSearch(SettingsStore.getInstance());
		assertEquals(store.getLastKeyword(), readBack.getLastKeyword());
		assertEquals(store.getLastKeywords(), readBack.getLastKeywords());
	}

	@Test
	public void f_searchesStoreTheirPlacesAndARecentLocationBecomesThePosition() throws Exception {
		at(A, ADDR_A);
		search("pizza");
		at(B, ADDR_B);
		search("cafe");
		at(new double[] { 62.5993, 29.7508 }, "L\u00e4nsikatu 15, 80110 Joensuu");
		show(MopsiServicesScreen.getInstance());
		MopsiStringItemLocation item = (MopsiStringItemLocation) field(MopsiServicesScreen.getInstance(), "stringItemLocation");
		item.commandAction((Command) field(item, "itemCommandAddr"), item);
		RecentLocationsListScreen list = (RecentLocationsListScreen) AppHarness.waitForScreen(RecentLocationsListScreen.class, 15000);
		int rowA = -1, rowB = -1;
		for (int i = 2; i < list.size(); i++) {
			rowA = list.getString(i).startsWith(ADDR_A + " (62.60, 29.76)") ? i : rowA;
			rowB = list.getString(i).startsWith(ADDR_B + " (62.60, 29.74)") ? i : rowB;
		}
		assertTrue(rowB + " " + rowA, rowB >= 2 && rowA > rowB);
		list.setSelectedIndex(rowA, true);
		list.commandAction((Command) field(list, "itemCommandOk"), list);
		assertEquals(A[0], gps().getLatitude(), 1e-9);
		assertEquals(A[1], gps().getLongitude(), 1e-9);
		assertSame(MopsiServicesScreen.getInstance(), AppHarness.current());
	}

	@Test
	public void g_liveAddressFollowsThePosition() throws Exception {
		MopsiStringItemLocation item = (MopsiStringItemLocation) field(MopsiServicesScreen.getInstance(), "stringItemLocation");
		SettingsStore.getInstance().getSettingsApp().setGetAddress(true);
		item.showNotify();
		try {
			gps().setValid(true);
			move(A[0] + 3e-4, A[1]);
			AppHarness.waitFor(() -> ADDR_A.equals(item.getText()), 15000);
			assertEquals("Current Location", item.getLabel());
			move(B[0], B[1]);
			AppHarness.waitFor(() -> ADDR_B.equals(item.getText()), 15000);
		} finally {
			item.hideNotify();
			SettingsStore.getInstance().getSettingsApp().setGetAddress(false);
		}
	}

	@Test
	public void h_afterLoginOnlineKeywordsFollowTheLocalOnesAndAChosenOneFillsTheField() throws Exception {
		at(A, ADDR_A);
		int found = search("market").size(); // before the login, whose tasks would end the wait screen
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/paikka/mobile/server.php").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write("param={\"request_type\":\"mobile_search\",\"keyword\":\"sauna\",\"userid\":1}".getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());
		Controller.getInstance().getDataController().loginUser("anna", "demo", false);
		AppHarness.waitFor(() -> SettingsStore.getInstance().getSettingsSearch().getOnlineKeywords().contains("sauna"), 15000);
		// The login's own thread takes the answer after its follow-up tasks may have ended.
		AppHarness.waitFor(() -> "anna".equals(Controller.getInstance().getDataController().getUserInfo().getUsername()), 15000);
		SettingsStore.getInstance().getSettingsSearch().writeNewKeyWord("library");
		RecentKeywordsListScreen list = keywords();
		assertEquals("library", list.getString(0));
		assertEquals("sauna", list.getString(list.size() - 1));
		list.setSelectedIndex(list.size() - 1, true);
		list.commandAction((Command) field(list, "okCommand"), list);
		assertSame(MopsiServicesScreen.getInstance(), AppHarness.current());
		assertEquals("sauna", MopsiServicesScreen.getInstance().getKeywordString());
		// The author of the photo found before is the logged-in user now: "User info" shows the own profile.
		ResultDetailsScreen details = details(found - 1);
		details.commandAction((Command) field(details, "backCommandInfo"), (Item) field(details, "stringItemSource"));
		AppHarness.waitForScreen(UserInfoScreen.class, 15000);
		assertSame(Controller.getInstance().getDataController().getUserInfo(), Controller.getInstance().getFriendsController().getSelectedUser());
	}

	@Test
	public void i_savedSearchSettingsKeepEveryKeywordInItsSlot() throws Exception {
		SettingsStoreSearch store = SettingsStore.getInstance().getSettingsSearch();
		// A full ring whose newest keyword is not in the last slot.
		for (int i = 0; store.getLastKeywords().size() < 10 || store.getLastKeyword() == 9; i++) {
			store.writeNewKeyWord("slot" + i);
		}
		store.saveToSettingsRecord();
		assertEquals(store.getLastKeywords(), new SettingsStoreSearch(SettingsStore.getInstance()).getLastKeywords());
	}

	// ------------------------------------------------------------------ helpers

	static GpsPosition gps() {
		return Controller.getInstance().getGpsController().getCurrentCoordinates();
	}

	static void at(double[] p, String address) {
		gps().setCoordinates(p[0], p[1]);
		gps().setValid(true);
		SearchTest.address = address;
	}

	/** Moves once the app would ask for an address again: at most every 3 s. */
	static void move(double lat, double lon) throws Exception {
		Object data = Controller.getInstance().getDataController();
		AppHarness.waitFor(() -> System.currentTimeMillis() - (Long) field(data, "updateTime") > 3000, 15000);
		gps().setCoordinates(lat, lon);
	}

	static void show(Displayable d) {
		ScreenFactory.getInstance().switchToDisplayable(d);
		AppHarness.waitFor(() -> ScreenFactory.getInstance().getDisplay().getCurrent() == d, 15000);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Fires a MOPSI Services item's command. */
	static void fire(String command, String item) throws Exception {
		Object s = MopsiServicesScreen.getInstance();
		((ItemCommandListener) s).commandAction((Command) field(s, command), (Item) field(s, item));
	}

	/** Fires the item from MOPSI Services, and waits for the calls and the results list. */
	static void run(String command, String item, String call, int calls) throws Exception {
		int before = AppHarness.count(call);
		show(MopsiServicesScreen.getInstance());
		gps().setAddress(address);
		fire(command, item);
		AppHarness.waitFor(() -> AppHarness.count(call) >= before + calls && !SearchController.getInstance().isSearching()
				&& AppHarness.current() == ResultsListScreen.getInstance(), 15000);
	}

	static ResultsListScreen search(String keyword) throws Exception {
		SearchController.getInstance().setKeyword(keyword); // the field takes it when MOPSI Services is shown
		boolean recommend = keyword.length() == 0;
		run("backCommandSearch", "stringItemSearch", recommend ? "get_serv_recom" : "keyword=" + keyword + " ", recommend ? 1 : 3);
		return ResultsListScreen.getInstance();
	}

	/** The alert shown says this, the app has moved on to the next screen, and OK shows it. */
	static void dismiss(String text, Displayable next) throws Exception {
		AppHarness.waitFor(() -> ScreenFactory.getInstance().getDisplay().getCurrent() instanceof Alert, 15000);
		Alert alert = (Alert) ScreenFactory.getInstance().getDisplay().getCurrent();
		assertEquals(text, alert.getString());
		assertSame(next, ScreenFactory.getInstance().getCurrentScreen());
		((CommandListener) field(Alert.class, "defaultListener")).commandAction(Alert.DISMISS_COMMAND, alert);
		AppHarness.waitFor(() -> ScreenFactory.getInstance().getDisplay().getCurrent() == next, 15000);
	}

	/** Rows are "name\ndistance" with a marker, as the server orders them; distances as shown. */
	static void assertRows(ResultsListScreen list, Object... expected) {
		assertEquals(expected.length / 3, list.size());
		for (int i = 0; i < list.size(); i++) {
			String[] row = list.getString(i).split("\n");
			assertEquals(expected[3 * i], row[0]);
			double la1 = Math.toRadians(gps().getLatitude()), la2 = Math.toRadians((Double) expected[3 * i + 1]);
			double dLon = Math.toRadians((Double) expected[3 * i + 2] - gps().getLongitude());
			double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLon / 2), 2);
			double metres = 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
			double shown = Double.parseDouble(row[1].substring(0, row[1].indexOf(' '))) * (row[1].endsWith(" km") ? 1000 : 1);
			assertEquals(row[1], metres, shown, metres < 100 ? 0.06 : metres < 1000 ? 0.6 : 51);
			assertNotNull(list.getImage(i));
		}
	}

	static Result result(int i) {
		return (Result) SearchController.getInstance().getSearchResults().elementAt(i);
	}

	static ResultDetailsScreen details(int row) throws Exception {
		ResultsListScreen list = ResultsListScreen.getInstance();
		show(list);
		list.setSelectedIndex(row, true);
		list.commandAction((Command) field(list, "itemCommandDetails"), list);
		return (ResultDetailsScreen) AppHarness.waitForScreen(ResultDetailsScreen.class, 15000);
	}

	/**
	 * Picks a rating with the keys, through the emulator's popup: down to the Rating choice, FIRE,
	 * down to the rating in its list, FIRE. The choice offers "none" and the ratings.
	 */
	static void rate(ResultDetailsScreen details, int choices, String rating) throws Exception {
		ChoiceGroup choice = (ChoiceGroup) field(details, "choiceGroupRating");
		assertEquals(choices + 1, choice.size());
		AppHarness.waitFor(() -> ScreenFactory.getInstance().getDisplay().getCurrent() == details, 15000);
		for (int i = 0; i < 20 && !choice.equals(focused(details)); i++) {
			press(Canvas.DOWN);
		}
		press(Canvas.FIRE);
		AppHarness.waitFor(() -> ScreenFactory.getInstance().getDisplay().getCurrent() instanceof javax.microedition.lcdui.List, 15000);
		javax.microedition.lcdui.List popup = (javax.microedition.lcdui.List) ScreenFactory.getInstance().getDisplay().getCurrent();
		for (int i = 0; i < popup.size() && !popup.getString((Integer) field(field(popup, "choiceGroup"), "highlightedItemIndex")).equals(rating); i++) {
			press(Canvas.DOWN);
		}
		press(Canvas.FIRE);
	}

	static Item focused(Form form) throws Exception {
		int index = (Integer) field(form, "focusItemIndex");
		return index >= 0 ? form.get(index) : null;
	}

	/** Presses and releases a key on the phone, and waits until the emulator has handled it. */
	static void press(int gameAction) throws Exception {
		int code = ((Canvas) WaitCanvas.getInstance()).getKeyCode(gameAction);
		org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
		handled();
	}

	/** Waits until the emulator has handled what was asked of its display so far. */
	static void handled() {
		boolean[] done = new boolean[1];
		ScreenFactory.getInstance().getDisplay().callSerially(() -> done[0] = true);
		AppHarness.waitFor(() -> done[0], 15000);
	}

	static String text(Object screen, String item) throws Exception {
		return ((StringItem) field(screen, item)).getText();
	}

	static RecentKeywordsListScreen keywords() throws Exception {
		show(MopsiServicesScreen.getInstance());
		fire("itemCommandKeywords", "textFieldKeywordString");
		return (RecentKeywordsListScreen) AppHarness.waitForScreen(RecentKeywordsListScreen.class, 15000);
	}

	/** The ratings the stand-in server holds for the place or photo with this id. */
	static Map<?, ?> ratings(String list, long id) throws Exception {
		for (Object o : (List<?>) field(Class.forName("server.StubServer"), list)) {
			if ((Long) field(o, "id") == id) {
				return (Map<?, ?>) field(o, "ratings");
			}
		}
		return null;
	}

}
