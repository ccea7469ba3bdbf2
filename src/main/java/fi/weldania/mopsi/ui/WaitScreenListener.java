package fi.weldania.mopsi.ui;

import javax.microedition.lcdui.Displayable;

/**
 * ScreenFactory treats screens implementing this as transient. They are never recorded as a
 * previous screen and are skipped when going back.
 */
public interface WaitScreenListener{
	
	/**
	 * Sets the message text
	 * @param text
	 */
	public void setMessage(String text);

	/**
	 * Lock the UI.
	 */
	public void lock();
	
	/**
	 * Unlock the UI.
	 */
	public void unlock();
	
	/**
	 * Returns the displayable linked with this WaitScreenListener.
	 */
	public Displayable getDisplayable();
	
	/**
	 * Notifies the result of the operation.
	 * @param success
	 * @param msgLabel
	 * @param commandLabel
	 */
	public void notifyResult(int success, String msgLabel, String commandLabel );
}
