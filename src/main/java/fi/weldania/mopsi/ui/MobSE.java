package fi.weldania.mopsi.ui;

import fi.weldania.mopsi.ui.screens.MopsiSplashScreen;
import fi.weldania.mopsi.ui.screens.WaitCanvas;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;

import javax.microedition.midlet.MIDlet;

/**
 * This class is the main entry point of the J2ME program. Screen handling is
 * delegated to the ScreenFactory.
 * 
 * 
 */

public class MobSE extends MIDlet {
	/**
	 * Time to start of midlet will be recorded with this variable. Used to
	 * determine program startup times.
	 */
	public static long startTime;
	public final static String BUILDDATE = "26.04.2012";// dd.mm.yyyy

	/**
	 * Set by pauseApp so the next startApp resumes the current screen instead of initializing
	 * again.
	 */
	private boolean midletPaused = false;

	/**
	 * Constructor.
	 */
	public MobSE() {
	}

	/** Implementation for MIDlet pauseApp() method. */
	public void pauseApp() {
		midletPaused = true;
	}

	/** Implementation for MIDlet destroyApp() method. */
	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Starts the Mopsi MIDlet.
	 * */
	public void startApp() {
		// Recorded on every startApp, resumes included, so it measures from the latest start.
		startTime = System.currentTimeMillis();
		try {
			if (midletPaused) {
				resumeMIDlet();
			} else {
				initialize();
				startMIDlet();
			}

			// Cleared only after a start or resume completes; if either throws, the flag keeps its
			// old value.
			midletPaused = false;
		} catch (Exception e) {
			ExceptionHandler
					.handleException(
							e,
							"MobSE -> startApp, maybe this is the unhandledException!");
		}
	}

	/**
	 * Runs before startMIDlet so ScreenFactory has this MIDlet before the first screen switch.
	 */
	private void initialize() {
		// Global screen references
		ScreenFactory.getInstance().init(this);
	}

	/**
	 * Starts the MIDlet, in this case shows the splash screen and initializes
	 * the WaitCanvas.
	 */
	public void startMIDlet() {
		// Set up the current Display for the MIDlet, and set
		// the current screen to the splash screen.
		ScreenFactory.getInstance().switchToDisplayable(
				MopsiSplashScreen.getInstance());
		// initialize in background
		WaitCanvas.getInstance();
	}

	/**
	 * Resumes the MIDlet. At the moment resume actually just reloads the
	 * current screen.
	 * */
	public void resumeMIDlet() {
		try {
			Debugger.log("resumeMIDlet");
			// Setting the current screen again redisplays it after the pause.
			ScreenFactory
					.getInstance()
					.setCurrentScreen(ScreenFactory.getInstance().getCurrentScreen());
		} catch (Exception e) {
			ExceptionHandler
					.handleException(
							e,
							"MobSE -> resume, maybe this is the unhandledException!");
		}
	}
}
