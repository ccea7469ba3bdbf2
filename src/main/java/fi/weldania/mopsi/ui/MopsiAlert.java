package fi.weldania.mopsi.ui;

import fi.weldania.mopsi.controllers.Controller;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * This class is a Alert component.
 * Alert screens give feedbak messages to the user, e.g., "Location Updated".
 * 
 */
public class MopsiAlert extends Alert implements MopsiScreen, CommandListener {

	/** Singleton instance */
	private static MopsiAlert instance = null;
	// Ok button
	private Command okCommand;
	/** next screen to be set after dismissing the alert */
	private Displayable nextScreen = null;

	// whether to play the sound
	private boolean playSound = false;

	// name of the file to be played
	private String soundFile = "";
	
	/**
	 * When set, dismissing goes to the previous displayable and clears the flag; it takes priority
	 * over nextScreen.
	 */
	private boolean goBack = false;

	/**
	 * Returns the singleton instance of this class.
	 * 
	 * @return MopsiAlert
	 */
	public static MopsiAlert getInstance() {
		// Created on first call; the constructor is public, so separate instances can still exist.
		if (instance == null) {
			instance = new MopsiAlert();
		}
		return instance;
	}

	/**
	 * Default constructor. Initializes OK Command.
	 */
	public MopsiAlert() {
		super("");
		setCommandListener(this);
		addCommand(getOkCommand());
	}

	private Command getOkCommand() {
		if (okCommand == null) {
			okCommand = new Command("Ok", Command.OK, 0);
		}
		return okCommand;
	}

	/**
	 * Method sets message string and type of the Alert
	 * 
	 * @param title
	 *            Title of the alert
	 * @param text
	 *            Text of the alert
	 * @param type
	 *            AlertType
	 * @param timeout
	 *            Time of the alert as milliseconds
	 */
	public void setAlert(String title, String text, AlertType type, int timeout) {
		setTitle(title);
		this.setString(text);
		this.setTimeout(timeout);
		this.setType(type);
		// Clears any earlier nextScreen; goBack is not reset here.
		this.nextScreen = null;
	}

	/**
	 * Plays the sound set with setSound(), if any, when the alert is shown.
	 */
	public void screenActivated() {
		// Plays a sound if needed
		if (playSound && soundFile.length() > 0) {
			// Plays once per setSound call; the flag is cleared so reactivation stays silent.
			Controller.getInstance().getDataController().playSound(soundFile);
			playSound = false;
		}
	}

	public void screenDeActivated() {
		
	}
	/**
	 * An implementation of CommandListener. CommandActions are directed here.
	 * Goes back to the previous screen if requested; otherwise invokes the
	 * nextScreen attribute if defined, or the calling screen.
	 * 
	 * @param c
	 * @param d
	 * @see CommandListener
	 */
	public void commandAction(Command c, Displayable d) {
		// With this listener set, a timed-out alert reports DISMISS_COMMAND here, so timeouts
		// navigate the same way as Ok.
		if (c == okCommand || c == Alert.DISMISS_COMMAND) {
			if(goBack){
				goBack=false;
				ScreenFactory.getInstance().switchToPreviousDisplayable();
			}else if (nextScreen != null) {
				ScreenFactory.getInstance().setCurrentScreen(nextScreen);
			} else {
				// Without goBack or nextScreen, ScreenFactory's current screen is set again to
				// leave the alert.
				ScreenFactory.getInstance().setCurrentScreen(
						ScreenFactory.getInstance().getCurrentScreen());
			}
		}
	}

	/**
	 * Applies to the next dismissal only, because commandAction clears it.
	 */
	public void setGoBack(boolean backDefault){
		goBack=backDefault;
	}
	
	/**
	 * Method sets message string, type and next Screen attribute.
	 * 
	 * @param title
	 *            Title of the alert
	 * @param text
	 *            Text of the alert
	 * @param type
	 *            AlertType
	 * @param timeout
	 *            Time of the alert as milliseconds
	 * @param nextScreen
	 *            The passed Displayable will be set to appear right after
	 *            Alert.
	 */
	public void setAlert(String title, String text, AlertType type,
			int timeout, Displayable nextScreen) {
		setAlert(title, text, type, timeout);
		// Assigned after setAlert, which sets nextScreen to null.
		this.nextScreen = nextScreen;
	}

	/**
	 * Method enables rendering of sound when MopsiAlert is started.
	 * @param filename
	 */
	public void setSound(String filename) {
		// With an empty filename playSound stays true but nothing plays.
		this.soundFile = filename;
		playSound = true;
	}
}
