/*
 * Edits two search preferences, the search method and the interface that shows results, as two
 * exclusive choice groups bound to the store's search settings. Each group's two entries map to
 * one boolean: Web Search is selected when isUseOwn is true and Google Maps otherwise, and WAP
 * browser is selected when isUseWap is true. Activation reloads both groups from the store, so
 * edits abandoned with Cancel are gone on the next visit. Save writes the selections to the store
 * at once and queues a highest-priority task on the shared thread pool that persists them
 * afterwards.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.connection.threads.AbstractMopsiThread;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiChoiceGroup;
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

public class SettingsSearchScreen extends MopsiForm implements CommandListener,
        ItemCommandListener {

    private static final String TITLE = "MOPSI Services Settings";
    private Command backCommandSave;
    private Command cancelCommand;
    private MopsiChoiceGroup choiceGroupSearchMethod;
    private MopsiChoiceGroup choiceGroupSearchInterface;
    /**
     * Created on first getInstance; reset clears it, so the next getInstance builds new groups
     * initialised from the current store values.
     */
    private static SettingsSearchScreen instance = null;

    /**
     * Singleton accessor method for the SettingsSearchScreen instance.
     *
     * @return the unique SettingsSearchScreen instance.
     */
    public static SettingsSearchScreen getInstance() {
        if (instance == null) {
            instance = new SettingsSearchScreen();
        }
        return instance;
    }

    private SettingsSearchScreen() {
        super(TITLE);
        // The method group sits at index 0 and the interface group at index 1 of the form.
        insert(0, getChoiceGroupSearchMethod());
        insert(1, getChoiceGroupSearchInterface());
        addCommand(getBackCommandSave());
        addCommand(getCancelCommand());
        setCommandListener(this);
    }

    /**
     * Returns an initiated field: backCommandSave
     *
     * @return initiated Command instance
     */
    private Command getBackCommandSave() {
        if (backCommandSave == null) {
            backCommandSave = new Command("Save", Command.OK, 0);
        }
        return backCommandSave;
    }

    /**
     * Returns an initiated field: cancelCommand
     *
     * @return initiated Command instance
     */
    private Command getCancelCommand() {
        if (cancelCommand == null) {
            cancelCommand = new Command("Cancel", Command.CANCEL, 0);
        }
        return cancelCommand;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Returns an initiated field: choiceGroupSearchMethod
     *
     * @return initiated ChoiceGroup instance
     */
    private ChoiceGroup getChoiceGroupSearchMethod() {
        if (choiceGroupSearchMethod == null) {
            choiceGroupSearchMethod = new MopsiChoiceGroup("Search method:",
                    Choice.EXCLUSIVE, this);
            choiceGroupSearchMethod.append("Web Search", null);
            choiceGroupSearchMethod.append("Google Maps", null);
            // The two flags are complements, so exactly one entry starts selected; for example
            // isUseOwn false gives {false, true}, selecting Google Maps.
            boolean[] selection = new boolean[2];
            selection[0] = SettingsStore.getInstance().getSettingsSearch().isUseOwn();
            selection[1] = !SettingsStore.getInstance().getSettingsSearch().isUseOwn();

            choiceGroupSearchMethod.setSelectedFlags(selection);
        }
        return choiceGroupSearchMethod;
    }

    /**
     * Returns an initiated field: choiceGroupSearchInterface
     *
     * @return initiated ChoiceGroup instance
     */
    private ChoiceGroup getChoiceGroupSearchInterface() {
        if (choiceGroupSearchInterface == null) {
            choiceGroupSearchInterface = new MopsiChoiceGroup("Seach interface",
                    Choice.EXCLUSIVE, this);
            choiceGroupSearchInterface.append("MobileSE interface", null);
            choiceGroupSearchInterface.append("WAP browser", null);
            boolean[] selection = new boolean[2];
            // Starts with MobileSE interface selected, and the two calls below then move the
            // selection to match the stored isUseWap value.
            selection[0] = true;
            choiceGroupSearchInterface.setSelectedFlags(selection);

            // On an exclusive group a call with false is ignored under MIDP, so only the call
            // passing true changes the selection; with isUseWap true the second call selects WAP
            // browser.
            choiceGroupSearchInterface.setSelectedIndex(0, !SettingsStore.getInstance().getSettingsSearch().isUseWap());
            choiceGroupSearchInterface.setSelectedIndex(1, SettingsStore.getInstance().getSettingsSearch().isUseWap());
        }
        return choiceGroupSearchInterface;
    }

    /**
     * Loads application settings from the option form and saves them to
     * settingsRecord for later use in the session.
     */
    public void setSettings() {

        // Does nothing until the singleton exists, and reads the groups through it.
        if (instance != null) {
            try {
                // isSelected(0) on the method group becomes useOwn and isSelected(1) on the
                // interface group becomes useWap, the same mapping getSettings uses to display
                // them.
                SettingsStore.getInstance().getSettingsSearch().setUseOwn(instance.choiceGroupSearchMethod.isSelected(0));
                SettingsStore.getInstance().getSettingsSearch().setUseWap(instance.choiceGroupSearchInterface.isSelected(1));

            } catch (Exception e) {
                // A failure while reading the groups is reported here and does not stop the save
                // task below from being queued.
                ExceptionHandler.handleException(e, "setSettingsSearch");
            }

            //queue a task for saving record
            AbstractMopsiThread task = new AbstractMopsiThread() {

                public boolean execute() {
                    SettingsStore.getInstance().getSettingsSearch().saveToSettingsRecord();
                    return true;
                }
            };
            // The record write runs later on a pool thread as critical data at the highest
            // priority, not inside this command callback.
            task.setTaskType(AbstractMopsiThread.CRITICAL_DATA_TASK);
            task.setPriority(AbstractMopsiThread.HIGHEST_PRIORITY);
            ThreadPool.getInstance().addTask(task);
        }
    }

    /**
     * Displays the saved settings in the form.
     */
    public void getSettings() {
        if (instance != null) {
            // Each entry is set explicitly from the store, overriding any selection the user
            // changed without saving.
            this.getChoiceGroupSearchMethod().setSelectedIndex(0, SettingsStore.getInstance().getSettingsSearch().isUseOwn());
            this.getChoiceGroupSearchMethod().setSelectedIndex(1, !SettingsStore.getInstance().getSettingsSearch().isUseOwn());

            this.getChoiceGroupSearchInterface().setSelectedIndex(0, !SettingsStore.getInstance().getSettingsSearch().isUseWap());
            this.getChoiceGroupSearchInterface().setSelectedIndex(1, SettingsStore.getInstance().getSettingsSearch().isUseWap());
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == cancelCommand) {
            // Cancel leaves the store untouched, and the next activation reloads the groups from
            // it.
            ScreenFactory.getInstance().switchToPreviousDisplayable();
        } else if (command == backCommandSave) {
            // Both title changes run in the same callback and setSettings only queues the write,
            // so the save may still be pending when the title is restored and the previous screen
            // is shown.
            setTitle("Saving settings...");
            setSettings();
            setTitle(getDefaultTitle());
            ScreenFactory.getInstance().switchToPreviousDisplayable();
        } else if (command == Alert.DISMISS_COMMAND) {
            Debugger.log("SettingsSearchScreen DISMISS_COMMAND");
            // After an alert closes with this form as listener, the form is shown again.
            ScreenFactory.getInstance().setCurrentScreen(this);
        }
    }

    public void commandAction(Command command, Item item) {
    }

    public void screenActivated() {
        // Refreshes both groups from the store every time the form is shown.
        getSettings();
    }

    public void screenDeActivated() {
    }

    public String getDefaultTitle() {
        return TITLE;
    }
}
