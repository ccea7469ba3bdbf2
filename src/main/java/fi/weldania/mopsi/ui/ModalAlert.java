package fi.weldania.mopsi.ui;

import fi.weldania.mopsi.util.Debugger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Alert whose show() blocks until a command is chosen and returns ModalDialog.YES or
 * ModalDialog.NO.
 */
public class ModalAlert extends Alert implements CommandListener {
	// Made once and shared by every alert, so an alert's commands still match after another
	// alert is built. OK is the single command of an alert that is not a confirmation.
	public static final Command YES = new Command("Yes", Command.OK, 1);
	public static final Command NO = new Command("No", Command.BACK, 1);
	public static final Command OK = new Command("OK", Command.OK, 1);
	private ModalDialog dialog = new ModalDialog();

	public ModalAlert(String alertTitle, String alertText, Image alertImage,
			AlertType alertType) {
		super(alertTitle, alertText, alertImage, alertType);
		if (alertType == AlertType.CONFIRMATION) {
			this.addCommand(YES);
			this.addCommand(NO);
		} else {
			// Choosing the single OK command returns ModalDialog.YES.
			this.addCommand(OK);
		}
		setCommandListener(this);
	}

	public ModalAlert(String alertTitle) {
		this(alertTitle, "", null, AlertType.ERROR);
	}

	public void commandAction(Command c, Displayable d) {
		// Any other command leaves show() blocked.
		if (c == YES || c == OK) {
			dialog.setReturnValue(ModalDialog.YES);
			dialog.setBlockFlag(true);
			dialog.wakeup();
			Debugger.log("ModalAlert YES");
		} else if (c == NO) {
			dialog.setReturnValue(ModalDialog.NO);
			dialog.setBlockFlag(true);
			dialog.wakeup();
			Debugger.log("ModalAlert NO");
		}
	}

	public int show() {
		return dialog.show(this);
	}
}
