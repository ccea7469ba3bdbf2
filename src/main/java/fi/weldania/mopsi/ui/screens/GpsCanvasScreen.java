/*
 * A single lazily built GPS status canvas that is bound to the controller's current coordinates
 * object when it is constructed. Activation subscribes it to position events and turns the
 * coordinates' fast mode off, and deactivation undoes both. Each GPS callback repaints and waits
 * for the paint to finish. positionChanged also copies the tracked route's seconds and distance
 * into the canvas first. reset drops the instance, so the next getInstance builds a fresh one
 * against whatever coordinates object the controller holds then.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.gps.GPSCanvas;
import fi.weldania.mopsi.gps.PositionListener;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.Debugger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class GpsCanvasScreen extends GPSCanvas implements MopsiScreen, CommandListener,
        ItemCommandListener, PositionListener {

    private static final String TITLE = "GPS Status";
    /**
     * Null until the first getInstance call, and again after reset.
     */
    private static GpsCanvasScreen instance;
    private Command backCommand;
    private Command backCommandSwitch;

    public static GpsCanvasScreen getInstance() {
        if (instance == null) {
            instance = new GpsCanvasScreen();
        }
        return instance;
    }

    private GpsCanvasScreen() {
        // The coordinates object is read only here, so this instance keeps drawing the object it
        // was given.
        super(Controller.getInstance().getGpsController().getCurrentCoordinates());
        this.setTitle(TITLE);
        addCommand(getBackCommand());
        addCommand(getBackCommandSwitch());
        setCommandListener(this);
    }

    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 0);
        }
        return backCommand;
    }

    private Command getBackCommandSwitch() {
        if (backCommandSwitch == null) {
            backCommandSwitch = new Command("Switch view", Command.OK, 1);
        }
        return backCommandSwitch;
    }

    public static void reset() {
        instance = null;
    }

    public void screenActivated() {
        Controller.getInstance().getGpsController().addPositionListener(this);
        // Fast mode is off only while this screen is shown; screenDeActivated switches it back on
        // when the listener is removed.
        Controller.getInstance().getGpsController().getCurrentCoordinates().setFastMode(false);
        setVisible(true);
    }

    public void screenDeActivated() {
        Controller.getInstance().getGpsController().removePositionListener(this);
        Controller.getInstance().getGpsController().getCurrentCoordinates().setFastMode(true);
        setVisible(false);
    }

    public void commandAction(Command command, Displayable d) {
        // Commands are matched by identity against the lazily built fields, which the constructor
        // has already created.
        if (command == backCommand) {
            ScreenFactory.getInstance().switchToPreviousDisplayable();
        } else if (command == backCommandSwitch) {
            switchView();
        } else if (command == Alert.DISMISS_COMMAND) {
            Debugger.log("GpsCanvasScreen DISMISS_COMMAND");
            ScreenFactory.getInstance().setCurrentScreen(this);
        }
    }

    /**
     * Item commands are accepted but have no effect here.
     */
    public void commandAction(Command c, Item item) {
    }

    public void addressChanged() {
        Debugger.log("GPSCanvas addressChanged start");
        repaint();
        // serviceRepaints blocks until the queued paint has run, so the screen shows the new state
        // before the callback returns.
        serviceRepaints();
        Debugger.log("GPSCanvas addressChanged stop");
    }

    public void fixAquired() {
        Debugger.log("GPSCanvas fixAquired start");
        repaint();
        serviceRepaints();
        Debugger.log("GPSCanvas fixAquired stop");
    }

    public void fixLost() {
        Debugger.log("GPSCanvas fixLost start");
        repaint();
        serviceRepaints();
        Debugger.log("GPSCanvas fixLost stop");
    }

    public void positionChanged() {
        Debugger.log("GPSCanvas positionChanged start");
        // The tracking panel shows the time and distance of the route being tracked.
        setSeconds(Controller.getInstance().getTrackingController().getCurrentRoute().getSeconds());
        setDistance(Controller.getInstance().getTrackingController().getCurrentRoute().getDistance());
        repaint();
        serviceRepaints();
        Debugger.log("GPSCanvas positionChanged stop");

    }

    public void statusChanged() {
        Debugger.log("GPSCanvas statusChanged start");
        repaint();
        serviceRepaints();
        Debugger.log("GPSCanvas statusChanged stop");

    }

    public String getDefaultTitle() {
        return TITLE;
    }
}
