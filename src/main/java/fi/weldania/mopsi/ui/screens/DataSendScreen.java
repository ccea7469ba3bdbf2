/*
 * A single shared form that shows a title line and a progress line while a photo upload runs. The
 * sending code sets the title with setTitleText and the progress with setStatusText. startTimer
 * then schedules a DataSendTimerTask, which after SWITCH_DELAY milliseconds calls switchView to
 * cancel the timer and go to the data collection screen. The status text is also kept in a field,
 * so it can still be read after reset() has dropped the shared instance.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiStringItem;
import fi.weldania.mopsi.util.Debugger;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

/**
 * Screen for displaying text while sending data to server
 */
public class DataSendScreen extends Form implements MopsiScreen, CommandListener,
        ItemCommandListener {

    private static final String TITLE = "Photo sending";
    public static final String TITLE_PUBLISH = "Sending photo to server and external services:";
    public static final String TITLE_NOT_PUBLISH = "Sending photo to server:";
    /**
     * Built lazily by getInstance; reset() sets it back to null so that the next getInstance
     * builds a fresh form.
     */
    private static DataSendScreen instance = null;
    /**
     * The delay in milliseconds before startTimer's task switches away; at 5000 that is five
     * seconds. It is public and not final, so other code can change it before calling startTimer.
     */
    public static int SWITCH_DELAY = 5000;
    private Timer dataSendTimer;
    private DataSendTimerTask dataSendTimerTask;
    private javax.microedition.lcdui.Command backCommand;
    private MopsiStringItem stringItemDataSendStatus;
    private MopsiStringItem stringItemDataSendTitle;
    private String dataSendText;

    public static DataSendScreen getInstance() {
        if (instance == null) {
            instance = new DataSendScreen();
        }
        return instance;
    }

    private DataSendScreen() {
        super(TITLE);
        // The title item goes at index 0 and the status item at index 1. The status item's
        // LAYOUT_NEWLINE_BEFORE puts it on its own row under the title.
        insert(0, getStringItemDataSendTitle());
        insert(1, getStringItemDataSendStatus());
        this.addCommand(getBackCommand());
        this.setCommandListener(this);

    }

    public static void reset() {
        instance = null;
    }

    private javax.microedition.lcdui.Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new javax.microedition.lcdui.Command("Back", javax.microedition.lcdui.Command.BACK, 0);
        }
        return backCommand;
    }

    private javax.microedition.lcdui.StringItem getStringItemDataSendStatus() {
        if (stringItemDataSendStatus == null) {
            stringItemDataSendStatus = new MopsiStringItem("The progress:", 
					"", 
					Item.PLAIN, 
					this);
            
            stringItemDataSendStatus.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return stringItemDataSendStatus;
    }

    /**
     * Returns an initiliazed instance of the title item.
     * 
     * @return the initiliazed component instance
     */
    private StringItem getStringItemDataSendTitle() {
        if (stringItemDataSendTitle == null) {
            // Starts with the same text as TITLE_NOT_PUBLISH until setTitleText replaces it.
            stringItemDataSendTitle = new MopsiStringItem("", 
					"Sending photo to server:", 
					Item.PLAIN, 
					this);
            stringItemDataSendTitle.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        }
        return stringItemDataSendTitle;
    }

    /**
     * Sets the title text for the screen
     * 
     * @param title
     *            The new text for the title label
     */
    public void setTitleText(String title) {
        getStringItemDataSendTitle().setText(title);
    }

    /**
     * Sets the text for the status label
     * 
     * @param string
     *            The text of the status label to be set
     */
    public void setStatusText(String string) {
        // The item is updated only while a shared instance exists. dataSendText is stored either
        // way, so getStatusText can still answer after reset().
        if (instance != null) {
            getStringItemDataSendStatus().setText(string);
        }
        dataSendText = string;
    }

    /**
     * Reads the item's text while a shared instance exists, and otherwise returns the last text
     * passed to setStatusText.
     */
    public String getStatusText() {
        if (instance != null) {
            return getStringItemDataSendStatus().getText();
        }
        return dataSendText;
    }

    public StringItem getStringItem() {
        if (instance != null) {
            // Reads the field of the shared instance, not of this object, and returns null after
            // reset().
            return instance.stringItemDataSendStatus;
        } else {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * javax.microedition.lcdui.CommandListener#commandAction(javax.microedition
     * .lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            // switch to data collection screen
            ScreenFactory.getInstance().switchToDisplayable(DataCollectionScreen.getInstance());
        } else if (command == Alert.DISMISS_COMMAND) {
            // An alert shown over this form was dismissed, so this form is made the current screen
            // again.
            Debugger.log("DataSendScreen DISMISS_COMMAND");
            ScreenFactory.getInstance().setCurrentScreen(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * javax.microedition.lcdui.ItemCommandListener#commandAction(javax.microedition
     * .lcdui.Command, javax.microedition.lcdui.Item)
     */
    public void commandAction(Command command, Item item) {
    }

    public void screenActivated() {
    }

    public void screenDeActivated() {
        // Clears the progress line when the form leaves the display, so the next upload does not
        // start with stale text.
        setStatusText("");
    }

    public void switchView() {
        // Cancels the Timer created by the latest startTimer call, which also stops that timer's
        // thread. startTimer must have run first, because dataSendTimer is only assigned there.
        dataSendTimer.cancel();
        ScreenFactory.getInstance().switchToDisplayable(DataCollectionScreen.getInstance());
    }

    public void startTimer() {
        // Each call makes a new Timer and replaces the field. Only the newest timer can be
        // cancelled later by switchView.
        dataSendTimer = new Timer();
        dataSendTimerTask = new DataSendTimerTask(this);
        dataSendTimer.schedule(dataSendTimerTask, SWITCH_DELAY);
    }

	public String getDefaultTitle() {
		return TITLE;
	}
}
