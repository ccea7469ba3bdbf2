/*
 * A one-shot timer task that calls its screen's switchView when it fires, and logs any exception
 * instead of letting it escape.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.util.Debugger;

import java.util.TimerTask;

public class DataSendTimerTask extends TimerTask {

    DataSendScreen sendScreen;

    public DataSendTimerTask(DataSendScreen sendScreen) {
        this.sendScreen = sendScreen;
    }

    public void run() {
        try {
            sendScreen.switchView();
        } catch (Exception e) {
            Debugger.log("checkConnections: " + e.toString());
        }
    }
}
