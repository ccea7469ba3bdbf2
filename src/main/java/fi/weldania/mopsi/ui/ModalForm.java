package fi.weldania.mopsi.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * ModalForm is a Form which waits for user action before returning from
 * show().
 * 
 * 
 */

public abstract class ModalForm extends Form implements MopsiScreen,
CommandListener, ItemCommandListener {

	/**
	 * Static commands shared by every ModalForm; commandAction matches them by identity.
	 */
	protected static Command OK = new Command("OK", Command.OK, 1);

	protected static Command BACK = new Command("Back", Command.BACK, 2);

	protected ModalDialog dialog = new ModalDialog();

	public ModalForm(String title) {
		super(title);
			addCommand(OK);
			addCommand(BACK);
			setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		// Setting the flag before wakeup lets the blocked show() exit; any other command is
		// ignored.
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

	public void commandAction(Command c, Item item) {
		// Item commands reuse the form's mapping: OK returns YES, Back returns NO.
		commandAction(c,this);
	}

	/**
	 * Switch to this ModalForm in ScreenFactory. Blocks until OK or Back
	 * is selected.
	 * 
	 * @return dialog.show()
	 * @see ModalDialog
	 */
	public int show() {
		return dialog.show(this);
	}
	
	public abstract void screenDeActivated();
	
	public abstract void screenActivated();
}
