/*
 * Sends one user's rating for a service and shows the average score returned by the call in a long
 * alert, so a returned 4.5 appears as "Average rating is 4.5"; the task always reports success.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.ui.ScreenFactory;

public class RateServiceThread extends AbstractMopsiThread
{
	private long userID;
	private int rating;
	private long serviceId;

	public RateServiceThread(long userID, int rating, long serviceId)
	{
		this.userID = userID;
		this.serviceId = serviceId;
		this.rating = rating;
		setPriority(LOW_PRIORITY);
		setRunningTimes(2);
	}

	@Override
	public boolean execute()
	{
		double score = MopsiInternetUtility.rateService(userID, rating, serviceId);
		ScreenFactory.getInstance().showAlert("Rating", "Rating service done. Average rating is " + score, Constants.LONG_ALERT);
		return true;
	}
}
