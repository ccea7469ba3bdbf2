/*
 * Shows an OsmTileMap full screen in a GameCanvas. The map is sized to the canvas at construction,
 * and the canvas registers as its listener so map repaint requests become canvas repaints. Key,
 * pointer and size events are forwarded unchanged to the map. GPS position updates are received
 * only while the screen is active, and the map recentres on the user at each activation and on the
 * Show position command.
 */
package fi.weldania.mopsi.maps.osmtilemap;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.gps.PositionListener;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class OsmTileMapCanvas extends GameCanvas implements CommandListener, MopsiScreen, PositionListener, OsmMapListener {

    protected static final String TITLE = "OpenStreetMap";

    protected Command backCommand;
    protected Command centerCommand;

    protected OsmTileMap tileMap;

    protected OsmTileMapCanvas() {
        // false keeps normal key events on, so keyPressed and its siblings receive the keys they
        // forward.
        super(false);

        setTitle(TITLE);

        addCommand(getBackCommand());
        addCommand(getCenterCommand());

        tileMap = new OsmTileMap(getWidth(), getHeight());
	// Without this listener, the map's own repaint calls after pans and zooms would never reach
	// the canvas.
	tileMap.setOsmMapListener(this);

        setCommandListener(this);

	System.out.println("OsmTileMapCanvas end init");

    }

    protected OsmTileMapCanvas(double latitude, double longitude){
	super(false);

        setTitle(TITLE);

        addCommand(getBackCommand());
        addCommand(getCenterCommand());

        tileMap = new OsmTileMap(getWidth(), getHeight(), latitude, longitude);
	tileMap.setOsmMapListener(this);

        setCommandListener(this);

	System.out.println("OsmTileMapCanvas end init");
    }

    /**
     * Returns the command, which the user can use to reaturn to the previous MopsiScreen.
     */
    public Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 0);
        }
        return backCommand;
    }

    /**
     * Returns the command, which the user can use to center the map to the position
     * of the device.
     */
    public Command getCenterCommand() {
        if (centerCommand == null) {
            centerCommand = new Command("Show position", Command.SCREEN, 0);
        }
        return centerCommand;
    }

    public void paint(Graphics g) {
	tileMap.paint(g);
    }

    public void commandAction(Command c, Displayable d) {

        // Commands are matched by identity against the lazily created instances that both
        // constructors add.
        if (c == backCommand) {
            ScreenFactory.getInstance().switchToPreviousDisplayable();
        } else if (c == centerCommand){
	    tileMap.centerOnUserPosition();
        }
    }

    /**
     * Handles updating the screen, when it is activated.
     */
    public void screenActivated() {
        Controller.getInstance().getGpsController().addPositionListener(this);
	// Activation always recentres on the current GPS position, so a map built with explicit
	// coordinates moves to the user once the screen is shown.
	if(this.tileMap != null){
	    tileMap.centerOnUserPosition();
	}
    }

    /**
     * Handles clean-up when navigating to another screen.
     */
    public void screenDeActivated() {
        Controller.getInstance().getGpsController().removePositionListener(this);
    }

    public void addressChanged() {
    }

    public void fixAquired() {        
    }

    public void fixLost() {
    }

    public void positionChanged() {
        tileMap.positionChanged();
    }

    public void statusChanged() {
    }

    protected void keyPressed(int keyCode) {
	tileMap.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
	tileMap.keyReleased(keyCode);
    }

    protected void keyRepeated(int keyCode) {
	tileMap.keyRepeated(keyCode);
    }

    protected void pointerDragged(int x, int y) {
	tileMap.pointerDragged(x, y);
    }

    protected void pointerPressed(int x, int y) {
	tileMap.pointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
	tileMap.pointerReleased(x, y);
    }

    protected void sizeChanged(int w, int h){
	// The map gets the new viewport size after the superclass has handled the change.
	super.sizeChanged(w, h);
        tileMap.sizeChanged(w, h);
	repaint();
    }

    /**
     * Part of osmMapListener
     */
    public void refresh() {
	repaint();
    }
}
