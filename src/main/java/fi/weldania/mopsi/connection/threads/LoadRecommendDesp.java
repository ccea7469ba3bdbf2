/*
 * Fetches description keyword suggestions for a keyword at a latitude and longitude from the
 * server and passes the resulting Vector to a listener; the task reports success whatever the
 * fetch returned.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.DespRecommendListener;
import fi.weldania.mopsi.connection.MopsiInternetUtility;

import java.util.Vector;

public class LoadRecommendDesp extends AbstractMopsiThread
{
	private String keyword = null;
	private double latitude = 0;
	private double longitude = 0;
	private DespRecommendListener listener = null;

	public LoadRecommendDesp(
		String keyword,
		double latitude,
		double longitude,
		DespRecommendListener listener)
	{
		this.keyword = keyword;
		this.latitude = latitude;
		this.longitude = longitude;
		this.listener = listener;
		setRunningTimes(3);
		setPriority(HIGHER_PRIORITY);
	}

	public boolean execute()
	{
		Vector keywords = MopsiInternetUtility.getDescriptionRecommendation(keyword, latitude, longitude);
		// The listener is optional; with none set the fetched keywords are simply dropped.
		if (listener != null)
		{
			listener.keywordsReceived(keywords);
		}
		return true;
	}
}
