/*
 * Keeps a pannable, zoomable map view built from square tiles and drawn as stacked layers: map
 * tiles, placemarks, text, an optional compass and path, and buttons. Key and pointer events from
 * a hosting canvas or form item arrive here. They become pans through moveX/moveY and setX/setY,
 * or zooms that keep a chosen geographic point centred. The shared state is the pixel offset x, y
 * of the tile grid. setX and setY wrap it by whole tiles and tell the map layer to shift its
 * tiles, and the placemark layer recomputes its screen positions after each change.
 * Screen-to-geographic conversion goes through OsmMercatorWorldMap using the map layer's base
 * coordinates and zoom. Every visible change ends in repaint, which reaches the screen only after
 * setOsmMapListener.
 */
package fi.weldania.mopsi.maps.osmtilemap;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.coordinates.BasicCoordinates;
import fi.weldania.mopsi.coordinates.GeoCoordinates;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.maps.PlaceMarker;
import fi.weldania.mopsi.util.Debugger;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class OsmTileMap {

    public static final int INITIAL_ZOOM = 16;
    
    /**
     * Milliseconds within which a second press, not taken by the button layer, counts as a double
     * click.
     */
    public static final long DOUBLE_CLICK_DELAY = 500;

    /**
     * Pixels panned per directional key press.
     */
    private final static int MOVE_OFFSET = 20;

    private OsmMapLayer osmMapLayer; //Must be first layer
    private PlacemarkLayer placeMarkLayer;    //Must be second layer
    private ButtonLayer buttonLayer;
    private TextLayer textLayer;
    private PathLayer pathLayer;
    private CompassLayer compassLayer;

    private boolean showPath = false;
    private boolean showCompass = false;
    private boolean showGameButton = false;

    private OsmMapTileCacheManager osmTileCacheManager;

    /**
     * Last pointer position, the reference point for the next drag delta.
     */
    private int lastPressX = 0;
    private int lastPressY = 0;

    /**
     * Screen position of the tile grid's top-left corner; the setters wrap it into [-imageWidth,
     * 0] and [-imageHeight, 0] by whole tiles.
     */
    private int x; //place in image
    private int y;
    private int height;
    private int width;
    /**
     * Side of one square tile in pixels, fixed at construction.
     */
    private int imageHeight; //image size
    private int imageWidth;
    /**
     * Time of the last press the button layer did not consume, read by isDoubleClick.
     */
    public long lastPress = 0;

    private OsmMapListener mapListener = null;

    private boolean autoCenter = false;

    private String lastAction = "";
    
    private boolean touchPan = false;

    public OsmTileMap(int width, int height) {
        this(width, height, Controller.getInstance().getGpsController().getCurrentCoordinates().getLatitude(), Controller.getInstance().getGpsController().getCurrentCoordinates().getLongitude());
    }

    public OsmTileMap(int width, int height, double latitude, double longitude) {

	Debugger.log("OsmTileMap width: " + width);
	Debugger.log("OsmTileMap height: " + height);


	int size = 0;
	this.height = height;
	this.width = width;

	//Determine suitable image size
	if (height > width) {
	    size = height / 4;
	} else {
	    size = width / 4;
	}

	// Tiles are square and a quarter of the longer screen side, so a 240x320 screen gives 80-pixel
	// tiles.
	imageHeight = size;
	imageWidth = size;

	osmTileCacheManager = new OsmMapTileCacheManager(this);

	//Initial image x and y
	x = -(size + (4 * size - width) / 2);
	// The start offsets centre a span four tiles wide on the screen, beginning one tile in from
	// the grid's edge. For 80-pixel tiles on 240x320, x is -(80 + 40) = -120 and y is -(80 + 0) =
	// -80. These are set directly, so the first move wraps x into range.
	y = -(size + (4 * size - height) / 2);

	osmMapLayer = new OsmMapLayer(this, size, INITIAL_ZOOM, osmTileCacheManager, new GeoCoordinates(latitude, longitude));
	placeMarkLayer = new PlacemarkLayer(this, new GeoCoordinates(latitude, longitude));
	textLayer = new TextLayer(this);
	buttonLayer = new ButtonLayer(this);
	compassLayer = new CompassLayer(new PositionPacket());
	pathLayer = new PathLayer(this);

	Debugger.log("OsmTileMap end init");
    }

    public void paint(Graphics g) {


	int clipHeight = g.getClipHeight();
	int clipWidth = g.getClipWidth();
	int clipX = g.getClipX();
	int clipY = g.getClipY();
	// The fill runs from the origin to the far corner of the clip, so it covers the whole clip
	// rectangle.
	int width = clipWidth + clipX;
	int height = clipHeight + clipY;


	//Paint background
	g.setColor(0,0,0);
	g.fillRect(0,0, width, height);

	// Later layers cover earlier ones, so buttons are painted last and stay on top of the map,
	// placemarks, text, compass and path.
	osmMapLayer.paint(g);
	placeMarkLayer.paint(g);
	textLayer.paint(g);

	if(showCompass){
	    compassLayer.paint(g);
	}

	if(showPath){
	    pathLayer.paint(g);
	}

	buttonLayer.paint(g);


    }

    public void positionChanged(){
	placeMarkLayer.positionChanged();

	// With auto-centring on, every position update recentres the map on the new GPS position.
	if(autoCenter){
	    centerOnUserPosition();
	}

	repaint();
    }

    public void centerOnUserPosition(){
	GeoCoordinates coords = new GeoCoordinates( Controller.getInstance().getGpsController().getCurrentCoordinates().getLatitude(),  Controller.getInstance().getGpsController().getCurrentCoordinates().getLongitude());
	// The user's marker is put where the map is centred, also when no position change reached it.
	placeMarkLayer.setUserPosition(Controller.getInstance().getGpsController().getCurrentCoordinates(), false);

	centerOnCoordinate(coords);
    }

    public void statusChanged() {
    }

    public void keyPressed(int keyCode) {
	System.out.println("KeyPressed" + keyCode);

	lastAction = "keyPressed: " + keyCode;

	// Pan offsets have the opposite sign to the key direction, because a positive move shifts the
	// tiles right and reveals more map on the left. The negative raw codes -1 to -4 share branches
	// with UP, DOWN, LEFT and RIGHT.
	switch (keyCode) {
	    case -4:
	    case Canvas.RIGHT:
	    case Canvas.KEY_NUM6:
		moveX(-MOVE_OFFSET);
		break;
	    case -3:
	    case Canvas.LEFT:
	    case Canvas.KEY_NUM4:
		moveX(MOVE_OFFSET);
		break;
	    case -2:
	    case Canvas.DOWN:
	    case Canvas.KEY_NUM8:
		moveY(-MOVE_OFFSET);
		break;
	    case -1:
	    case Canvas.UP:
	    case Canvas.KEY_NUM2:
		moveY(MOVE_OFFSET);
		break;
	    case Canvas.KEY_POUND:
	    case Canvas.KEY_NUM3:
		zoomOut(true);
		break;
	    case Canvas.KEY_STAR:
	    case Canvas.KEY_NUM1:
		zoomIn(true);
		break;
	    case Canvas.KEY_NUM0:
		this.placeMarkLayer.setPlaySounds(!this.placeMarkLayer.isPlaySounds());
		break;
	    case Canvas.KEY_NUM5:
		centerOnUserPosition();
		break;
	}

	// The button layer sees every key after the map's own handling, whichever branch ran.
	buttonLayer.keyPressed(keyCode);
	repaint();

	return;

    }

    public void centerOnCoordinate(GeoCoordinates userPosition) {
	// A map made before any position was known has no centre yet and takes this one.
	if (Double.isNaN(osmMapLayer.getCenterCoordinates().getLatitude())) osmMapLayer.setCenterCoordinates(userPosition);

	// The offsets are how far the point lies from the screen centre. On a 240-wide map, a point at
	// screen x 200 gives offsetX -80, and moveX(-80) brings it to x 120.
	int offsetX = getWidth() / 2 - (int) getScreenX(userPosition);
	int offsetY = getHeight() / 2 - (int) getScreenY(userPosition);

	Debugger.log("centerOnCoordinate offsets: " + offsetX + " " + offsetY);

	//Do centering
	moveX(offsetX);
	moveY(offsetY);

	Debugger.log("Centered on:  " + osmMapLayer.getCenterCoordinates());
    }

    public void keyReleased(int keyCode) {
	lastAction = "keyReleased: " + keyCode;
	buttonLayer.keyReleased(keyCode);
	repaint();
    }

    public void keyRepeated(int keyCode) {
	lastAction = "keyRepeated: " + keyCode;
	// A held key repeats the pan or zoom of keyPressed.
	keyPressed(keyCode);
	repaint();
    }

    public void pointerDragged(int x, int y) {
	lastAction = "pointerDragged: " + x + " " + y;

	// Moves by the distance since the last press or drag event, so a drag from (100,100) to
	// (130,90) moves the tiles 30 right and 10 up.
	moveX(x - lastPressX);
	moveY(y - lastPressY);

	lastPressX = x;
	lastPressY = y;
	repaint();
    }

    public void pointerPressed(int x, int y) {
	lastAction = "pointerPressed: " + x + " " + y;

	// Stored before any other check, so a following drag measures from this point even when a
	// button takes the press.
	lastPressX = x;
	lastPressY = y;



	// A press the button layer consumes skips the rest and leaves lastPress unchanged, so it never
	// starts or completes a double click.
	if(!buttonLayer.pointerPressed(x, y)){

	    // lastPress is updated after a double click as well, so taps at 0, 300 and 600 ms zoom in
	    // twice.
	    if(isDoubleClick()){
		doubleClick(x,y);
	    }
	    else{	    

		if(touchPan){

		    // With touch panning, 50-pixel strips along each edge act as arrow keys and the
		    // corners belong to no strip. On a 240x320 map a tap at (20,160) pans left, but a tap
		    // at (20,20) does nothing.
		    int offset = 50;

		    if (x > 0 && x < offset && y > offset && y < this.height - offset){
			keyPressed(Canvas.LEFT);
		    }
		    else if (x > this.width - offset && x < this.width && y > offset && y < this.height - offset){
			keyPressed(Canvas.RIGHT);
		    }
		    else if (x > offset && x < this.width - offset && y > 0 && y < offset){
			keyPressed(Canvas.UP);
		    }
		    else if (x > offset && x < this.width - offset && y > this.height - offset && y < this.height){
			keyPressed(Canvas.DOWN);
		    }
		}
	    }
	    lastPress = System.currentTimeMillis();
	}
	repaint();
    }

    private void doubleClick(int x, int y){
	zoomIn(true);    
    }

    public void pointerReleased(int x, int y) {
	lastAction = "pointerReleased: " + x + " " + y;
	repaint();
    }

    public void sizeChanged(int w, int h) {
	// Only the viewport size changes; the tile size and the x, y offsets chosen by the constructor
	// stay as they were.
	this.width = w;
	this.height = h;

	Debugger.log("sizeChanged");
	Debugger.log("OsmTileMap width: " + width);
	Debugger.log("OsmTileMap height: " + height);


	repaint();
    }

    //<editor-fold defaultstate="collapsed" desc="Get and set methods">
    public void setX(int x) {
	this.x = x;

	Debugger.log("New x " + this.x);
	int shiftIndex = 0;

	// Wraps x into [-imageWidth, 0] by whole tiles using Java's truncating division. With 80-pixel
	// tiles, x = 30 gives shiftIndex 1 and x = -50, while x = -170 gives shiftIndex -2 and x =
	// -10.
	if (this.x > 0) {
	    shiftIndex = this.x / this.imageWidth + 1;
	}
	if (this.x < -(this.imageWidth)) {
	    shiftIndex = this.x / this.imageWidth;
	}

	Debugger.log("ShiftIndex " + shiftIndex);
	this.x -= imageWidth * shiftIndex;
	// The tile steps removed from x go to the map layer as -shiftIndex in the second argument
	// (setY uses the first). Placemark screen positions depend on x, so they are recomputed
	// afterwards.
	osmMapLayer.shiftTiles(0, -shiftIndex);

	Debugger.log("Newer x " + this.x);

	placeMarkLayer.updatePositions();

	repaint();
    }

    public int getX() {
	return this.x;
    }

    public void setY(int y) {
	this.y = y;

	Debugger.log("New y " + this.y);



	int shiftIndex = 0;

	// Same wrapping as setX into [-imageHeight, 0]: with 80-pixel tiles, y = 100 gives shiftIndex
	// 2 and y = -60.
	if (this.y > 0) {
	    shiftIndex = this.y / this.imageHeight + 1;
	}
	if (this.y < -this.imageHeight) {
	    shiftIndex = this.y / this.imageHeight;
	}

	Debugger.log("ShiftIndex " + shiftIndex);
	
	this.y -= imageHeight * shiftIndex;
	osmMapLayer.shiftTiles(-shiftIndex, 0);

	Debugger.log("Newer y " + this.y);

	placeMarkLayer.updatePositions();

	repaint();
    }

    public int getY() {
	return this.y;
    }

    public void moveX(int offset) {
	setX(x + offset);
    }

    public void moveY(int offset) {
	setY(y + offset);
    }

    public int getImageWidth() {
	return imageWidth;
    }

    public int getImageHeight() {
	return imageHeight;
    }

    public GeoCoordinates getBaseCoordinates() {
	return osmMapLayer.getBaseCoordinates();
    }

    public int getZoom() {
	return osmMapLayer.getZoomLevel();
    }

    public void setZoom(int zoomLevel) {
	// Does nothing if the level is unchanged. Unlike zoomIn and zoomOut it does not recentre, so a
	// different place may end up at the screen centre.
	if (osmMapLayer.getZoomLevel() != zoomLevel) {
	    osmMapLayer.setZoomLevel(zoomLevel);
	    placeMarkLayer.updatePositions();
	}
    }

    public void repaint() {
	// Without a listener, as during construction, repaint requests are dropped.
	if (mapListener != null) {
	    mapListener.refresh();
	}
    }

    public void setOsmMapListener(OsmMapListener listener) {
	this.mapListener = listener;
    }
    //</editor-fold>

    public void addPlacemarker(PlaceMarker p) {
	placeMarkLayer.addPlacemarker(p);
	repaint();
    }

    public boolean removePlacemarker(PlaceMarker p){
	boolean result = placeMarkLayer.removePlacemarker(p);
	repaint();
	return result;
    }

    public void clearPlacemarkers(){
	placeMarkLayer.clearPlacemarkers();
	repaint();
    }

    public void showAllPlacemarkers(){
	placeMarkLayer.showAllPlacemarkers();
	repaint();
    }

    public void zoomOut(boolean keepCenter) {

	Debugger.log("Zoom out");

	//Collect data
	GeoCoordinates center = null;

	if (keepCenter) {
	    // The point at the screen centre is read before zooming, because the same pixel shows
	    // another place afterwards. Centring on it after the zoom keeps the view over the same
	    // spot.
	    center = getGeoCoordinates(getWidth() / 2, getHeight() / 2);
	    Debugger.log("Center:  " + center);

	}

	//Set image zoom level
	osmMapLayer.zoomOut();
	
	if (keepCenter && center != null) {
	    Debugger.log("Center on:  " + center);
	    centerOnCoordinate(center);
	}

	// Placemark screen positions depend on the zoom, so they are recomputed after it changes.
	placeMarkLayer.updatePositions();
    }

    public void zoomIn(boolean keepCenter) {

	Debugger.log("Zoom in");

	//Collect data
	GeoCoordinates center = null;

	if (keepCenter) {
	    center = getGeoCoordinates(getWidth() / 2, getHeight() / 2);
	    Debugger.log("Center:  " + center);

	}

	//Set image zoom level
	osmMapLayer.zoomIn();

	if (keepCenter && center != null) {
	    Debugger.log("Center on:  " + center);
	    centerOnCoordinate(center);
	}

	placeMarkLayer.updatePositions();
    }

    public void zoomOut(int x, int y) {

	Debugger.log("Zoom out");

	//Collect data
	GeoCoordinates center = getGeoCoordinates(x, y);

	Debugger.log("Center:  " + center);

	//Set image zoom level
	osmMapLayer.zoomOut();

	// Unlike the boolean form, the given screen point ends up in the screen centre rather than
	// staying under the pointer.
	centerOnCoordinate(center);

	placeMarkLayer.updatePositions();
    }

    public void zoomIn(int x, int y) {

	Debugger.log("Zoom out");

	//Collect data
	GeoCoordinates center = getGeoCoordinates(x, y);

	Debugger.log("Center:  " + center);

	//Set image zoom level
	osmMapLayer.zoomIn();

	// The given point moves to the screen centre, as in zoomOut(int, int).
	centerOnCoordinate(center);
	placeMarkLayer.updatePositions();
    }

    private GeoCoordinates getGeoCoordinates(int pointX, int pointY) {

	//Here we need hole map coordinates. Translation is necesseary.
	// Image x, y include image positions (x,y), and we need position in whole map

	double baseX = OsmMercatorWorldMap.getPixelX(this.getBaseCoordinates().getLongitude(), this.getZoom());
	double baseY = OsmMercatorWorldMap.getPixelY(this.getBaseCoordinates().getLatitude(), this.getZoom());

	//Translate pointX and pointY
	double xPos = baseX - imageWidth / 2 + pointX - x;
	// The base coordinates fall on the centre of the tile whose top-left is at (x, y), so a screen
	// point maps to world pixel baseX - imageWidth/2 + pointX - x. At pointX = x + imageWidth/2
	// the result is baseX itself.
	double yPos = baseY - imageHeight / 2 + pointY - y;

	double latitude = OsmMercatorWorldMap.getLat(yPos, this.getZoom());
	double longitude = OsmMercatorWorldMap.getLon(xPos, this.getZoom());

	return new GeoCoordinates(latitude, longitude);

    }

    public int getWidth() {
	return width;
    }

    public int getHeight() {
	return height;
    }

    public double getScreenX(GeoCoordinates location) {
	return OsmMercatorWorldMap.getScreenX(this.getX(), this.getImageWidth(), location, this.getBaseCoordinates(), this.getZoom());
    }

    public double getScreenY(GeoCoordinates location) {
	return OsmMercatorWorldMap.getScreenY(this.getY(), this.getImageHeight(), location, this.getBaseCoordinates(), this.getZoom());
    }

    public boolean isAutoCenter() {
        return autoCenter;
    }

    public void setAutoCenter(boolean autoCenter) {
        this.autoCenter = autoCenter;
    }

    public void setDrawRoute(boolean b) {
	placeMarkLayer.setDrawRoute(b);
    }

    public void showPlacemarker(PlaceMarker placemarker) {
	placeMarkLayer.showPlaceMarker(placemarker);
	repaint();
    }

    public boolean isTouchPan() {
        return touchPan;
    }

    public void setTouchPan(boolean touchPan) {
        this.touchPan = touchPan;
    }

    /**
     * Jumps straight to level OsmMercatorWorldMap.ZOOM_LEVELS while keeping the screen-centre
     * point, reading it before the change and recentring after, as zoomIn does.
     */
    public void setMaxZoom() {
	Debugger.log("Zoom out");

	//Collect data
	GeoCoordinates center = null;

	center = getGeoCoordinates(getWidth() / 2, getHeight() / 2);
	Debugger.log("Center:  " + center);

	//Set image zoom level
	osmMapLayer.setZoomLevel(OsmMercatorWorldMap.ZOOM_LEVELS);

	Debugger.log("Center on:  " + center);
	centerOnCoordinate(center);

	placeMarkLayer.updatePositions();
    }

    /**
     * Same as setMaxZoom, but goes to zoom level 1.
     */
    public void setMinZoom() {
	Debugger.log("Zoom out");

	//Collect data
	GeoCoordinates center = null;

	center = getGeoCoordinates(getWidth() / 2, getHeight() / 2);
	Debugger.log("Center:  " + center);

	//Set image zoom level
	osmMapLayer.setZoomLevel(1);

	Debugger.log("Center on:  " + center);
	centerOnCoordinate(center);

	placeMarkLayer.updatePositions();
    }
    
    public Vector getTextItems(){
	return textLayer.getTextItems();
    }

    public void reset(){
	placeMarkLayer.reset();
	textLayer.reset();
    }

    public boolean isDoubleClick() {
	// lastPress starts at 0, so the first press is never a double click.
	if((System.currentTimeMillis()-lastPress)<DOUBLE_CLICK_DELAY) {
	    return true;
	}
	return false;
    }

    public void setShowPath(boolean showPath) {
        this.showPath = showPath;
    }

    public void setShowCompass(boolean showCompass) {
        this.showCompass = showCompass;
    }

    public void setShowGameButton(boolean showGameButton){
        this.showGameButton = showGameButton;
    }

    public void setCompassTarget(BasicCoordinates target) {
        this.compassLayer.setTarget(target);
        // A compass target is only set in the navigate modes, which show the compass.
        this.showCompass = true;
        repaint();
    }

    public void setPathTargets(Vector targets, int[] order){
	this.pathLayer.setTargets(targets, order);
        repaint();
    }

    public void setTarget(PlaceMarker target) {
        this.placeMarkLayer.setTargetPosition(target);
	// Both the placemark target and the compass point at the marker's coordinates, and setting the
	// compass target also turns the compass on.
	setCompassTarget(target.getCoordinates());
        repaint();
    }

    public void setTarget(BasicCoordinates target) {
        this.placeMarkLayer.setTargetPosition(target);
	setCompassTarget(target);
        repaint();
    }
    
    public void updateTargetPosition(BasicCoordinates target){
	placeMarkLayer.updateTargetPosition(target);
        repaint();
    }

    public void setSoundOn() {
	this.placeMarkLayer.setPlaySounds(true);
    }
    
    public void setSoundOff() {
	this.placeMarkLayer.setPlaySounds(false);
        repaint();
    }

    public void setEndSoundDistance(double dist){
	 this.placeMarkLayer.setEndSoundDistance(dist);
        repaint();
    }

}
