/*
 * Loads the message history between a user and one receiver, limited by count and timestamp, at
 * HIGHEST_PRIORITY with a run count of 3. execute() returns the loader's result, so a false from
 * it ends the job as RETURN_FAILURE.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;

public class GetMessageHistoryThread extends AbstractMopsiThread {
	private long userId = 0;
	private long receiverID = 0;
	private int  limit = -1;
	private long timestamp = -1;

	
	public GetMessageHistoryThread(long user_id, long receiver_id,
			int limit, long timestamp) {
		this.userId = user_id;
		this.receiverID = receiver_id;
		this.limit = limit;
		this.timestamp = timestamp;
		this.setPriority(HIGHEST_PRIORITY);
		this.setRunningTimes(3);
	}

	public boolean execute() {
		boolean res = MopsiInternetUtility.loadMessageHistory(userId,
				receiverID, limit, timestamp);
		return res;
	}

}
