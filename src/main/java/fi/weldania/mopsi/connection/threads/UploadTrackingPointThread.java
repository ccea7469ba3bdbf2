/*
 * Uploads one tracking position with its ID and extra flag as a retried, critical task.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.coordinates.PositionPacket;

import java.util.Calendar;
import java.util.Date;

public class UploadTrackingPointThread extends AbstractMopsiThread
{

	private PositionPacket position;
	private String id;
	private boolean extra;

	public UploadTrackingPointThread(
		PositionPacket position,
		String id,
		boolean extra)
	{

		this.position = position;
		this.id = id;
		this.extra = extra;

		setRetry(true);
		setPriority(LOWER_PRIORITY);
		setTaskType(CRITICAL_DATA_TASK);
	}

	public String toString(){
		 // Formats the position timestamp as hour:minute:second in the default time zone without
		 // zero padding, so 09:05:03 prints as "9:5:3".
		 Calendar cal = Calendar.getInstance();
     long time = position.getTimestamp();
     cal.setTime(new Date(time));
     String timeString =""+cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE)
        +":"+cal.get(Calendar.SECOND);
		
     return timeString;
	}
	public boolean execute()
	{
		if (MopsiInternetUtility.logTrackingPoint(position, id, extra))
		{
			// The position reference is dropped once the upload has succeeded.
			position = null;
			return true;
		}
		return false;
	}
}
