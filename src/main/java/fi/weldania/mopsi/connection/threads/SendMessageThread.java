package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.data.ChatMessage;

/**
 * This thread will send a ChatMessage packet to the server, pushing the local ChatMessage to the remote server.
 * 
 */
public class SendMessageThread extends AbstractMopsiThread
{
	private ChatMessage message;

	public SendMessageThread(ChatMessage message)
	{
		this.message = message;
		setRunningTimes(5);
		setPriority(HIGHER_PRIORITY);
		setTaskType(CRITICAL_DATA_TASK);
	}

	/**
	 * Push ChatMessage to server.
	 */
	public boolean execute()
	{
		// The result is exactly what sendMessage reports; the same message object is kept for any
		// later run.
		if (!MopsiInternetUtility.sendMessage(message))
		{
			return false;
		}
		return true;
	}
}
