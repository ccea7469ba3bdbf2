/*
 * Sends one user's rating for a photo to the server, then shows a long confirmation alert; the
 * alert and the true result follow whatever the rating call did.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.ui.ScreenFactory;

public class RatePhotoThread extends AbstractMopsiThread
{
	private long userID;
	private int rating;
	/**
	 * Identifies the photo being rated; it is passed to the server as given.
	 */
	private long serviceId;

	public RatePhotoThread(long userID, int rating, long serviceId)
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
		MopsiInternetUtility.ratePhoto(userID, rating, serviceId);
		ScreenFactory.getInstance().showAlert("Rating", "Rating photo completed", Constants.LONG_ALERT);
		return true;
	}
}
