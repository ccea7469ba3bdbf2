/*
 * Edits the advanced application settings on one shared form: GPS source, map server, upload
 * server, main server address, address lookup and debug mode, plus a Bluetooth block and a
 * clear-all item added on condition. getSettings copies values from the SettingsStore into the
 * items on each activation, except when returning from a Bluetooth search. setSettings copies them
 * back only when Save is chosen, and Cancel leaves the store untouched. Choosing Bluetooth GPS
 * inserts a remember-device checkbox, a spacer and a search item at form positions 1 to 3, and
 * choosing Internal removes them; the isBt flag records which state the form is in. Saving changes
 * the in-memory settings at once and queues a thread pool task that writes each settings group to
 * its record store.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.connection.threads.AbstractMopsiThread;
import fi.weldania.mopsi.controllers.BluetoothController;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.maps.MapServer;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.resources.Resources;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiChoiceGroup;
import fi.weldania.mopsi.ui.items.MopsiStringItem;
import fi.weldania.mopsi.ui.items.MopsiTextField;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.ThreadPool;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class SettingsAdvancedScreen extends MopsiForm 
implements CommandListener, 
            ItemCommandListener, 
            ItemStateListener {
    
    private static final String TITLE = "Advanced Settings";
    /**
     * Built by the first getInstance call. reset only drops the reference, so the next call
     * rebuilds every item from the stored settings.
     */
    private static SettingsAdvancedScreen instance;
    
    /**
     * Command for save
     */
    private Command backCommandSave;

    /**
     * Cancel the modifications
     */
    private Command cancelCommand;
    private javax.microedition.lcdui.Command itemCommandSearchBT;
    private Command clearRecordStoresCommand;
    private ChoiceGroup choiceGroupGPSType;
    /**
     * True while the three Bluetooth items sit at positions 1 to 3. setBtItems and resetBtItems
     * must run only when this flag flips; otherwise the items would be inserted twice, or other
     * items would be deleted.
     */
    private boolean isBt = false;
    /**
     * Set by "Search" until Save or Cancel leaves the screen, so the return from the Bluetooth
     * search keeps the unsaved choices.
     */
    private boolean isBtSearch = false;
    private ChoiceGroup choiceGroupRememberBT;
    private Spacer spacer;
    private StringItem stringItemSearchBT;
    private ChoiceGroup choiceGroupMapServer;
    private TextField textFieldServer;
    private ChoiceGroup choiceGroupDefaultApp;
    private ChoiceGroup choiceGroupDebug;
    private ChoiceGroup choiceGroupUploadServer;
    private ChoiceGroup choiceGroupGetAddress;
    private StringItem stringItemClearRecordStores;

    /**
     * Get an instance of this form
     */
    public static SettingsAdvancedScreen getInstance() {
        if (instance == null) {
            instance = new SettingsAdvancedScreen();
        }
        return instance;
    }

    /**
     * Create a settings form
     *
     */
    private SettingsAdvancedScreen() {
        super(TITLE);
        // GPS type must stay the first item, because the Bluetooth items are inserted and deleted
        // at fixed positions directly after it.
        this.append(getChoiceGroupGPSType());
        this.append(getChoiceGroupMapServer());
        this.append(getChoiceGroupUploadServer());
        this.append(getTextFieldServer());
        this.append(getChoiceGroupGetAddress());
        this.append(getChoiceGroupDebug());
        // The clear-all item is added only if debug mode is on when the form is built. Turning
        // debug on or off later does not add or remove it until reset forces a rebuild.
        if (SettingsStore.getInstance().getSettingsApp().isDebugOn()) {
            this.append(getClearRecordStoresStringItem());
        }
        this.addCommand(getBackCommandSave());
        this.addCommand(getCancelCommand());
        this.setCommandListener(this);
        this.setItemStateListener(this);

        // If the store already selects a Bluetooth receiver, the Bluetooth items are shown from
        // the start and isBt is set to match.
        if (!SettingsStore.getInstance().getSettingsApp().isUseInternalGPS()) {
            isBt = true;
            setBtItems();
        }

    }

    /**
     * Return the save command
     */
    private Command getBackCommandSave() {
        if (backCommandSave == null) {
            backCommandSave = new Command("Save", Command.OK, 0);
        }
        return backCommandSave;
    }

    /**
     * Return the cancel command
     */
    private Command getCancelCommand() {
        if (cancelCommand == null) {
            cancelCommand = new Command("Cancel", Command.CANCEL, 0);
        }
        return cancelCommand;
    }

    /**
     * Reset this screen
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Search bluetooth item command
     */
    private javax.microedition.lcdui.Command getItemCommandSearchBT() {
        if (itemCommandSearchBT == null) {
            // An ITEM command attached only to the search string item, so it reaches the item
            // command listener rather than the form's command listener.
            itemCommandSearchBT = new javax.microedition.lcdui.Command("Search", javax.microedition.lcdui.Command.ITEM, 0);
        }
        return itemCommandSearchBT;
    }

    /**
     * Clear record stores command
     */
    private Command getClearRecordStoresCommand() {
        if (clearRecordStoresCommand == null) {
            // Also delivered through the item command listener, since it is attached only to the
            // clear-all item.
            clearRecordStoresCommand = new Command("Clear all settings", Command.STOP, 0);
        }
        return clearRecordStoresCommand;
    }

    /**
     * GPS device type selection
     */
    private ChoiceGroup getChoiceGroupGPSType() {
        if (choiceGroupGPSType == null) {
            choiceGroupGPSType =
                    new MopsiChoiceGroup("GPS device", Choice.EXCLUSIVE, this);
            choiceGroupGPSType.append("Internal", null);
            choiceGroupGPSType.append("Bluetooth", null);
            // Exactly one flag is true, as the EXCLUSIVE group needs: index 0 Internal when the
            // store uses internal GPS, otherwise index 1 Bluetooth.
            choiceGroupGPSType.setSelectedFlags(
                    new boolean[]{SettingsStore.getInstance().getSettingsApp().isUseInternalGPS(),
                        !SettingsStore.getInstance().getSettingsApp().isUseInternalGPS()
                    });
        }
        return choiceGroupGPSType;
    }

    /**
     * Use last selected Bluetooth device checkbox
     */
    private ChoiceGroup getChoiceGroupRememberBT() {
        if (choiceGroupRememberBT == null) {
            choiceGroupRememberBT =
                    new MopsiChoiceGroup("Bluetooth GPS", Choice.MULTIPLE, this);
            choiceGroupRememberBT.append("Remember Last Device", null);
            // All flags are cleared first, then the single entry is set from the stored
            // remember-device setting.
            choiceGroupRememberBT.setSelectedFlags(new boolean[1]);
            choiceGroupRememberBT.setSelectedIndex(0,
                    SettingsStore.getInstance().getSettingsBT().isRememberBTDevice());
        }
        return choiceGroupRememberBT;
    }

    /**
     * Select upload server
     */
    private ChoiceGroup getChoiceGroupUploadServer() {
        if (choiceGroupUploadServer == null) {
            choiceGroupUploadServer =
                    new MopsiChoiceGroup(Resources.getString(
                            SettingsStore.getInstance().getSettingsUser().getLocale(), Resources.ID_UPLOADSERVER),
                            Choice.POPUP, this);
            // Each configured upload server is appended, and the one equal to the stored server is
            // selected. If none matches, the popup keeps the platform's default selection.
            for (int i = 0; i < SettingsStore.getInstance().getSettingsCamera().getUploadServers().length; i++) {
                choiceGroupUploadServer.append(SettingsStore.getInstance().getSettingsCamera().getUploadServers()[i], null);
                if (SettingsStore.getInstance().getSettingsCamera().getUploadServer().compareTo(
                        SettingsStore.getInstance().getSettingsCamera().getUploadServers()[i]) == 0) {
                    choiceGroupUploadServer.setSelectedIndex(i, true);
                }
            }
        }
        return choiceGroupUploadServer;
    }

    /**
     * Get address from server
     */
    private ChoiceGroup getChoiceGroupGetAddress() {
        if (choiceGroupGetAddress == null) {
            choiceGroupGetAddress =
                    new MopsiChoiceGroup("Get address from server", Choice.POPUP, this);
            choiceGroupGetAddress.append("Yes", null);
            choiceGroupGetAddress.append("No", null);
        }
        return choiceGroupGetAddress;
    }

    /**
     * Return a spacer
     */
    private Spacer getSpacer() {
        if (spacer == null) {
            // A 16 by 1 spacer that forces a line break after itself, putting the search item on
            // its own row below the checkbox.
            spacer = new Spacer(16, 1);
            spacer.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        }
        return spacer;
    }

    /**
     * Bluetooth search string item
     */
    private StringItem getStringItemSearchBT() {
        if (stringItemSearchBT == null) {
            stringItemSearchBT =
                    new MopsiStringItem("", "Search for Bluetooth devices", Item.PLAIN, this);
            stringItemSearchBT.addCommand(getItemCommandSearchBT());
            // As the default command, Search runs when the item is simply selected.
            stringItemSearchBT.setDefaultCommand(getItemCommandSearchBT());
            stringItemSearchBT.setItemCommandListener(this);
        }
        return stringItemSearchBT;
    }

    /**
     * Clear record stores string item
     */
    private StringItem getClearRecordStoresStringItem() {
        if (stringItemClearRecordStores == null) {
            stringItemClearRecordStores =
                    new MopsiStringItem("", "Clear all settings", this);
            stringItemClearRecordStores.addCommand(getClearRecordStoresCommand());
            stringItemClearRecordStores.setDefaultCommand(getClearRecordStoresCommand());
            stringItemClearRecordStores.setItemCommandListener(this);
            stringItemClearRecordStores.setLayout(Item.LAYOUT_LEFT);
            // Uses the form's width and the height of one medium system font line, so the item
            // fills a single row.
            stringItemClearRecordStores.setPreferredSize(this.getWidth(),
                    Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_PLAIN,
                    Font.SIZE_MEDIUM).getHeight());
        }
        return stringItemClearRecordStores;
    }

    /**
     * Select a map server
     */
    private ChoiceGroup getChoiceGroupMapServer() {
        if (choiceGroupMapServer == null) {
            choiceGroupMapServer = new MopsiChoiceGroup("Map Server", Choice.POPUP, this);
            choiceGroupMapServer.append("OpenStreetMaps", null);
        }
        return choiceGroupMapServer;
    }

    /**
     * Textfield for server
     */
    private TextField getTextFieldServer() {
        if (textFieldServer == null) {
            textFieldServer =
                    new MopsiTextField("Main Server", null, 64, TextField.ANY, this);
        }
        return textFieldServer;
    }

    /**
     * Default application
     */
    private ChoiceGroup getChoiceGroupDefaultApp() {
        if (choiceGroupDefaultApp == null) {
            choiceGroupDefaultApp =
                    new MopsiChoiceGroup("Autostart Application", Choice.EXCLUSIVE, this);
            choiceGroupDefaultApp.append("None", null);
            choiceGroupDefaultApp.append("MOPSI Services", null);
            choiceGroupDefaultApp.append("Data Collection", null);
            choiceGroupDefaultApp.setSelectedFlags(new boolean[]{true, false, false});
        }
        return choiceGroupDefaultApp;
    }

    /**
     * Choicegroup for defining the debug mode
     */
    private ChoiceGroup getChoiceGroupDebug() {
        if (choiceGroupDebug == null) {
            choiceGroupDebug = new MopsiChoiceGroup("Debug mode", Choice.MULTIPLE, this);
            choiceGroupDebug.append("Active", null);
            // One unchecked Active entry; getSettings sets it from the stored debug flag.
            choiceGroupDebug.setSelectedFlags(new boolean[1]);
        }
        return choiceGroupDebug;
    }

    /**
     * Get settings and set them to forms
     */
    public void getSettings() {
        // Does nothing after reset has cleared the shared instance.
        if (instance != null) {

            getChoiceGroupGPSType().setSelectedFlags(
                    new boolean[]{SettingsStore.getInstance().getSettingsApp().isUseInternalGPS(),
                        !SettingsStore.getInstance().getSettingsApp().isUseInternalGPS()
                    });
            // Both entries are set so the popup shows exactly the stored choice: Yes is index 0
            // and No is index 1, so a stored false selects No.
            getChoiceGroupGetAddress().setSelectedIndex(0,
                    SettingsStore.getInstance().getSettingsApp().isGetAddress());
            getChoiceGroupGetAddress().setSelectedIndex(1,
                    !SettingsStore.getInstance().getSettingsApp().isGetAddress());

            if (getChoiceGroupMapServer().size() == 0) {
                Controller.getInstance().getDataController().checkMapServer("MobileSE");
            }

            //upload server
            getChoiceGroupUploadServer().deleteAll();
            // The group is emptied first, then refilled. A changed server list or stored server
            // then replaces the entries added at construction instead of adding to them.
            for (int i = 0; i < SettingsStore.getInstance().getSettingsCamera().getUploadServers().length; i++) {
                getChoiceGroupUploadServer().append(SettingsStore.getInstance().getSettingsCamera().getUploadServers()[i], null);
                if (SettingsStore.getInstance().getSettingsCamera().getUploadServer().compareTo(
                        SettingsStore.getInstance().getSettingsCamera().getUploadServers()[i]) == 0) {
                    getChoiceGroupUploadServer().setSelectedIndex(i, true);
                }
            }

            //maps and mapservers
            Vector maps = Controller.getInstance().getDataController().getMapServers();

            if (getChoiceGroupMapServer().size() == 0) {
                for (int i = 0; i < maps.size(); i++) { //add map servers
                    MapServer server = (MapServer) maps.elementAt(i);
                    getChoiceGroupMapServer().append(server.getName(), null);
                }

            }
            if (getChoiceGroupMapServer().size() == 0) { //no maps received, add default
                Debugger.log("No map servers received");
                Debugger.log("Adding [" +
                        SettingsStore.getInstance().getSettingsMaps().getDefaultServer().getName() +
                        "] map server");
                Controller.getInstance().getDataController().getMapServers().addElement(
                        SettingsStore.getInstance().getSettingsMaps().getDefaultServer());
                getChoiceGroupMapServer().append(
                        SettingsStore.getInstance().getSettingsMaps().getDefaultServer().getName(), null);
            }
            int defaultIdx = 0;
            // The first map server entry is selected on every load, whatever was chosen before.
            getChoiceGroupMapServer().setSelectedIndex(defaultIdx, true);

            // A one-element flag array for the single Active entry.
            getChoiceGroupDebug().setSelectedFlags(new boolean[]{SettingsStore.getInstance().getSettingsApp().isDebugOn()});

            // The remember-device checkbox exists only after the Bluetooth items have been shown
            // once. The null check keeps this call from creating it just to set it.
            if (choiceGroupRememberBT != null) {
                getChoiceGroupRememberBT().setSelectedIndex(0, SettingsStore.getInstance().getSettingsBT().isRememberBTDevice());
            }
            // Shows the current Constants.MAIN_SERVER, which setSettings and the clear-all command
            // keep in step with the stored data collection URL.
            getTextFieldServer().setString(Constants.MAIN_SERVER);
        }
    }

    /**
     * Set new settings from form
     */
    public void setSettings() {
        Debugger.log("SET SETTINGS");
        if (instance != null) {
            // All the writes below share one try block. If any step fails, for example an empty
            // upload server group giving index -1, the remaining writes are skipped and the
            // exception goes to ExceptionHandler.
            try {
                // Coordinate precision depends on the upload server name, compared ignoring case:
                // UEF gives 2 digits and any other server gives 5.
                if (SettingsStore.getInstance().getSettingsCamera().getUploadServers()[getChoiceGroupUploadServer().
                        getSelectedIndex()].equalsIgnoreCase("UEF")) {
                    SettingsStore.getInstance().getSettingsApp().COORD_DIGITS = 2;
                } else {
                    SettingsStore.getInstance().getSettingsApp().COORD_DIGITS = 5;
                }

                // Stores the name at the selected popup index, so the popup order must match the
                // getUploadServers array.
                SettingsStore.getInstance().getSettingsCamera().setUploadServer(
                        SettingsStore.getInstance().getSettingsCamera().getUploadServers()[getChoiceGroupUploadServer().
                        getSelectedIndex()]);

                // Only index 0 is read from each group: Active for debug and Yes for address
                // lookup.
                SettingsStore.getInstance().getSettingsApp().setDebugOn(
                        getChoiceGroupDebug().isSelected(0));
                SettingsStore.getInstance().getSettingsApp().setGetAddress(
                        getChoiceGroupGetAddress().isSelected(0));

                int defaultMap = Controller.getInstance().getDataController().getMapServers().size();

                // Index 0 is Internal, so true means the internal GPS is used.
                SettingsStore.getInstance().getSettingsApp().setUseInternalGPS(getChoiceGroupGPSType().isSelected(0));
                // Back on the internal GPS, a connected receiver is left, so it no longer moves the position.
                if (getChoiceGroupGPSType().isSelected(0)) {
                    Controller.getInstance().getBluetoothController().disconnectBT();
                }

                // Written only if the checkbox was created while this form existed; otherwise the
                // stored value is left as it was.
                if (choiceGroupRememberBT != null) {
                    SettingsStore.getInstance().getSettingsBT().setRememberBTDevice(
                            getChoiceGroupRememberBT().isSelected(0));
                }

                // The field text first becomes the runtime main server, then is copied into the
                // data collection settings so it is saved with them.
                Constants.setMainServer(getTextFieldServer().getString());
                SettingsStore.getInstance().getSettingsDataCollection().setMainServerUrl(Constants.MAIN_SERVER);

                // Writes all five settings groups to their record stores. The in-memory values
                // were already changed above, so this task only persists them.
                AbstractMopsiThread task = new AbstractMopsiThread() {

                    public boolean execute() {
                        //store to record store
                        SettingsStore.getInstance().getSettingsApp().saveToSettingsRecord();
                        SettingsStore.getInstance().getSettingsBT().saveToSettingsRecord();
                        SettingsStore.getInstance().getSettingsMaps().saveToSettingsRecord();
                        SettingsStore.getInstance().getSettingsCamera().saveToSettingsRecord();
                        SettingsStore.getInstance().getSettingsDataCollection().saveToSettingsRecord();
                        return true;
                    }
                };

                task.setTaskType(AbstractMopsiThread.CRITICAL_DATA_TASK);
                task.setPriority(AbstractMopsiThread.HIGHEST_PRIORITY);
                // The writes are handed to the shared ThreadPool as a critical, highest-priority
                // task rather than done directly inside setSettings.
                ThreadPool.getInstance().addTask(task);


            } catch (Exception e) {
                ExceptionHandler.handleException(e, "setSettingsAdvanced");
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
     * Respond to commands
     */
    public void commandAction(Command command, Displayable displayable) {
        try {
            // Cancel returns without writing to the store. Because the next activation reloads the
            // stored values, the edits are discarded.
            if (command == cancelCommand) {
                isBtSearch = false;
                ScreenFactory.getInstance().switchToPreviousDisplayable();
            } else if (command == backCommandSave) {
                isBtSearch = false;
                // The title shows the saving state only while setSettings runs, and is restored
                // before switching back.
                this.setTitle("Saving settings...");
                setSettings();
                this.setTitle(this.getDefaultTitle());
                ScreenFactory.getInstance().switchToPreviousDisplayable();
            } else if (command == Alert.DISMISS_COMMAND) {
                Debugger.log("SettingsAdvancedScreen DISMISS_COMMAND");
                // After an alert is dismissed, this form is made the current screen again.
                ScreenFactory.getInstance().setCurrentScreen(this);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex, "settingsApplication->commandAction");
        }
    }

    /**
     * Respond to item commands
     */
    public void commandAction(javax.microedition.lcdui.Command command, Item item) {
        // Item commands come from the search item and the clear-all item, and are told apart by
        // identity.
        if (command == itemCommandSearchBT) {
            isBtSearch = true;
            BluetoothController.getInstance().startBluetoothSearch(BTDevicesScreen.getInstance(), this);
        } else if (command == clearRecordStoresCommand) {
            // The stores are deleted and read again, so the defaults come back and are shown.
            SettingsStore.getInstance().deleteRecordStores();
            // Constants.MAIN_SERVER is reset from the restored data collection URL before
            // getSettings runs, because getSettings fills the server field from that constant.
            Constants.setMainServer(SettingsStore.getInstance().getSettingsDataCollection().getMainServerUrl());
            getSettings();
        }
    }

    /**
     * Get settings when activated
     */
    public void screenActivated() {
        // Without this check, each activation would overwrite the form with stored values.
        if (!isBtSearch) {
            getSettings();
        }
    }

    /**
     * Do nothing when deactivated
     */
    public void screenDeActivated() {
    }

    /**
     * Responde to user choose GPS settings
     */
    public void itemStateChanged(Item item) {
        if (item == choiceGroupGPSType) { //Bluetooth mode ON/OFFs
            // The isBt test in each branch stops a repeated event for the option already chosen
            // from inserting or deleting the Bluetooth items a second time.
            if (choiceGroupGPSType.getSelectedIndex() == 0 && isBt) { //internal GPS
                isBt = false;
                resetBtItems();
            } else if (choiceGroupGPSType.getSelectedIndex() == 1 && !isBt) {
                //external GPS
                isBt = true;
                setBtItems();

            }
        }
    }

    /**
     * Add bluetooth items to list
     */
    void setBtItems() {
        // set checkbox item
        this.insert(1, getChoiceGroupRememberBT());
        // set spacer item
        this.insert(2, getSpacer());
        // set search for BT items
        this.insert(3, getStringItemSearchBT());
    }

    /**
     * Remove bluetooth items
     */
    void resetBtItems() {
        // Items are deleted from the highest position down. Deleting position 1 first would shift
        // the spacer and search item down, so the later deletes would remove the wrong items, such
        // as the map server group.
        this.delete(3); //search for BT item
        this.delete(2); //spacer
        this.delete(1); //remember device checkbox
    }
}
