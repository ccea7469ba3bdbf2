package fi.weldania.mopsi;

import static org.junit.Assert.fail;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.settings.SettingsStoreInterface;
import fi.weldania.mopsi.ui.ScreenFactory;

/**
 * Test helper: starts the MIDlet once per test JVM under the emulator's headless device, from
 * the project's JAD, as the README's start does with a window.
 */
public final class AppHarness {

	private static boolean started;

	private AppHarness() {
	}

	private static int serverPort;

	/**
	 * Starts the backend stand-in server on a free port and points the JVM's HTTP proxy at it,
	 * as the README's start does; returns the port.
	 */
	public static synchronized int startServer() throws Exception {
		if (serverPort == 0) {
			java.net.ServerSocket socket = new java.net.ServerSocket(0);
			serverPort = socket.getLocalPort();
			socket.close();
			server.StubServer.main(new String[] { String.valueOf(serverPort) });
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(serverPort));
		}
		return serverPort;
	}

	private static final String[] ARGS = { "--rms", "memory", "--appclassloader", "system",
			"--propertiesjad", "MobSE.jad", "fi.weldania.mopsi.ui.MobSE" };

	/** Starts the MIDlet if it is not running yet and waits for its first screen. */
	public static synchronized void start() {
		if (!started) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(ARGS);
			started = true;
		}
		waitFor(new Condition() {
			public boolean holds() {
				return ScreenFactory.getInstance().getMIDlet() != null
						&& ScreenFactory.getInstance().getCurrentScreen() != null;
			}
		}, 10000);
	}

	/**
	 * A start after an earlier run: the emulator is set up as Headless.main does it, then
	 * earlierRun writes what that run stored in the record stores, then the MIDlet starts.
	 */
	public static synchronized void startAfter(Runnable earlierRun) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		Common common = (Common) emulator.get(new Headless());
		common.initParams(new ArrayList(Arrays.asList(ARGS)), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		earlierRun.run();
		common.initMIDlet(true);
		started = true;
		start();
	}

	/** What the app and the backend stand-in print, once recordOutput() has run. */
	public static final List<String> output = new Vector<String>();

	/** Keeps every line printed from now on in output, and prints it as before. */
	public static synchronized void recordOutput() {
		System.setOut(new PrintStream(System.out, true) {
			public void println(String s) {
				output.add(s);
				super.println(s);
			}
		});
	}

	/** How many lines printed so far hold part. */
	public static int count(String part) {
		return (int) new ArrayList<String>(output).stream().filter(l -> l.contains(part)).count();
	}

	public static Displayable current() {
		return ScreenFactory.getInstance().getCurrentScreen();
	}

	/** Waits until the displayed screen is of the given class. */
	public static Displayable waitForScreen(final Class type, long timeoutMillis) {
		waitFor(new Condition() {
			public boolean holds() {
				return type.isInstance(current());
			}
		}, timeoutMillis);
		return current();
	}

	/** A field of an object (of its class or a superclass), or a static one of a class, whatever its access. */
	public static Object field(Object o, String name) throws Exception {
		for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Reads a settings store from the record store, as the next start does, but not in the middle
	 * of the app's own write of it: the emulator's memory record store has one open flag for all
	 * who opened it, so the read's close would cut that write short. The app writes while holding
	 * its store object.
	 */
	public static <S extends SettingsStoreInterface> S stored(S store) throws Exception {
		Object app = store;
		for (Method m : SettingsStore.class.getMethods()) {
			if (m.getReturnType() == store.getClass() && m.getParameterTypes().length == 0) {
				app = m.invoke(SettingsStore.getInstance());
			}
		}
		synchronized (app) {
			store.readSettingsRecord();
		}
		return store;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(Condition condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		Exception last = null;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.holds()) {
					return;
				}
			} catch (Exception e) {
				last = e;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		fail("condition not met in " + timeoutMillis + " ms" + (last == null ? "" : ": " + last));
	}
}
