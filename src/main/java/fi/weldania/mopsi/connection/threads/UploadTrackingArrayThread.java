package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;

import java.util.Vector;

public class UploadTrackingArrayThread extends AbstractMopsiThread
{

	private Vector positions = new Vector();
	private boolean extra;

	/**
	 * This constructor copies the given positions and uploads them as a tracking array.
	 * 
	 * @param positions
	 * @param extra
	 */

	public UploadTrackingArrayThread(Vector positions, boolean extra)
	{
		this.positions.removeAllElements();
		// The elements are copied, so the caller may clear its own vector after constructing the
		// thread.
		for (int i = 0; i < positions.size(); i++)
			this.positions.addElement(positions.elementAt(i));
		this.extra = extra;
		setRetry(true);
		setPriority(LOWER_PRIORITY);
		setTaskType(CRITICAL_DATA_TASK);
	}

	public boolean execute()
	{

		if (MopsiInternetUtility.logTrackingArray(positions, extra))
		{
			// The copy is emptied only after a successful upload; a failed upload keeps every
			// position for another run.
			positions.removeAllElements();
			return true;
		}

		return false;

	}
}
