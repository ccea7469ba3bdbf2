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
	public static Command YES;
	public static Command NO;
	private ModalDialog dialog = new ModalDialog();

	public ModalAlert(String alertTitle, String alertText, Image alertImage,
			AlertType alertType) {
		super(alertTitle, alertText, alertImage, alertType);
		if (alertType == AlertType.CONFIRMATION) {
			// YES and NO are static and reassigned by every new instance, so they hold the newest
			// alert's commands.
			YES = new Command("Yes", Command.OK, 1);
			NO = new Command("No", Command.BACK, 1);
			this.addCommand(YES);
			this.addCommand(NO);
		} else {
			// The single OK command is stored in YES, so choosing it returns ModalDialog.YES.
			YES = new Command("OK", Command.OK, 1);
			this.addCommand(YES);
		}
		setCommandListener(this);
	}

	public ModalAlert(String alertTitle) {
		this(alertTitle, "", null, AlertType.ERROR);
	}

	public void commandAction(Command c, Displayable d) {
		// Any other command leaves show() blocked.
		if (c == YES) {
			dialog.setBlockFlag(true);
			dialog.setReturnValue(ModalDialog.YES);
			dialog.wakeup();
			Debugger.log("ModalAlert YES");
		} else if (c == NO) {
			dialog.setBlockFlag(true);
			dialog.setReturnValue(ModalDialog.NO);
			dialog.wakeup();
			Debugger.log("ModalAlert NO");
		}
	}

	public int show() {
		return dialog.show(this);
	}
}
