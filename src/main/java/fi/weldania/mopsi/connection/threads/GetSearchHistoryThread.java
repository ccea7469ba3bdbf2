/*
 * Downloads a user's search keywords into a new Vector and adds them to the stored online keywords
 * even when the download reports failure. That success flag becomes the job's result.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.settings.SettingsStore;

import java.util.Vector;

public class GetSearchHistoryThread extends AbstractMopsiThread {
	private long userId = 0;
	
	public GetSearchHistoryThread(long userId)
	{
		this.userId = userId;
		this.setPriority(HIGHER_PRIORITY);
		this.setRunningTimes(3);
	}

	public boolean execute() {
		Vector keywords = new Vector();
		boolean success = MopsiInternetUtility.getSearchHistory(userId, keywords);
		SettingsStore.getInstance().getSettingsSearch().addOnlineKeywords(keywords);
		return success;

	}
}
