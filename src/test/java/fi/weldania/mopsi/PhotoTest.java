/*
 * Takes photos in Data Collection and follows them to the server, the upload status screen and the
 * file system of the emulated phone, plus the camera settings and failure cases. start registers a
 * PhoneMemory file system rooted in a new temporary folder, starts the app and registers USER.
 * login() makes sure the user is logged in, picks the first recent location as the position, and
 * shows the Data Collection screen. Tests fire commands held in private fields of the screens,
 * read by reflection, and wait on the server's photos list through serverPhoto. Settings the tests
 * change are set again by each test or restored in finally blocks, since every test shares one
 * app.
 */
package fi.weldania.mopsi;

import static fi.weldania.mopsi.AppHarness.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import fi.weldania.mopsi.connection.IProgress;
import fi.weldania.mopsi.connection.threads.UploadImageThread;
import fi.weldania.mopsi.controllers.CameraController;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.data.ImageInfo;
import fi.weldania.mopsi.gps.GpsPosition;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.settings.SettingsStoreCamera;
import fi.weldania.mopsi.settings.SettingsStoreDataCollection;
import fi.weldania.mopsi.ui.ModalAlert;
import fi.weldania.mopsi.ui.ModalCanvas;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.UploadProgressListener;
import fi.weldania.mopsi.ui.items.ProgressGauge;
import fi.weldania.mopsi.ui.screens.CameraCanvasScreen;
import fi.weldania.mopsi.ui.screens.DataCollectionScreen;
import fi.weldania.mopsi.ui.screens.DescriptionFormScreen;
import fi.weldania.mopsi.ui.screens.FileBrowserScreen;
import fi.weldania.mopsi.ui.screens.MainMenuListScreen;
import fi.weldania.mopsi.ui.screens.RecentDescriptionsListScreen;
import fi.weldania.mopsi.ui.screens.RecentLocationsListScreen;
import fi.weldania.mopsi.ui.screens.SettingsCameraScreen;
import fi.weldania.mopsi.ui.screens.UploadStatusScreen;
import fi.weldania.mopsi.ui.screens.UserLoginScreen;

/**
 * Data Collection photos (issue 7): the stand-in camera, the description form, the upload to the
 * stub server, the upload status and saving to the emulator's JSR-75 file system. No location
 * provider runs in this JVM; the position is one of the recent locations, as the user picks it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoTest {

	/**
	 * Timeout in milliseconds for each wait (15 s).
	 */
	static final long T = 15000;
	/**
	 * The user registered once in start and logged in again by login() whenever the user ID is 0.
	 */
	static final String USER = "dcphoto";
	/**
	 * Root of the emulated phone's memory: "E:/" in the app is fsRoot/E: on disk.
	 */
	static File fsRoot;
	/**
	 * The Data Collection screen, fetched once after start, where most tests take and send photos.
	 */
	static DataCollectionScreen dcs;

	@BeforeClass
	public static void start() throws Exception {
		// The snapshot encodings the camera offers, set before the app reads them.
		System.setProperty("video.snapshot.encodings", "encoding=image/jpeg encoding=image/png");
		AppHarness.startServer();
		// The start's --impl phone.PhoneMemory, here over a new folder.
		fsRoot = Files.createTempDirectory("dc-fs").toFile();
		HashMap<String, String> fs = new HashMap<String, String>();
		fs.put("fsRoot", fsRoot.getPath());
		new phone.PhoneMemory().registerImplementation(fs);
		AppHarness.start();
		AppHarness.waitForScreen(MainMenuListScreen.class, T);
		Controller.getInstance().getDataController().registerUser(USER, "pw", false);
		// Registration logs the user in; a non-zero ID shows it is done.
		AppHarness.waitFor(() -> Controller.getInstance().getDataController().getUserID() != 0, T);
		dcs = DataCollectionScreen.getInstance();
	}

	@Test
	public void photoFromTheDataCollectionScreenReachesTheServer() throws Exception {
		login();
		camera().setEncoding("png");
		camera().setResolution("320x240");
		// Value 1: after the capture the photo stays on the Data Collection screen instead of
		// opening the description form.
		data().setAutoSendPhoto(1); // Click-Click No
		// Value 2: the app asks whether to publish each photo.
		data().setPhotoPublish(2); // always ask
		takePhoto();
		ImageInfo info = Controller.getInstance().getCameraController().getImageInfo();
		// 0x89 is the first byte of a PNG file.
		assertPicture(info.getRawImage(), 0x89, 320, 240); // PNG
		// The photo takes the current position, here the recent location picked in login().
		assertEquals(gps().getLatitude(), info.getLocation().getLatitude(), 0);
		dcs.getTextFieldDescription().setString("Lake view");
		// Send is a command of the send item, fired with that item as the source.
		dcs.commandAction((Command) field(dcs, "backCommandSendData"), (Item) field(dcs, "stringItemSendImage"));
		ModalAlert alert = alert("Publish or not");
		// No sends the photo unpublished.
		dcs.commandAction(ModalAlert.NO, alert);
		Object photo = serverPhoto("Lake view");
		assertEquals(gps().getLatitude(), (Double) field(photo, "lat"), 1e-9);
		assertEquals(gps().getLongitude(), (Double) field(photo, "lon"), 1e-9);
		assertEquals(USER, field(photo, "owner"));
		assertFalse((Boolean) field(photo, "publish"));
		// Upload Status lists the finished upload under "Completed", its gauge full.
		final UploadStatusScreen status = UploadStatusScreen.getInstance();
		// indexOf searches from the end, so the finished row's index is compared with the last
		// "Completed" row; the wait holds once the row sits below that heading.
		AppHarness.waitFor(() -> indexOf(status, "Lake view: Completed") > indexOf(status, "Completed"), T);
		// The same search finds the row again; its item is a ProgressGauge.
		ProgressGauge gauge = (ProgressGauge) status.get(indexOf(status, "Lake view: Completed"));
		// A finished upload leaves its gauge at the maximum.
		assertEquals(gauge.getMaxValue(), gauge.getValue());
	}

	@Test
	public void clickClickFormSuggestsADescriptionAndSends() throws Exception {
		login();
		camera().setEncoding("jpg");
		camera().setResolution("800x600");
		// Value 0: after the capture the description form opens.
		data().setAutoSendPhoto(0); // Click-Click Yes
		// Value 0: publish without asking.
		data().setPhotoPublish(0); // outside Mopsi too, without asking
		CameraCanvasScreen canvas = startCapture();
		final DescriptionFormScreen form = DescriptionFormScreen.getInstance();
		shown(form);
		// 0xff is the first byte of a JPEG file.
		assertPicture(Controller.getInstance().getCameraController().getImageInfo().getRawImage(), 0xff, 800, 600); // JPEG
		// "Recommend" on the description field: recent ones, then those recommended here.
		form.getTextFieldDescription().setString("Pie");
		// The description field's command opens the list of recent descriptions.
		form.commandAction((Command) field(form, "itemCommandDescriptions"), form.getTextFieldDescription());
		RecentDescriptionsListScreen list = (RecentDescriptionsListScreen) AppHarness.waitForScreen(RecentDescriptionsListScreen.class, T);
		// Switches the list to descriptions recommended for this position, which come from the
		// server.
		list.commandAction((Command) field(list, "itemCommandRecommend"), (Item) field(list, "stringItemRecentRecommend"));
		final ChoiceGroup choices = (ChoiceGroup) field(list, "choiceGroupDescriptions");
		// Waits until the server's first suggestion is the first choice.
		AppHarness.waitFor(() -> choices.size() > 0 && choices.getString(0).equals("Pielisjoki river view"), T);
		choices.setSelectedIndex(0, true);
		// Ok copies the chosen description into the form.
		list.commandAction((Command) field(list, "okCommand"), choices);
		shown(form);
		assertEquals("Pielisjoki river view", form.getTextFieldDescription().getString());
		form.commandAction((Command) field(form, "backCommandSendData"), (Item) field(form, "stringItemSendImage"));
		// Published, as the setting chose, without a question.
		assertTrue((Boolean) field(serverPhoto("Pielisjoki river view"), "publish"));
		// Once sent, the form steps back to the camera for the next photo.
		shown(canvas);
		// firstPress true again means the camera is ready for another picture.
		AppHarness.waitFor(() -> (Boolean) field(canvas, "firstPress"), T);
		// Back leaves the camera; the screen then stops running.
		canvas.commandAction((Command) field(ModalCanvas.class, "BACK"), canvas);
		AppHarness.waitFor(() -> !(Boolean) field(dcs, "running"), T);
	}

	@Test
	public void aPhotoStoredToThePhoneGoesToTheDefaultPath() throws Exception {
		login();
		data().setAutoSendPhoto(1);
		data().setPhotoPublish(1);
		// The default save path is the root of memory E.
		assertEquals("E:/", camera().getPhotoSavePath());
		// Value 0 turns saving to the phone on.
		camera().setAutoSavePhoto(0); // Store photo to phone: Yes
		try {
			assertSavedAs("Harbour", new File(fsRoot, "E:"));
		} finally {
			// Saving is turned off again even when the test fails.
			camera().setAutoSavePhoto(1);
		}
	}

	@Test
	public void choicesMadeBeforeChoosePathSurviveItAndThePhotoIsSavedThere() throws Exception {
		login();
		data().setAutoSendPhoto(1);
		data().setPhotoPublish(1);
		camera().setEncoding("jpg");
		camera().setResolution("320x240");
		// The folder must exist before the browser can list it.
		new File(fsRoot, "E:/photos").mkdirs();
		SettingsCameraScreen settings = SettingsCameraScreen.getInstance();
		show(settings);
		ChoiceGroup format = (ChoiceGroup) field(settings, "choiceGroupEncoding"), resolution = (ChoiceGroup) field(settings, "choiceGroupResolution");
		ChoiceGroup store = (ChoiceGroup) field(settings, "choiceGroupSavePhoto");
		// The choices are set by their index in the offered lists, so they don't depend on the
		// order of those lists.
		format.setSelectedIndex(Arrays.asList(camera().getImageFormats()).indexOf("png"), true);
		resolution.setSelectedIndex(Arrays.asList(camera().getResolutions()).indexOf("640x480"), true);
		store.setSelectedIndex(0, true); // Yes
		final Item path = (Item) field(settings, "stringItemPhotoSavePath");
		// Choosing the path leaves the settings screen for the file browser; the choices above
		// must survive the trip.
		settings.commandAction((Command) field(settings, "itemCommandPhotoSavePath"), path);
		final FileBrowserScreen browser = (FileBrowserScreen) AppHarness.waitForScreen(FileBrowserScreen.class, T);
		open(browser, "E:/");
		open(browser, "photos/");
		// Ok takes the folder the browser now shows.
		browser.commandAction(browser.getOkCommand(), browser);
		shown(settings);
		// The path item shows the chosen folder with its trailing slash.
		AppHarness.waitFor(() -> "E:/photos/".equals(((javax.microedition.lcdui.StringItem) path).getText()), T);
		assertEquals("png", format.getString(format.getSelectedIndex()));
		assertEquals("640x480", resolution.getString(resolution.getSelectedIndex()));
		assertEquals(0, store.getSelectedIndex());
		// Only this command writes the choices to the camera settings, as the next lines check.
		settings.commandAction((Command) field(settings, "backCommandSave"), settings);
		assertEquals("E:/photos/", camera().getPhotoSavePath());
		assertEquals("png", camera().getEncoding());
		assertEquals("640x480", camera().getResolution());
		try {
			assertSavedAs("Quay", new File(fsRoot, "E:/photos"));
		} finally {
			camera().setAutoSavePhoto(1);
		}
	}

	@Test
	public void theNextPhotoDoesNotTakeTheDescriptionOfTheOneSent() throws Exception {
		login();
		data().setAutoSendPhoto(1);
		data().setPhotoPublish(1);
		takePhoto();
		dcs.getTextFieldDescription().setString("old church");
		send();
		// Waits until the first photo is stored before counting.
		serverPhoto("old church");
		final List photos = (List) field(server.StubServer.class, "photos");
		int before = photos.size();
		takePhoto();
		// Each new photo starts with an empty description.
		assertEquals("", dcs.getTextFieldDescription().getString());
		send();
		AppHarness.waitFor(() -> photos.size() == before + 1, T);
		// The photo after the counted ones is the second photo, stored with an empty description.
		assertEquals("", field(photos.get(before), "description"));
	}

	@Test
	public void uploadSendsTheBodyInStepsOnce() throws Exception {
		login();
		CameraController cam = Controller.getInstance().getCameraController();
		// The player is started, used for one capture and shut down; only the captured image is
		// sent.
		cam.initPlayer();
		assertTrue(cam.capture());
		cam.shutdown();
		cam.setDescription("Steps");
		// A copy of the image info, so later captures can't change what is uploaded.
		ImageInfo info = new ImageInfo(cam.getImageInfo());
		Progress progress = new Progress();
		// execute runs on this thread, so the progress is complete when it returns.
		assertTrue(new UploadImageThread(info, true, progress).execute());
		// The body went in more than one segment, and the upload finished.
		assertTrue(progress.segments > 1 && progress.finished);
		// Each segment was reported as exactly one step.
		assertEquals(progress.segments, progress.steps);
		assertTrue((Boolean) field(serverPhoto("Steps"), "publish"));
		// An id the server already holds is not uploaded again.
		Progress again = new Progress();
		assertTrue(new UploadImageThread(info, false, again).execute());
		assertTrue(again.finished);
		// No steps: no body was sent the second time.
		assertEquals(0, again.steps);
	}

	@Test
	public void sendingNeedsALoginAndAPosition() throws Exception {
		// Logging out first makes the first send hit the login check.
		Controller.getInstance().getDataController().logoutUser();
		data().setAutoSendPhoto(1);
		// NaN coordinates mean no position at all.
		gps().setCoordinates(Double.NaN, Double.NaN); // no fix, none chosen
		takePhoto();
		Command send = (Command) field(dcs, "backCommandSendData");
		Item sendItem = (Item) field(dcs, "stringItemSendImage");
		dcs.commandAction(send, sendItem);
		ModalAlert alert = alert("You are not logged in");
		// Ok leads to the login screen.
		dcs.commandAction(ModalAlert.OK, alert);
		AppHarness.waitForScreen(UserLoginScreen.class, T);
		login();
		// login() picked a recent location; NaN removes it again for the position check.
		gps().setCoordinates(Double.NaN, Double.NaN);

		dcs.commandAction(send, sendItem);
		alert = alert("GPS signal is missing");
		// No keeps the photo unsent on the Data Collection screen.
		dcs.commandAction(ModalAlert.NO, alert); // decide later: the photo stays
		AppHarness.waitFor(() -> ScreenFactory.getInstance().getDisplay().getCurrent() == dcs, T);
		// The send item still offers the photo.
		assertEquals("Send photo", ((javax.microedition.lcdui.StringItem) sendItem).getText());
		dcs.commandAction(send, sendItem);
		// Yes opens Recent Locations to pick a position.
		dcs.commandAction(ModalAlert.YES, alert("GPS signal is missing"));
		AppHarness.waitForScreen(RecentLocationsListScreen.class, T);
	}

	@Test
	public void aFailedSnapshotLeavesTheCameraUsable() throws Exception {
		CameraController cam = Controller.getInstance().getCameraController();
		camera().setEncoding("jpg");
		cam.initPlayer();
		try {
			// The camera.fail property set to "all" makes the capture fail.
			System.setProperty("standin.camera.fail", "all");
			assertFalse(cam.capture());
			System.clearProperty("standin.camera.fail");
			camera().setResolution("320x240");
			// The camera still works after the failure.
			assertTrue(cam.capture()); // the next capture works
			assertPicture(cam.getImageInfo().getRawImage(), 0xff, 320, 240);
			// The asked type fails: the camera's default picture, and 640x480 from then on.
			System.setProperty("standin.camera.fail", "type");
			assertTrue(cam.capture());
			// The fallback is a PNG at 640x480, and the resolution setting changes to match.
			assertPicture(cam.getImageInfo().getRawImage(), 0x89, 640, 480);
			assertEquals("640x480", camera().getResolution());
		} finally {
			System.clearProperty("standin.camera.fail");
			cam.shutdown();
		}
	}

	@Test
	public void okOnARecommendedListStillEmptyLeavesTheList() throws Exception {
		gps().setCoordinates(Double.NaN, Double.NaN); // no position, so no keywords come
		RecentDescriptionsListScreen list = RecentDescriptionsListScreen.getInstance();
		show(list);
		// The command toggles the list's mode, so it is fired only when the list still shows
		// recent descriptions.
		if (!(Boolean) field(list, "showRecommendations")) {
			list.commandAction((Command) field(list, "itemCommandRecommend"), (Item) field(list, "stringItemRecentRecommend"));
		}
		ChoiceGroup choices = (ChoiceGroup) field(list, "choiceGroupDescriptions");
		// Without a position no recommendations arrive, so the list is empty.
		assertEquals(0, choices.size());
		list.commandAction((Command) field(list, "okCommand"), choices);
		// Ok on an empty list keeps the list as the current screen.
		assertSame(list, AppHarness.current());
	}

	@Test
	public void theShownPublishQuestionIsAnsweredWhenAnotherAlertWasBuiltMeanwhile() throws Exception {
		login();
		data().setAutoSendPhoto(1);
		data().setPhotoPublish(2); // always ask
		takePhoto();
		dcs.getTextFieldDescription().setString("Old bridge");
		send();
		ModalAlert alert = alert("Publish or not");
		// NO is read before another alert is built, so it is the command of the alert shown.
		Command no = ModalAlert.NO; // the shown alert's No
		// A second alert is built but never shown.
		new ModalAlert("Attention", "New version has been released. Do you want to download it?", null, javax.microedition.lcdui.AlertType.CONFIRMATION);
		dcs.commandAction(no, alert);
		// The publish answer still reached the shown question: the photo is unpublished.
		assertFalse((Boolean) field(serverPhoto("Old bridge"), "publish"));
	}

	@Test
	public void jpegAndJpgOfferOneFormatAndNoEmptyEntry() throws Exception {
		String encodings = System.getProperty("video.snapshot.encodings");
		// Both jpeg and jpg are offered, plus png.
		System.setProperty("video.snapshot.encodings", "encoding=image/jpeg encoding=image/jpg encoding=image/png");
		try {
			// jpeg and jpg collapse into one "jpg" entry, and no empty entry appears.
			assertEquals(Arrays.asList("jpg", "png"), Arrays.asList(new SettingsStoreCamera(SettingsStore.getInstance()).getImageFormats()));
		} finally {
			// Restores the encodings the other tests use.
			System.setProperty("video.snapshot.encodings", encodings);
		}
	}

	/** A save folder removed since it was chosen: the photo is saved in the memory's root instead. */
	@Test
	public void aPhotoWhoseSaveFolderIsGoneIsSavedInTheRoot() throws Exception {
		login();
		data().setAutoSendPhoto(1);
		data().setPhotoPublish(1);
		camera().setPhotoSavePath("E:/gone/");
		camera().setAutoSavePhoto(0);
		final File root = new File(fsRoot, "E:");
		root.mkdirs();
		// Files already in the root, so only the new photo is counted and deleted later.
		final List before = Arrays.asList(root.list());
		try {
			takePhoto();
			dcs.getTextFieldDescription().setString("Jetty");
			send();
			AppHarness.waitFor(() -> root.list().length == before.size() + 1, T);
			// The save path falls back to the root and is stored that way.
			assertEquals("E:/", camera().getPhotoSavePath());
			serverPhoto("Jetty");
		} finally {
			camera().setAutoSavePhoto(1);
			camera().setPhotoSavePath("E:/");
			// Deletes only the files this test added.
			for (File f : root.listFiles(File::isFile)) {
				if (!before.contains(f.getName())) {
					f.delete();
				}
			}
		}
	}

	// ------------------------------------------------------------------ helpers

	static SettingsStoreCamera camera() {
		return SettingsStore.getInstance().getSettingsCamera();
	}

	static SettingsStoreDataCollection data() {
		return SettingsStore.getInstance().getSettingsDataCollection();
	}

	static GpsPosition gps() {
		return Controller.getInstance().getGpsController().getCurrentCoordinates();
	}

	static void login() throws Exception {
		if (Controller.getInstance().getDataController().getUserID() == 0) {
			// Logs in only when nobody is logged in.
			Controller.getInstance().getDataController().loginUser(USER, "pw", false);
			AppHarness.waitFor(() -> Controller.getInstance().getDataController().getUserID() != 0, T);
		}
		// Recent location 0 becomes the photo's position.
		Controller.getInstance().getGpsController().setRecentCoord(0); // picked from Recent Locations
		show(dcs);
	}

	/** "Take photo" on the Data Collection screen; returns the camera canvas ready to capture. */
	static CameraCanvasScreen startCapture() throws Exception {
		show(dcs);
		// The screen must not be running from an earlier capture before a new one starts.
		AppHarness.waitFor(() -> !(Boolean) field(dcs, "running"), T);
		// The capture command belongs to the image item.
		dcs.commandAction((Command) field(dcs, "itemCommandCapture"), (Item) field(dcs, "imageItem"));
		final CameraCanvasScreen canvas = (CameraCanvasScreen) AppHarness.waitForScreen(CameraCanvasScreen.class, T);
		// The canvas is ready once firstPress is true.
		AppHarness.waitFor(() -> (Boolean) field(canvas, "firstPress"), T);
		// Ok takes the picture.
		canvas.commandAction((Command) field(ModalCanvas.class, "OK"), canvas);
		return canvas;
	}

	/** Takes a photo in Click-Click mode No: it shows on the Data Collection screen. */
	static void takePhoto() throws Exception {
		startCapture();
		shown(dcs);
		// The screen stops running once the photo is on it.
		AppHarness.waitFor(() -> !(Boolean) field(dcs, "running"), T);
		// "Send photo" on the send item means a photo is waiting.
		assertEquals("Send photo", ((javax.microedition.lcdui.StringItem) field(dcs, "stringItemSendImage")).getText());
	}

	static void send() throws Exception {
		dcs.commandAction((Command) field(dcs, "backCommandSendData"), (Item) field(dcs, "stringItemSendImage"));
	}

	/** Takes a photo and sends it with this description; it is stored in dir too, named by the description and date. */
	static void assertSavedAs(String description, final File dir) throws Exception {
		takePhoto();
		byte[] raw = Controller.getInstance().getCameraController().getImageInfo().getRawImage();
		dcs.getTextFieldDescription().setString(description);
		send();
		// Exactly one file in dir, its size that of the captured bytes; dir must start empty.
		AppHarness.waitFor(() -> dir.listFiles(File::isFile).length == 1 && dir.listFiles(File::isFile)[0].length() == raw.length, T);
		File saved = dir.listFiles(File::isFile)[0];
		// The name is the description, digits and dots, then the encoding, e.g. "Quay12.5.png".
		assertTrue(saved.getName(), saved.getName().matches(description + "[0-9.]+\\." + camera().getEncoding()));
		assertArrayEquals(raw, Files.readAllBytes(saved.toPath()));
		// ImageIO must read the saved file as an image.
		assertNotNull(ImageIO.read(saved));
		serverPhoto(description);
	}

	/** Opens the folder in the path browser as the user does. */
	static void open(final FileBrowserScreen browser, String folder) throws Exception {
		// The browser fills its list after the call; the row must appear before it is selected.
		AppHarness.waitFor(() -> indexOf(browser, folder) >= 0, T);
		browser.setSelectedIndex(indexOf(browser, folder), true);
		browser.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, browser);
		// The title ends with the folder once it is open.
		AppHarness.waitFor(() -> browser.getTitle().endsWith(folder), T);
	}

	static int indexOf(javax.microedition.lcdui.List list, String row) {
		for (int i = 0; i < list.size(); i++) {
			// Exact match; the first matching row wins, -1 if none.
			if (list.getString(i).equals(row)) {
				return i;
			}
		}
		return -1;
	}

	static void show(Displayable d) {
		ScreenFactory.getInstance().switchToDisplayable(d);
		shown(d);
	}

	/** Waits until d is the screen, for the app and on the display (which follows a moment later). */
	static void shown(final Displayable d) {
		// The app's screen and the display's screen must both be d.
		AppHarness.waitFor(() -> AppHarness.current() == d && ScreenFactory.getInstance().getDisplay().getCurrent() == d, T);
	}

	/** The alert on the display, once it shows. */
	static ModalAlert alert(String title) {
		// Waits for any modal alert, then checks that its title is the expected one.
		AppHarness.waitFor(() -> ScreenFactory.getInstance().getDisplay().getCurrent() instanceof ModalAlert, T);
		ModalAlert alert = (ModalAlert) ScreenFactory.getInstance().getDisplay().getCurrent();
		assertEquals(title, alert.getTitle());
		return alert;
	}

	static void assertPicture(byte[] raw, int firstByte, int width, int height) throws Exception {
		// & 0xff turns the signed byte into 0..255, e.g. -119 into 0x89.
		assertEquals(firstByte, raw[0] & 0xff);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(raw));
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
	}

	static int indexOf(Form form, String label) {
		// Searches from the last item, so the lowest matching row is found.
		for (int i = form.size() - 1; i >= 0; i--) {
			Item item = form.get(i);
			// StringItems match on their text, other items on their label.
			String text = item instanceof javax.microedition.lcdui.StringItem ? ((javax.microedition.lcdui.StringItem) item).getText() : item.getLabel();
			if (label.equals(text)) {
				return i;
			}
		}
		return -1;
	}

	/** The stub server's photo with this description, once it is stored. */
	static Object serverPhoto(final String description) throws Exception {
		final List photos = (List) field(server.StubServer.class, "photos");
		final Object[] found = new Object[1];
		AppHarness.waitFor(() -> {
			// The server holds this lock while it changes its data, so the list is read under it.
			synchronized (field(server.StubServer.class, "users")) {
				for (Object p : photos) {
					if (description.equals(field(p, "description"))) {
						// No break: the last photo with the description wins.
						found[0] = p;
					}
				}
			}
			return found[0] != null;
		}, T);
		// The stored photo must carry its image.
		assertNotNull(field(found[0], "image"));
		return found[0];
	}


	/** Records what an upload reports. */
	static class Progress implements IProgress {
		int segments, steps;
		boolean finished;

		public void init(int finalValue) {
			// The number of segments the upload will send.
			segments = finalValue;
		}

		public void nextStep() {
			steps++;
		}

		public void incrementByStep(int delta) {
			// Adds delta steps, so segments and steps are comparable.
			steps += delta;
		}

		public void finish() {
			finished = true;
		}

		public boolean setStatusString(String message) {
			return false;
		}

		public void setID(int id) {
		}

		public int getID() {
			return 0;
		}

		public void setParent(UploadProgressListener ulp) {
		}

		public boolean isFinished() {
			return finished;
		}
	}
}
