/*
 * Plays a bundled MIDI resource once as a low-priority task: execute opens the resource stream,
 * wraps it in a player, registers a listener that closes both when playback ends or fails, then
 * starts playback.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.util.ExceptionHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class PlaySoundThread extends AbstractMopsiThread
{
	private String filename = "";

	public PlaySoundThread(String filename)
	{
		this.filename = filename;
		setPriority(Thread.MIN_PRIORITY);
		setRetry(false);
	}

	@Override
	public boolean execute()
	{
		try
		{
			// The leading slash resolves the name from the root of the application's resources,
			// not from this class's package.
			InputStream is = this.getClass().getResourceAsStream("/" + filename);
			Player p = Manager.createPlayer(is, "audio/midi");
			// The listener is attached before start so that an early end or error event still
			// closes the player and stream.
			closeWhenPlayed(p, is);
			p.start();

		}
		catch (IOException ioe)
		{
			ExceptionHandler.handleException(ioe, "soundtask");
		}
		catch (MediaException me)
		{
			ExceptionHandler.handleException(me, "soundtask");
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e, "soundtask");
		}
		// Failures are only passed to the exception handler, so the task always counts as done.
		return true;
	}

	/** Closes the player, with its stream, once it has played or failed. */
	public static void closeWhenPlayed(Player p, final InputStream is)
	{
		p.addPlayerListener(new PlayerListener()
		{
			public void playerUpdate(Player player, String event, Object eventData)
			{
				if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event))
				{
					player.close();
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						ExceptionHandler.handleException(e, "soundtask");
					}
				}
			}
		});
	}
}
