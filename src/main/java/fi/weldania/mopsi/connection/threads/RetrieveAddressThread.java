/*
 * Looks up the street address for a given position through the server, with retries enabled, and
 * returns the lookup's result.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.coordinates.PositionPacket;

public class RetrieveAddressThread extends AbstractMopsiThread
{
	private PositionPacket position;

	/**
	 * This class is designed to retrieve Address information from external web server.
	 */
	public RetrieveAddressThread(PositionPacket position)
	{
		this.position = position;
		setPriority(HIGHER_PRIORITY);
		setRetry(true);
		setRunningTimes(3);
	}

	@Override
	public boolean execute()
	{
		boolean value = MopsiInternetUtility.getAddress(position);
		try
		{
			// The task waits 2000 ms after every lookup, successful or not, before its result is
			// returned.
			Thread.sleep(2000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return value;
	}
}
