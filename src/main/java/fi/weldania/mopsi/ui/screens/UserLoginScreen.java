/*
 * Collects a username and password and hands them to the data controller to log in or register,
 * with a "Remember me" checkbox whose value goes along with them. The single form is built once
 * with its items in fixed order. Every item command is routed to the form-level handler, so the
 * text fields and both links act through one switch. On each activation, stored settings refill
 * the fields, a user who is already logged in is sent straight back, and a remembered user is
 * logged in automatically while the first-time flag is set. reset drops the instance so that the
 * next getInstance builds a fresh form.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiChoiceGroup;
import fi.weldania.mopsi.ui.items.MopsiStringItem;
import fi.weldania.mopsi.ui.items.MopsiTextField;
import fi.weldania.mopsi.util.Debugger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * This class represents user login screen.
 */
public class UserLoginScreen extends Form implements MopsiScreen, CommandListener,
        ItemCommandListener {

  // static final resource strings
  private static final String TITLE = "Log in";
  private static final String REMEMBER_USER = "Remember me";
  private static final String SIGN_IN = "Log in";
  private static final String REGISTER_NEW = "Register as new user";
  // screens single instance
  private static UserLoginScreen instance;
  // commands and controls
  private Command okCommandRegister;
  private Command okCommandLogin;
  private Command backCommand;
  private MopsiStringItem stringItemRegister;
  private MopsiTextField textFieldPassword;
  private MopsiTextField textFieldUserName;
  private MopsiChoiceGroup choiceGroupRememberUser;
  private MopsiStringItem stringItemLogin;
  private Spacer spacerLogin1;
  private Spacer spacerLogin;
  private MopsiStringItem stringItemLoginResponse;
  // other variables
  public String loginResponseText;

  /**
   * Returns single instance of the login screen
   *
   * @return An instance
   */
  public static UserLoginScreen getInstance() {
    if (instance == null) {
      instance = new UserLoginScreen();
    }
    return instance;
  }

  /**
   * Private constructor
   */
  private UserLoginScreen() {
    super(TITLE);
    // The append order sets the on-screen order: username, password, checkbox, login link, spacer,
    // register link, spacer, then the response line.
    this.append(getTextFieldUserName());
    this.append(getTextFieldPassword());
    this.append(getChoiceGroupRememberUser());

    this.append(getStringItemLogin());
    this.append(getSpacerLogin());
    this.append(getStringItemRegister());
    this.append(getSpacerLogin1());
    this.append(getStringItemLoginResponse());

    this.addCommand(getBackCommand());
    this.setCommandListener(this);
  }

  private Command getOkCommandRegister() {
    if (okCommandRegister == null) {
      okCommandRegister = new Command("Register", Command.OK, 1);
    }
    return okCommandRegister;
  }

  private Command getOkCommandLogin() {
    if (okCommandLogin == null) {
      okCommandLogin = new Command("Login", Command.OK, 2);
    }
    return okCommandLogin;
  }

  private Command getBackCommand() {
    if (backCommand == null) {
      backCommand = new Command("Back", Command.BACK, 1);
    }
    return backCommand;
  }

  /**
   * Refreshes the form state.
   */
  public void refreshState() {
    // This copies the public loginResponseText into the response line. If the text is null, the
    // item shows nothing.
    if (instance != null) {
      getStringItemLoginResponse().setText(loginResponseText);
    }
  }

  /**
   * Reset instance
   */
  public static void reset() {
    // After this, the next getInstance builds a new form and rereads the remember setting for the
    // checkbox. Anything still holding the old form keeps using it.
    instance = null;
  }

  /**
   * Set status text displayed on screen
   *
   * @param text text to display
   */
  public void setStatusText(String text) {
    // The status shows in both the form title and the response line below the links.
    setTitle(text);
    getStringItemLoginResponse().setText(text);
  }

  private TextField getTextFieldUserName() {
    if (textFieldUserName == null) {
      // The username field takes at most 32 characters, and Login is its default command, so
      // selecting the field submits the form.
      textFieldUserName = new MopsiTextField("Username:", "", 32, Item.PLAIN, this);
      textFieldUserName.addCommand(getOkCommandLogin());
      textFieldUserName.setDefaultCommand(getOkCommandLogin());
      textFieldUserName.setItemCommandListener(this);
    }
    return textFieldUserName;
  }

  private TextField getTextFieldPassword() {
    if (textFieldPassword == null) {
      // The password field is masked and limited to 20 characters.
      textFieldPassword = new MopsiTextField("Password:", "", 20, TextField.PASSWORD, this);
      textFieldPassword.addCommand(getOkCommandLogin());
      textFieldPassword.setDefaultCommand(getOkCommandLogin());
      textFieldPassword.setItemCommandListener(this);
    }
    return textFieldPassword;
  }

  private ChoiceGroup getChoiceGroupRememberUser() {
    if (choiceGroupRememberUser == null) {
      choiceGroupRememberUser = new MopsiChoiceGroup("", Choice.MULTIPLE, this);
      choiceGroupRememberUser.append(REMEMBER_USER, null);
      // The flags array clears the single entry, then it is ticked from the stored remember
      // setting.
      choiceGroupRememberUser.setSelectedFlags(new boolean[1]);
      choiceGroupRememberUser.setSelectedIndex(0, SettingsStore.getInstance().getSettingsUser().isRememberUser());
    }
    return choiceGroupRememberUser;
  }

  private StringItem getStringItemLogin() {
    if (stringItemLogin == null) {
      stringItemLogin = new MopsiStringItem(" ", SIGN_IN, this);
      stringItemLogin.addCommand(getOkCommandLogin());
      stringItemLogin.setDefaultCommand(getOkCommandLogin());
      stringItemLogin.setItemCommandListener(this);
      stringItemLogin.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_LEFT);
      // The width is read from ScreenFactory's current screen at the time this is built, which is
      // during the constructor, not from this form.
      stringItemLogin.setPreferredSize(ScreenFactory.getInstance().getCurrentScreen().getWidth(),
              Font.getFont(Font.FACE_SYSTEM,
              Font.STYLE_PLAIN,
              Font.SIZE_MEDIUM).getHeight());
    }
    return stringItemLogin;
  }

  private StringItem getStringItemRegister() {
    if (stringItemRegister == null) {
      stringItemRegister = new MopsiStringItem(" ", REGISTER_NEW, this);
      stringItemRegister.addCommand(getOkCommandRegister());
      stringItemRegister.setDefaultCommand(getOkCommandRegister());
      stringItemRegister.setItemCommandListener(this);
      stringItemRegister.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_LEFT);
      stringItemRegister.setPreferredSize(ScreenFactory.getInstance().getCurrentScreen().getWidth(),
              Font.getFont(Font.FACE_SYSTEM,
              Font.STYLE_PLAIN,
              Font.SIZE_MEDIUM).getHeight());
    }
    return stringItemRegister;
  }

  private Spacer getSpacerLogin() {
    if (spacerLogin == null) {
      spacerLogin = new Spacer(16, 10);
      spacerLogin.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    }
    return spacerLogin;
  }

  private Spacer getSpacerLogin1() {
    if (spacerLogin1 == null) {
      spacerLogin1 = new Spacer(16, 10);
      spacerLogin1.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    }
    return spacerLogin1;
  }

  private StringItem getStringItemLoginResponse() {
    if (stringItemLoginResponse == null) {
      stringItemLoginResponse = new MopsiStringItem("", "", this);
    }
    return stringItemLoginResponse;
  }

  /**
   * Command actions for this form
   *
   * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
   */
  public void commandAction(Command command, Displayable d) {
    if (command == backCommand) {
      ScreenFactory.getInstance().switchToPreviousDisplayable();
    } else if (command == okCommandLogin) {
      // An alert appears only when the username is empty and the stored settings do not remember
      // the user. Otherwise the login goes through, and the password is never checked here. For
      // example, an empty username with stored remember set to true calls loginUser with an empty
      // name.
      if (textFieldUserName.getString().length() == 0 && !SettingsStore.getInstance().getSettingsUser().isRememberUser()) {
        ScreenFactory.getInstance().showAlert("Login error!", "Enter both username and password!", Alert.FOREVER);
      } else {
        // The username field is read directly because the constructor has already built it. The
        // checkbox state decides whether these credentials are remembered.
        Controller.getInstance().getDataController().loginUser(textFieldUserName.getString(), getTextFieldPassword().getString(), getChoiceGroupRememberUser().isSelected(0));
      }
    } else if (command == okCommandRegister) {
      // Registration needs both fields to be non-empty, whatever the stored settings say.
      if (getTextFieldUserName().getString().length() == 0 || getTextFieldPassword().getString().length() == 0) {
        ScreenFactory.getInstance().showAlert("Registration error!", "Enter both username and password!", Alert.FOREVER);
      } else {
        Controller.getInstance().getDataController().registerUser(textFieldUserName.getString(), getTextFieldPassword().getString(), getChoiceGroupRememberUser().isSelected(0));
      }
    } else if (command == Alert.DISMISS_COMMAND) {
      Debugger.log("UserLoginScreen DISMISS_COMMAND");
      ScreenFactory.getInstance().setCurrentScreen(this);
    }
  }

  /**
   * Item command actions for this form
   *
   * @see javax.microedition.lcdui.ItemCommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Item)
   */
  public void commandAction(Command command, Item item) {
    // Every item command is forwarded, so the Login and Register commands on the fields and links
    // are handled in one place.
    commandAction(command, this);
  }

  /**
   * Handle screen being activated.
   */
  public void screenActivated() {
    setStatusText("");
    // The setting is read once and reused to fill the fields, set the checkbox and decide on the
    // automatic login.
    final boolean isRemember = SettingsStore.getInstance().getSettingsUser().isRememberUser();
    if (isRemember) {
      getTextFieldUserName().setString(SettingsStore.getInstance().getSettingsUser().getUsername());
      getTextFieldPassword().setString(SettingsStore.getInstance().getSettingsUser().getPassword());
    }
    // The checkbox is reset to the stored value on each activation, which discards a tick the user
    // changed but did not submit.
    getChoiceGroupRememberUser().setSelectedIndex(0, isRemember);


    // A user who is already logged in never stays on this form. The fields are filled before this
    // check either way.
    if (Controller.getInstance().getDataController().getUserID() > 0) {
      ScreenFactory.getInstance().switchToPreviousDisplayable();
    } else {
      if (Controller.getInstance().getDataController().isFirstTimeLogin() && isRemember) {
        // The first-time flag is cleared before the login call, so the automatic login in this
        // branch runs only once for each time that flag is set.
        Controller.getInstance().getDataController().setFirstTimeLogin(false);
        Controller.getInstance().getDataController().loginUser(getTextFieldUserName().getString(), getTextFieldPassword().getString(), isRemember);
      }
    }
  }

  /**
   * Handle screen being de-activated
   */
  public void screenDeActivated() {
  }

  /**
   * Returns the default title of this displayable.
   *
   * @see fi.weldania.mopsi.ui.MopsiScreen#getDefaultTitle()
   */
  public String getDefaultTitle() {
    return TITLE;
  }
}
