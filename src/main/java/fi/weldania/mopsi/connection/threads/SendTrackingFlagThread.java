/*
 * Sends a tracking flag string for a user as a critical, highest-priority task; the boolean from
 * the server call is the task's result.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;

public class SendTrackingFlagThread extends AbstractMopsiThread
{
	private long userID;
	private String flag;

	public SendTrackingFlagThread(long userID, String flag)
	{
		this.userID = userID;
		this.flag = flag;
		setTaskType(CRITICAL_DATA_TASK);
		setPriority(HIGHEST_PRIORITY);
		setRunningTimes(3);
	}

	@Override
	public boolean execute()
	{
		return MopsiInternetUtility.sendTrackingFlag(userID, flag);
	}
}
