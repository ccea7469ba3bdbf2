/*
 * Asks the server whether a newer version than the given one exists. If so, it flags this in
 * ScreenFactory and asks the user, in a modal confirmation, whether to download it. execute()
 * returns true in every case.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.ui.ModalAlert;
import fi.weldania.mopsi.ui.ModalDialog;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.Debugger;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;

public class CheckVersionThread extends AbstractMopsiThread{
	
	String version;
	
	public CheckVersionThread(String version){
		
		this.version = version;
		setPriority(HIGHER_PRIORITY);
		setRunningTimes(3);
	}

	public boolean execute() {
		
		boolean value = true;
		
		if(MopsiInternetUtility.checkLatestVersion(version)){
			// Notify the user that new version has been released.
			ScreenFactory.getInstance().setNewVersion(true);
			
			ModalAlert alert = new ModalAlert("Attention", "New version has been released. Do you want to download it?", null,  AlertType.CONFIRMATION);
			
			// show() blocks this thread until the user answers; only ModalDialog.YES opens the
			// download.
			int res = alert.show();
			
			if(res == ModalDialog.YES) {
				try{
					// open the download URL of the new version.
					ScreenFactory.getInstance().getMIDlet().platformRequest(Constants.DOWNLOAD_SERVICE + version + ".jar");
				} catch (ConnectionNotFoundException cnfe) {
					// platformRequest throws ConnectionNotFoundException when the platform cannot
					// handle the URL; that is only logged and the job still succeeds.
					Debugger.log("CheckVersionThread:"+cnfe);
				}
			}
			
		}
		return value;
	}
	
}
