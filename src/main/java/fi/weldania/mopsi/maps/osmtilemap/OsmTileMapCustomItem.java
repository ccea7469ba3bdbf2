/*
 * Embeds an OsmTileMap in a form as a CustomItem with a fixed width and height, given at
 * construction and reported as both minimum and preferred content size. Input and size changes are
 * forwarded to the map, and placemark and zoom calls pass straight through. The item registers as
 * the map's listener, so map repaints repaint the item. GPS updates are received only between
 * showNotify and hideNotify.
 */
package fi.weldania.mopsi.maps.osmtilemap;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.gps.PositionListener;
import fi.weldania.mopsi.maps.PlaceMarker;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class OsmTileMapCustomItem extends CustomItem implements ItemCommandListener, PositionListener, OsmMapListener{

    private OsmTileMap tileMap;

    private int height;
    private int width;

    /**
     * Keeps focus inside the item during traversal when set; see traverse.
     */
    private boolean inTraversal = false;
    private boolean blockTraversal = false;
    

    public OsmTileMapCustomItem(String label, int width, int height) {
        super(label);

	this.height = height;
	this.width = width;

        tileMap = new OsmTileMap(width, height);
	tileMap.setOsmMapListener(this);
        // Only this constructor turns on touch panning by edge taps.
        tileMap.setTouchPan(true);

        setItemCommandListener(this);
    }

    public OsmTileMapCustomItem(String label, int width, int height, double latitude, double longitude){
	super(label);

	this.height = height;
	this.width = width;

        tileMap = new OsmTileMap(width, height, latitude, longitude);
	tileMap.setOsmMapListener(this);

        setItemCommandListener(this);

    }

    public void showNotify() {
        Controller.getInstance().getGpsController().addPositionListener(this);
	tileMap.repaint();        
    }

    public void hideNotify() {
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
	super.sizeChanged(w, h);

	// Guards against a map not yet assigned, as paint does.
	if(tileMap != null){
	    tileMap.sizeChanged(w, h);
	}

	repaint();
    }

    protected void paint(Graphics g, int w, int h) {
	if(tileMap != null){
	    tileMap.paint(g);
	}
    }

    /**
     * The item always asks for the constructor's size; the width passed to the preferred-height
     * query is ignored.
     */
    protected int getMinContentHeight() {
        return height;
    }

    protected int getMinContentWidth() {
        return width;
    }

    protected int getPrefContentHeight(int i) {
        return height;
    }

    protected int getPrefContentWidth(int i) {
        return width;
    }

    public void commandAction(Command c, Item item) {
    }

    /**
     * Part of osmMapListener
     */
    public void refresh() {
	repaint();
    }

    public void addPlacemarker(PlaceMarker p) {
        tileMap.addPlacemarker(p);
    }

    public void showAllPlacemarkers() {
	tileMap.showAllPlacemarkers();
    }

    public void clearPlacemarkers() {
	tileMap.clearPlacemarkers();
    }

    public void setZoom(int zoomLevel) {
	tileMap.setZoom(zoomLevel);
    }

    public void reset() {
	tileMap= null;
	// Replaces the map with a fresh one at the current GPS position and the constructor's size,
	// dropping placemarks, zoom and offsets. The new map has touch panning off, whichever
	// constructor was used.
	tileMap = new OsmTileMap(width, height);
	tileMap.setOsmMapListener(this);
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inOut) {
	// Returning true keeps focus on the item during traversal, so direction keys stay with the
	// map; returning false lets focus move on to the next item.
	return blockTraversal;
    }

    protected void traverseOut() {
	inTraversal = false;
	repaint();
    }

    public void setBlockTraversal(boolean traversal) {
        this.blockTraversal = traversal;
    }
	
    public void setMaxZoom(){
	tileMap.setMaxZoom();
    }
}
