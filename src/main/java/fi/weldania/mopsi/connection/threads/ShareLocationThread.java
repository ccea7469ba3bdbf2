/*
 * Shares one user's latitude and longitude with the server at low priority; the task succeeds
 * exactly when the share call returns true.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;

public class ShareLocationThread extends AbstractMopsiThread
{	
	private long userID;
	private double latitude;
	private double longitude;

	public ShareLocationThread(long userID, double latitude, double longitude)
	{
		this.userID = userID;
		this.latitude = latitude;
		this.longitude = longitude;
		setPriority(LOW_PRIORITY);
		setRunningTimes(2);
	}

	@Override
	public boolean execute()
	{
		if (MopsiInternetUtility.shareLocation(userID, latitude, longitude))
			return true;
		else
			return false;
	}
}
