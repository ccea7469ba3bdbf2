/*
 * Starts the app against the stub server, adds photos and a route for a friend and registers two
 * new accounts, then exercises the friend's gallery, ImageGallery's paging, and the chat screen
 * and its message panel, checking them against what the server's JSON requests return. The server
 * port, the two new user ids and the photo descriptions are static and shared by the tests, which
 * run in name order. The chat test logs out and in again part way through. Helpers move between
 * the friends list, the info screen and the chat, and call protected methods by reflection.
 */
package fi.weldania.mopsi;

import static fi.weldania.mopsi.AppHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import fi.weldania.mopsi.connection.IProgress;
import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.controllers.FriendsController;
import fi.weldania.mopsi.data.ChatMessage;
import fi.weldania.mopsi.data.ImageGallery;
import fi.weldania.mopsi.data.ServerImageInfo;
import fi.weldania.mopsi.data.UserInfo;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.items.MessagePanelCustomItem;
import fi.weldania.mopsi.ui.items.MopsiFriendItemCustom;
import fi.weldania.mopsi.ui.screens.ChatScreen;
import fi.weldania.mopsi.ui.screens.FriendsListScreen;
import fi.weldania.mopsi.ui.screens.ImageBrowserScreen;
import fi.weldania.mopsi.ui.screens.MainMenuListScreen;
import fi.weldania.mopsi.ui.screens.UserInfoScreen;
import fi.weldania.mopsi.util.ChatMessageVector;

/**
 * A friend's Picture Collection and Routes (U2, U3) and the chat (U5), with the rules they rest
 * on: gallery paging with its load-ahead and load-behind, message parsing and unread counts.
 * The app registers ulla and veli and chats as veli; ulla answers through the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatGalleryTest {

	/**
	 * Port of the stub server, used for the direct JSON posts.
	 */
	static int port;
	/**
	 * User ids of the two accounts registered in setup.
	 */
	static long ulla, veli;
	/**
	 * Descriptions of user 1's photos in the order the server lists them, indexed by gallery
	 * position.
	 */
	static String[] photos = new String[10];

	@BeforeClass
	public static void startApp() throws Exception {
		port = AppHarness.startServer();
		AppHarness.start();
		FriendsTest.shown(MainMenuListScreen.class);
		// anna gets 8 photos more (10 in all) and a route.
		InputStream in = ChatGalleryTest.class.getResourceAsStream("/fi/weldania/mopsi/graphics/idol.png");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			png.write(b);
		}
		// A stub progress for sendImage that answers true from every boolean method, 0 from every
		// int method and null from the rest.
		IProgress progress = (IProgress) Proxy.newProxyInstance(IProgress.class.getClassLoader(), new Class[] { IProgress.class },
				(p, m, a) -> m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? (Object) 0 : null);
		// Eight uploads with distinct unique ids, each of which must succeed.
		for (int i = 0; i < 8; i++) {
			Hashtable params = new Hashtable();
			params.put("UserId", "anna");
			params.put("Description", "photo " + i);
			params.put("UniqueId", "test_" + i);
			assertTrue(MopsiInternetUtility.sendImage(png.toByteArray(), params, progress));
		}
		JSONArray points = new JSONArray();
		for (int i = 0; i < 3; i++) {
			// Three track points for user 1, 0.001° of latitude apart.
			points.put(new JSONObject().put("Id", 1).put("Latitude", 62.60 + i * 0.001).put("Longitude", 29.76).put("Timestamp", System.currentTimeMillis()));
		}
		FriendsTest.post(port, new JSONObject().put("request_type", "track_point_array").put("locations", points));
		// Asks for user 1's photos 0 to 9, ten in all, and keeps their descriptions.
		JSONArray list = FriendsTest.post(port, new JSONObject().put("request_type", "get_my_photo").put("userid", 1).put("startid", 0)
				.put("endid", 9).put("type", "photo")).getJSONArray("photos");
		for (int i = 0; i < 10; i++) {
			photos[i] = list.getJSONObject(i).getString("description");
		}

		// The first account is registered and its id noted, then logged out; the second stays
		// logged in.
		FriendsTest.register("ulla");
		ulla = Controller.getInstance().getDataController().getUserID();
		Controller.getInstance().getDataController().logoutUser();
		FriendsTest.register("veli");
		veli = Controller.getInstance().getDataController().getUserID();
		FriendsTest.menu("Friends");
		final FriendsListScreen friends = (FriendsListScreen) FriendsTest.shown(FriendsListScreen.class);
		// Waits until both friends have rows in the list.
		AppHarness.waitFor(() -> FriendsTest.row(friends, "anna") != null && FriendsTest.row(friends, "ulla") != null, 15000);
	}

	@Test
	public void a_galleryShowsAFriendsPhotosAndRoutes() throws Exception {
		UserInfoScreen info = openInfo("anna");
		info.commandAction((Command) field(info, "userCollectionCommand"), info);
		final ImageBrowserScreen browser = (ImageBrowserScreen) FriendsTest.shown(ImageBrowserScreen.class);
		// The first photo's info arrives after the screen opens, so the test waits for it.
		AppHarness.waitFor(() -> field(browser, "imageInfo") != null, 15000);
		assertEquals(photos[0], ((ServerImageInfo) field(browser, "imageInfo")).getDescription());
		// The right key moves to the second photo, gallery index 1.
		call(browser, "keyPressed", browser.getKeyCode(Canvas.RIGHT));
		AppHarness.waitFor(() -> field(browser, "imageInfo") != null
				&& photos[1].equals(((ServerImageInfo) field(browser, "imageInfo")).getDescription()), 15000);
		assertEquals(1, ((ImageGallery) field(browser, "gallery")).getIndex());

		browser.commandAction((Command) field(browser, "backCommand"), browser);
		FriendsTest.shown(UserInfoScreen.class);
		// After leaving, painting the browser must still work with its gallery gone.
		call(browser, "paint", Image.createImage(100, 100).getGraphics()); // no gallery now
		// The routes command reuses the same browser; its first entry's description starts with
		// "Route ".
		info.commandAction((Command) field(info, "userRouteCommand"), info);
		FriendsTest.shown(ImageBrowserScreen.class);
		AppHarness.waitFor(() -> field(browser, "imageInfo") != null, 15000);
		assertTrue(((ServerImageInfo) field(browser, "imageInfo")).getDescription().startsWith("Route "));
		browser.commandAction((Command) field(browser, "backCommand"), browser);
	}

	@Test
	public void b_galleryLoadsAheadAndBehindWhenPagedFast() throws Exception {
		final List<String> loads = new ArrayList<String>();
		// Records each loaded range as start..end before the parent handles it.
		final ImageGallery g = new ImageGallery("photo") {
			public synchronized void galleryInfoReceived(Vector v, int start, int end) {
				loads.add(start + ".." + end);
				super.galleryInfoReceived(v, start, end);
			}
		};
		// User 1 with 10 pictures; the listener asks for the current photo on each change, as the
		// browser screen does.
		g.setUserId(1);
		g.setPicCount(10);
		g.setListener(() -> g.getCurrentPhoto()); // as the browser screen does
		// The first step from the start shows index 0.
		g.nextPhoto();
		assertShown(g, 0);
		// galleryInfoReceived is synchronized, so holding the gallery's lock keeps answers out
		// until all seven presses are done.
		synchronized (g) { // the keys are faster than the loads
			for (int i = 0; i < 7; i++) {
				g.nextPhoto();
			}
		}
		assertShown(g, 7);
		// Ranges asked for: 0..2, then 3..4, then 5..8, the last one reaching one past photo 7.
		assertEquals("[0..2, 3..4, 5..8]", loads.toString()); // up to one past the current photo
		// Photo 8 is already loaded, so it is returned at once; the wait then sees 9..9 asked for
		// as well.
		assertEquals(photos[8], g.nextPhoto().getDescription());
		AppHarness.waitFor(() -> loads.size() == 4, 15000);
		synchronized (g) {
			for (int i = 0; i < 8; i++) {
				// Eight steps back to photo 0; the expected log shows 3..4 and 0..2 being fetched
				// again.
				g.previousPhoto();
			}
		}
		assertShown(g, 0);
		assertEquals("[0..2, 3..4, 5..8, 9..9, 3..4, 0..2]", loads.toString());
	}

	@Test
	public void c_chatBothWaysWithUnreadCountHistoryAndScrolling() throws Exception {
		ChatScreen chat = openChat("ulla");
		assertEquals("ulla", chat.getTitle());
		// Sends from the chat; the server's history must then hold the text as the first message.
		say(chat, "hello ulla");
		assertEquals("hello ulla", history(ulla, veli).getJSONObject(0).getString("content"));
		final UserInfo u = FriendsController.getInstance().getUserInfo("ulla");
		// A reply sent through the server from the other side; the test waits until both messages
		// are in the container.
		send(ulla, veli, "hi veli");
		AppHarness.waitFor(() -> u.getMsgContainer().size() == 2, 15000);
		// Each message's text holds the sender id and name, the receiver id and name, and the
		// message.
		assertTrue(u.getMsgContainer().toString(), u.getMsgContainer().toString().contains(ulla + " ulla " + veli + " veli hi veli"));
		// The reply came in while the chat was open, so it does not count as unread.
		assertEquals(0, u.getMsgContainer().getUnReadSize());

		back(chat);
		// A story of 100 words, later used to fill more than the panel shows.
		StringBuffer story = new StringBuffer("a long story:");
		for (int i = 0; i < 100; i++) {
			story.append(" word").append(i);
		}
		send(ulla, veli, story.toString());
		// Received while the chat is closed: one unread message, and the ticker shows the notice.
		AppHarness.waitFor(() -> u.getMsgContainer().getUnReadSize() == 1, 15000);
		assertEquals("You have unread messages...", MopsiForm.getGameTicker().getString());
		// Opening the chat again clears the unread count, and the ticker returns to the login
		// text.
		back(openChat("ulla"));
		assertEquals(0, u.getMsgContainer().getUnReadSize());
		assertTrue(MopsiForm.getGameTicker().getString().startsWith("Logged in: "));

		// A new login starts with empty chats; History brings back both sides, in time order.
		Controller.getInstance().getDataController().logoutUser();
		Controller.getInstance().getDataController().loginUser("veli", "pw", false);
		AppHarness.waitFor(() -> FriendsController.getInstance().getUserInfo("ulla") != null, 15000);
		// sendTime is in seconds, hence the clock is divided by 1000 before comparing.
		final long last = history(veli, ulla).getJSONObject(2).getLong("sendTime");
		AppHarness.waitFor(() -> System.currentTimeMillis() / 1000 > last, 5000); // History asks for older ones
		chat = openChat("ulla");
		MessagePanelCustomItem panel = (MessagePanelCustomItem) field(chat, "msgPanel");
		// The panel's history command.
		panel.commandAction((Command) field(panel, "backCommandHistory"), panel);
		final ChatMessageVector msgs = FriendsController.getInstance().getUserInfo("ulla").getMsgContainer();
		AppHarness.waitFor(() -> msgs.size() == 3, 15000);
		JSONArray h = history(veli, ulla);
		for (int i = 0; i < 3; i++) {
			ChatMessage m = (ChatMessage) msgs.elementAt(i);
			assertEquals(h.getJSONObject(i).getString("content"), m.getMessage());
			// The server's seconds times 1000 must equal the message's time.
			assertEquals(h.getJSONObject(i).getLong("sendTime") * 1000, m.getTime());
		}
		// The oldest message is the first one sent from the app.
		assertEquals(veli, ((ChatMessage) msgs.elementAt(0)).getSendUserID());
		assertEquals(0, msgs.getUnReadSize());

		// 2 or UP shows older lines, 8 or DOWN newer ones; the long story fills more than the panel.
		paint(panel);
		call(panel, "keyPressed", Canvas.KEY_NUM2);
		// lastMessageIdx is the last message shown: it goes 2, then 1 after key 2, then 2 after
		// key 8, then 1 after a tap at the top left.
		assertEquals(1, field(panel, "lastMessageIdx"));
		paint(panel);
		call(panel, "keyPressed", Canvas.KEY_NUM8);
		assertEquals(2, field(panel, "lastMessageIdx"));
		paint(panel);
		call(panel, "pointerPressed", 1, 1);
		assertEquals(1, field(panel, "lastMessageIdx"));
		// Still scrolled, the panel starts another chat at its newest message.
		back(chat);
		back(openChat("anna"));
		// Another friend's chat with no messages gives −1; going back to this chat gives 2, the
		// newest of its three messages.
		assertEquals(-1, field(panel, "lastMessageIdx"));
		openChat("ulla");
		assertEquals(2, field(panel, "lastMessageIdx"));
		paint(panel);
	}

	@Test
	public void d_aLoadAnsweredAfterTheBrowserLeftIsNotTakenAsTheGallery() throws Exception {
		final List<String> loads = new ArrayList<String>();
		final ImageGallery g = new ImageGallery("photo") {
			public synchronized void galleryInfoReceived(Vector v, int start, int end) {
				super.galleryInfoReceived(v, start, end);
				// Here the range is recorded after the parent has handled it.
				loads.add(start + ".." + end);
			}
		};
		g.setUserId(1);
		g.setPicCount(10);
		// Under the lock, the first load's answer can only arrive after reset, and it must leave
		// the index at −1.
		synchronized (g) { // the browser is left before the first photos come
			g.nextPhoto();
			g.reset();
		}
		AppHarness.waitFor(() -> loads.size() == 1, 15000);
		assertEquals(-1, g.getIndex());
		g.nextPhoto(); // shown again
		assertShown(g, 0);
	}

	// ------------------------------------------------------------------------ helpers

	static void assertShown(final ImageGallery g, final int position) {
		// Waits for both the index and the loaded photo before comparing descriptions.
		AppHarness.waitFor(() -> g.getIndex() == position && g.getCurrentPhoto() != null, 15000);
		assertEquals(photos[position], g.getCurrentPhoto().getDescription());
	}

	static UserInfoScreen openInfo(String name) {
		FriendsListScreen friends = FriendsListScreen.getInstance();
		MopsiFriendItemCustom row = FriendsTest.row(friends, name);
		// Fires the row's default command, as a tap on the row does.
		friends.commandAction(row.getDefaultCommand(), row);
		return (UserInfoScreen) FriendsTest.shown(UserInfoScreen.class);
	}

	static ChatScreen openChat(String name) throws Exception {
		// Goes through the menu only when the friends list isn't already showing.
		if (!(AppHarness.current() instanceof FriendsListScreen)) {
			FriendsTest.menu("Friends");
			FriendsTest.shown(FriendsListScreen.class);
		}
		UserInfoScreen info = openInfo(name);
		info.commandAction((Command) field(info, "chatCommand"), info);
		return (ChatScreen) FriendsTest.shown(ChatScreen.class);
	}

	static void back(ChatScreen chat) throws Exception {
		// Back from the chat to the info screen, then back to the friends list.
		chat.commandAction((Command) field(chat, "backCommand"), chat);
		FriendsTest.shown(UserInfoScreen.class);
		UserInfoScreen info = UserInfoScreen.getInstance();
		info.commandAction((Command) field(info, "backCommand"), info);
		FriendsTest.shown(FriendsListScreen.class);
	}

	static void say(ChatScreen chat, String text) throws Exception {
		Item box = (Item) field(chat, "textEditBox");
		((javax.microedition.lcdui.TextField) box).setString(text);
		chat.commandAction((Command) field(chat, "sendCommand"), box);
	}

	static void send(long from, long to, String text) throws Exception {
		// A send_msg post from the other side, straight to the server.
		FriendsTest.post(port, new JSONObject().put("request_type", "send_msg").put("senderId", from).put("receiverId", to).put("message", text));
	}

	static JSONArray history(final long user, final long other) throws Exception {
		// A timestamp far in the future, so every message counts as older; the helper waits for a
		// non-empty answer and posts once more to return it.
		final JSONObject q = new JSONObject().put("request_type", "message_history").put("userid", user).put("receiverid", other)
				.put("limit", 10).put("timestamp", System.currentTimeMillis() + 10000000L);
		AppHarness.waitFor(() -> FriendsTest.post(port, q).getJSONArray("messages").length() > 0, 15000);
		return FriendsTest.post(port, q).getJSONArray("messages");
	}

	static void paint(MessagePanelCustomItem panel) throws Exception {
		// Paints into an image of the panel's preferred size.
		call(panel, "paint", Image.createImage(panel.getPreferredWidth(), panel.getPreferredHeight()).getGraphics(),
				panel.getPreferredWidth(), panel.getPreferredHeight());
	}

	/** Calls a protected method, as the device does. */
	static void call(Object o, String name, Object... args) throws Exception {
		// Walks up the class chain and takes the first declared method with the right name and
		// argument count; when the first argument is a Graphics, the method's first parameter must
		// be Graphics as well.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length
						&& (args.length == 0 || !(args[0] instanceof Graphics) || m.getParameterTypes()[0] == Graphics.class)) {
					m.setAccessible(true);
					m.invoke(o, args);
					return;
				}
			}
		}
		// No class in the chain declares a matching method.
		throw new NoSuchMethodException(name);
	}
}
