/*
 * Shared screen manager for the MIDlet: it holds the MIDlet, the screen it last switched to, and a
 * table mapping each screen to the screen shown before it, so back navigation can walk that chain.
 * switchDisplayable records the predecessor, deactivates the outgoing MopsiScreen and activates
 * the incoming one; switchToPreviousDisplayable reads the table in reverse. init must run first,
 * since every Display lookup goes through the stored MIDlet. The alert helpers fill the shared
 * MopsiAlert or MopsiConfirmAlert and show it, and destroyApp decides between exiting at once and
 * asking for confirmation.
 */
package fi.weldania.mopsi.ui;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.ThreadPool;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

public class ScreenFactory {

	// singleton instance
	protected static ScreenFactory instance;

	/**
	 * Creates the instance through the protected constructor on first call; later calls return
	 * that same object, or whatever the copying constructor installed in its place.
	 */
	public static ScreenFactory getInstance() {
		if (instance == null) {
			instance = new ScreenFactory();
		}
		return instance;
	}

	// reference to the parent MIDlet
	protected MIDlet parentMidlet;

	// Hashtable of current item => previous item
	// to maintain a screen hierarchy
	protected Hashtable previousDisplayables = new Hashtable();

	/**
	 * Set by setNewVersion and carried over by copyFrom; it is only read back through
	 * hasNewVersion.
	 */
	protected boolean hasNewVersion = false;
	
	/**
	 * Updated only by the two switch methods; setCurrentScreen bypasses it, so it can lag the
	 * Display until switchDisplayable re-reads the Display.
	 */
	private Displayable currentDisplayable;
	
	private WaitScreenListener waitScreenListener;
	
	protected ScreenFactory() {
		Debugger.log("ScreenFactory constructor");
	}

	/**
	 * The effect lands on the shared instance, not on the object being built, which keeps its
	 * default fields: base becomes the instance when none exists, a fresh instance is made when
	 * both are null, and otherwise base's fields are copied into the existing instance.
	 */
	public ScreenFactory(ScreenFactory base) {
		// if instance is null, then all fields are not 	
		// initalized an need to be filled completly
		if (instance == null) {
			Debugger.log("ScreenFactory constructor instance is null");
			if (base != null) {
				// it is not important that instance is null,
				// but base is not!
				Debugger.log("ScreenFactory constructor instance is null and base is null");
				instance = base;
			} else {
				// both instance and base are null - call getInstance;
				Debugger.log("ScreenFactory constructor instance is null and base is not null");
				instance = getInstance();
			}
		} else {
			// instance exists => update the fields with base!
			Debugger.log("ScreenFactory constructor copy from base");
			instance.copyFrom(base);
		}
	}

	/**
	 * Fields are assigned by reference, so afterwards both objects share one history Hashtable and
	 * one listener; a null base leaves everything unchanged.
	 */
	public void copyFrom(ScreenFactory base) {
		if (base != null) {
			parentMidlet = base.parentMidlet;
			hasNewVersion = base.hasNewVersion;
			waitScreenListener = base.waitScreenListener;
			previousDisplayables = base.previousDisplayables;
			currentDisplayable = base.currentDisplayable;
		}
	}

	
	/**
	 * Exit the MIDlet.
	 */
	public void exitMIDlet() {
		Debugger.setOn(false);
		switchDisplayable(null, null);
		((MobSE)parentMidlet).destroyApp(true);
		// Runs after the MIDlet's own destroyApp cleanup, telling the platform the MIDlet is
		// finished.
		parentMidlet.notifyDestroyed();
	}

	public synchronized Displayable getCurrentScreen()  { 
		return currentDisplayable;
	}
	public Display getDisplay() {
		// Throws if init has not supplied the MIDlet yet.
		return Display.getDisplay(parentMidlet);
	}
	public int getDisplayColor(int color) { 
		return  getDisplay().getColor(color);
	}
	public MIDlet getMIDlet(){
		return parentMidlet; 
	}
	public long getStartTime(){
		return MobSE.startTime;
	}

	/**
	 * Returns null both when the attribute is absent and when reading it throws; the exception is
	 * logged, not rethrown.
	 */
	public String getVersion() {
		String version=null;
		try {
			version = parentMidlet.getAppProperty("MIDlet-Version");
			if (version != null)
				Debugger.log("Version " + version);
			else
				Debugger.log("Version not available");
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex, "getVersion");
		}
		return version;
	}

	public WaitScreenListener getWaitScreenListener(){
		Debugger.log("get waitScreenListener "+waitScreenListener+" from "+getInstance());
		return waitScreenListener;	
	}

	public boolean hasNewVersion() {
		return this.hasNewVersion;
	}
	public void init(MIDlet parentMidlet) {
		this.parentMidlet = parentMidlet;
	}
	/**
	 * Checks the tracked screen, not the Display, so it reflects the last switch made through this
	 * class.
	 */
	public synchronized boolean isWaiting() {
		if (currentDisplayable instanceof WaitScreenListener) {
			return true;
		} else {
			return false;
		}
	}

	public void setCurrentItem(Item i) {
		Display disp = getDisplay();
		disp.setCurrentItem(i);
	}
	/**
	 * Shows d without updating currentDisplayable or the history and without deactivating the old
	 * screen. A ModalAlert is swapped for its recorded predecessor, which is null when none was
	 * recorded.
	 */
	public void setCurrentScreen (Displayable d) {
		// a modal alert is replaced by the screen it was shown over
		if (d instanceof ModalAlert){

			d = (Displayable)previousDisplayables.get(d);
		}

		if (null != d && d instanceof MopsiScreen) {
			((MopsiScreen)d).screenActivated();
		}
		Display disp = getDisplay();
		disp.setCurrent(d);
	}
	
	public void setNewVersion(boolean hasNewVersion) {
		this.hasNewVersion = hasNewVersion;
	}
	
	public void setWaitScreenListener(WaitScreenListener waitScreen){
		this.waitScreenListener = waitScreen;
		Debugger.log("set waitScreenListener "+waitScreenListener+" from "+getInstance());
	}
	
	/**
	 * Every alert helper reuses the single MopsiAlert, so each call overwrites the previous label,
	 * text and timeout.
	 */
	public void showAlert(String label, String info, int timeout) {
		MopsiAlert.getInstance().setAlert(label, info, AlertType.INFO, timeout);
		setCurrentScreen(MopsiAlert.getInstance());
	}

	/**
	 * Same as showAlert, but also sets the alert's go-back flag before showing it.
	 */
	public void showAlertAndBack(String label, String info, int timeout) {
		MopsiAlert.getInstance().setAlert(label, info, AlertType.INFO, timeout);
		MopsiAlert.getInstance().setGoBack(true);
		setCurrentScreen(MopsiAlert.getInstance());
	}

	public void showAlert(String label, String info, int timeout, Displayable parentScreen) {
		MopsiAlert.getInstance().setAlert(label, info, AlertType.INFO, timeout, parentScreen);
		setCurrentScreen(MopsiAlert.getInstance());
	}

	/**
	 * The sound is set before delegating so it is in place when the alert is shown.
	 */
	public void showSoundAlert(String label, String info, int timeout, String soundFile) {
		MopsiAlert.getInstance().setSound(soundFile);
		showAlert(label,info,timeout);
	}

	public void showSoundAlert(String label, String info, int timeout, Displayable parent, String soundFile) {
		MopsiAlert.getInstance().setSound(soundFile);
		showAlert(label, info, timeout,parent);

	}
	
	/**
	 * Unlike the plain alerts, this goes through switchDisplayable, so the confirm alert gets a
	 * history entry and the outgoing screen is deactivated.
	 */
	public void showConfirmAlert(String label, String info, CommandListener listener) {
		MopsiConfirmAlert alert = MopsiConfirmAlert.getInstance(); 
		alert.setAlert(label, info, listener);
		switchToDisplayable(alert);
	}

	/**
	 * A null next screen does nothing. Example: A is shown, then wait screen W: W→A is recorded.
	 * Switching from W to B finds W is a wait screen whose predecessor is A, so B→A is stored and
	 * going back from B skips W. When next is already current, neither deactivation nor history
	 * changes happen, but screenActivated is still called.
	 */
	public synchronized void switchDisplayable(Alert alert, Displayable nextDisplayable) {

		if(nextDisplayable==null)
			return;

		Display display = getDisplay();

		// Re-read from the Display because setCurrentScreen or the platform may have changed the
		// screen without touching the field.
		currentDisplayable = display.getCurrent();

		if(currentDisplayable!=nextDisplayable)	{
			Debugger.log("switchDisplayable current "+currentDisplayable); 

			if(currentDisplayable instanceof MopsiScreen) {
				((MopsiScreen)currentDisplayable).screenDeActivated();
				Debugger.log("screenDeActivated current "+currentDisplayable); 
			} else {
				Debugger.log("Not Mopsi screen "+currentDisplayable); 
			}

			// alerts and wait screens are not remembered as previous screens
			if (currentDisplayable != null) {
				if ((nextDisplayable != null)
						&& (!(currentDisplayable instanceof Alert))
						&& (!(currentDisplayable instanceof WaitScreenListener))) {
					previousDisplayables.put(nextDisplayable,currentDisplayable); 
				} else {

					// we'll check for a special case here
					if (previousDisplayables.get(currentDisplayable) != null) {
						if (currentDisplayable instanceof Alert
								|| currentDisplayable instanceof WaitScreenListener) {
							// if it's an alert or wait screen, inherit the screen it was shown over
							// unless that is the next screen itself, which keeps its own predecessor
							if (nextDisplayable != previousDisplayables.get(currentDisplayable)) {
							previousDisplayables.put(nextDisplayable,
									previousDisplayables
											.get(currentDisplayable));
							}
						}
					}
				}
			}
		} 

		// Updated before the Display call so getCurrentScreen and isWaiting already see the new
		// screen.
		currentDisplayable = nextDisplayable;

		if (null == alert) {
			display.setCurrent(nextDisplayable);
			Debugger.log("Set current "+nextDisplayable); 
		} else {
			// The alert is shown first and next appears when it is dismissed; next is tracked as
			// current meanwhile.
			display.setCurrent(alert, nextDisplayable);
			Debugger.log("Set current "+nextDisplayable); 
			
		}
		
		if(nextDisplayable instanceof MopsiScreen) {
			((MopsiScreen)nextDisplayable).screenActivated();
			Debugger.log("screenActivated current "+nextDisplayable); 
		}
	}

	public void switchToDisplayable(Displayable nextDisplayable) {
		Debugger.log("Switch to "+nextDisplayable); 
		switchDisplayable(null, nextDisplayable);
	}
	/**
	 * Uses the tracked field rather than the Display. One wait screen and then one modal alert are
	 * stepped over. The table is never trimmed, so repeated calls walk further back: with B→A and
	 * C→B, going back from C reaches B, then A. If no predecessor exists, nothing changes.
	 */
	public synchronized void switchToPreviousDisplayable() { 

		Display display = getDisplay();

		if (currentDisplayable != null) {

			Debugger.log("switchToPreviousDisplayable current "+currentDisplayable); 
			
			Displayable nextDisplayable = (Displayable) previousDisplayables.get(currentDisplayable);
			Debugger.log("switchToPreviousDisplayable next "+nextDisplayable); 
	
			if (nextDisplayable instanceof WaitScreenListener) {
				nextDisplayable = (Displayable) previousDisplayables.get(nextDisplayable);
			}
			if (nextDisplayable instanceof ModalAlert) {
				nextDisplayable = (Displayable) previousDisplayables.get(nextDisplayable);
			}

			if (nextDisplayable != null) {
				
				if(currentDisplayable instanceof MopsiScreen) {
					((MopsiScreen)currentDisplayable).screenDeActivated();
					Debugger.log("screenDeActivated current "+currentDisplayable); 
				}

				
				currentDisplayable = nextDisplayable;
				display.setCurrent(nextDisplayable);
				Debugger.log("switchToPreviousDisplayable Set current "+nextDisplayable); 
								
				if(nextDisplayable instanceof MopsiScreen) {
					((MopsiScreen)nextDisplayable).screenActivated();
					Debugger.log("screenActivated current "+nextDisplayable); 
				}
			}	
		}
	}
	
	
	/**
	 * Before quiting the MIDlet,
	 * The user is asked if really wants to quit.
	 */
	public void destroyApp(CommandListener commandListener) {
		// Settings are saved, when enabled, before any confirmation, so they are written even if
		// the user then cancels. Exit is immediate only with no critical-data tasks queued and
		// tracking off; otherwise finishing the exit is left to commandListener.
		Debugger.log("RunningThreads: TasksSize:"+	ThreadPool.getInstance().getCritialDataTasksSize());
		
		// if user wants settings to be saved when the MIDlet is closed, save settings to record store.
		if (SettingsStore.getInstance().getSettingsApp().isSaveOnExit()) 
			SettingsStore.getInstance().getSettingsApp().saveToSettingsRecord();
		
		// if there are still some jobs waiting, confirm if the user really wants to exit. 
		if (ThreadPool.getInstance().getCritialDataTasksSize() != 0) {
			// And if those jobs are about photo uploading
			if (ThreadPool.getInstance().getImageTask() != 0) {
				// A nonzero photo-upload count takes priority and is shown in the message.
				showConfirmAlert("Quit applicaton?",""+ThreadPool.getInstance().getImageTask()+" photos are still uploading.",commandListener);
			} else { 
				showConfirmAlert("Quit applicaton?",	"Some jobs are still waiting for handling.",	commandListener);
			}
		} else if (Controller.getInstance().getTrackingController().isTracking()) { 
			showConfirmAlert("Quit applicaton?",	"Tracking is still running.",	commandListener);
		} else {
			exitMIDlet();
		}
	}

}
