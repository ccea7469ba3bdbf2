/*
 * Shows the search controller's current results as one shared list screen, one entry per result
 * with its name, its distance from the GPS controller's current coordinates and its marker image.
 * The list is rebuilt from the controller whenever the screen is activated or the result listener
 * callback fires. Selecting an entry, or choosing Details, stores the selected index in the search
 * controller and opens the result details screen. Back goes to the services screen.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.data.Result;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ResultListener;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.Debugger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;

public class ResultsListScreen extends List implements MopsiScreen,
        CommandListener, ItemCommandListener, ResultListener {

    private static final String TITLE = "Search Results";
    /**
     * Shared instance created by the first getInstance call and dropped by reset, so the next call
     * builds a new list with new commands.
     */
    private static ResultsListScreen instance;
    
    private javax.microedition.lcdui.Command itemCommandDetails;
    private Command backCommand;

    /**
     * Get an instance of this screen
     */
    public static ResultsListScreen getInstance() {
        if (instance == null) {
            instance = new ResultsListScreen();
        }
        return instance;
    }

    /**
     * Create a results list
     *
     */
    private ResultsListScreen() {
        // IMPLICIT makes a plain selection fire List.SELECT_COMMAND, which commandAction handles
        // the same way as Details.
        super(TITLE, List.IMPLICIT);
        this.addCommand(getItemCommandDetails());
        this.addCommand(getBackCommand());
        this.setCommandListener(this);
        this.setFitPolicy(List.TEXT_WRAP_DEFAULT);
    }

    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 1);
        }
        return backCommand;
    }

    private javax.microedition.lcdui.Command getItemCommandDetails() {
        if (itemCommandDetails == null) {
            itemCommandDetails = new javax.microedition.lcdui.Command("Details",
                    javax.microedition.lcdui.Command.ITEM, 2);
        }
        return itemCommandDetails;
    }

    /**
     * Reset this screen
     */
    public static void reset() {
        if (instance != null) {
            instance.deleteAll();
        }
        instance = null;
    }

    /**
     * Method that is called when after switching to this screen.
     */
    public void screenActivated() {
        populateList();
    }

    /**
     * Method that is called before switching to another screen.
     */
    public void screenDeActivated() {
    }

    /**
     * Respond to commands
     */
    public void commandAction(final javax.microedition.lcdui.Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND || command == itemCommandDetails) {
            listAction();
            // When there are no results the list can still hold one placeholder row, so the index
            // is passed on only when the controller really has results; otherwise selecting does
            // nothing.
            if (Controller.getInstance().getSearchController().getSearchResults().size() > 0) {
                Controller.getInstance().getSearchController().setSelectedResult(getSelectedIndex());
                ScreenFactory.getInstance().switchToDisplayable(ResultDetailsScreen.getInstance());
            }
        } else if (command == backCommand) {
            ScreenFactory.getInstance().switchDisplayable(null, MopsiServicesScreen.getInstance());
        } else if (command == Alert.DISMISS_COMMAND) {
            Debugger.log("ResultListScreen DISMISS_COMMAND");
            // After an alert is dismissed, this list is made the current screen again.
            ScreenFactory.getInstance().setCurrentScreen(this);
        }
    }

    /**
     * Respond to item commands
     */
    public void commandAction(javax.microedition.lcdui.Command command, Item item) {
    }

    /**
     * Called when user selects a result
     *
     */
    public void listAction() {
        String selected = this.getString(this.getSelectedIndex());
    }

    /**
     * Updates the lists
     *
     */
    public void populateList() {
        // The old selection is read before deleteAll so it can be restored; an empty list reports
        // -1, which becomes 0.
        int selectedIndex = getSelectedIndex();
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        this.deleteAll();

        // Each result becomes a two-line entry: its name, a line break, then its distance from the
        // current GPS coordinates, with the result's marker as the image.
        for (int i = 0; i < Controller.getInstance().getSearchController().getSearchResults().size(); i++) {
            final Result res =
                    (Result) Controller.getInstance().getSearchController().getSearchResults().elementAt(i);
            this.append(res.getName() + "\n" +
                    res.getDistance(Controller.getInstance().getGpsController().getCurrentCoordinates()),
                    res.getMarker());
        }
        if (this.size() > 0) {
            // An index past the new end wraps around: old index 7 with 5 new entries selects entry
            // 2.
            selectedIndex = selectedIndex % this.size();
            this.setSelectedIndex(selectedIndex, true);
        } else {
            // With no results, one row without an image is shown; its text depends on whether a
            // search is still running.
            if (Controller.getInstance().getSearchController().isSearching()) {
                this.append("Waiting for results...", null);
            } else {
                this.append("No results found", null);
            }
        }
    }

    /**
     * Title for this screen
     */
    public String getDefaultTitle() {
        return TITLE;
    }

    /**
     * Refresh the list when new results are received
     */
    public void resultsAppended() {
        // Rebuilds the whole list and keeps the selected position in the same way as populateList.
        populateList();
    }
}
