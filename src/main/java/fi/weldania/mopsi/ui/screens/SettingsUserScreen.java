/*
 * Edits the user's account and start-up preferences: user name and password, a remember-user flag,
 * display language, location sharing and the application to start automatically. Activation copies
 * the stored user settings into the form, filling the language list on first use. Save copies the
 * form back into the store, queues a highest-priority pool task that persists the record, and logs
 * the current user out when a logged-in user's name or password was changed. Choice selections are
 * stored as indexes, so the order of entries in each group is part of the stored format.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.connection.threads.AbstractMopsiThread;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.resources.Resources;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiChoiceGroup;
import fi.weldania.mopsi.ui.items.MopsiTextField;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.ThreadPool;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * Allows the user to set user name, password etc...
 */
public class SettingsUserScreen extends MopsiForm implements CommandListener,
        ItemCommandListener {

    private static final String TITLE = "User Settings";
    private Command backCommandSave;
    private Command cancelCommand;
    private MopsiTextField textFieldDUsername;
    private MopsiTextField textFieldDPassword;
    private MopsiChoiceGroup choiceGroupDRememberUserName;
    private MopsiChoiceGroup choiceGroupLanguage;
    private MopsiChoiceGroup choiceGroupDefaultApp;
    private MopsiChoiceGroup choiceGroupFollowed;
    /**
     * Created on first getInstance and reused by every later call.
     */
    private static SettingsUserScreen instance = null;

    public static SettingsUserScreen getInstance() {
        if (instance == null) {
            instance = new SettingsUserScreen();
        }
        return instance;
    }

    private SettingsUserScreen() {
        super(TITLE);
        // Items appear in this order, with the share-location group placed before the autostart
        // group.
        append(getTextFieldDUsername());
        append(getTextFieldDPassword());
        append(getChoiceGroupDRememberUserName());
        append(getChoiceGroupLanguage());
        append(getChoiceGroupFollowed());
        append(getChoiceGroupDefaultApp());
        addCommand(getBackCommandSave());
        addCommand(getCancelCommand());
        setCommandListener(this);
    }

    /**
     * Returns an initiated field: backCommandSave
     */
    private Command getBackCommandSave() {
        if (backCommandSave == null) {
            backCommandSave = new Command("Save", Command.OK, 0);
        }
        return backCommandSave;
    }

    /**
     * Returns an initiated field: cancelCommand
     */
    private Command getCancelCommand() {
        if (cancelCommand == null) {
            cancelCommand = new Command("Cancel", Command.CANCEL, 0);
        }
        return cancelCommand;
    }

    /**
     * Returns an initiated field: textFieldDUsername
     */
    private TextField getTextFieldDUsername() {
        if (textFieldDUsername == null) {
            // Input is limited to 32 characters of any kind.
            textFieldDUsername = new MopsiTextField("Username:", null, 32,
                    TextField.ANY, this);
        }
        return textFieldDUsername;
    }

    /**
     * Returns an initiated field: textFieldDPassword
     */
    private TextField getTextFieldDPassword() {
        if (textFieldDPassword == null) {
            // PASSWORD masks the typed characters, and the same 32-character limit applies.
            textFieldDPassword = new MopsiTextField("Password:", null, 32,
                    TextField.PASSWORD, this);
        }
        return textFieldDPassword;
    }

    /**
     * Returns an initiated field: choiceGroupDRememberUserName
     */
    private ChoiceGroup getChoiceGroupDRememberUserName() {
        if (choiceGroupDRememberUserName == null) {
            // A multiple-choice group with a single entry, used as a checkbox whose state becomes
            // the remember-user flag.
            choiceGroupDRememberUserName = new MopsiChoiceGroup(
                    "Data collection", Choice.MULTIPLE, this);
            choiceGroupDRememberUserName.append("Remember user name", null);
            // A fresh one-element boolean array is all false, so the box starts unchecked until
            // getSettings loads the stored value.
            choiceGroupDRememberUserName.setSelectedFlags(new boolean[1]);
        }
        return choiceGroupDRememberUserName;
    }

    private ChoiceGroup getChoiceGroupLanguage() {
        if (choiceGroupLanguage == null) {
            // Only the label is set here, looked up for the current locale; the language entries
            // are appended later by getSettings.
            choiceGroupLanguage = new MopsiChoiceGroup(Resources.getString(
                    SettingsStore.getInstance().getSettingsUser().getLocale(), Resources.ID_LANGUAGE), Choice.POPUP, this);
        }
        return choiceGroupLanguage;
    }

    private ChoiceGroup getChoiceGroupFollowed() {
        if (choiceGroupFollowed == null) {
            choiceGroupFollowed = new MopsiChoiceGroup("Share location",
                    Choice.POPUP, this);
            // Index 0 means share and index 1 means do not share, and the selected index is stored
            // as the exposed value.
            choiceGroupFollowed.append("YES", null);
            choiceGroupFollowed.append("No", null);

        }
        return choiceGroupFollowed;
    }

    /**
     * Returns an initiated field: choiceGroupDefaultApp
     */
    private ChoiceGroup getChoiceGroupDefaultApp() {
        if (choiceGroupDefaultApp == null) {
            choiceGroupDefaultApp = new MopsiChoiceGroup("Autostart application",
                    Choice.POPUP, this);
            // The entry index is stored as the default application: 0 None, 1 MOPSI Services, 2
            // Data Collection.
            choiceGroupDefaultApp.append("None", null);
            choiceGroupDefaultApp.append("MOPSI Services", null);
            choiceGroupDefaultApp.append("Data Collection", null);
            // Starts with None selected, and getSettings then selects the stored index.
            boolean[] selection = new boolean[3];
            selection[0] = true;
            choiceGroupDefaultApp.setSelectedFlags(selection);

        }
        return choiceGroupDefaultApp;
    }

    /**
     * Loads application settings from the option form and saves them to
     * settingsRecord for later use in the session.
     */
    public void setSettings() {
        if (instance != null) {
            try {
                // Each value is read from the form and written to the store in turn; if a step
                // throws, the later values, the save task and the logout check are skipped and the
                // error is reported by the catch below.
                SettingsStore.getInstance().getSettingsUser().setRememberUser(
                        getChoiceGroupDRememberUserName().isSelected(0));

                // The old credentials are captured before they are overwritten, for the logout
                // check further down.
                String oldUserName = SettingsStore.getInstance().getSettingsUser().getUsername();
                String oldPass = SettingsStore.getInstance().getSettingsUser().getPassword();

                SettingsStore.getInstance().getSettingsUser().setUsername(getTextFieldDUsername().getString());
                SettingsStore.getInstance().getSettingsUser().setPassword(getTextFieldDPassword().getString());

                // The selected position is mapped back to a language through the store's languages
                // array, so the group must list languages in that array's order; an empty group
                // gives -1, which makes the lookup throw into the catch.
                int index = getChoiceGroupLanguage().getSelectedIndex();
                String lang = SettingsStore.getInstance().getSettingsUser().languages[index];
                SettingsStore.getInstance().getSettingsUser().setLanguage(lang);

                SettingsStore.getInstance().getSettingsUser().setDefaultApp(getChoiceGroupDefaultApp().getSelectedIndex());

                // Stores the share-location index, 0 for YES and 1 for No.
                SettingsStore.getInstance().getSettingsUser().setExposed(getChoiceGroupFollowed().getSelectedIndex());

                //queue a task for saving record
                AbstractMopsiThread task = new AbstractMopsiThread() {

                    public boolean execute() {
                        SettingsStore.getInstance().getSettingsUser().saveToSettingsRecord();
                        return true;
                    }
                };
                // Persisting runs later on a pool thread as a critical, highest-priority task,
                // while the in-memory store already holds the new values.
                task.setTaskType(AbstractMopsiThread.CRITICAL_DATA_TASK);
                task.setPriority(AbstractMopsiThread.HIGHEST_PRIORITY);
                ThreadPool.getInstance().addTask(task);

                // Logout happens only when someone is logged in and the name or password text
                // differs from the value held before this save; changing only the password of a
                // logged-in user logs them out, while saving untouched fields does not.
                if (Controller.getInstance().getDataController().getUserID() != Constants.NOT_LOGGED) {
                    if ((oldUserName.compareTo(textFieldDUsername.getString()) != 0) || (oldPass.compareTo(textFieldDPassword.getString()) != 0)) {
                        //credentials changed, so log out the current user
                        Controller.getInstance().getDataController().logoutUser();
                    }
                }

            } catch (Exception e) {
                ExceptionHandler.handleException(e, "setSettingsData");
            }

        }
    }

    /**
     * Displays the saved settings in the form.
     */
    public void getSettings() {
        if (instance != null) {
            // Only entry 0 exists, so this checks or clears the single remember-user box.
            getChoiceGroupDRememberUserName().setSelectedIndex(0, SettingsStore.getInstance().getSettingsUser().isRememberUser());
            // The text fields show the current credentials, so saving without touching them does
            // not count as a change of user.
            getTextFieldDUsername().setString(SettingsStore.getInstance().getSettingsUser().getUsername());
            getTextFieldDPassword().setString(SettingsStore.getInstance().getSettingsUser().getPassword());

            // Entries are appended only while the group is still empty, so repeated activations do
            // not duplicate them.
            if (getChoiceGroupLanguage().size() == 0) {
                for (int i = 0; i < SettingsStore.getInstance().getSettingsUser().getLanguages().length; i++) {
                    getChoiceGroupLanguage().append(SettingsStore.getInstance().getSettingsUser().getLanguages()[i], null);
                }
            }
            // Selects the entry whose text equals the stored language; if none matches, the
            // current selection is left as it is.
            for (int i = 0; i < SettingsStore.getInstance().getSettingsUser().getLanguages().length; i++) {
                if (SettingsStore.getInstance().getSettingsUser().getLanguages()[i].compareTo(SettingsStore.getInstance().getSettingsUser().getLanguage()) == 0) {
                    getChoiceGroupLanguage().setSelectedIndex(i, true);
                }
            }
            // The stored indexes are used directly as positions, so they must be 0 to 2 for the
            // autostart group and 0 to 1 for the share group.
            getChoiceGroupDefaultApp().setSelectedIndex(SettingsStore.getInstance().getSettingsUser().getDefaultApp(), true);
            getChoiceGroupFollowed().setSelectedIndex(SettingsStore.getInstance().getSettingsUser().getExposed(), true);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == cancelCommand) {
            // Cancel leaves the store untouched, and the next activation reloads the form from it,
            // dropping the edits.
            ScreenFactory.getInstance().switchToPreviousDisplayable();
        } else if (command == backCommandSave) {
            // setSettings only queues the record write, so the save may still be pending when the
            // title is restored and the previous screen is shown.
            setTitle("Saving settings...");
            setSettings();
            setTitle(getDefaultTitle());
            ScreenFactory.getInstance().switchToPreviousDisplayable();

        } else if (command == Alert.DISMISS_COMMAND) {
            Debugger.log("SettingsUserScreen DISMISS_COMMAND");
            // After an alert closes with this form as listener, the form is shown again.
            ScreenFactory.getInstance().setCurrentScreen(this);
        }
    }

    public void commandAction(Command command, Item item) {
    }

    public void screenActivated() {
        // Reloads every field from the store each time the form is shown.
        getSettings();
    }

    public void screenDeActivated() {
    }

    public String getDefaultTitle() {
        return TITLE;
    }
}
