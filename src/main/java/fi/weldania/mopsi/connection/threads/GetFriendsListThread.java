/*
 * Loads the friends list for a user and time span through MopsiInternetUtility, at HIGHER_PRIORITY
 * with a run count of 2. execute() returns true whatever the load does, so the job always reports
 * success.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.util.Debugger;

public class GetFriendsListThread extends AbstractMopsiThread {
	private long userID = 0;
	private int duration = -1;
	public GetFriendsListThread(long userID, int duration) {
		this.userID = userID;
		this.duration = duration;
		this.setPriority(HIGHER_PRIORITY);
		this.setRunningTimes(2);
	}
	

	public boolean execute() {
		boolean value = true;
		Debugger.log("in GetFriendsListThread");
		MopsiInternetUtility.loadFriendsList(userID, duration);
		return value;
	}

}
