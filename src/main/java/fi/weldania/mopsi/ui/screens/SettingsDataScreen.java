/*
 * A singleton form for editing data collection settings: click-click photo sending, route and
 * photo publishing, autostart tracking and the coordinate sending delay. Each activation reloads
 * the controls from the data collection settings in SettingsStore through getSettings. Save copies
 * the controls back through setSettings, queues a background task that writes the settings record,
 * and returns to the previous screen; Cancel returns without writing. Each control is created
 * lazily by its getter and cached in a field, and the static instance is reused until reset clears
 * it.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.connection.threads.AbstractMopsiThread;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiChoiceGroup;
import fi.weldania.mopsi.ui.items.MopsiTextField;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.ThreadPool;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * This screen shows the group of options for data collection settings
 */
public class SettingsDataScreen extends MopsiForm implements CommandListener, ItemCommandListener {

	/**
	 * Serves as the form title at construction and as the getDefaultTitle result restored after
	 * saving, so this screen's title stays in this fixed English text.
	 */
	private static final String TITLE = "Data Collection Settings";
	private Command backCommandSave;
	private Command cancelCommand;
	// This class is a singleton
	private static SettingsDataScreen instance;
	// UI Components
	private MopsiTextField textFieldSendDelay;
	/**
	 * MULTIPLE group with a single box, whose index 0 holds the autostart flag.
	 */
	private MopsiChoiceGroup choiceGroupStartTracking;
	/**
	 * The two publish groups list 0 Facebook, 1 No and 2 Always ask, and the selected index itself
	 * is what is read from and written to SettingsStore.
	 */
	private MopsiChoiceGroup choiceGroupPublishPhoto;
	private MopsiChoiceGroup choiceGroupPublishRoute;
	/**
	 * Click-click group lists 0 Yes and 1 No, stored as that index.
	 */
	private MopsiChoiceGroup choiceGroupSendPhoto;

	/**
	 * An instance screen.
	 *
	 * @return SettingsDataScreen The only instance of the screen.
	 */
	public static SettingsDataScreen getInstance() {
		// The instance persists until reset sets it to null; the next call then builds a new form
		// with new controls.
		if (instance == null) {
			instance = new SettingsDataScreen();
		}

		return instance;
	}

	/**
	 * Constructor.
	 */
	private SettingsDataScreen() {
		//Create new form to hold the settings data collection options
		super(TITLE);
		
		// Append order sets the on-screen order, and each getter caches its control, so later
		// getter calls return these same items.
		this.append(this.getChoiceGroupSendPhoto());
		this.append(this.getChoiceGroupRoutePublish());
		this.append(this.getChoiceGroupPhotoPublish());
		this.append(this.getChoiceGroupStartTracking());
		this.append(this.getTextFieldSendDelay());

		//Add the Save and Cancel buttons
		this.addCommand(this.getBackCommandSave());
		this.addCommand(this.getCancelCommand());
		this.setCommandListener(this);
	}

	private Command getBackCommandSave() {
		if (backCommandSave == null) {
			backCommandSave = new Command("Save", Command.OK, 0);
		}

		return backCommandSave;
	}

	private Command getCancelCommand() {
		if (cancelCommand == null) {
			cancelCommand = new Command("Cancel", Command.CANCEL, 0);
		}

		return cancelCommand;
	}

	/**
	 * Resets the instance.
	 */
	public static void reset() {
		SettingsDataScreen.instance = null;
	}

	/**
	 * Get the check box group for starting tracking
	 *
	 * @return ChoiceGroup The check box for whether to start tracking automatically.
	 */
	private ChoiceGroup getChoiceGroupStartTracking() {
		if (choiceGroupStartTracking == null) {
			this.choiceGroupStartTracking = new MopsiChoiceGroup("Tracking", ChoiceGroup.MULTIPLE, this);
			this.choiceGroupStartTracking.append("Autostart tracking", null);
			// Clears the box at creation; the stored value is applied only when getSettings runs
			// on activation.
			this.choiceGroupStartTracking.setSelectedFlags(new boolean[1]);
		}
		return choiceGroupStartTracking;
	}

	/**
	 * Get the inputfield for sendDelay
	 *
	 * @return TextField The input field for data sending delay in seconds
	 */
	private TextField getTextFieldSendDelay() {
		if (textFieldSendDelay == null) {
			// Maximum size 2 with the NUMERIC constraint keeps entry to two characters, for
			// example "45"; the null initial text leaves the field empty until getSettings fills
			// it.
			textFieldSendDelay = new MopsiTextField("Coordinate sending delay (s)", null, 2, TextField.NUMERIC, this);
		}

		return textFieldSendDelay;
	}
	
	private Item getChoiceGroupPhotoPublish() {
		if (choiceGroupPublishPhoto == null) {
			this.choiceGroupPublishPhoto = new MopsiChoiceGroup("Upload photos outside Mopsi", ChoiceGroup.POPUP, this);
			this.choiceGroupPublishPhoto.append("Facebook", null);
			this.choiceGroupPublishPhoto.append("No", null);
			this.choiceGroupPublishPhoto.append("Always ask", null);
			// All flags are cleared, then the stored index is selected directly, for example 2
			// selects "Always ask".
			this.choiceGroupPublishPhoto.setSelectedFlags(new boolean[3]);
			this.choiceGroupPublishPhoto.setSelectedIndex(SettingsStore.getInstance().getSettingsDataCollection().getPhotoPublish(), true);
		}

		return this.choiceGroupPublishPhoto;
	}
	
	private MopsiChoiceGroup getChoiceGroupRoutePublish() {
		if (choiceGroupPublishRoute == null) {
			this.choiceGroupPublishRoute = new MopsiChoiceGroup("Upload route outside Mopsi", ChoiceGroup.POPUP, this);
			this.choiceGroupPublishRoute.append("Facebook", null);
			this.choiceGroupPublishRoute.append("No", null);
			this.choiceGroupPublishRoute.append("Always ask", null);
			this.choiceGroupPublishRoute.setSelectedFlags(new boolean[3]);
			this.choiceGroupPublishRoute.setSelectedIndex(SettingsStore.getInstance().getSettingsDataCollection().getRoutePublish(), true);
		}

		return this.choiceGroupPublishRoute;
	}
	
	private MopsiChoiceGroup getChoiceGroupSendPhoto() {
		if (choiceGroupSendPhoto == null) {
			this.choiceGroupSendPhoto = new MopsiChoiceGroup("Click-Click mode", ChoiceGroup.POPUP, this);
			this.choiceGroupSendPhoto.setLayout(Item.LAYOUT_LEFT);
			
			this.choiceGroupSendPhoto.append("Yes", null);
			this.choiceGroupSendPhoto.append("No", null);
			this.choiceGroupSendPhoto.setSelectedFlags(new boolean[2]);
			// Same pattern as the publish groups, for example a stored 1 selects "No".
			this.choiceGroupSendPhoto.setSelectedIndex(SettingsStore.getInstance().getSettingsDataCollection().getAutoSendPhoto(), true);
		}

		return this.choiceGroupSendPhoto;
	}

	/**
	 * Stores the settings into the SettingsStore class.
	 */
	public void setSettings() {
		// Reads the controls through the static instance; after reset has cleared it, nothing is
		// copied or saved.
		if (instance != null) {
			try {
				SettingsStore.getInstance().getSettingsDataCollection().setStartTracking(instance.choiceGroupStartTracking.isSelected(0));
				// The delay is handed over as the raw field text; any conversion happens in the
				// settings object.
				SettingsStore.getInstance().getSettingsDataCollection().setSendDelay(instance.getTextFieldSendDelay().getString());
				SettingsStore.getInstance().getSettingsDataCollection().setPhotoPublish(instance.choiceGroupPublishPhoto.getSelectedIndex());
				SettingsStore.getInstance().getSettingsDataCollection().setRoutePublish(getChoiceGroupRoutePublish().getSelectedIndex());
				SettingsStore.getInstance().getSettingsDataCollection().setAutoSendPhoto(instance.choiceGroupSendPhoto.getSelectedIndex());
			} catch (Exception e) {
				ExceptionHandler.handleException(e, "setSettingsData");
			}

			// Save the settings in the background.
			AbstractMopsiThread task = new AbstractMopsiThread() {

				public boolean execute() {
					SettingsStore.getInstance().getSettingsDataCollection().saveToSettingsRecord();
					return true;
				}
			};
			// Runs as a critical, highest-priority task in the thread pool; commandAction does not
			// wait for it before leaving the screen.
			task.setTaskType(AbstractMopsiThread.CRITICAL_DATA_TASK);
			task.setPriority(AbstractMopsiThread.HIGHEST_PRIORITY);
			ThreadPool.getInstance().addTask(task);
		}
	}

	/**
	 * Gets the settings from the SettingsStore.
	 */
	public void getSettings() {
		if (instance != null) {
			// The numeric delay is turned into text for the field, for example 10 becomes "10".
			String actualDelay = String.valueOf(SettingsStore.getInstance().getSettingsDataCollection().getSendDelay());
			instance.getTextFieldSendDelay().setString(actualDelay);
			// On a MULTIPLE group this sets box 0 to the stored boolean, so false unchecks it.
			this.getChoiceGroupStartTracking().setSelectedIndex(0, SettingsStore.getInstance().getSettingsDataCollection().isStartTracking());
			// Uses the field directly; the constructor has already created it.
			this.choiceGroupPublishPhoto.setSelectedIndex(SettingsStore.getInstance().getSettingsDataCollection().getPhotoPublish(), true);
			this.getChoiceGroupRoutePublish().setSelectedIndex(SettingsStore.getInstance().getSettingsDataCollection().getRoutePublish(), true);
			this.getChoiceGroupSendPhoto().setSelectedIndex(SettingsStore.getInstance().getSettingsDataCollection().getAutoSendPhoto(), true);
		}
	}

	/**
	 * ActionsListener implementation.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == cancelCommand) {
			ScreenFactory.getInstance().switchToPreviousDisplayable();
		} else if (c == backCommandSave) {
			// The title is shown while setSettings copies the values and queues the write, then
			// restored once it returns.
			this.setTitle("Saving settings...");
			this.setSettings();
			this.setTitle(this.getDefaultTitle());
			ScreenFactory.getInstance().switchToPreviousDisplayable();
		} else if (c == Alert.DISMISS_COMMAND) {
			// Reached when an alert shown over this form is dismissed, and puts this form back as
			// the current screen.
			Debugger.log("SettingsDataScreen DISMISS_COMMAND");
			ScreenFactory.getInstance().setCurrentScreen(this);
		}
	}

	/**
	 * No item commands are set on this form's items, so these events are ignored.
	 */
	public void commandAction(Command c, Item item) {
	}

	/**
	 * ScreenListener implementation. This screen calls getSettings method when
	 * the screen is activated.
	 */
	public void screenActivated() {
		// Reloads on every activation, so edits left behind by Cancel are discarded on the next
		// visit.
		this.getSettings();
	}

	/**
	 * ScreenListener implementation. This method does not do anything in this
	 * class. Settings are stored when the user presses Save.
	 */
	public void screenDeActivated() {
	}

	/**
	 * Gets the default title for this screen.
	 *
	 * @return String Default title for the screen.
	 */
	public String getDefaultTitle() {
		return TITLE;
	}
}
