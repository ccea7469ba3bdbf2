/*
 * Shows a pick list of positions: a fixed position first, then the last GPS location, then up to
 * 10 stored locations read from a circular history. The list is cleared and rebuilt each time the
 * screen is activated. Selecting an entry, through the list's select action or through OK, passes
 * its list index to the GPS controller's setRecentCoord and returns to the previous screen. Stored
 * locations without an address ask the data controller to look one up before they are appended.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.graphics.PictureCache;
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
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;

public class RecentLocationsListScreen extends List implements MopsiScreen, CommandListener, ItemCommandListener {

    private static final String TITLE = "Recent locations";

    private static RecentLocationsListScreen instance = null;

    private Command itemCommandOk;

    private Command backCommand = null;

    public static RecentLocationsListScreen getInstance() {

        if (instance == null) {
            instance = new RecentLocationsListScreen();
        }
        return instance;
    }

    private RecentLocationsListScreen() {
        // IMPLICIT means picking an entry fires List.SELECT_COMMAND, which is handled in
        // commandAction.
        super(TITLE, List.IMPLICIT);
        addCommand(getItemCommandOk());
        addCommand(getBackCommand());

        setCommandListener(this);

        setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
    }

    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 1);
        }
        return backCommand;
    }

    private Command getItemCommandOk() {
        if (itemCommandOk == null) {
            itemCommandOk = new Command("OK", Command.ITEM, 2);
        }
        return itemCommandOk;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Called when the screen is shown.
     */
    public void screenActivated() {
        this.deleteAll();
        populateList();
    }

    /**
     * Called when the screen is hidden.
     */
    public void screenDeActivated() {
    }

    public void commandAction(Command command, Displayable arg1) {
        if (command == List.SELECT_COMMAND) {
            listAction();
            // The raw list index is handed over: 0 is the fixed position, 1 the last GPS location,
            // and 2 onward the history entries in the order they were appended.
            Controller.getInstance().getGpsController().setRecentCoord(this.getSelectedIndex());

            ScreenFactory.getInstance().switchToPreviousDisplayable();
        } else if (command == backCommand) {
            ScreenFactory.getInstance().switchToPreviousDisplayable();
        } else if (command == itemCommandOk) {
            Controller.getInstance().getGpsController().setRecentCoord(this.getSelectedIndex());

            ScreenFactory.getInstance().switchToPreviousDisplayable();
        } else if (command == Alert.DISMISS_COMMAND) {
            // Returned from alert
            Debugger.log("RecentLocationsScreen DISMISS_COMMAND");
            ScreenFactory.getInstance().setCurrentScreen(this);
        }
    }

    public void commandAction(Command c, Item item) {
    }

    public void listAction() {
        String timestamp = this.getString(this.getSelectedIndex());
    }

    /**
     * Based on the stored locations, populate this list
     */
    private void populateList() {

        int i, idx = -1;

        try {
            this.deleteAll(); // Clear list   

            Image icon = PictureCache.get("icon");
            Image icon32 = PictureCache.get("place");
            // The fixed position is built anew on each rebuild, with timestamp -1 and its own
            // address text. It is shown with the place icon at index 0.
            PositionPacket fixedPos = new PositionPacket(62.5980945, 29.74447833);
            fixedPos.setTimestamp(-1);
            fixedPos.setAddress("Fixed: Science Park");
            this.append(fixedPos.toShortString(), icon32);
            this.append(SettingsStore.getInstance().getSettingsApp().getLastGpsLocation().toShortString(), icon);

            // The location history is a circular list of 10 entries
            int locationsMaxSize = 10;
            int lastLocation = SettingsStore.getInstance().getSettingsApp().getLastLocation();
            Vector lastLocations = SettingsStore.getInstance().getSettingsApp().getLastLocations();
            PositionPacket position;

            for (i = locationsMaxSize; i > 0; i--) { // Go to the earliest
                // Uses the same slot order as the keyword list, starting at lastLocation, stepping
                // back and wrapping at 10. With lastLocation 3 the slots are 3, 2, 1, 0, 9, ...,
                // 4. Slots beyond the vector's size are skipped.
                idx = (i + lastLocation) % locationsMaxSize; // go in the circular list order
                // The per-entry try means one failing entry is reported while the rest are still
                // listed.
                try {
                    // Make sure the location exists
                    if (lastLocations.size() > idx) {
                        if (lastLocations.elementAt(idx) != null) {

                            position = (PositionPacket) lastLocations.elementAt(idx);

                            // An empty address or the literal text "null" counts as missing, so a
                            // lookup is requested for that position. The entry is appended right
                            // away with whatever toShortString returns at this point.
                            if (position.getAddress().length() == 0 || position.getAddress().compareTo("null") == 0) {
                                Controller.getInstance().getDataController().retrieveAddress(position);
                            }

                            this.append(position.toShortString(), icon);
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(e, "populateLocations idx" + lastLocations + lastLocations.elementAt(idx));
                }
            }

        } catch (Exception e) {
            ExceptionHandler.handleException(e, "populateLocations");
        }
        // Preselects the first entry, the fixed position.
        this.setSelectedIndex(0, true);
    }

    public String getDefaultTitle() {
        return TITLE;
    }
}
