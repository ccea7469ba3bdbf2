/*
 * A TextBox whose show() blocks the calling thread until OK or Back is chosen, then returns
 * ModalDialog.YES or NO. show() hands the box to its own ModalDialog, which switches to it and
 * waits; the command handlers set the result and block flag and wake the dialog, which then
 * switches back to the previous displayable.
 */
package fi.weldania.mopsi.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextBox;

public class ModalTextBox extends TextBox implements MopsiScreen,
		CommandListener, ItemCommandListener {

	/**
	 * Static, so every instance shares the same OK and BACK, which the handler compares by
	 * identity.
	 */
	protected static Command OK = new Command("OK", Command.OK, 1);

	protected static Command BACK = new Command("Back", Command.BACK, 2);

	protected ModalDialog dialog = new ModalDialog();

	public ModalTextBox(String title, String text, int maxSize,
			int constraints) {
		super(title, text, maxSize, constraints);
		addCommand(OK);
		addCommand(BACK);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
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
	 * Item commands go through the same handler, so they end show() the same way.
	 */
	public void commandAction(Command c, Item item) {
		commandAction(c, this);
	}

	/**
	 * Switch to this ModalTextBox in ScreenFactory. Blocks until OK or Back
	 * is selected.
	 * 
	 * @return dialog.show()
	 * @see ModalDialog
	 */
	public int show() {
		return dialog.show(this);
	}

	public void screenActivated() {
	}

	public void screenDeActivated() {
	}
}
