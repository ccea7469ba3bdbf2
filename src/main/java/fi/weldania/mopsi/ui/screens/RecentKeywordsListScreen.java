/*
 * Shows a pick list of earlier search keywords as one shared screen. Each activation clears the
 * list and rebuilds it from the stored keyword history, then adds the online keywords, dropping
 * repeats; deactivation empties it again. Choosing Ok passes the marked keyword to the search
 * controller and returns to the previous screen, while Back returns without changing anything.
 * reset drops the shared instance so the next getInstance builds a fresh one.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;

public class RecentKeywordsListScreen extends List implements MopsiScreen, CommandListener, ItemCommandListener {

    private static final String TITLE = "Recent Keywords";

    /**
     * Shared instance, created on the first getInstance call; reset sets it back to null.
     */
    private static RecentKeywordsListScreen instance = null;

    private Command okCommand = null;

    private Command backCommand = null;

    public static RecentKeywordsListScreen getInstance() {

        if (instance == null) {
            instance = new RecentKeywordsListScreen();
        }
        return instance;
    }

    private RecentKeywordsListScreen() {
        // EXCLUSIVE keeps a single entry marked, which the Ok branch reads through
        // getSelectedIndex.
        super(TITLE, List.EXCLUSIVE);
        addCommand(getOkCommand());
        addCommand(getBackCommand());

        setCommandListener(this);
        setSelectCommand(getOkCommand());

        setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
    }

    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 1);
        }
        return backCommand;
    }

    private Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("Ok", Command.OK, 0);
        }
        return okCommand;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Called when the screen is shown.
     */
    public void screenActivated() {
        populateList();
    }

    /**
     * Called when the screen is hidden.
     */
    public void screenDeActivated() {

        this.deleteAll();
    }

    public void commandAction(Command command, Displayable arg1) {

        if (command == List.SELECT_COMMAND) {
            listAction();
        } else if (command == backCommand) {
            ScreenFactory.getInstance().switchToPreviousDisplayable();
        } else if (command == okCommand) {
            // getSelectedIndex is -1 on an empty list, so the keyword is only set when an entry is
            // marked. The screen is left either way.
            if (this.getSelectedIndex() >= 0) {
                try {
                    String keyword = this.getString(this.getSelectedIndex());
                    Controller.getInstance().getSearchController().setKeyword(keyword);
                } catch (Exception e) {
                    ExceptionHandler.handleException(e, "setKeyword: ");
                }
            }
            ScreenFactory.getInstance().switchToPreviousDisplayable();
        } else if (command == Alert.DISMISS_COMMAND) {
            // Returned from alert
            Debugger.log("RecentKeywordsScreen DISMISS_COMMAND");
            // When an alert is dismissed, this list is made the current screen again.
            ScreenFactory.getInstance().setCurrentScreen(this);
        }
    }

    public void commandAction(Command c, Item item) {
    }

    public void listAction() {
        String keyword = this.getString(this.getSelectedIndex());
    }

    /**
     * Based on the search list, populate this list
     */
    private void populateList() {
        String keyword;
        Vector keywords = new Vector();

        int i, idx = -1;

        try {
            this.deleteAll(); // Clear list 

            // The keyword history is a circular list of 10 entries
            for (i = 10; i > 0; i--) { // Go to the earliest

                // Visits slots starting at the getLastKeyword slot and stepping back one per pass,
                // wrapping at 10. With getLastKeyword 3 the order is 3, 2, 1, 0, 9, 8, ..., 4. The
                // added 10 keeps the left operand of % non-negative, because Java's % returns a
                // negative result for a negative operand.
                idx = (i + SettingsStore.getInstance().getSettingsSearch().getLastKeyword() + 10) % 10; // go in the circular list order

                // Make sure there are keywords
                if (SettingsStore.getInstance().getSettingsSearch().getLastKeywords().size() > idx) {

                    if (SettingsStore.getInstance().getSettingsSearch().getLastKeywords().elementAt(idx) != null) {

                        keyword = SettingsStore.getInstance().getSettingsSearch().getLastKeywords().elementAt(idx).toString();

                        // Vector.contains compares with equals, so only the first occurrence of a
                        // keyword in visiting order is kept.
                        if (keywords.contains(keyword) == false) {
                            keywords.addElement(keyword);
                        }

                    }

                }
            }

            // Online keywords come after the history and are added only when they are not already
            // listed.
            for (i = 0; i < SettingsStore.getInstance().getSettingsSearch().getOnlineKeywords().size(); i++) {

                keyword = SettingsStore.getInstance().getSettingsSearch().getOnlineKeywords().elementAt(i).toString();

                if (keywords.contains(keyword) == false) {
                    keywords.addElement(keyword);
                }
            }



        } catch (Exception e) {
            ExceptionHandler.handleException(e, "isKeywordEmpty  idx = " + idx + " lastKeywords size: " + SettingsStore.getInstance().getSettingsSearch().getLastKeywords().size());
        }

        // Appending sits outside the try, so keywords gathered before a failure are still shown.
        for (i = 0; i < keywords.size(); i++) {
            this.append(keywords.elementAt(i).toString(), null);
        }

    }

    public String getDefaultTitle() {
        return TITLE;
    }
}
