package fi.weldania.mopsi.ui;

import fi.weldania.mopsi.util.Debugger;

import javax.microedition.lcdui.Displayable;

/**
 * ModalDialog enables methods to behave in a blocking, modal maner. This
 * means when show(Displayable d) is called the call will not return until
 * either user or some background processing wakes it up for example by calling
 * wakeup(). example: ModalDialog dialog = new ModalDialog() ....... if
 * (dialog.show(alert) == ModalDialog.YES) {
 * Debugger.log("Modal Dialog returning with OK"); } Above code works just
 * like showing this.alert = new Alert(...); alert.setCommandListener(this)
 * this.setCurrent(alert); but the difference is again that execution will not
 * continue until one of the alert's commands have been pressed. Meaning the
 * show method is blocking and thus the alert is modal, because user will have
 * to check the response of the dialog before continuing usage of the program.
 * 
 * 
 */
public class ModalDialog {
	/**
	 * Return codes of show(); NO is also the initial return value.
	 */
	public static int YES = 1;
	public static int NO = 0;
	private boolean blockFlag = false; // this is not taken from ScreenFactory,
	// leave that alone
	private int returnValue = NO;

	/**
	 * Set the value that is returned by show().
	 * 
	 * @param f
	 *            Value that will be returned
	 */
	public void setReturnValue(int f) {
		// Not synchronized; callers set it before setBlockFlag(true), whose monitor entry makes it
		// visible to the thread in show().
		this.returnValue = f;
	}

	/**
	 * @return Current state of the blockFlag.
	 */
	public synchronized boolean getBlockFlag() {
		return this.blockFlag;
	}

	/**
	 * Threadsafe setter that changes the value of the flag.
	 * 
	 * @param blockFlag
	 */
	public synchronized void setBlockFlag(boolean blockFlag) {
		this.blockFlag = blockFlag;
	}

	/**
	 * This is the method to calls from outside. The caller should pass the
	 * Displayable(for example ModalAlert) which it wants the user to respond.
	 * This method then blocks the current thread from execution until the
	 * BlockFlag is set(usually this happens in the command handler of the
	 * passed Displayable) and wakeup() is called.
	 * 
	 * @param d
	 *            Displayable to be shown
	 * @return Integer that was set with setReturnValue()
	 */
	public int show(Displayable d) {
		// Only show if screen is not null
		if (d != null) {
			// Reset first so a flag left true by an earlier show() does not end this wait at once.
			setBlockFlag(false);
			Debugger.log("ModalDialog show" + d);
			ScreenFactory.getInstance().switchToDisplayable(d);

			try {
				// wait until flag is set, then continue; checked under the monitor that wakeup()
				// notifies on, so a command given just before the wait is not missed
				synchronized (this) {
					while (!getBlockFlag()) {
						// The flag is rechecked after every wakeup, so a notification without the
						// flag set only waits again.
						Debugger.log("ModalDialog wait");
						wait();
					}
				}
			} catch (InterruptedException ie) {
				// An interrupt ends the wait early; show() then returns the last value set,
				// initially NO.
				ie.printStackTrace();
			}
			Debugger.log("ModalDialog switchToPreviousDisplayable");
			// Runs whenever d was shown, including after an interrupt.
			ScreenFactory.getInstance().switchToPreviousDisplayable();
		}

		// With a null d nothing is shown and the last return value comes back at once.
		return returnValue;
	}

	/**
	 * Wakes up the thread waiting in show() so it can check the BlockFlag
	 * again.
	 */
	public void wakeup() {
		// notifyAll needs this monitor; set the flag first, because a bare wakeup only makes
		// show() loop again.
		synchronized (this) {
			Debugger.log("ModalDialog wakeup");
			notifyAll();
		}
	}

}
