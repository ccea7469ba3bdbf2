/*
 * A single shared form that lists friends, one MopsiFriendItemCustom per UserInfo. The constructor
 * registers it with the friends controller as the list-change listener, and the controller drives
 * resetElements, ItemInsertedAt, ItemPositionChanged and deleteElements. Each item is also set as
 * its UserInfo's change listener, and screenActivated sets that again on return. Choosing an
 * item's default command makes its user the selected one and opens UserInfoScreen, while Back goes
 * to the main menu.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.controllers.FriendsListChangedListener;
import fi.weldania.mopsi.data.UserInfo;
import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiFriendItemCustom;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class FriendsListScreen extends MopsiForm implements CommandListener, ItemCommandListener, FriendsListChangedListener {

	private static final String TITLE = "Friends";
	private static FriendsListScreen instance;
	
	private Command backCommand;

        /**
         * Check if there is not existing instance of the class, if not, create a new one
         * @return the created instance
         */
	public static FriendsListScreen getInstance() {
		if (instance == null) {
			instance = new FriendsListScreen();
		}
		return instance;
	}

        /**
         * Constructor for the class
         */
	private FriendsListScreen() {
		super(TITLE);
		addCommand(getBackCommand());
		setCommandListener(this);
                // The friends controller can send list updates only after the first getInstance
                // call has built the form.
                Controller.getInstance().getFriendsController().setListStatusChangedListener(this);
	}

	public void screenActivated() { 
		// A user info or map screen may have taken a friend's changes meanwhile.
		for (int i = 0; i < size(); i++) {
			// Every item is cast, so the form must hold only friend items.
			MopsiFriendItemCustom friendItem = (MopsiFriendItemCustom) get(i);
			friendItem.getUserInfo().setUserInfoChangedListener(friendItem);
		}
	}

	public void screenDeActivated() {
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			ScreenFactory.getInstance().switchToDisplayable(MainMenuListScreen.getInstance());
		}
	}

	private Command getBackCommand() {
		if (backCommand == null) {
			backCommand = new Command("Back", Command.BACK, 1);
		}
		return backCommand;
	}

	public void commandAction(Command c, Item item) {
		if (item instanceof MopsiFriendItemCustom) {
                        MopsiFriendItemCustom friendItem = (MopsiFriendItemCustom)item;
			if (c == friendItem.getDefaultCommand()) {
                                // This compares references to the cached "idol" picture. When they
                                // match, the 64x64 user image is requested before the info screen
                                // opens.
                                if (friendItem.getUserInfo().getUserOnlineImage() == PictureCache.get("idol")) {
                                    friendItem.getUserInfo().getUserImage(64, 64);
                                }
				Controller.getInstance().getFriendsController().setSelectedUser(friendItem.getUserInfo());
                                UserInfoScreen screen = UserInfoScreen.getInstance();
				ScreenFactory.getInstance().switchToDisplayable(screen);
			}
		}
	}

	public synchronized void ItemPositionChanged(UserInfo info, int originalPosition, int futurePosition) {

		// On a move the item is deleted first, so futurePosition counts positions after the
		// removal. For items A, B, C, moving 0 to 2 gives B, C after the delete and B, C, A after
		// the insert. When the two positions are equal, the existing item just takes the new
		// UserInfo.
		if (originalPosition != futurePosition 
				&& originalPosition < size()) {
			// move item
			MopsiFriendItemCustom friendItem = (MopsiFriendItemCustom) get(originalPosition);
			if (friendItem != null) {
				delete(originalPosition);
				insert(futurePosition, friendItem);
			}
		} else if (originalPosition == futurePosition) {
			MopsiFriendItemCustom friendItem = (MopsiFriendItemCustom) get(originalPosition);
			friendItem.setUserInfo(info);
		}
	}

	public void deleteElements() {

		deleteAll();
	}

	/**
	 * Rebuilds the whole form from the Vector in its order, and each element must be a UserInfo.
	 */
	public void resetElements(Vector elements) {
            // reset list elements
		deleteAll();
		for (int i = 0; i < elements.size(); i++) {
			UserInfo userInfo = (UserInfo) elements.elementAt(i);
                        MopsiFriendItemCustom friendItem = new MopsiFriendItemCustom(userInfo);
			friendItem.setItemCommandListener(this);
			friendItem.setLayout(Item.LAYOUT_EXPAND);
			// Each item gets its own Command. commandAction compares against the item's own
			// default command, so the separate instances still match.
			friendItem.setDefaultCommand(new Command("User Info", Command.OK, 4));
                        userInfo.setUserInfoChangedListener(friendItem);
			append(friendItem);
		}
	}

	public void ItemInsertedAt(UserInfo userInfo, int curPos) {
            // add new item
            MopsiFriendItemCustom friendItem = new MopsiFriendItemCustom(userInfo);
            friendItem.setItemCommandListener(this);
            friendItem.setLayout(Item.LAYOUT_EXPAND);
            friendItem.setDefaultCommand(new Command("User Info", Command.OK, 4));
            userInfo.setUserInfoChangedListener(friendItem);
            // add the item to the position selected by method
            
            if (curPos != -1) {
                this.insert(curPos, friendItem);
            } else {
                this.append(friendItem);
            }
	}
}
