/*
 * Shows the top-level settings menu as an implicit list of five labelled entries with icons, and
 * opens the matching settings screen when an entry is chosen. A single lazily created instance is
 * shared, and reset drops it so the next getInstance builds a fresh list with a new ticker.
 * Selection arrives either as the list's own select command or as the Select soft key, and both
 * paths run listAction. listAction identifies the entry by its label text, so the labels appended
 * in populateList and the strings tested in listAction must stay in step.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.Debugger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;

/**
 * Main setting screen.
 */
public class SettingsListScreen extends List implements MopsiScreen,
        CommandListener, ItemCommandListener {

    private static final String TITLE = "Settings";
    private Command backCommand;
    private Command okCommand;
    /**
     * Shared by every caller of getInstance until reset sets it back to null, after which the next
     * call builds a new list.
     */
    private static SettingsListScreen instance = null;

    public static SettingsListScreen getInstance() {
        if (instance == null) {
            instance = new SettingsListScreen();
            // The ticker is attached only when the instance is first built, not on later
            // getInstance calls.
            instance.setTicker(MopsiForm.getGameTicker());
        }
        return instance;
    }

    private SettingsListScreen() {
        // IMPLICIT makes a press on an entry fire List.SELECT_COMMAND to the listener set below.
        super(TITLE, List.IMPLICIT);
        addCommand(getBackCommand());
        addCommand(getOkCommand());
        setCommandListener(this);
        setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
        populateList();
    }

    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 0);
        }
        return backCommand;
    }

    private Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("Select", Command.OK, 0);
        }
        return okCommand;
    }

    public static void reset() {
        instance = null;
    }

    public void screenActivated() {
        Debugger.log("Main menu activated");
        // Rebuilds the entries only if the list has been emptied, otherwise the current entries
        // and selection are left as they are.
        if (size() == 0) {
            instance.populateList();
        }
    }

    public void screenDeActivated() {
        Debugger.log("Main menu deactivated");
    }

    public void commandAction(Command command, Item item) {
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND) {
            listAction();
        } else if (command == okCommand) {
            listAction();
        } else if (command == backCommand) {
            ScreenFactory.getInstance().switchToPreviousDisplayable();
        } else if (command == Alert.DISMISS_COMMAND) {
            Debugger.log("SettingsListScreen DISMISS_COMMAND");
            ScreenFactory.getInstance().setCurrentScreen(this);
        }
    }

    public void listAction() {
        // The label of the selected entry decides the target screen; a label that matches none of
        // the branches below does nothing.
        String select = getString(getSelectedIndex());
        if (select != null) {
            if (select.equals("Advanced")) {
                ScreenFactory.getInstance().switchToDisplayable(
                        SettingsAdvancedScreen.getInstance());
            } else if (select.equals("Data Collection")) {
                ScreenFactory.getInstance().switchToDisplayable(
                        SettingsDataScreen.getInstance());
            } else if (select.equals("Camera")) {
                ScreenFactory.getInstance().switchToDisplayable(
                        SettingsCameraScreen.getInstance());
            } else if (select.startsWith("User")) {
                ScreenFactory.getInstance().switchToDisplayable(
                        SettingsUserScreen.getInstance());
            } else if (select.startsWith("MOPSI Services")) {
                ScreenFactory.getInstance().switchToDisplayable(
                        SettingsSearchScreen.getInstance());
            }
        }
    }

    private void populateList() {
        // Clearing first keeps a repeated call from doubling the five entries.
        deleteAll();
        append("User", PictureCache.get("user_set"));
        append("Data Collection", PictureCache.get("dc_set"));
        append("Camera", PictureCache.get("camera_set"));
        append("Advanced", PictureCache.get("adv_set"));
        append("MOPSI Services", PictureCache.get("mopsi32"));
    }
}
