/*
 * A single shared confirmation alert with YES and NO commands whose handling comes from the
 * caller. setAlert installs that listener along with the title and text, and screenDeActivated
 * removes it, so a later showing does not reach an old listener.
 */
package fi.weldania.mopsi.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public class MopsiConfirmAlert extends Alert implements MopsiScreen{
	public static Command YES;
	public static Command NO;
	private static MopsiConfirmAlert instance=null;
	
	public static MopsiConfirmAlert getInstance(){
		if(instance==null) instance=new MopsiConfirmAlert();
		return instance;
	}
	
	public MopsiConfirmAlert() {
		super("", "", null, AlertType.CONFIRMATION);
		// Each construction replaces the static YES and NO, so listeners must compare against the
		// current fields.
		YES = new Command("YES", Command.OK, 1);
		NO = new Command("NO", Command.BACK, 1);
		this.addCommand(YES);
		this.addCommand(NO);
	}

	public void screenActivated() {
	}

	public void screenDeActivated() {
		setCommandListener(null);
	}

	public void setAlert(String title,String text, CommandListener nextAction){
		setCommandListener(nextAction);
		setTitle(title);
		setString(text);
	}
}
