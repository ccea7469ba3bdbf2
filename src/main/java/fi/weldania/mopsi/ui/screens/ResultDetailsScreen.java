/*
 * Shows the result currently selected in the search controller as a form that is rebuilt on every
 * activation. The result's color string picks the layout: red results get a web link item, green
 * results a 5-to-1 rating choice, and yellow results a photo, a plus/minus rating choice and a
 * User info command on the source item. Form items and commands are built once on first use and
 * reused across rebuilds, so updateData resets or removes per-type settings such as item commands
 * and choice entries. Item commands lead to the browser, the map screen in result navigation mode
 * or the author's user info, and rating changes are sent through the data controller.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.controllers.DataController;
import fi.weldania.mopsi.data.Result;
import fi.weldania.mopsi.data.UserInfo;
import fi.weldania.mopsi.maps.osmtilemap.OsmTileMapCustomItem;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiChoiceGroup;
import fi.weldania.mopsi.ui.items.MopsiImageItemWait;
import fi.weldania.mopsi.ui.items.MopsiStringItem;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Shows details of the selected result.
 *
 */
public class ResultDetailsScreen extends Form implements MopsiScreen, CommandListener, ItemCommandListener, ItemStateListener {

    private static final String TITLE = "Details";
    private static ResultDetailsScreen instance = null;
    /**
     * Form-level command that returns to the results list.
     */
    private Command backCommand = null;

    /**
     * Item commands: Open link on the web item, Navigate on the address item, and User info on the
     * source item for photo results. commandAction(Command, Item) tells them apart by identity.
     */
    private Command backCommandLink = null;
    private Command backCommandNavigate = null;
    private Command backCommandInfo = null;

    private MopsiStringItem stringItemTitle;

    private MopsiStringItem stringItemAddress;

    private MopsiStringItem stringItemSource;

    private MopsiStringItem stringItemUrl;

    /**
     * Photo holder, placed after the title only for yellow results.
     */
    private MopsiImageItemWait imageItemResult;

    private OsmTileMapCustomItem osmTileMapItem;

    /**
     * Rating choice whose entries are replaced in updateData for each result type.
     */
    private MopsiChoiceGroup choiceGroupRating;

    public static ResultDetailsScreen getInstance() {

        if (instance == null) {
            instance = new ResultDetailsScreen();
        }
        return instance;
    }

    private ResultDetailsScreen() {
        super(TITLE);
        addCommand(getBackCommand());

        setCommandListener(this);
        // Rating changes made by the user reach itemStateChanged through this listener.
        setItemStateListener(this);
    }

    private MopsiStringItem getStringItemAddress() {
        if (stringItemAddress == null) {
            // The address item has Navigate as its default command, so activating the address
            // opens the map.
            stringItemAddress = new MopsiStringItem("Address", "", this);
            stringItemAddress.addCommand(getBackCommandNavigate());
            stringItemAddress.setDefaultCommand(getBackCommandNavigate());
            stringItemAddress.setItemCommandListener(this);
            stringItemAddress.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        }
        return stringItemAddress;
    }

    private MopsiChoiceGroup getChoiceGroupRating() {
        if (choiceGroupRating == null) {
            choiceGroupRating = new MopsiChoiceGroup("Rating", ChoiceGroup.POPUP, this);
        }
        return choiceGroupRating;
    }

    private MopsiStringItem getStringItemSource() {
        if (stringItemSource == null) {
            stringItemSource = new MopsiStringItem("Source", "", this);
            stringItemSource.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            stringItemSource.setItemCommandListener(this);
        }
        return stringItemSource;
    }

    private MopsiStringItem getStringItemUrl() {
        if (stringItemUrl == null) {
            stringItemUrl = new MopsiStringItem("Web", "Go to webpage", this);
            stringItemUrl.addCommand(getBackCommandLink());
            stringItemUrl.setDefaultCommand(getBackCommandLink());
            stringItemUrl.setItemCommandListener(this);
            stringItemUrl.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        }
        return stringItemUrl;
    }

    private MopsiStringItem getStringItemTitle() {
        if (stringItemTitle == null) {
            stringItemTitle = new MopsiStringItem("Title", "", this);
            stringItemTitle.setItemCommandListener(this);
            stringItemTitle.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            stringItemTitle.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        }
        return stringItemTitle;
    }

    private Command getBackCommandLink() {
        if (backCommandLink == null) {
            backCommandLink = new Command("Open link", Command.OK, 1);
        }
        return backCommandLink;
    }

    private Command getBackCommandInfo() {
        if (backCommandInfo == null) {
            backCommandInfo = new Command("User info", Command.OK, 1);
        }
        return backCommandInfo;
    }

    private Command getBackCommandNavigate() {
        if (backCommandNavigate == null) {
            backCommandNavigate = new Command("Navigate", Command.OK, 1);
        }
        return backCommandNavigate;
    }

    private MopsiImageItemWait getImageItemResult() {
        if (imageItemResult == null) {
            imageItemResult = new MopsiImageItemWait("", "", Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER, ScreenFactory.getInstance().getDisplay(), this);
        }
        return imageItemResult;
    }

    private OsmTileMapCustomItem getOsmTileMapItem() {
        if (osmTileMapItem == null) {
            // The side length is the shorter form dimension minus 50. On a 240 x 320 form, size =
            // -50 + 240 = 190, giving a 190 x 190 map item.
            int size = -50;
            if (getWidth() < this.getHeight()) {
                size = size + getWidth();
            } else {
                size = size + this.getHeight();
            }

            osmTileMapItem = new OsmTileMapCustomItem("", size, size);
            osmTileMapItem.setLayout(Item.LAYOUT_CENTER);

        }
        return osmTileMapItem;
    }

    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 1);
        }
        return backCommand;
    }

    /**
     * Dropping the instance means the next getInstance rebuilds the form and every lazily created
     * item and command.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Called when the screen is shown.
     */
    public void screenActivated() {
        updateData();
    }

    /**
     * Called when the screen is hidden.
     */
    public void screenDeActivated() {
    }

    public void updateData() {
        Result result = Controller.getInstance().getSearchController().getSelectedResult();

        // Rebuilds the layout in this order: title, image (photo results only), address, source,
        // and the web link (web results) or rating (database and photo results).
        this.deleteAll();
        this.append(getStringItemTitle());

        if (result.getColor().compareTo("yellow") == 0) {
            this.append(getImageItemResult());
        }

        this.append(getStringItemAddress());
        this.append(getStringItemSource());

        getStringItemTitle().setText(result.getName());

        // The title item is created with the label Title. Clearing the label shows the name alone
        // in large bold text.
        getStringItemTitle().setLabel("");

        // Distance is measured from the GPS controller's current coordinates and shown in
        // parentheses after the address.
        getStringItemAddress().setText(result.getAddress()
                + " (" + result.getDistance(Controller.getInstance().getGpsController().getCurrentCoordinates()) + ")");

        // Update elements according to the result type
        if (result.getColor().compareTo("red") == 0) {  // Web search result
            this.setTitle("Mopsi Result");
            getStringItemSource().setLabel("Source");
            getStringItemSource().setText("Web Search");
            // The source item is shared between result types, so a User info command left by an
            // earlier photo result is removed here.
            getStringItemSource().removeCommand(this.getBackCommandInfo());
            this.append(getStringItemUrl());
        } else if (result.getColor().compareTo("green") == 0) {  // Database result
            // Entries are cleared first because the same choice group may still hold the photo
            // options. Index 0, none, is preselected, and in MIDP a programmatic selection does
            // not call itemStateChanged, so opening the screen sends no rating.
            getChoiceGroupRating().deleteAll();
            getChoiceGroupRating().append("none", null);
            getChoiceGroupRating().append("5", null);
            getChoiceGroupRating().append("4", null);
            getChoiceGroupRating().append("3", null);
            getChoiceGroupRating().append("2", null);
            getChoiceGroupRating().append("1", null);
            getChoiceGroupRating().setSelectedIndex(0, true);
            this.append(getChoiceGroupRating());

            this.setTitle("Database Result");
            getStringItemSource().setLabel("Keywords");
            getStringItemSource().setText(result.getKeywords());
            getStringItemSource().removeCommand(this.getBackCommandInfo());
        } else if (result.getColor().compareTo("yellow") == 0) {  // Photo Result

            getChoiceGroupRating().deleteAll();
            getChoiceGroupRating().append("none", null);
            // Photo ratings offer only + and -, which itemStateChanged maps to 1 and -1.
            getChoiceGroupRating().append("+", null);
            getChoiceGroupRating().append("-", null);
            getChoiceGroupRating().setSelectedIndex(0, true);
            this.append(getChoiceGroupRating());

            this.setTitle("Photo Result");
            getStringItemSource().setLabel("Source");
            getStringItemSource().setText(result.getAuthor() + ", " + result.getDate());
            // In MIDP, adding a command an item already has does nothing, so repeated photo
            // results do not stack the command.
            getStringItemSource().addCommand(getBackCommandInfo());
            getStringItemSource().setDefaultCommand(getBackCommandInfo());

            // Load the image if it is not available yet
            if (result.getImage() == null) {
                getImageItemResult().setImage(null);
                getImageItemResult().setMessage("Loading image");
                // Requests an image (width - 10) wide with a 4:3 ratio: a 240-wide form asks for
                // 230 x 172, because 3*230/4 = 172 with integer division. The image item, now
                // showing Loading image, goes along with the request.
                Controller.getInstance().getDataController().getResultImage(result, this.getWidth() -10,  3*(this.getWidth() -10)/4 , getImageItemResult());
            } else {
                // A result that already holds its image is shown directly, without another
                // request.
                getImageItemResult().setImage(result.getImage());
            }
        }
    }

    public void commandAction(Command command, Displayable arg1) {
        if (command == backCommand) {
            // Back goes to the results list rather than to the previous displayable.
            ScreenFactory.getInstance().switchToDisplayable(ResultsListScreen.getInstance());
        } else if (command == Alert.DISMISS_COMMAND) {
            // Returned from alert
            Debugger.log("ResultDetailsScreen DISMISS_COMMAND");

            // When an alert is dismissed, this form is made the current screen again.
            ScreenFactory.getInstance().setCurrentScreen(this);
        }
    }

    public void commandAction(Command c, Item item) {
        if (c == backCommandLink) {
            try {
                // Asks the platform to open the selected result's link. A
                // ConnectionNotFoundException from platformRequest is reported through the
                // exception handler.
                ScreenFactory.getInstance().getMIDlet().platformRequest(Controller.getInstance().getSearchController().getSelectedResult().getLink());
            } catch (ConnectionNotFoundException e) {
                ExceptionHandler.handleException(e, "Platform request");
            }
        } else if (c == backCommandNavigate) {

            // The mode is set before the switch, so the map screen already has it when it becomes
            // current.
            MapScreen.getInstance().setResultNavigateMode();

            ScreenFactory.getInstance().switchToDisplayable(MapScreen.getInstance());
        } else if (c == backCommandInfo) {
            Result result = Controller.getInstance().getSearchController().getSelectedResult();

            UserInfo loggedUser = Controller.getInstance().getDataController().getUserInfo();
            UserInfo info = null;
            // Compares the photo's author with the logged-in user's username. On a match the data
            // controller's own user info is used; otherwise the friends controller looks the
            // author up by name.
            if (result.getAuthor().compareTo(loggedUser.getUsername()) == 0) { // show info of the logged user

                info = DataController.getInstance().getUserInfo();
            } else {
                info = Controller.getInstance().getFriendsController().getUserInfo(result.getAuthor());
            }

            // A null lookup ends in an error alert instead of opening the user info screen.
            if (info != null) {
                Controller.getInstance().getFriendsController().setSelectedUser(info);
                ScreenFactory.getInstance().switchToDisplayable(UserInfoScreen.getInstance());
            } else {
                ScreenFactory.getInstance().showAlert("Error", "User info not available", Constants.LONG_ALERT);
            }
        }
    }

    public String getDefaultTitle() {
        return TITLE;
    }

    public void itemStateChanged(Item item) {
        // Reacts to rating choice changes; the result's color decides how the picked entry becomes
        // a rating.
        if (item instanceof MopsiChoiceGroup) {
            Result result = Controller.getInstance().getSearchController().getSelectedResult();

            if (result.getColor().compareTo("green") == 0) {

                // Index 0 is none, so nothing is sent until a numbered entry is picked. For
                // example, index 2 holds "4" and sends rating 4 with the result id.
                if (getChoiceGroupRating().getSelectedIndex() > 0) {

                    int rating = 0;
                    try {
                        rating = Integer.parseInt(getChoiceGroupRating().getString(getChoiceGroupRating().getSelectedIndex()));
                    } catch (Exception e) {
                        // A label that does not parse as a number sends nothing.
                        return;
                    }


                    Controller.getInstance().getDataController().addServiceRating(rating, result.getId());
                }
            }

            if (result.getColor().compareTo("yellow") == 0) {

                if (getChoiceGroupRating().getSelectedIndex() > 0) {

                    int rating = 0;
                    // + maps to 1 and - to -1; any other label leaves 0.
                    if (getChoiceGroupRating().getString(getChoiceGroupRating().getSelectedIndex()).compareTo("+") == 0) {
                        rating = 1;
                    } else if (getChoiceGroupRating().getString(getChoiceGroupRating().getSelectedIndex()).compareTo("-") == 0) {
                        rating = -1;
                    }

                    Controller.getInstance().getDataController().addPhotoRating(rating, result.getId());
                }
            }
        }
    }
}
