package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.connection.threads.AbstractMopsiThread;
import fi.weldania.mopsi.resources.Resources;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.ModalDialog;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiChoiceGroup;
import fi.weldania.mopsi.ui.items.MopsiStringItem;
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
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * This screen shows the camera settings to users.
 */
public class SettingsCameraScreen
	extends MopsiForm	
	implements CommandListener, ItemCommandListener
{		
	// This class is a singleton
	private static SettingsCameraScreen instance;
	private Command backCommandSave;
	private Command cancelCommand;
	private Command itemCommandPhotoSavePath;
	
	// UI Components
	private MopsiChoiceGroup choiceGroupCamera;
	private MopsiChoiceGroup choiceGroupEncoding;
	private MopsiChoiceGroup choiceGroupResolution;
	private MopsiChoiceGroup choiceGroupStepping;
	private MopsiChoiceGroup choiceGroupRequest;
	private MopsiTextField textFieldProject;
	private MopsiChoiceGroup choiceGroupSavePhoto;
	MopsiStringItem stringItemPhotoSavePath;
	/**
	 * Set by "Choose Path" until the screen is shown again, so the return from the path browser
	 * keeps the unsaved choices.
	 */
	private boolean isChoosingPath = false;

	
	/**
	 * An instance of this screen.
	 * @return SettingsCameraScreen The only camera settings screen
	 */
    public static SettingsCameraScreen getInstance()
    {
        if (instance == null) 
		{
            instance = new SettingsCameraScreen();
        }
		
        return instance;
    }
	
    /**
	 * Constructor for this class.
	 */
	private SettingsCameraScreen() 
	{
		//Create the Form that holds the camera settings
		super("Camera Settings");
		
		// The form shows only these four items, in this order. The request group is never
		// appended, but getSettings still fills it and setSettings reads it.
		this.append(getChoiceGroupEncoding());
		this.append(getChoiceGroupResolution());
		this.append(getChoiceGroupSavePhoto());
		this.append(getStringItemPhotoSavePath());
		
		this.addCommand(getBackCommandSave());
		this.addCommand(getCancelCommand());		
		this.setCommandListener(this);
	}
	
	private Command getBackCommandSave() 
	{
		if (backCommandSave == null)		
			backCommandSave = new Command("Save", Command.OK, 0);		
		
		return backCommandSave;
	}

	private Command getCancelCommand()
	{
		if (cancelCommand == null)
			cancelCommand = new Command("Cancel", Command.CANCEL, 0);
		
		return cancelCommand;
	}
	
	/**
	 * Resets this screen.
	 */
	public static void reset()
	{
		// Labels are read from Resources in the locale current at construction, so clearing the
		// instance lets the next getInstance build the screen again with current labels.
		SettingsCameraScreen.instance = null;
	}
	
    /**
     * Get the radio button group for camera settings
     * @return ChoiceGroup The radio button for choosing the camera display
     */	
    private ChoiceGroup getChoiceGroupCamera()
    {
		if (choiceGroupCamera == null)
		{
			// instanciate the choiceGroup.		
			choiceGroupCamera = new MopsiChoiceGroup("Camera display", Choice.EXCLUSIVE, this);
			choiceGroupCamera.append("Canvas", null);
			choiceGroupCamera.append("Form", null);			
		}
        return choiceGroupCamera;
    }
	
	/**
     * Gets the text field for project tag.
     * @return TextField The text field object that shows the tag project.
     */	
    private TextField getTextFieldProject()
	{
        if (textFieldProject == null)
		{
            textFieldProject = new MopsiTextField(Resources.getString(SettingsStore.getInstance().getSettingsUser().getLocale(), Resources.ID_PROJECT), "", 30, TextField.ANY, this);
        }

        return textFieldProject;
    }
	
    /**
     * Get the choice group for encoding settings
     * @return ChoiceGroup The choice group for choosing the encoding format
     */	
    private ChoiceGroup getChoiceGroupEncoding()
    {
		if (choiceGroupEncoding == null)
		{
			// instanciate the ChoiceGroup		
			choiceGroupEncoding = new MopsiChoiceGroup(Resources.getString(SettingsStore.getInstance().getSettingsUser().getLocale(), Resources.ID_IMAGETYPE), Choice.POPUP, this);
		}
        return choiceGroupEncoding;
    }
	
    /**
     * Get the choice group for resolution settings
     * @return ChoiceGroup The choice group for choosing the photo resolution
     */	
	private ChoiceGroup getChoiceGroupResolution()
    {
		if (choiceGroupResolution == null)
		{
			// instanciate the ChoiceGroup		
			choiceGroupResolution = new MopsiChoiceGroup(Resources.getString(SettingsStore.getInstance().getSettingsUser().getLocale(), Resources.ID_RESOLUTION), Choice.POPUP, this);
		}
        return choiceGroupResolution;
    }
	
    /**
     * Get the choice group for stepping settings
     * @return ChoiceGroup The choice group for choosing the angle step
     * between automatic photos
     */	
	private ChoiceGroup getChoiceGroupStepping()
    {
		if (choiceGroupStepping == null)
		{
			// instanciate the ChoiceGroup		
			choiceGroupStepping = new MopsiChoiceGroup(Resources.getString(SettingsStore.getInstance().getSettingsUser().getLocale(), Resources.ID_STEPPING), Choice.POPUP, this);
		}
        return choiceGroupStepping;
    }
	
    /**
     * Get the choice group for request settings
     * @return ChoiceGroup The choice group for choosing the request setting
     */	
	private ChoiceGroup getChoiceGroupRequest()
    {
		if (choiceGroupRequest == null)
		{
			// instanciate the ChoiceGroup		
			choiceGroupRequest = new MopsiChoiceGroup(Resources.getString(SettingsStore.getInstance().getSettingsUser().getLocale(), Resources.ID_QUERYGRAPH), Choice.POPUP, this);
		}
        return choiceGroupRequest;
    }

    /**
     * Get the choice group for storing photos to the phone
     * @return ChoiceGroup The choice group for choosing whether to
     * store the photo, not to store it, or always ask
     */
	private MopsiChoiceGroup getChoiceGroupSavePhoto() 
	{
		if (choiceGroupSavePhoto == null) 
		{
			this.choiceGroupSavePhoto = new MopsiChoiceGroup("Store photo to phone", ChoiceGroup.POPUP, this);
			this.choiceGroupSavePhoto.append("Yes", null);
			this.choiceGroupSavePhoto.append("No", null);
			this.choiceGroupSavePhoto.append("Always ask", null);
			// The flags array must have one entry per element (3 here). Clearing all flags first
			// leaves only the stored choice selected.
			this.choiceGroupSavePhoto.setSelectedFlags(new boolean[3]);
			// The stored value is used as an index: 0 Yes, 1 No, 2 Always ask. A value outside
			// 0..2 throws here.
			this.choiceGroupSavePhoto.setSelectedIndex(SettingsStore.getInstance().getSettingsCamera().getAutoSavePhoto(), true);

		}
		return this.choiceGroupSavePhoto;
	}
	
	/**
	 * Get the text field displays the location of photo saving 
	 * @return MopsiStringItem
	 */
	private MopsiStringItem getStringItemPhotoSavePath() 
	{
		if (this.stringItemPhotoSavePath == null) 
		{
			this.stringItemPhotoSavePath = new MopsiStringItem("Photo saving path", 
					SettingsStore.getInstance().getSettingsCamera().getPhotoSavePath(), this);
			// With a default command set, selecting the item fires "Choose Path" through
			// commandAction(Command, Item).
			this.stringItemPhotoSavePath.setDefaultCommand(this.getItemCommandPhotoSavePath());
			this.stringItemPhotoSavePath.setItemCommandListener(this);
			this.stringItemPhotoSavePath.setLayout(Item.LAYOUT_LEFT);
			// Width is the whole form and height is one line of the medium system font, so the
			// path is shown on a single line.
			this.stringItemPhotoSavePath.setPreferredSize(this.getWidth(), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight());
				
		}
		return this.stringItemPhotoSavePath;
	}
	
	/**
	 * Select the location where the photo is should be stored
	 * @return Command
	 */
	private Command getItemCommandPhotoSavePath() 
	{
		if (this.itemCommandPhotoSavePath == null) 
		{
			this.itemCommandPhotoSavePath = new Command("Choose Path", "Choose Path", Command.ITEM, 3);
		}
		return this.itemCommandPhotoSavePath;
	}
	
    /**
     * Ask SettingsStore to remember/save the settings.
     */
    private void setSettings() 
	{
        // The values are read through the singleton. After reset() nothing is written and no save
        // is queued.
        if (instance != null)
        {
            try
            {
				// These two are written before any array lookup. If a later lookup throws, they
				// are already stored, and the remaining setters are skipped.
				SettingsStore.getInstance().getSettingsCamera().setAutoSavePhoto(instance.choiceGroupSavePhoto.getSelectedIndex());
				SettingsStore.getInstance().getSettingsCamera().setPhotoSavePath(instance.stringItemPhotoSavePath.getText());
				
				if (SettingsStore.getInstance().getSettingsCamera().getImageFormats().length > 0 )
				{
					// getSettings appends formats in array order, so the selected index maps
					// straight to the array entry. With nothing selected the index is -1, which
					// throws and is passed to the handler.
					SettingsStore.getInstance().getSettingsCamera().setEncoding(SettingsStore.getInstance().getSettingsCamera().getImageFormats()[getChoiceGroupEncoding().getSelectedIndex()]);                
				}
				else
				{
					// The chooser is rebuilt with a single "jpg" entry so it matches the encoding
					// stored below.
					getChoiceGroupEncoding().deleteAll();
					getChoiceGroupEncoding().append("jpg", null);
					SettingsStore.getInstance().getSettingsCamera().getImageFormats()[0] = "jpg";
					SettingsStore.getInstance().getSettingsCamera().setEncoding("jpg");
				}
                // Resolution and request use the same index-to-array mapping as the encoding
                // chooser.
                SettingsStore.getInstance().getSettingsCamera().setResolution(SettingsStore.getInstance().getSettingsCamera().getResolutions()[getChoiceGroupResolution().getSelectedIndex()]);                
                SettingsStore.getInstance().getSettingsCamera().setRequest(SettingsStore.getInstance().getSettingsCamera().getRequests()[getChoiceGroupRequest().getSelectedIndex()]);                
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e, "setSettingsCamera");
            }
            
			// Save the settings in the background.
			AbstractMopsiThread task = new AbstractMopsiThread()
			{
				public boolean execute()
				{
					SettingsStore.getInstance().getSettingsCamera().saveToSettingsRecord();
					return true;
				}
			};
			// The record is written on a pool thread at maximum priority so Save returns without
			// waiting for the write. The write also runs when the try block failed, so whatever
			// was set before the failure is saved.
			task.setTaskType(AbstractMopsiThread.CRITICAL_DATA_TASK);
			task.setPriority(AbstractMopsiThread.HIGHEST_PRIORITY);
			ThreadPool.getInstance().addTask(task);
        }
    }
    
    /**
     * Gets the setting from the SettingsStore.
     */
    public void getSettings() 
	{
        if (instance != null)
        {
            try
            {
				this.getChoiceGroupSavePhoto().setSelectedIndex(SettingsStore.getInstance().getSettingsCamera().getAutoSavePhoto(), true);
				this.getStringItemPhotoSavePath().setText(SettingsStore.getInstance().getSettingsCamera().getPhotoSavePath());
				
                // The two request labels are rewritten in the current locale on every activation,
                // so the list follows a locale change.
                SettingsStore.getInstance().getSettingsCamera().getRequests()[0] = Resources.getString(SettingsStore.getInstance().getSettingsUser().getLocale(), Resources.ID_YES);
                SettingsStore.getInstance().getSettingsCamera().getRequests()[1] = Resources.getString(SettingsStore.getInstance().getSettingsUser().getLocale(), Resources.ID_NO);
                
                // Each group is emptied before it is refilled, so repeated activations do not
                // duplicate entries. If no entry equals the stored value, no explicit selection is
                // made and the group keeps its default.
                getChoiceGroupResolution().deleteAll();
                for (int i = 0; i < SettingsStore.getInstance().getSettingsCamera().getResolutions().length; i++)
                {
                    getChoiceGroupResolution().append(SettingsStore.getInstance().getSettingsCamera().getResolutions()[i], null);
                    
                    if (SettingsStore.getInstance().getSettingsCamera().getResolutions()[i].compareTo(SettingsStore.getInstance().getSettingsCamera().getResolution()) == 0)
                    {
                        getChoiceGroupResolution().setSelectedIndex(i, true);
                    }
                }
                
                getChoiceGroupEncoding().deleteAll();
                for (int i = 0; i < SettingsStore.getInstance().getSettingsCamera().getImageFormats().length; i++)
                {
                    getChoiceGroupEncoding().append(SettingsStore.getInstance().getSettingsCamera().getImageFormats()[i], null);
                    
                    if (SettingsStore.getInstance().getSettingsCamera().getImageFormats()[i].compareTo(SettingsStore.getInstance().getSettingsCamera().getEncoding()) == 0)
                    {
                        getChoiceGroupEncoding().setSelectedIndex(i, true);
                    }
                }
                
                // A stored request matches its English or Finnish counterpart
                getChoiceGroupRequest().deleteAll();
                for (int i = 0; i < SettingsStore.getInstance().getSettingsCamera().getRequests().length; i++)
                {
                    getChoiceGroupRequest().append(SettingsStore.getInstance().getSettingsCamera().getRequests()[i], null);
                    
                    // A stored request keeps the label it was saved with, while the entries are
                    // relabelled per locale. For example, a stored "Ei" still selects the "No"
                    // entry.
                    if (SettingsStore.getInstance().getSettingsCamera().getRequests()[i].compareTo(SettingsStore.getInstance().getSettingsCamera().getRequest()) == 0 ||
                        SettingsStore.getInstance().getSettingsCamera().getRequests()[i].compareTo("Yes") == 0 && SettingsStore.getInstance().getSettingsCamera().getRequest().compareTo("Kyll\u00e4") == 0 ||
                        SettingsStore.getInstance().getSettingsCamera().getRequests()[i].compareTo("Kyll\u00e4") == 0 && SettingsStore.getInstance().getSettingsCamera().getRequest().compareTo("Yes") == 0 ||
                        SettingsStore.getInstance().getSettingsCamera().getRequests()[i].compareTo("No") == 0 && SettingsStore.getInstance().getSettingsCamera().getRequest().compareTo("Ei") == 0 ||
                        SettingsStore.getInstance().getSettingsCamera().getRequests()[i].compareTo("Ei") == 0 && SettingsStore.getInstance().getSettingsCamera().getRequest().compareTo("No") == 0)
                    {
                        getChoiceGroupRequest().setSelectedIndex(i, true);
                    }
                }
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e, "applyCameraSettings");
            }
        }
    }


	/**
	* ActionsListener implementation.
	*/
	public void commandAction(Command c, Displayable d) 
	{
		// Commands are matched by identity against the cached instances created in the
		// constructor.
		if(c == cancelCommand)
		{
			ScreenFactory.getInstance().switchToPreviousDisplayable();
		}

		else if(c == backCommandSave)
		{
			// The title is restored in the same call, so the saving text is visible at most while
			// setSettings runs.
			this.setTitle("Saving settings...");
			this.setSettings();
			this.setTitle(this.getDefaultTitle());
			ScreenFactory.getInstance().switchToPreviousDisplayable();
		}
		else if (c == Alert.DISMISS_COMMAND)
		{
			Debugger.log("SettingsCameraScreen DISMISS_COMMAND");
			// After an alert is dismissed, the display returns to this screen.
			ScreenFactory.getInstance().setCurrentScreen(this);
		}
	}

	/**
	* ItemCommandListener implementation
	*/
	public void commandAction(Command c, Item item)
	{
		if (c == this.itemCommandPhotoSavePath) 
		{
			isChoosingPath = true;
			// show() returns only once the user has answered, so it runs on its own thread rather
			// than inside the event callback.
			new Thread() 
				{
					public void run() 
					{
						FileBrowserScreen fbScreen = FileBrowserScreen.getInstance();
						
						// The path changes only on YES. It is stored only when the user later
						// presses Save.
						if (fbScreen.show() == ModalDialog.YES) 
						{
							stringItemPhotoSavePath.setText(fbScreen.getPath());
						}
					}
				}.start();
		}
	}
	
	/**
	 * ScreenListener implementation
	 * This screen calls getSettings method when the screen is activated.
	 */
    public void screenActivated()
    {
        // Every activation but the return from the path browser reloads from SettingsStore, so
        // unsaved edits from a previous visit are discarded.
        if (!isChoosingPath) {
            getSettings();
        }
        isChoosingPath = false;
    }
	
	 /**
	 * This method does not do anything in this class. Settings are stored when the user presses Save.
	 */
    public void screenDeActivated()
    {
	}
	
	/**
	 * Gets the default title for this screen.
	 * @return String Default title for the screen. Points to resource file.
	 */
	public String getDefaultTitle()
	{
		// The settings title is looked up in the current locale on each call.
		return Resources.getString(SettingsStore.getInstance().getSettingsUser().getLocale(), Resources.ID_SETTINGS);
	}
}
