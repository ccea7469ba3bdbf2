/*
 * Starts the app with a location API version property and an NMEA file as the position source,
 * then checks the shared GpsPosition, the services screen's location item, switching between that
 * source and a Bluetooth receiver, and the satellites shown on the GPS status screen. Those tests
 * read the one GpsPosition held by the GpsController through shared(), so they poll with timeouts
 * while playback runs. The remaining tests build their own GpsPosition, in which GSA and GSV
 * details are skipped until setFastMode(false), and exercise the NMEA parsers, the coordinate
 * texts and the planar systems directly.
 */
package fi.weldania.mopsi;

import static fi.weldania.mopsi.AppHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import fi.weldania.mopsi.controllers.BluetoothController;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.coordinates.GeoCoordinates;
import fi.weldania.mopsi.gps.GpsPosition;
import fi.weldania.mopsi.gps.GpsSatellite;
import fi.weldania.mopsi.gps.PositionListener;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiStringItemLocation;
import fi.weldania.mopsi.ui.screens.AboutScreen;
import fi.weldania.mopsi.ui.screens.GpsCanvasScreen;
import fi.weldania.mopsi.ui.screens.MainMenuListScreen;
import fi.weldania.mopsi.ui.screens.MopsiServicesScreen;
import fi.weldania.mopsi.ui.screens.SettingsAdvancedScreen;
import fi.weldania.mopsi.util.StringUtil;

/**
 * Position from the JSR-179 stand-in playing stubs/data/route.nmea, and the NMEA rules it rests on.
 */
public class LocationTest {

	/**
	 * A GGA fix at 62°36.0720' N, 29°45.8160' E, quality 1, nine satellites, altitude 84.2 m.
	 */
	static final String GGA = "$GPGGA,093000.00,6236.0720,N,02945.8160,E,1,09,1.0,84.2,M,18.3,M,,*5B";

	@BeforeClass
	public static void startWithLocationApi() throws Exception {
		// Both properties must be set before the app starts, so that it sees a location API and
		// finds the file to play.
		System.setProperty("microedition.location.version", "1.0");
		System.setProperty("location.nmea", new File("stubs/data/route.nmea").getAbsolutePath());
		AppHarness.startServer();
		AppHarness.start();
		AppHarness.waitForScreen(MainMenuListScreen.class, 15000);
	}

	static GpsPosition shared() {
		return Controller.getInstance().getGpsController().getCurrentCoordinates();
	}


	@Test
	public void startUpGpsMovesTheLocationItemAndFetchesTheAddress() throws Exception {
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				return shared().isValid() && shared().getStatus().equals("Active[10]");
			}
		}, 15000);
		// The tolerance of 0.05 allows for playback having moved on before the read.
		assertEquals(62.60, shared().getLatitude(), 0.05);
		assertEquals(29.76, shared().getLongitude(), 0.05);

		final double lat = shared().getLatitude(), lon = shared().getLongitude();
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				// Both coordinates must differ from the first reading, which proves playback keeps
				// moving the position.
				return shared().getLatitude() != lat && shared().getLongitude() != lon;
			}
		}, 15000);

		boolean getAddress = SettingsStore.getInstance().getSettingsApp().isGetAddress();
		// With address lookup off the item shows coordinates; switching it on afterwards must
		// replace them with the fetched address.
		SettingsStore.getInstance().getSettingsApp().setGetAddress(false);
		MainMenuListScreen menu = MainMenuListScreen.getInstance();
		// Row 0 of the main menu opens MopsiServicesScreen, as the wait that follows confirms.
		menu.setSelectedIndex(0, true);
		menu.commandAction(List.SELECT_COMMAND, menu);
		AppHarness.waitForScreen(MopsiServicesScreen.class, 15000);
		final MopsiStringItemLocation item = (MopsiStringItemLocation) field(MopsiServicesScreen.getInstance(), "stringItemLocation");
		try {
			AppHarness.waitFor(new AppHarness.Condition() {
				public boolean holds() {
					return item.getLabel().equals("Current Location") && item.getText().matches("N 62\\.\\d+ E 29\\.\\d+");
				}
			}, 15000);
			SettingsStore.getInstance().getSettingsApp().setGetAddress(true);
			AppHarness.waitFor(new AppHarness.Condition() {
				public boolean holds() {
					return shared().getAddress().length() > 0 && item.getText().equals(shared().getAddress())
							&& !item.getText().startsWith("N ");
				}
			}, 15000);
		} finally {
			// The finally restores the user's address setting and calls hideNotify on the item, as
			// when its screen is left.
			SettingsStore.getInstance().getSettingsApp().setGetAddress(getAddress);
			item.hideNotify();
		}
	}

	@Test
	public void onlyTheSavedGpsDeviceMovesThePositionAfterASwitchEitherWay() throws Exception {
		BluetoothTest.startRadio();
		final Vector sources = new Vector();
		PositionListener listener = new PositionListener() {
			public void positionChanged() {
				// The thread name tells the sources apart: "location.nmea playback" is the file's
				// player.
				sources.addElement(Thread.currentThread().getName());
			}

			public void fixAquired() {
			}

			public void fixLost() {
			}

			public void statusChanged() {
			}

			public void addressChanged() {
			}
		};
		try {
			BluetoothTest.startReceiver();
			// A valid position from the location API comes first, so the later switch is away from
			// a working source.
			AppHarness.waitFor(() -> shared().isValid(), 15000); // the location API moves it
			BluetoothTest.searchAndChoose();
			SettingsAdvancedScreen advanced = SettingsAdvancedScreen.getInstance();
			advanced.commandAction((Command) field(advanced, "backCommandSave"), advanced);
			Controller.getInstance().getGpsController().addPositionListener(listener);
			// Six updates, so a single stray one cannot decide the check.
			AppHarness.waitFor(() -> sources.size() >= 6, 15000);
			assertFalse(sources.toString(), sources.contains("location.nmea playback"));

			// Back to "Internal" and Save: the receiver is left and only the location API moves it (#24).
			ChoiceGroup type = (ChoiceGroup) field(advanced, "choiceGroupGPSType");
			type.setSelectedIndex(0, true);
			// In MIDP, setting a selection from code does not notify the listener, so
			// itemStateChanged is called by hand.
			advanced.itemStateChanged(type);
			advanced.commandAction((Command) field(advanced, "backCommandSave"), advanced);
			// Waiting for the disconnect keeps late updates from the receiver out of the count.
			AppHarness.waitFor(() -> !BluetoothController.getInstance().getBtGPS().isConnected(), 15000);
			sources.removeAllElements();
			AppHarness.waitFor(() -> sources.size() >= 6, 15000);
			// Every recorded update must come from the playback thread.
			assertEquals(sources.toString(), sources.size(), Collections.frequency(sources, "location.nmea playback"));
			BluetoothTest.searchAndChoose(); // and Bluetooth's Search › Ok connects it again
		} finally {
			// Cleanup removes the listener, restores the internal GPS setting and stops the
			// receiver, even if an assertion failed.
			Controller.getInstance().getGpsController().removePositionListener(listener);
			SettingsStore.getInstance().getSettingsApp().setUseInternalGPS(true);
			BluetoothTest.stopReceiverAndRadio();
		}
	}

	@Test
	public void gpsStatusShowsTheSatellitesInView() throws Exception {
		AboutScreen about = AboutScreen.getInstance();
		ScreenFactory.getInstance().switchToDisplayable(about);
		// The About screen's GPS command opens GpsCanvasScreen.
		about.commandAction((Command) field(about, "gpsCommand"), (Item) field(about, "stringItemGps"));
		GpsCanvasScreen canvas = (GpsCanvasScreen) AppHarness.waitForScreen(GpsCanvasScreen.class, 15000);
		// A copy of one whole GSV cycle, as the parser refills its list with every cycle.
		final Vector[] cycle = new Vector[1];
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				cycle[0] = (Vector) shared().getGsvData().getSatellites().clone();
				// A full cycle of 10 satellites with a positive PDOP can appear only with fast
				// mode off, which shows the canvas turns it off while it is shown.
				return cycle[0].size() == 10 && shared().getGsaData().getPdop() > 0;
			}
		}, 15000);
		Vector sats = cycle[0];
		GpsSatellite s = (GpsSatellite) sats.elementAt(4);
		assertEquals(13, s.getNumber());
		assertEquals(78, s.getElevation());
		assertEquals(298, s.getAzimuth());
		// PRN 18 has an empty SNR field, which counts as 0.
		assertEquals(0, ((GpsSatellite) sats.elementAt(6)).getSnr());
		canvas.commandAction((Command) field(canvas, "backCommand"), canvas);
		// Leaving the canvas turns fast mode back on.
		assertTrue(shared().isFastMode());
	}

	@Test
	public void nmeaFieldsHemispheresAndChecksumsAsTheParsersReadThem() {
		GpsPosition p = new GpsPosition(Double.NaN, Double.NaN, 0, 0, "", false);
		// ddmm.mmmm: 6236.0720 is 62 degrees 36.0720 minutes. The checksum is not checked.
		p.parseLines(GGA.replace("*5B", "*00"));
		// 62 + 36.072/60 = 62.6012 and 29 + 45.816/60 = 29.7636.
		assertEquals(62 + 36.072 / 60, p.getLatitude(), 1e-12);
		assertEquals(29 + 45.816 / 60, p.getLongitude(), 1e-12);
		assertEquals(84.2, p.getAltitude(), 0);
		assertTrue(p.isValid());
		// Only "S" and "W" negate; quality 0 is no fix and leaves the altitude 0.
		p.parseLines("$GPGGA,093001.00,3352.1000,S,15112.6000,W,0,00,,12.0,M,,M,,*47");
		assertEquals(-(33 + 52.1 / 60), p.getLatitude(), 1e-12);
		assertEquals(-(151 + 12.6 / 60), p.getLongitude(), 1e-12);
		assertEquals(0, p.getAltitude(), 0);
		assertFalse(p.isValid());
		// Lower-case "s" and "w" do not negate, so both values stay positive.
		p.parseLines("$GPGGA,093002.00,3352.1000,s,15112.6000,w,1,04,2.0,12.0,M,,M,,*47");
		assertTrue(p.getLatitude() > 0 && p.getLongitude() > 0);
		// Several sentences in one string; RMC gives knots times 1.852, then VTG its km/h field.
		p.parseLines("$GPRMC,093000.00,A,6236.0720,N,02945.8160,E,16.3,297.2,140624,10.2,E,A*32$GPVTG,297.2,T,287.0,M,16.3,N,30.2,K,A*25");
		// VTG comes after RMC in the string and its 30.2 km/h wins, while the RMC data keeps 16.3
		// × 1.852 ≈ 30.19 km/h.
		assertEquals(30.2, p.getSpeed(), 1e-9);
		assertEquals(16.3 * 1.852, p.getRmcData().getSpeed(), 1e-9);
		// The RMC position replaces the southern and western one from the earlier GGA.
		assertEquals(62.6012, p.getLatitude(), 1e-12);
		// GSA is skipped in fast mode; outside it the checksum is cut off the last field (VDOP).
		String gsa = "$GPGSA,A,3,02,05,07,09,13,15,20,25,29,,,,1.8,1.0,1.5*3F";
		p.parseLines(gsa);
		assertEquals(0, p.getGsaData().getPdop(), 0);
		p.setFastMode(false);
		p.parseLines(gsa);
		// PDOP 1.8, and VDOP 1.5 with the "*3F" cut off.
		assertEquals(1.8, p.getGsaData().getPdop(), 1e-6);
		assertEquals(1.5, p.getGsaData().getVdop(), 1e-6);
	}

	@Test
	public void gsvCyclesCollectSatellitesAndFastModeOnlyCounts() {
		GpsPosition p = new GpsPosition(Double.NaN, Double.NaN, 0, 0, "", false);
		// Six satellites in two sentences, four in the first and two in the second; PRN 13 has an
		// empty SNR.
		String cycle = "$GPGSV,2,1,06,02,45,120,41,05,62,211,44,07,12,331,25,09,30,058,36*7C"
				+ "$GPGSV,2,2,06,13,78,298,,20,55,279,45*77";
		p.parseLines(cycle);
		// In fast mode the list stays empty while the total from the sentence is stored.
		assertEquals(0, p.getGsvData().getSatellites().size());
		assertEquals(6, p.getGsvData().getSatellitesSize());
		p.setFastMode(false);
		p.parseLines(cycle);
		p.parseLines(cycle);
		// The first sentence of a cycle starts the list again.
		assertEquals(6, p.getGsvData().getSatellites().size());
		GpsSatellite last = (GpsSatellite) p.getGsvData().getSatellites().elementAt(5);
		assertEquals(20, last.getNumber());
		assertEquals(45, last.getSnr());
		assertEquals(55, last.getElevation());
		assertEquals(279, last.getAzimuth());
		// The empty SNR of PRN 13 reads as 0.
		assertEquals(0, ((GpsSatellite) p.getGsvData().getSatellites().elementAt(4)).getSnr());
	}

	@Test
	public void coordinateTextsRoundToTheDigitsShown() {
		GpsPosition p = new GpsPosition(62.6012, 29.7636);
		// The fractions are padded to the requested digits, and the separator goes between
		// latitude and longitude.
		assertEquals("N 62.60120 E 29.76360", p.toString(" ", 5));
		assertEquals("N 62.6012\nE 29.7636", p.toString("\n", 4));
		p.setCoordinates(-33.86833333, -151.21);
		// Negative values get S and W and lose their minus sign.
		assertEquals("S 33.86833 W 151.21000", p.toString(" ", 5));
		// Rounding carries across the point: 0.999996 to five digits gives 1.00000, and 30.1876
		// gives 30.19.
		assertEquals("1.00000", StringUtil.valueOf(0.999996, 5));
		assertEquals("-0.25", StringUtil.valueOf(-0.25, 2));
		assertEquals("30.19", StringUtil.valueOf(16.3 * 1.852, 2));
	}

	@Test
	public void planarSystemsRoundTripToTheWgsPosition() {
		String[] systems = { "ETRS", "KKJ", "YKJ" };
		GeoCoordinates wgs = new GeoCoordinates(62.6012, 29.7636);
		for (int i = 0; i < systems.length; i++) {
			double n = wgs.getPlanarLatitude(systems[i]);
			double e = wgs.getPlanarLongitude(systems[i]);
			GeoCoordinates planar = new GeoCoordinates(n, e, systems[i]);
			// Planar values are whole metres, so the way back is within about 1e-5 degrees.
			assertEquals(systems[i], 62.6012, planar.getWGSLatitude(), 2e-5);
			assertEquals(systems[i], 29.7636, planar.getWGSLongitude(), 2e-5);
		}
	}

	/**
	 * The timeout fails the test if parsing a corrupt field never returns.
	 */
	@Test(timeout = 15000)
	public void gsvGoesPastACorruptFieldAndCountsSentencesOutsideOneToFour() {
		GpsPosition p = new GpsPosition(Double.NaN, Double.NaN, 0, 0, "", false);
		// An empty message number still stores the count (fast mode only counts).
		p.parseLines("$GPGSV,1,,03,02,45,120,41,05,62,211,44,07,12,331,25*00");
		assertEquals(3, p.getGsvData().getSatellitesSize());
		p.setFastMode(false);
		// A corrupt id is skipped and the next satellite read; a fifth sentence adds its own.
		p.parseLines("$GPGSV,5,1,17,0x,40,083,46,12,07,344,39*00$GPGSV,5,5,17,30,10,100,20*00");
		Vector sats = p.getGsvData().getSatellites();
		assertEquals(2, sats.size());
		assertEquals(12, ((GpsSatellite) sats.elementAt(0)).getNumber());
		assertEquals(30, ((GpsSatellite) sats.elementAt(1)).getNumber());
		// A copy replays the sentences kept, the first four of a cycle.
		assertEquals(12, ((GpsSatellite) new GpsPosition(p).getGsvData().getSatellites().elementAt(0)).getNumber());
	}

	@Test
	public void ggaWithoutQualityIsNoFixAndAPositionThatIsNoNumberMovesNothing() {
		GpsPosition p = new GpsPosition(Double.NaN, Double.NaN, 0, 0, "", false);
		p.parseLines(GGA);
		// A GGA with every position and quality field empty makes the fix invalid.
		p.parseLines("$GPGGA,093001.00,,,,,,,,,,M,,M,,*00");
		assertFalse(p.isValid());
		p.parseLines(GGA);
		// "62x6.0720" is not a number, so the latitude keeps its earlier value.
		p.parseLines("$GPRMC,093002.00,A,62x6.0720,N,02945.8160,E,16.3,297.2,140624,10.2,E,A*00");
		assertEquals(62 + 36.072 / 60, p.getLatitude(), 1e-12);
		// The same holds for a bad longitude inside a GGA.
		p.parseLines("$GPGGA,093003.00,6236.0720,N,0294x.8160,E,1,09,1.0,84.2,M,18.3,M,,*00");
		assertEquals(29 + 45.816 / 60, p.getLongitude(), 1e-12);
	}

	@Test
	public void gsaListsTheActiveSatelliteIdsWithoutTheFixType() {
		GpsPosition p = new GpsPosition(Double.NaN, Double.NaN, 0, 0, "", false);
		p.setFastMode(false);
		p.parseLines("$GPGSA,A,3,02,05,07,09,13,15,20,25,29,,,,1.8,1.0,1.5*3F");
		// The mode and fix-type fields are left out, so ids start with PRN 2; the unused twelve
		// slots read 0.
		int[] ids = p.getGsaData().getSatellites();
		assertEquals(2, ids[0]);
		assertEquals(29, ids[8]);
		assertEquals(0, ids[9]);
	}
}
