/*
 * Shows one user's profile on a single shared form whose items are rebuilt on every activation.
 * screenActivated reads the user chosen in FriendsController. For the logged-in user it lists the
 * picture collection, routes and logout links; for anyone else it lists chat, collection and
 * routes, and makes Navigate the profile item's default command. screenDeActivated empties the
 * form, which lets the next activation append the same cached items again. Navigation on the
 * profile item opens the map in user-navigate mode; every other command goes to the form-level
 * handler, where the collection and route links open the image browser on the shown user's
 * galleries.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.controllers.FriendsController;
import fi.weldania.mopsi.data.UserInfo;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiFriendItemCustom;
import fi.weldania.mopsi.ui.items.MopsiStringItem;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ImageUtil;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * This class represents user info form screen, if not the log out button is shown then the user is
 * showing other user's profile.
 */
public class UserInfoScreen extends Form implements MopsiScreen, CommandListener, ItemCommandListener {

  // static final resource strings
  private static final String TITLE = "User information";
  // screens single instance
  private static UserInfoScreen instance;
  // commands and controls
  private Command backCommand;
  private Command backCommandLogOut;
  private Command userSettingsCommand;
  /**
   * Both this and userRouteCommand are labelled "Browse", so the handlers can only tell them apart
   * by object identity.
   */
  private Command userCollectionCommand;
  private Command userRouteCommand;
  private Command userNavigateCommand;
  private Command chatCommand;
  private MopsiStringItem stringItemLogOut;
  private MopsiFriendItemCustom userInfoItem;
  private MopsiStringItem stringItemUserSettings;
  private MopsiStringItem stringItemUserCollection;
  private MopsiStringItem stringItemUserRoute;
  private MopsiStringItem stringItemChat;
  /**
   * Four separate spacers exist because an LCDUI Item can belong to only one form at a time and
   * cannot be appended twice. The own-profile layout uses spacer, spacer2 and spacer4, and the
   * other-user layout uses spacer, spacer3 and spacer2.
   */
  private Spacer spacer;
  private Spacer spacer2;
  private Spacer spacer3;
  private Spacer spacer4;
  private Image emptyThumbnailPicture;

  /**
   * Returns single instance of this class
   *
   * @return An instance
   */
  public static UserInfoScreen getInstance() {
    if (instance == null) {
      instance = new UserInfoScreen();
    }
    return instance;
  }

  /**
   * Private constructor
   */
  private UserInfoScreen() {
    // The constructor adds only Back. All items are appended in screenActivated and removed in
    // screenDeActivated.
    super(TITLE);
    this.addCommand(getBackCommand());
    this.setCommandListener(this);
  }

  private Item getStringItemUserSettings() {
    if (stringItemUserSettings == null) {
      stringItemUserSettings = new MopsiStringItem(" ", "User settings", this);
      stringItemUserSettings.addCommand(getUserSettingsCommand());
      stringItemUserSettings.setDefaultCommand(getUserSettingsCommand());
      stringItemUserSettings.setItemCommandListener(this);
      stringItemUserSettings.setLayout(Item.LAYOUT_LEFT);
      // The preferred width is the form's own width and the height is one line of the medium plain
      // system font, so the link fills a whole row.
      stringItemUserSettings.setPreferredSize(getWidth(), Font.getFont(Font.FACE_SYSTEM,
              Font.STYLE_PLAIN,
              Font.SIZE_MEDIUM).getHeight());
    }
    return stringItemUserSettings;
  }

  private Command getUserSettingsCommand() {
    if (userSettingsCommand == null) {
      userSettingsCommand = new Command("User settings", Command.ITEM, 5);
    }
    return userSettingsCommand;
  }

  private Image getEmptyThumbnailPicture() {
    if (emptyThumbnailPicture == null) {
      emptyThumbnailPicture = ImageUtil.getTextImage("", 50, 50);
    }
    return emptyThumbnailPicture;
  }

  private Command getBackCommandLogOut() {
    if (backCommandLogOut == null) {
      backCommandLogOut = new Command("Log out", Command.ITEM, 10);
    }
    return backCommandLogOut;
  }

  private Command getBackCommand() {
    if (backCommand == null) {
      backCommand = new Command("Back", Command.BACK, 1);
    }
    return backCommand;
  }

  private MopsiFriendItemCustom getUserInfoItem() {
    if (userInfoItem == null) {
      userInfoItem = new MopsiFriendItemCustom();
      userInfoItem.setLayout(Item.LAYOUT_EXPAND);
      // The item's built-in default command is dropped, so selecting the profile does nothing
      // until screenActivated installs Navigate for another user's profile.
      userInfoItem.removeCommand(userInfoItem.getDefaultCommand());
    }
    return userInfoItem;
  }

  private MopsiStringItem getUserCollectionItem() {
    if (stringItemUserCollection == null) {
      stringItemUserCollection = new MopsiStringItem(" ", "Picture Collection", Item.HYPERLINK, this);
      stringItemUserCollection.setLayout(Item.LAYOUT_EXPAND);
      stringItemUserCollection.addCommand(getUserCollectionCommand());
      stringItemUserCollection.setDefaultCommand(getUserCollectionCommand());
      stringItemUserCollection.setItemCommandListener(this);
    }
    return stringItemUserCollection;
  }

  private MopsiStringItem getChatItem() {
    if (stringItemChat == null) {
      stringItemChat = new MopsiStringItem(" ", "Chat", Item.HYPERLINK, this);
      stringItemChat.setLayout(Item.LAYOUT_EXPAND);
      stringItemChat.addCommand(getChatCommand());
      stringItemChat.setDefaultCommand(getChatCommand());
      stringItemChat.setItemCommandListener(this);
    }
    return stringItemChat;
  }

  private MopsiStringItem getUserRouteItem() {
    if (stringItemUserRoute == null) {
      stringItemUserRoute = new MopsiStringItem(" ", "Routes", Item.HYPERLINK, this);
      stringItemUserRoute.setLayout(Item.LAYOUT_EXPAND);
      stringItemUserRoute.addCommand(getUserRouteCommand());
      stringItemUserRoute.setDefaultCommand(getUserRouteCommand());
      stringItemUserRoute.setItemCommandListener(this);
    }
    return stringItemUserRoute;
  }

  private Command getUserCollectionCommand() {
    if (userCollectionCommand == null) {
      userCollectionCommand = new Command("Browse", Command.ITEM, 1);
    }
    return userCollectionCommand;
  }

  private Command getUserRouteCommand() {
    if (userRouteCommand == null) {
      userRouteCommand = new Command("Browse", Command.ITEM, 1);
    }
    return userRouteCommand;
  }

  private Command getChatCommand() {
    if (chatCommand == null) {
      chatCommand = new Command("Chat", Command.ITEM, 1);
    }
    return chatCommand;
  }

  private Command getUserNavigateCommand() {
    if (userNavigateCommand == null) {
      userNavigateCommand = new Command("Navigate", Command.ITEM, 1);
    }
    return userNavigateCommand;
  }

  private StringItem getStringItemLogOut() {
    if (stringItemLogOut == null) {
      stringItemLogOut = new MopsiStringItem(" ", "Logout", Item.HYPERLINK, this);
      stringItemLogOut.addCommand(getBackCommandLogOut());
      stringItemLogOut.setDefaultCommand(getBackCommandLogOut());
      stringItemLogOut.setItemCommandListener(this);
      stringItemLogOut.setLayout(Item.LAYOUT_EXPAND);
    }
    return stringItemLogOut;
  }

  /**
   * Command actions for this form
   *
   * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
   * javax.microedition.lcdui.Displayable)
   */
  public void commandAction(Command command, Displayable d) {
    // Commands are matched by identity against the cached fields, not by label.
    if (command == backCommand) {
      ScreenFactory.getInstance().switchToPreviousDisplayable();
    } else if (command == backCommandLogOut) {
      // The session is logged out before the switch, so the main menu is shown in the logged-out
      // state.
      Controller.getInstance().getDataController().logoutUser();
      ScreenFactory.getInstance().switchToDisplayable(MainMenuListScreen.getInstance());
    } else if (command == Alert.DISMISS_COMMAND) {
      Debugger.log("UserInfoScreen DISMISS_COMMAND");
      ScreenFactory.getInstance().setCurrentScreen(this);
    } else if (command == userCollectionCommand) {
      // userInfoItem holds the user set by the last screenActivated, so the browser gets that
      // user's picture gallery; the route branch below differs only in passing the route gallery.
      ImageBrowserScreen.getInstance().setGallery(userInfoItem.getUserInfo().getGallery());
      ScreenFactory.getInstance().switchToDisplayable(ImageBrowserScreen.getInstance());
    } else if (command == userRouteCommand) {
      ImageBrowserScreen.getInstance().setGallery(userInfoItem.getUserInfo().getRouteGallery());
      ScreenFactory.getInstance().switchToDisplayable(ImageBrowserScreen.getInstance());
    } else if (command == chatCommand) {
      ScreenFactory.getInstance().switchToDisplayable(ChatScreen.getInstance());
    }
  }

  /**
   * Item command actions for this form
   *
   * @see javax.microedition.lcdui.ItemCommandListener#commandAction(javax.microedition.lcdui.Command,
   * javax.microedition.lcdui.Item)
   */
  public void commandAction(Command command, Item item) {
    // Only the profile item's navigation is handled here. Any other item command, such as one from
    // the collection, route, chat or logout links, is passed to the form-level handler with this
    // form as the displayable.
    if (item instanceof MopsiFriendItemCustom) {
      MopsiFriendItemCustom friendItem = (MopsiFriendItemCustom) item;
      // In the other-user layout, screenActivated makes the navigate command the default, so both
      // tests match the same command there.
      if (command == friendItem.getDefaultCommand() || command == userNavigateCommand) {
        MapScreen.getInstance().setUserNavigateMode();
        ScreenFactory.getInstance().switchToDisplayable(MapScreen.getInstance());
      }
    } else {
      commandAction(command, this);
    }
  }

  /**
   * Handle screen being activated.
   */
  public void screenActivated() {
    // With no logged-in user the screen leaves at once and appends nothing, so screenDeActivated
    // has nothing to remove.
    if (Controller.getInstance().getDataController().getUserID() == Constants.NOT_LOGGED) {
      ScreenFactory.getInstance().switchToPreviousDisplayable();
      return;
    }

    UserInfo userinfo = FriendsController.getInstance().getSelectedUser();
    getUserInfoItem().setUserInfo(userinfo);

    // The profile's user ID is compared with the logged-in user's ID. A match selects the
    // own-profile layout with Logout and without Chat or Navigate.
    if (Controller.getInstance().getDataController().getUserInfo().getUserID() == userinfo.getUserID()) {
      // The profile item is reused across activations, so Navigate may still be attached from an
      // earlier visit to another user's profile and must be taken off here.
      getUserInfoItem().removeCommand(getUserNavigateCommand());
      append(getUserInfoItem());
      append(getSpacer());
      append(getUserCollectionItem());
      append(getSpacer2());
      append(getUserRouteItem());
      append(getSpacer4());
      append(getStringItemLogOut());
    } else {
      getUserInfoItem().addCommand(getUserNavigateCommand());
      getUserInfoItem().setDefaultCommand(getUserNavigateCommand());
      getUserInfoItem().setItemCommandListener(this);
      // The profile item takes the user's changes while shown, so the picture appears when it
      // arrives. The friends list links its rows again when it is shown.
      userinfo.setUserInfoChangedListener(getUserInfoItem());
      append(getUserInfoItem());
      append(getSpacer());
      append(getChatItem());
      append(getSpacer3());
      append(getUserCollectionItem());
      append(getSpacer2());
      append(getUserRouteItem());
    }

    // This runs after the user is set and the items are appended, so the profile item redraws with
    // the current user's data.
    getUserInfoItem().refresh();
  }

  /**
   * Handle screen being de-activated
   */
  public void screenDeActivated() {
    // Removing every item frees each one to be appended again on the next activation. Without
    // this, re-appending items the form already holds would throw IllegalStateException.
    this.deleteAll();
  }

  /**
   * Returns the default title of this displayable.
   *
   * @see fi.weldania.mopsi.ui.MopsiScreen#getDefaultTitle()
   */
  public String getDefaultTitle() {
    return TITLE;
  }

  private Spacer getSpacer() {
    if (spacer == null) {
      // The 16 by 10 minimum size gives a gap, and the newline-after layout starts the next link
      // on its own row.
      spacer = new Spacer(16, 10);
      spacer.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    }
    return spacer;
  }

  private Spacer getSpacer3() {
    if (spacer3 == null) {
      spacer3 = new Spacer(16, 10);
      spacer3.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    }
    return spacer3;
  }

  private Spacer getSpacer2() {
    if (spacer2 == null) {
      spacer2 = new Spacer(16, 10);
      spacer2.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    }
    return spacer2;
  }

  private Spacer getSpacer4() {
    if (spacer4 == null) {
      spacer4 = new Spacer(16, 10);
      spacer4.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    }
    return spacer4;
  }
}
