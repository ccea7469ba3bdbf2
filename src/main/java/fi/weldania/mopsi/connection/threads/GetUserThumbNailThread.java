/*
 * Loads a user's thumbnail at the given size and passes it, with the user ID, to the listener only
 * when an image came back. execute() returns true either way, so a missing thumbnail still ends as
 * RETURN_SUCCESS.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.connection.UserInfoListener;

import javax.microedition.lcdui.Image;

public class GetUserThumbNailThread extends AbstractMopsiThread {
	private long userID = 0;
	private UserInfoListener userInfoListener = null;
	private int width;
	private int height;
	
	public GetUserThumbNailThread(long userID, UserInfoListener userInfoListener, int width, int height) {
		this.userID = userID;
		this.userInfoListener = userInfoListener;
		this.width = width;
		this.height = height;
		this.setPriority(HIGHEST_PRIORITY);
		this.setRunningTimes(3);
	}

	public boolean execute() {
		Image response = null;
		if((response = MopsiInternetUtility.loadThumbnailPicture(userID, width, height)) != null)
			userInfoListener.thumbnailReceived(userID,response);
		return true;

	}
}
