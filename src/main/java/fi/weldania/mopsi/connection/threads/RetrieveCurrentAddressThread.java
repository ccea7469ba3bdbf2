/*
 * Looks up the address of the GPS controller's current position in a single run; the position is
 * read when the task executes, not when it is created.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.coordinates.PositionPacket;

public class RetrieveCurrentAddressThread extends AbstractMopsiThread
{
	public RetrieveCurrentAddressThread()
	{
		setPriority(HIGH_PRIORITY);
		setRunningTimes(1);
	}

	@Override
	public boolean execute()
	{
		PositionPacket position = Controller.getInstance().getGpsController().getCurrentCoordinates();
		return MopsiInternetUtility.getAddress(position);
	}
}
