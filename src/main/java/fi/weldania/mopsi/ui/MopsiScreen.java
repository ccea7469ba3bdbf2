/*
 * Activation and deactivation hooks each screen implements, plus Exit and OK commands shared
 * through the interface.
 */
package fi.weldania.mopsi.ui;

import javax.microedition.lcdui.Command;

public interface MopsiScreen {
    public static Command exitCommand = new Command("Exit", Command.EXIT, 2);
	public static Command okCommandAlert = new Command("OK", Command.OK, 1);
	
    public void screenActivated();
    public void screenDeActivated();	

}
