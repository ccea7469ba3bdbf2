/*
 * TimerTask scheduled by DataController.startSharePosition that runs every 30 seconds. Each run
 * reads the current GPS coordinates and, when the exposed setting is 0 and a user is logged in,
 * sends them through the controller's shareLocation. A position with NaN or zero coordinates, or
 * one that is not valid, is sent as -999,-999.
 */
package fi.weldania.mopsi.controllers;

import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.settings.SettingsStore;

import java.util.TimerTask;

class SharePositionTask extends TimerTask {
    final DataController dataController;
    
    SharePositionTask(DataController dataController) {
        super();
        this.dataController = dataController;
    }
                
    public void run() {
        // Send the current location to the server; -999 marks a missing position.
        PositionPacket position = null;

        double lat = -999.0;
        double lon = -999.0;

        position = Controller.getInstance().getGpsController().getCurrentCoordinates();

        if (Double.isNaN(position.getLatitude()) || Double.isNaN(position.getLongitude())) {
            lat = -999.0;
            lon = -999.0;
        } else {
            lat = position.getLatitude();
            lon = position.getLongitude();
        }

        // A latitude or longitude of exactly 0, or a position that reports itself invalid, is
        // treated as missing as well.
        if (lat == 0 || lon == 0 || position.isValid() == false) {
            lat = -999.0;
            lon = -999.0;
        }

        // Sharing happens only when the exposed setting is 0 and someone is logged in.
        if (SettingsStore.getInstance().getSettingsUser().getExposed() == 0) {
            if (Controller.getInstance().getDataController().getUserID() != Constants.NOT_LOGGED) {
                Controller.getInstance().getDataController().shareLocation(
                        Controller.getInstance().getDataController().getUserID(), lat, lon);
            }
        }
    }
}
