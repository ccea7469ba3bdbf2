package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.controllers.FriendsController;
import fi.weldania.mopsi.data.ChatMessage;
import fi.weldania.mopsi.data.UserInfo;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MessagePanelCustomItem;
import fi.weldania.mopsi.ui.items.MopsiFriendItemCustom;
import fi.weldania.mopsi.ui.items.MopsiTextField;
import fi.weldania.mopsi.util.Debugger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * Screen to send and receive messages
 * */
public class ChatScreen extends MopsiForm implements CommandListener,
								ItemCommandListener{

	/**
	 * Pixels kept free between the message panel and the edit box when sizing the panel.
	 */
	private final static int PADDING = 5;
	
	//Command: 
	private Command backCommand;//back to previous screen
	private Command sendCommand;//send messages
	private Command detailCommand;// show collection photo
	
	//Item:
	private MessagePanelCustomItem msgPanel = null;// show history messages
	private MopsiTextField textEditBox;// input for new message
	private UserInfo userInfo = new UserInfo();// selected friends information
	private MopsiFriendItemCustom userInfoItem;// user info bar item
	
	/**
	 * Created on first getInstance() and reused for every later chat, so fields carry over between
	 * users.
	 */
	private static ChatScreen instance = null;
	
	
	/**
	 * Constructor
	 * **/
	private ChatScreen() {
		super("Chat");
		this.addCommand(getBackCommand());
		this.setCommandListener(this);
		// getMsgPanel() creates the edit box first to size itself. The panel is therefore appended
		// above the box.
		this.append(getMsgPanel());
		this.append(getTextEditBox());
	}
	
	
	/**
	 * Create command back
	 * @return backCommand
	 * **/
	private Command getBackCommand() {
		if (backCommand == null) {
			backCommand = new Command("Back", Command.BACK, 1);
		}
		return backCommand;
	}
	
	/**
	 * Create command send
	 * @return sendCommand
	 * **/
	private Command getSendCommand() {
		if (sendCommand == null) {
			sendCommand = new Command("Send", Command.OK, 
					1);
		}
		return sendCommand;
	}
	
	/**
	 * Create command for item displaying collection photo
	 * @return detailCommand
	 * **/
	private Command getDetailCommand() {
		if (detailCommand == null){
			detailCommand = new Command("Photo Collection", Command.OK, 
					1);
		}
		return detailCommand;
	}
		
	/**
	 * Get instance of ChatScreen.(Singleton)
	 * @return instance
	 * **/
	public static ChatScreen getInstance() {
		if (instance == null) {
			instance = new ChatScreen();
		}
		return instance;
	}
	
	/**
	 * Set user information
	 * 
	 * @param user
	 * **/
	private void setUserInfo(UserInfo user) {
		this.userInfo = user;
		// A null user is stored as is; the title, size and listener are left untouched.
		if (user != null) {
			this.setTitle(user.getUsername());
			int width = ScreenFactory.getInstance().getCurrentScreen().getWidth();
			int height = ScreenFactory.getInstance().getCurrentScreen().getHeight();
			sizeChanged(width, height);
			
			// Registered on every activation; screenDeActivated() removes it again, so the two
			// calls must stay paired.
			user.getMsgContainer().addListener(this.msgPanel);// add chat msgPanel to listener
			this.getMsgPanel().setReceiverID(user.getUserID());
		}
	}
	
	/**
	 * Get user information
	 * @return userInfo
	 * **/
	public UserInfo getUserInfo() {
		return this.userInfo;
	}

	/***
	 * Get message panel
	 * @return msgPanel
	 */
	private MessagePanelCustomItem getMsgPanel() {
		if (this.msgPanel == null) {
			int width = ScreenFactory.getInstance().getCurrentScreen().getWidth();
			int height = ScreenFactory.getInstance().getCurrentScreen().getHeight();
			// The panel fills the screen minus the edit box and PADDING. For example, a 320-pixel
			// screen with a 30-pixel box gives 320 - 30 - 5 = 285.
			this.msgPanel = new MessagePanelCustomItem("", width,
					height - this.getTextEditBox().getPreferredHeight() - ChatScreen.PADDING,
					this.getUserInfo().getUserID());
		}
		return this.msgPanel;
	}
	
	/**
	 * Get MopsiTextField
	 * @return textEditBox
	 * **/
	private MopsiTextField getTextEditBox() {
		if (this.textEditBox == null) {
			// Input is capped at 100 characters.
			this.textEditBox = new MopsiTextField("", "", 100, TextField.ANY,this);
			// -1 leaves the width unlocked; only the height is fixed at 30.
			this.textEditBox.setPreferredSize(-1, 30);
			this.textEditBox.setDefaultCommand(getSendCommand());
			this.textEditBox.setItemCommandListener(this);
		}
		return this.textEditBox;
	}
	
	/**
	 * Return MopsiFriendItem
	 * @return userInfoItem
	 * **/
	private MopsiFriendItemCustom getUserInfoItem() {
		if (this.userInfoItem == null) {
			this.userInfoItem = new MopsiFriendItemCustom();
			this.userInfoItem.setPreferredSize(-1, 50);
			this.userInfoItem.addCommand(getDetailCommand());
			this.userInfoItem.setDefaultCommand(getDetailCommand());
			this.userInfoItem.setItemCommandListener(this);
			this.userInfoItem.setLayout(Item.LAYOUT_EXPAND);
			this.userInfoItem.setShortMode(true);
		}
		return this.userInfoItem;
	}
	
	/**
	 * Called when ChatScreen becomes active
	 * ***/
	public void screenActivated() {
		int width = ScreenFactory.getInstance().getCurrentScreen().getWidth();
		int height = ScreenFactory.getInstance().getCurrentScreen().getHeight();
		sizeChanged(width, height);
		ScreenFactory.getInstance().setCurrentItem(this.getTextEditBox());
		// Runs after the resize, so the panel already has its size when it starts listening.
		this.setUserInfo(FriendsController.getInstance().getSelectedUser());// set user information to chat screen
	}
	
    public void sizeChanged(int w, int h) {
    	Debugger.log("ChatScreen:width:" + w + ",height=" + h);
    	// Panel height uses the same formula as in getMsgPanel().
    	int panelHeight = h - this.getTextEditBox().getPreferredHeight() - ChatScreen.PADDING;
		// Resizes only when a dimension differs, to avoid needless layout passes.
		if( this.getMsgPanel().getPreferredWidth() != w || 
				this.getMsgPanel().getPreferredHeight() != panelHeight ) {
			this.getMsgPanel().setPreferredSize(w, panelHeight);
		}
    }
	
	
	public void screenDeActivated() {
		// With no friend selected (setUserInfo stored null) nothing is listening or unread.
		if (this.userInfo == null) {
			return;
		}
		//remove msgPanel from ChatMessageContainer listeners, so it receive no more notify
		this.userInfo.getMsgContainer().removeListener(getMsgPanel());
		// Leaving the chat resets this user's unread count, and takes it off the ticker's count.
		FriendsController.getInstance().subMsgCountBy(this.userInfo.getMsgContainer().getUnReadSize());
		this.userInfo.getMsgContainer().resetUnReadSize();
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			ScreenFactory.getInstance().switchToPreviousDisplayable();// back to previous screen
		}
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.ItemCommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Item)
	 */
	public void commandAction(Command c, Item item) {
		if (c == sendCommand) {// add message to message container
			// Blank or whitespace-only input is ignored. Accepted text is sent untrimmed.
			if (this.userInfo != null && 
					this.getTextEditBox().getString().trim().compareTo("") != 0) {
				ChatMessage msg = new ChatMessage();
				msg.setSendUserID(Controller.getInstance().getDataController().getUserID());
				msg.setSendUserName(Controller.getInstance().getDataController().getLoggedUserName());
				msg.setRecvUserID(this.userInfo.getUserID());
				msg.setRecvUserName(this.userInfo.getUsername());
				msg.setMessage(this.getTextEditBox().getString());
				msg.setTime(System.currentTimeMillis());
				// The server gets a copy; the original goes into the local history, so the two
				// objects are separate.
				Controller.getInstance().getDataController().sendMessage(new ChatMessage(msg));
				this.userInfo.getMsgContainer().addElement(msg);
				// The box is cleared only after a message was queued, so rejected blank input
				// stays in the box.
				this.getTextEditBox().setString("");
			}
		} else if (c == detailCommand) {
			ImageBrowserScreen.getInstance().setGallery(this.userInfo.getGallery());
			ScreenFactory.getInstance().switchToDisplayable(ImageBrowserScreen.getInstance());
		}
	}

}
