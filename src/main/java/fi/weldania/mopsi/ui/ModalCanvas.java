package fi.weldania.mopsi.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * ModalCanvas is a Canvas which waits for user action before returning from
 * show().
 * 
 * 
 */
public abstract class ModalCanvas extends Canvas implements MopsiScreen,
		CommandListener, ItemCommandListener {

	/**
	 * Shared by all ModalCanvas instances; commandAction matches commands by identity against
	 * these.
	 */
	protected static Command OK = new Command("OK", Command.OK, 1);

	protected static Command BACK = new Command("Back", Command.BACK, 2);

	protected ModalDialog dialog = new ModalDialog();

	public ModalCanvas() {
			addCommand(OK);
			addCommand(BACK);
			setCommandListener(this);
	}

	/**
	 * Implementation of CommmandListener interface.
	 * 
	 * @param c
	 *            Command
	 * @param d
	 *            Displayable
	 */
	public void commandAction(Command c, Displayable d) {
		// The flag is set before wakeup so the woken show() loop sees it and exits; other commands
		// are ignored.
		if (c == OK) {
			dialog.setBlockFlag(true);
			dialog.setReturnValue(ModalDialog.YES);
			dialog.wakeup();
		} else if (c == BACK) {
			dialog.setBlockFlag(true);
			dialog.setReturnValue(ModalDialog.NO);
			dialog.wakeup();
		}
	}

	/**
	 * Implementation of ItemCommandListener interface.
	 * 
	 * @param c
	 *            Command
	 * @param item
	 *            Item
	 */
	public void commandAction(Command c, Item item) {
		// Item commands use the same mapping: OK returns YES, Back returns NO.
		if (c == OK) {
			dialog.setBlockFlag(true);
			dialog.setReturnValue(ModalDialog.YES);
			dialog.wakeup();
		} else if (c == BACK) {
			dialog.setBlockFlag(true);
			dialog.setReturnValue(ModalDialog.NO);
			dialog.wakeup();
		}
	}

	/**
	 * Switch to this ModalCanvas in ScreenFactory. Blocks until OK or Back
	 * is selected.
	 * 
	 * @return dialog.show()
	 * @see ModalDialog
	 */
	public int show() {
		// Blocks the calling thread, so calling it from a command callback would block the thread
		// that delivers OK or Back.
		return dialog.show(this);
	}
	
	public abstract void screenDeActivated();
	
	public abstract void screenActivated();
}
