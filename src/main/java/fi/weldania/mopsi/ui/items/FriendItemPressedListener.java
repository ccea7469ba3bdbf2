package fi.weldania.mopsi.ui.items;

/**
 * 
 * For the chat.
 * Handles the user friends.
 *
 *	There are 2 possible things for a user to do:
 *		a) begin a chat
 *		b) open an internet browser and show user info for 
 *			a web user.
 *
 */
public interface FriendItemPressedListener { 

	/**
	 * Both callbacks receive the friend item the user selected.
	 */
	public void beginChat(MopsiFriendItemCustom item); 
	
	public void beginBrowserUserInfo(MopsiFriendItemCustom item);
	
}
