/*
 * The main menu, an implicit List whose rows are partly fixed and partly driven by login state.
 * When logged out it shows a "Login" row. When logged in it has "Friends" at index 2 and a final
 * "User: name" row that carries the user's icon. Selections are routed by row text, so the labels
 * appended here and the checks in listAction have to stay in step. The menu registers itself as
 * the data controller's user info listener, and it is also the listener of the user info object,
 * which delivers the icon to refreshOnUserIconReceived. Exiting saves the last GPS position if it
 * was updated during this run, and confirming the exit stops tracking first.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.controllers.FriendsController;
import fi.weldania.mopsi.data.UserInfoChangedListener;
import fi.weldania.mopsi.data.UserPositionInfo;
import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.MobSE;
import fi.weldania.mopsi.ui.MopsiConfirmAlert;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.ImageUtil;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;

public class MainMenuListScreen extends List implements MopsiScreen, CommandListener, ItemCommandListener, UserInfoChangedListener {

    /**
     * The game ticker is attached only when the single instance is first created.
     */
    private static MainMenuListScreen instance = null;
    private Command selectCommand;
    private Image imageDC;
    private Image imageAbout;
    private Image imageSrc;
    private Image userPic = null;

    public static MainMenuListScreen getInstance() {
        if (instance == null) {
            instance = new MainMenuListScreen();
            instance.setTicker(MopsiForm.getGameTicker());
        }
        return instance;
    }

    private MainMenuListScreen() {
        // The same title is returned by getDefaultTitle.
        super("MobSE " + ScreenFactory.getInstance().getVersion(), Choice.IMPLICIT);
        addCommand(getSelectCommand());
        addCommand(exitCommand);
        setCommandListener(this);
        setFitPolicy(Choice.TEXT_WRAP_DEFAULT);

        append("MOPSI Services", PictureCache.get("mopsi32"));
        append("Data Collection", PictureCache.get("camera"));
        append("Settings", PictureCache.get("settings"));
        append("About", PictureCache.get("about"));
        // "Login" is appended by default; loginStatusChanged below replaces it when a user is
        // already logged in.
        append("Login", PictureCache.get("login"));
        Controller.getInstance().getDataController().setUserInfoListener(this);
        // A login that ended before the menu existed told no listener, so the rows follow it here.
        loginStatusChanged();
    }

    private Command getSelectCommand() {
        if (selectCommand == null) {
            selectCommand = new Command("Select", Command.OK, 0);
        }
        return selectCommand;
    }

    private Image getImageSrc() {
        // Loaded on first use. If loading fails the error goes to ExceptionHandler, null is
        // returned and the field stays null, so the next call tries again.
        if (imageSrc == null) {
            try {
                imageSrc = Image.createImage("/fi/weldania/mopsi/graphics/src.png");
            } catch (IOException e) {
                ExceptionHandler.handleException(e, "getImage");
            }
        }
        return imageSrc;
    }

    private Image getImageDC() {
        if (imageDC == null) {
            try {
                imageDC = Image.createImage("/fi/weldania/mopsi/graphics/dc.png");
            } catch (IOException e) {
                ExceptionHandler.handleException(e, "getImage");
            }
        }
        return imageDC;
    }

    private Image getImageAbout() {
        if (imageAbout == null) {
            try {
                imageAbout = Image.createImage("/fi/weldania/mopsi/graphics/about.png");
            } catch (IOException e) {
                ExceptionHandler.handleException(e, "getImage");
            }
        }
        return imageAbout;
    }

    public static void reset() {
        instance = null;
    }

    public void screenActivated() {
        Debugger.log("Main menu activated");
        // The menu registers again on every activation, so it follows whichever user info object
        // the data controller holds now.
        Controller.getInstance().getDataController().getUserInfo().setUserInfoChangedListener(this);
        Image image = Controller.getInstance().getDataController().getUserInfo().getUserOnlineImage();
        // The user row is rebuilt only when logged in and no thumbnail exists yet; a null image
        // gives a row without an icon.
        if (Controller.getInstance().getDataController().getUserID() != Constants.NOT_LOGGED && userPic == null) {
            refreshOnUserIconReceived(image);
        }
    }

    public void screenDeActivated() {
        Debugger.log("Main menu deactivated");
    }

    public void commandAction(Command command, Displayable d) {
        if (command == List.SELECT_COMMAND || command == selectCommand) {
            listAction();
        } else if (command == exitCommand) {
            // remember the last position if it was updated during this run
            if (Controller.getInstance().getGpsController().getCurrentCoordinates().getTimestamp() > MobSE.startTime) {
                SettingsStore.getInstance().getSettingsApp().setLastGpsLocation(Controller.getInstance().getGpsController().getCurrentCoordinates());
                SettingsStore.getInstance().getSettingsApp().saveToSettingsRecord();
                // Polls every 100 ms until the save finishes, blocking the command thread, so that
                // destroyApp runs only after the record is written.
                while (SettingsStore.getInstance().getSettingsApp().isSaving()) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            }
            ScreenFactory.getInstance().destroyApp(this);

        } else if (command == Alert.DISMISS_COMMAND) {
            Debugger.log("MainMenuListScreen DISMISS_COMMAND");
            ScreenFactory.getInstance().setCurrentScreen(this);
        } else if (command == MopsiConfirmAlert.YES) {
            // confirm exit
            // if tracking is running, stop it first
            if (Controller.getInstance().getTrackingController().isTracking()) {
                boolean routePublish = false;
                // A route-publish setting of 0 means the route is published; any other value stops
                // tracking without publishing.
                if (SettingsStore.getInstance().getSettingsDataCollection().getRoutePublish() == 0) {
                    routePublish = true;
                }
                Controller.getInstance().getTrackingController().stopTracking(routePublish);
            }
            ScreenFactory.getInstance().exitMIDlet();
        } else if (command == MopsiConfirmAlert.NO) {
            // Declining the exit confirmation returns to this menu.
            ScreenFactory.getInstance().setCurrentScreen(this);
        }
    }

    public void commandAction(Command c, Item item) {
    }

    public void listAction() {
        // Rows are matched by their label; prefix checks are used because the user row carries the
        // name after "User: ", and "Log" matches the "Login" row.
        String selectedString = this.getString(this.getSelectedIndex());
        if (selectedString != null) {
            if (selectedString.equals("MOPSI Services")) {
                ScreenFactory.getInstance().switchToDisplayable(MopsiServicesScreen.getInstance());
            } else if (selectedString.equals("Data Collection")) {
                ScreenFactory.getInstance().switchToDisplayable(DataCollectionScreen.getInstance());
            } else if (selectedString.equals("Settings")) {
                ScreenFactory.getInstance().switchDisplayable(null, SettingsListScreen.getInstance());
            } else if (selectedString.equals("About")) {
                ScreenFactory.getInstance().switchToDisplayable(AboutScreen.getInstance());
            } else if (selectedString.startsWith("Log")) {
                ScreenFactory.getInstance().switchToDisplayable(UserLoginScreen.getInstance());
            } else if (selectedString.startsWith("User")) {
                // The logged-in user's own info is made the selected user before UserInfoScreen is
                // shown.
                FriendsController.getInstance().setSelectedUser(Controller.getInstance().getDataController().getUserInfo());
                ScreenFactory.getInstance().switchToDisplayable(UserInfoScreen.getInstance());
            } else if (selectedString.startsWith("Friends")) {
                ScreenFactory.getInstance().switchToDisplayable(FriendsListScreen.getInstance());
            }
        }
    }

    public String getDefaultTitle() {
        return "MobSE " + ScreenFactory.getInstance().getVersion();
    }

    /**
     * The user's icon and a login or logout change the rows from different threads; the rows
     * are changed by one of them at a time.
     */
    public synchronized void refreshOnUserIconReceived(final Image image) {
        if (image != null) {
            // Any received icon is scaled to 32x32 for the row; null clears it.
            userPic = ImageUtil.createThumbnail(image, 32, 32);
        } else {
            userPic = null;
        }
        // The existing user row is removed and a new one appended, so the user row stays last and
        // carries the new icon.
        for (int i = 0; i < size(); i++) {
            if (this.getString(i).startsWith("User")) {
                this.delete(i);
            }
        }
        this.append("User: " + SettingsStore.getInstance().getSettingsUser().getUsername(), userPic);
    }

    public void refreshOnUserDataChanged(UserPositionInfo position) {
        // Nothing to do here...
    }

    public void refresh() {
    }

    public void userLocationChanged() {
    }

    public synchronized void loginStatusChanged() {
        // Backwards, so deleting a row does not skip the one after it.
        for (int i = size() - 1; i >= 0; i--) {
            // Every row that depends on login state is removed before the set for the current
            // state is added.
            if (this.getString(i).startsWith("Login") || this.getString(i).startsWith("User") || this.getString(i).startsWith("Friends")) {
                this.delete(i);
            }
        }
        // Logged in from the initial rows gives MOPSI Services, Data Collection, Friends,
        // Settings, About, then "User: name".
        if (Controller.getInstance().getDataController().getUserID() != Constants.NOT_LOGGED) {
            // The menu listens on the new user info at once, so the icon fetched after a login at
            // start reaches the user row without the menu being shown again.
            Controller.getInstance().getDataController().getUserInfo().setUserInfoChangedListener(this);
            insert(2, "Friends", PictureCache.get("friends"));
            this.append("User: " + SettingsStore.getInstance().getSettingsUser().getUsername(), userPic);
        } else {
            this.append("Login", PictureCache.get("login"));
            // Clearing the thumbnail lets screenActivated build the icon again after the next
            // login, since it acts only while userPic is null.
            userPic = null;
        }
    }

    /**
     * Online status changes leave the menu rows as they are.
     */
    public void onlineStatusChanged(boolean online) {
    }
}
