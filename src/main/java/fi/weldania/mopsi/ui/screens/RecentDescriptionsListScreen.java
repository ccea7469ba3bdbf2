/*
 * Lets the user pick a photo description, either from recently used descriptions kept in the
 * settings or from keywords recommended for the current position. On activation the list is filled
 * in the current mode. If latitude and longitude are both known, a LoadRecommendDesp thread is
 * started with the prefix, and its results come back through keywordsReceived. The item above the
 * list toggles between the two modes. OK passes the chosen text to the camera controller, moves it
 * to the front of the stored recent list, saves it and returns. Deactivation interrupts the loader
 * and clears the prefix and the received keywords, but the mode flag is kept.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.connection.DespRecommendListener;
import fi.weldania.mopsi.connection.threads.LoadRecommendDesp;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiChoiceGroup;
import fi.weldania.mopsi.ui.items.MopsiStringItemCustom;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.StringUtil;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class RecentDescriptionsListScreen extends MopsiForm implements
		CommandListener, ItemCommandListener, DespRecommendListener {

	private final static String FIRSTTITLE = "Recent keywords";
	private final static String ALTERTITLE = "Recommend keywords";
	private static RecentDescriptionsListScreen instance = null;

	private Command okCommand;
	private Command backCommand;
	private Command itemCommandRecommend;
	private Command itemCommandRecent;

	/**
	 * Sent to the keyword loader on the next activation and cleared on deactivation, so setPrefix
	 * has to be called before each showing it should affect.
	 */
	private String prefix = "";

	private MopsiStringItemCustom stringItemRecentRecommend;
	private MopsiChoiceGroup choiceGroupDescriptions;

	/**
	 * Filled only by keywordsReceived and shown when showRecommendations is true.
	 */
	private Vector recommendations = new Vector();
	/**
	 * False shows recent descriptions, true shows recommendations. It is not reset on
	 * deactivation, so the screen reopens in the last mode used.
	 */
	private boolean showRecommendations = false;

	public static RecentDescriptionsListScreen getInstance() {
		// Singleton
		if (instance == null) {
			instance = new RecentDescriptionsListScreen();
		}
		return instance;
	}

	private RecentDescriptionsListScreen() {
		super(FIRSTTITLE);
		this.addCommand(getBackCommand());
		this.setCommandListener(this);
		
		// The string item is appended before any populateList call. populateList uses the field
		// directly and relies on it already existing.
		this.append(getStringItemRecentRecommend());
		this.append(getChoiceGroupDescriptions());
	}

	private Command getBackCommand() {
		if (backCommand == null) {
			backCommand = new Command("Back", Command.BACK, 1);
		}
		return backCommand;
	}

	private Command getItemCommandRecommend() {
		if (itemCommandRecommend == null) {
			itemCommandRecommend = new Command("Recommend", Command.ITEM, 1);
		}
		return itemCommandRecommend;
	}

	private Command getItemCommandRecent() {
		if (itemCommandRecent == null) {
			itemCommandRecent = new Command("Recent", Command.ITEM, 1);
		}
		return itemCommandRecent;
	}

	private Command getOkCommand() {
		if (okCommand == null) {
			okCommand = new Command("Ok", Command.OK, 0);
		}
		return okCommand;
	}

	public static void reset() {
		instance = null;
	}

	/**
	 * Kept so screenDeActivated can interrupt the loader it started.
	 */
	public Thread loadDespThread = null;
	
	public void screenActivated() {

		populateList();

		PositionPacket currentCoordinates = Controller.getInstance().getGpsController().getCurrentCoordinates();
		
		// NaN in either coordinate means no position is known, so no recommendation request is
		// made and the recommended list stays empty.
		if (!Double.isNaN(currentCoordinates.getLatitude()) && !Double.isNaN(currentCoordinates.getLongitude())) {
			//======================= Recommend by location =================================
			loadDespThread = new Thread(new LoadRecommendDesp(prefix, currentCoordinates.getLatitude(), currentCoordinates.getLongitude(), this));
																									
			loadDespThread.start();
			
		}
	}

	public void screenDeActivated() {
		if(loadDespThread != null) {
			try {
				loadDespThread.interrupt();
				loadDespThread = null;
			} catch (Exception e) {
				loadDespThread = null;
				Debugger.log("loadDespThread:" + e.getMessage());
			}
		}
		
		// Clearing these on leaving means a later visit starts without the old prefix or stale
		// recommendations.
		prefix = "";
		recommendations.removeAllElements();
		

	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			ScreenFactory.getInstance().switchToPreviousDisplayable();
		} else if (command == Alert.DISMISS_COMMAND) {
			Debugger.log("AboutScreen DISMISS_COMMAND");
			ScreenFactory.getInstance().setCurrentScreen(this);
		}
			
	}

	public void commandAction(Command command, Item item) {
		//****************** Recent / Recommended Selector******************
		if (command == itemCommandRecommend || command == itemCommandRecent) {
					
			// The same handler serves both commands because only one of them is attached to the
			// item at a time.
			showRecommendations = !showRecommendations;  // Change list to show from recent / recommended
			
			if (showRecommendations) {
				
				// The command is swapped so the item offers the other mode. Adding before removing
				// keeps the item from being left with no command.
				stringItemRecentRecommend.addCommand(getItemCommandRecent());
				stringItemRecentRecommend.removeCommand(getItemCommandRecommend());
				stringItemRecentRecommend.setDefaultCommand(getItemCommandRecent());
				
				
				setTitle(ALTERTITLE);
			} else {
				stringItemRecentRecommend.addCommand(getItemCommandRecommend());
				stringItemRecentRecommend.removeCommand(getItemCommandRecent());
				stringItemRecentRecommend.setDefaultCommand(getItemCommandRecommend());

				setTitle(FIRSTTITLE);
			}
			
			populateList();
			
			// Returning here keeps a toggle from also being treated as a selection.
			return;
		}
		
		// An empty list (recommend mode before any keywords arrived) has nothing to choose.
		if (command == okCommand && getChoiceGroupDescriptions().getSelectedIndex() != -1) {
			// ****************** Selector ********************
			String description = getChoiceGroupDescriptions()
					.getString(getChoiceGroupDescriptions()
							.getSelectedIndex());
			// The text was read above, before this reorders the stored vector. The on-screen list
			// is left unchanged.
			updateDescriptionsList();
			try {

				Controller.getInstance().getCameraController()
						.setDescription(description);
				Debugger.log("setDescription: " + description);
			} catch (Exception e) {
				ExceptionHandler.handleException(e, "setDescription");
			}

			ScreenFactory.getInstance().switchToPreviousDisplayable();
		}

	}

	/**
	 * Moves the chosen text to the stored position of the text currently shown in row 0, so it
	 * becomes the newest entry. Example: stored [a, b, c] with lastDescription 2 shows c, b, a.
	 * Picking a (row 2) finds c at 2, removes a to give [b, c], and inserts a at 2 to give [b, c,
	 * a], so a is shown first. If row 0's text is not stored, as can happen with recommendations,
	 * the insert goes to index 0. A text that is not stored is simply added. The list is then
	 * saved to the settings record.
	 */
	private void updateDescriptionsList() {
		int selected = getChoiceGroupDescriptions().getSelectedIndex();

		// Row 0 is already in front, so nothing needs to change. An empty list has nothing to
		// move.
		if (selected == 0 || getChoiceGroupDescriptions().size() == 0) {
			return;
		}
		
		String selectedDescription = getChoiceGroupDescriptions().getString(selected);
		String firstDescriptin = getChoiceGroupDescriptions().getString(0);
		
		selected = SettingsStore.getInstance().getSettingsDataCollection()
				.getLastDescriptions().indexOf(firstDescriptin);
		
		SettingsStore.getInstance().getSettingsDataCollection()
				.getLastDescriptions().removeElement(selectedDescription);
		
		if (selected == -1) {
			selected = 0;
		}
		
		SettingsStore.getInstance().getSettingsDataCollection()
				.getLastDescriptions().insertElementAt(selectedDescription,
						selected);
		
		SettingsStore.getInstance().getSettingsDataCollection()
				.saveToSettingsRecord();
		
	}

	private MopsiStringItemCustom getStringItemRecentRecommend() {
		if (stringItemRecentRecommend == null) {
			stringItemRecentRecommend = new MopsiStringItemCustom("Photo descriptions", "Recommend",
				ScreenFactory.getInstance().getDisplay(), this);
			
			// LAYOUT_NEWLINE_BEFORE starts the item on its own row.
			stringItemRecentRecommend.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_VEXPAND);
					
			stringItemRecentRecommend.addCommand(getItemCommandRecommend());
			stringItemRecentRecommend.setDefaultCommand(getItemCommandRecommend());
			stringItemRecentRecommend.setItemCommandListener(this);

			stringItemRecentRecommend.setBackColor(StringUtil
					.getColor(255, 255, 255));
			stringItemRecentRecommend.setTextColor(StringUtil.getColor(0,
					0, 0));
		}
		return stringItemRecentRecommend;
	}

	private MopsiChoiceGroup getChoiceGroupDescriptions() {
		if (choiceGroupDescriptions == null) {
			choiceGroupDescriptions = new MopsiChoiceGroup("Select from:",
					Choice.EXCLUSIVE, this);
			choiceGroupDescriptions.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_VEXPAND);
			choiceGroupDescriptions.addCommand(getOkCommand());
			choiceGroupDescriptions.setDefaultCommand(getOkCommand());
			choiceGroupDescriptions.setItemCommandListener(this);
		}
		return choiceGroupDescriptions;
	}

	/**
	 * Always clears the choice group first. In recent mode it walks a 20-slot ring from the newest
	 * slot backwards: with lastDescription 5, i = 20 gives (20 + 5 + 20) % 20 = 5, then i = 19
	 * gives 4. Slots past the stored size or holding null are skipped. In recommend mode the
	 * received keywords are appended in arrival order. isEmpty is computed but not read.
	 */
	private void populateList() {
		int idx = -1;
		try {
			getChoiceGroupDescriptions().deleteAll();
			boolean isEmpty = true;
			if (!showRecommendations) {
				// recent, kept as a ring buffer of 20 entries ending at lastDescription
				
				stringItemRecentRecommend.setText("Recent");
				
				for (int i = 20; 0 < i; i--) {
					idx = i
							+ SettingsStore.getInstance()
									.getSettingsDataCollection()
									.getLastDescription()
							+ 20;
					idx = idx % 20;
					if (SettingsStore.getInstance()
							.getSettingsDataCollection().getLastDescriptions()
							.size() > idx
							&& SettingsStore.getInstance()
									.getSettingsDataCollection()
									.getLastDescriptions().elementAt(idx) != null) {
						isEmpty = false;
						getChoiceGroupDescriptions()
								.append(SettingsStore.getInstance()
										.getSettingsDataCollection()
										.getLastDescriptions().elementAt(idx)
										.toString(), null);
						
					}
				}
			
			} else {
				//recommended
				stringItemRecentRecommend.setText("Recommended");
				if(recommendations.size() > 0) {
					isEmpty = false;
					for(int i = 0; i < recommendations.size(); i++) {
						String description = (String)recommendations.elementAt(i);
						getChoiceGroupDescriptions().append(description, null);
					}
				} 
			}
			
		}catch (Exception e) {
			// The message carries the last slot index and the stored list size to locate a failing
			// slot.
			ExceptionHandler.handleException(e,"isDescriptionEmpty  idx = "+idx+" lastDerscriptionss size: "+SettingsStore.getInstance().getSettingsDataCollection().getLastDescriptions().size());			
		}
	}

	public String getDefaultTitle() 
	{
	    return FIRSTTITLE;
	}

	/**
	 * A null vector leaves the current recommendations untouched. Otherwise they are replaced in
	 * full. The list is rebuilt only when recommend mode is showing, and in recent mode the
	 * keywords wait until the user toggles.
	 */
	public void keywordsReceived(Vector keywordsVector) 
	{
		if(keywordsVector != null) 
		{
			recommendations.removeAllElements();
			int i;
			for(i = 0; i < keywordsVector.size(); i++) 
			{
				String keyword = (String)keywordsVector.elementAt(i);
				try 
				{
					recommendations.addElement(keyword);
				} 
				catch (IllegalArgumentException e) 
				{
					ExceptionHandler.handleException(e, "keywordsReceived");
				} 
				catch (NullPointerException e) 
				{
					ExceptionHandler.handleException(e, "keywordsReceived");
				}
			}
			if(showRecommendations)
				populateList();
		}
	}

	/**
	 * Package-private, so only classes in this package can set the loader's prefix.
	 */
	void setPrefix ( String prefix ) {
		this.prefix = prefix;
	}
}
