/*
 * Keeps a 6x6 grid of map tiles whose middle slot, tiles[3][3], holds the layer's centre
 * coordinates; every other slot's position is derived from that centre by Mercator pixel offsets
 * of whole tiles. paint draws the tiles that fall in the clip, asking the cache manager for each
 * image, and receiveTile copies a loaded tile into the slot its position maps to. shiftTiles
 * slides the grid by whole rows or columns, and validateTiles then resets any slot whose stored
 * centre no longer matches its computed position. While a shift runs, the locked flag makes
 * setCenterCoordinates, setZoomLevel and further shifts return without effect.
 */
package fi.weldania.mopsi.maps.osmtilemap;

import fi.weldania.mopsi.coordinates.GeoCoordinates;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.MathUtil;
import fi.weldania.mopsi.util.StringUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * The 2D grid structure, which contains on-screen tiles.
 */
public class OsmMapLayer implements MapLayer {

    // Size of tile grid nxn
    public static final int SIZE = 6;

    // 2D grid structure for tiles
    protected OsmMapTile[][] tiles;

    public static final int CACHE_WIDTH = 16;

    /**
     * Fraction of a tile by which a pixel offset may miss a whole grid index; with 256-pixel tiles
     * this allows 25.6 pixels.
     */
    public static final double TOLERANCE = 0.1;

    /**
     * Width of tiles
     */
    protected int imageWidth;

    /**
     * Height of tiles
     */
    protected int imageHeight;

    /**
     * Current Zoom Level
     */
    protected int zoomLevel;

    /**
     * Built on first use by getErrorImage and then reused for every tile that has no image.
     */
    protected Image errorImage = null;

    /**
     * Set only for the duration of shiftTiles.
     */
    protected boolean locked = false;

    private OsmMapTileCacheManager mapTileCacheManager;

    /**
     * Supplies the screen origin of the grid and is repainted when a tile arrives.
     */
    private OsmTileMap parent;

    /**
     * Constructor
     *
     * @param parent map that displays this layer
     * @param size width and height of a tile
     * @param zoom initial zoom level
     * @param mapTileCacheManager cache providing the tile images
     * @param centerCoordinate initial center of the layer
     */
    public OsmMapLayer(OsmTileMap parent, int size, int zoom,
            OsmMapTileCacheManager mapTileCacheManager, GeoCoordinates centerCoordinate) {
        this.parent = parent;
        this.mapTileCacheManager = mapTileCacheManager;
        imageHeight = size;
        imageWidth = size;
        zoomLevel = zoom;
        // All 36 slots must exist before setCenterCoordinates, because validateTiles touches every
        // slot and the position getters read tiles[3][3].
        tiles = new OsmMapTile[SIZE][SIZE];
        for (int row = 0; row < tiles.length; row++) {
            for (int column = 0; column < tiles[row].length; column++) {
                // Initialize tiles array for a new set of tiles
                tiles[row][column] = new OsmMapTile(zoomLevel, imageWidth, imageHeight);
            }
        }
        setCenterCoordinates(centerCoordinate);
        Debugger.log("OsmMapLayer end init");
    }

    public void paint(Graphics g) {
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        // Turns the clip width and height into the clip's right and bottom edge coordinates, which
        // isVisible compares against.
        clipWidth += clipX;
        clipHeight += clipY;

        for (int row = 0; row < tiles.length; row++) {
            for (int column = 0; column < tiles[row].length; column++) {
                if (isVisible(row, column, clipWidth, clipHeight)) {
                    OsmMapImage mapImage = null;
                    // Only a tile whose stored centre lies within 0.0001 degrees of its slot's
                    // computed position asks the cache; a stale slot shows the error image rather
                    // than the wrong map area.
                    if (tiles[row][column].validateCoordinates(getTileLat(row, column),
                            getTileLon(row, column))) {
                        // The cache manager may hand back a freshly requested entry whose image is
                        // still null; that case also falls through to the error image.
                        mapImage = mapTileCacheManager.getTileImage(tiles[row][column].getCenterCoordinates(),
                                tiles[row][column].getZoom(), tiles[row][column].getWidth(),
                                tiles[row][column].getHeight());
                    }
                    if (mapImage != null && mapImage.getImage() != null) {
                        g.drawImage(mapImage.getImage(), getTileX(column), getTileY(row), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(getErrorImage(), getTileX(column), getTileY(row), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Checks if a tile is visible or not in the canvas
     * @param row index of row of the tile to be checked
     * @param column index of column of the tile to be checked
     * @param clipWidth width of clipping area
     * @param clipHeight height of clipping area
     * @return true if tile is visible or false otherwise
     */
    private boolean isVisible(int row, int column, int clipWidth, int clipHeight) {
        // A tile counts as visible when it overlaps [0, clip edge) on both axes, also when it is
        // larger than the clip and none of its corners lies inside. The x and y values include the
        // parent's offset.
        int x = getTileX(column);
        int y = getTileY(row);
        if (x < clipWidth && x + imageWidth > 0 && y < clipHeight && y + imageHeight > 0) {
            return true;
        }
        return false;
    }

    /**
     * Column index comes from longitude and row index from latitude, so the tile lands at
     * tiles[yPos][xPos]; copyFrom takes its centre, loading flag, request time and size, but not
     * its zoom.
     */
    public void receiveTile(OsmMapTile tile) {
        int xPos = getTileXIndex(tile.getCenterCoordinates());
        int yPos = getTileYIndex(tile.getCenterCoordinates());
        Debugger.log("Received " + xPos + " " + yPos + " " + tile.getCenterCoordinates().toString());
        // A tile outside the grid, or one that is not close to a whole slot (index -1), is ignored
        // without a repaint.
        if (xPos >= 0 && xPos < tiles[0].length && yPos >= 0 && yPos < tiles.length) {
            tiles[yPos][xPos].copyFrom(tile);
            parent.repaint();
        }
    }

    protected int getTileX(int column) {
        // Column 0 starts at the parent's x, so the six columns span six tile widths to the right
        // of it.
        return parent.getX() + column * imageWidth;
    }

    protected int getTileY(int row) {
        return parent.getY() + row * imageHeight;
    }

    /**
     * Returns the centre of the top-left (north-west) slot, recomputing all slots first if that
     * centre is NaN.
     */
    public GeoCoordinates getBaseCoordinates() {
        if (tiles[0][0] == null || Double.isNaN(tiles[0][0].getCenterCoordinates().getLatitude())
                    || Double.isNaN(tiles[0][0].getCenterCoordinates().getLongitude())) {
            validateTiles();
        }
        return tiles[0][0].getCenterCoordinates();
     }

    protected void shiftTiles(int xOffset, int yOffset) {
        // A shift requested while another is running is dropped, not queued.
        if ((xOffset == 0 && yOffset == 0) || locked) {
            return;
        }
        long startTime = System.currentTimeMillis();
        // Makes setCenterCoordinates and setZoomLevel calls from other threads do nothing while
        // slots are being copied.
        locked = true;
        // Computed before copying, since getTileLat and getTileLon read tiles[3][3], which the
        // shift overwrites; xOffset moves rows and yOffset moves columns.
        GeoCoordinates newCenterCoordinates = new GeoCoordinates(getTileLat(3 + xOffset, 3 + yOffset),
                getTileLon(3 + xOffset, 3 + yOffset));
        if (xOffset != 0) {
            if (xOffset > 0) {
                // Walks forward so each source row is read before it is overwritten; with xOffset
                // 2, row 0 takes row 2, row 3 takes row 5, and rows 4 and 5 are reset.
                for (int row = 0; row < tiles.length; row++) {
                    for (int column = 0; column < tiles[row].length; column++) {
                        if (row + xOffset < tiles.length) {
                            tiles[row][column].copyFrom(tiles[row + xOffset][column]);
                        } else {
                            tiles[row][column].reset();
                        }
                    }
                }
            } else {
                // Negative offsets walk backward for the same reason; with xOffset -1, row 5 takes
                // row 4 and row 0 is reset.
                for (int row = tiles.length - 1; row >= 0; row--) {
                    for (int column = 0; column < tiles[row].length; column++) {
                        if (row + xOffset >= 0) {
                            tiles[row][column].copyFrom(tiles[row + xOffset][column]);
                        } else {
                            tiles[row][column].reset();
                        }
                    }
                }
            }
        }
        if (yOffset != 0) {
            if (yOffset > 0) {
                for (int row = 0; row < tiles.length; row++) {
                    for (int column = 0; column < tiles[row].length; column++) {
                        if (column + yOffset < tiles[row].length) {
                            tiles[row][column].copyFrom(tiles[row][column + yOffset]);
                        } else {
                            tiles[row][column].reset();
                        }
                    }
                }
            } else {
                for (int row = 0; row < tiles.length; row++) {
                    for (int column = tiles[row].length - 1; column >= 0; column--) {
                        if (column + yOffset >= 0) {
                            tiles[row][column].copyFrom(tiles[row][column + yOffset]);
                        } else {
                            tiles[row][column].reset();
                        }
                    }
                }
            }
        }
        Debugger.log("Shift time " + (System.currentTimeMillis() - startTime));
        locked = false;

        // If the centre slot has no usable coordinates after the move, the grid is rebuilt from
        // the centre computed before the shift; otherwise validateTiles gives new positions to the
        // slots that were reset.
        if ((getCenterCoordinates() == null) || Double.isNaN(getCenterCoordinates().getLatitude())
                    || Double.isNaN(getCenterCoordinates().getLongitude()))
            setCenterCoordinates(newCenterCoordinates);
        else {
            validateTiles();
            Debugger.log("centerCoords: " + getCenterCoordinates() + " newCenterCoords: " + newCenterCoordinates);
        }
        Debugger.log("Shift + validate time " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Getter for the current zoom level
     *
     * @return zoom level
     */
    public int getZoomLevel() {
        // Clamps the stored field to 1..18 and writes it back, since setZoomLevel stores any value
        // unchecked.
        if (zoomLevel < 1) {
            zoomLevel = 1;
        }
        if (zoomLevel > OsmMercatorWorldMap.ZOOM_LEVELS) {
            zoomLevel = OsmMercatorWorldMap.ZOOM_LEVELS;
        }
        return zoomLevel;
    }

    /**
     * Sets the zoom level unless the tile layout is locked.
     *
     * @param zoomLevel the zoom level to set
     */
    public void setZoomLevel(int zoomLevel) {
        if (!locked) {
            this.zoomLevel = zoomLevel;
        }
    }

    protected double getTileLat(int row, int column) {
        // Only the row matters: the centre's pixel y plus (row - 3) tile heights, so with
        // 256-pixel tiles row 0 is 768 pixels north of the centre and row 5 is 512 pixels south.
        return OsmMercatorWorldMap.getLat(OsmMercatorWorldMap.getPixelY(getCenterCoordinates().getLatitude(), zoomLevel)
                + (row - 3) * imageHeight, zoomLevel);
    }

    protected double getTileLon(int row, int column) {
        // Only the column matters, mirroring getTileLat on the x axis.
        return OsmMercatorWorldMap.getLon(OsmMercatorWorldMap.getPixelX(getCenterCoordinates().getLongitude(), zoomLevel)
                + (column - 3) * imageWidth, zoomLevel);
    }

    protected int getTileXIndex(GeoCoordinates location) {
        double width = OsmMercatorWorldMap.getPixelX(location.getLongitude(), zoomLevel)
                - OsmMercatorWorldMap.getPixelX(getCenterCoordinates().getLongitude(),
                zoomLevel);
        // Pixel distance in tiles plus the centre index; a tile 512 pixels east of the centre with
        // 256-pixel tiles gives 2 + 3 = 5.
        double index = (width / imageWidth) + 3.0;
        if (Math.abs(index - MathUtil.round(index)) < TOLERANCE) {
            return (int) MathUtil.round(index);
        }
        return -1;
    }

    protected int getTileYIndex(GeoCoordinates location) {
        double height = OsmMercatorWorldMap.getPixelY(location.getLatitude(), zoomLevel)
                - OsmMercatorWorldMap.getPixelY(getCenterCoordinates().getLatitude(),
                zoomLevel);
        double index = (height / imageHeight) + 3.0;
        if (Math.abs(index - MathUtil.round(index)) < TOLERANCE) {
            return (int) MathUtil.round(index);
        }
        return -1;
    }

    /**
     * Returns the centre tile's own coordinate object, so any change made to it moves the whole
     * grid's computed positions.
     */
    public GeoCoordinates getCenterCoordinates() {
        if (tiles[3][3] != null) {
            return tiles[3][3].getCenterCoordinates();
        } else {
            return null;
        }
    }

    public void setCenterCoordinates(GeoCoordinates location) {
        Debugger.log("setCenterCoordinates: " + location);
        if (!locked) {
            if (tiles[3][3] == null) {
                tiles[3][3] = new OsmMapTile(zoomLevel, imageWidth, imageHeight);
            }
            // Copies into the existing object rather than replacing it, then recomputes every slot
            // against the new centre.
            tiles[3][3].getCenterCoordinates().copyFrom(location);
            validateTiles();
        }
    }

    /**
     * Validates all tiles in current grid
     */
    protected synchronized void validateTiles() {
        for (int row = 0; row < tiles.length; row++) {
            for (int column = 0; column < tiles[row].length; column++) {
                validateTile(row, column);
            }
        }
    }

    /**
     * Validates a tile to see whether it should be reused for a new position or
     * similar.
     * @param row row index of the validated tile
     * @param column column index of the validated tile
     */
    protected synchronized void validateTile(int row, int column) {
        // Stamps the current zoom first, so slots carry the layer's zoom when paint asks the cache
        // for their images.
        tiles[row][column].setZoom(zoomLevel);
        if (!tiles[row][column].validateCoordinates(getTileLat(row, column), getTileLon(row, column))) {
            // The centre slot is compared with a position derived from itself, so a mismatch here
            // is only logged as unexpected.
            if (row == 3 && column == 3) {
                Debugger.log("UPS!!!");
                Debugger.log(getTileLat(row, column) + " " + getTileLon(row, column)
                        + " " + tiles[row][column].getCenterCoordinates());
            }
            // Clearing the slot also clears its loading flag and request time before it receives
            // the new position.
            tiles[row][column].reset();
            tiles[row][column].getCenterCoordinates().setLatitude(getTileLat(row, column));
            tiles[row][column].getCenterCoordinates().setLongitude(getTileLon(row, column));
        }
    }

    protected void printTiles() {
        printTiles("");
    }

    protected void printTiles(String message) {
        System.out.println(message);
        for (int row = 0; row < tiles.length; row++) {
            for (int column = 0; column < tiles[row].length; column++) {
                System.out.print("("+ row + ": " + StringUtil.valueOf(tiles[row][column].getCenterCoordinates().getLongitude(), 4) + ", "
                        + column + ": " + StringUtil.valueOf(tiles[row][column].getCenterCoordinates().getLatitude(), 4) + ") ");
            }
            System.out.println();
        }
    }

    /**
     * Returns whether current tile layout is locked for changes
     *
     * @return true if tile layout is locked and false otherwise
     */
    public boolean isLocked() {
        return locked;
    }

    private Image getErrorImage() {
        if (errorImage == null) {
            errorImage = Image.createImage(imageWidth, imageHeight);
            Graphics g = errorImage.getGraphics();
            g.setColor(0xff, 0xff, 0xff);
            g.fillRect(0, 0, imageWidth, imageHeight);
            final int SQUARES = 15;
            // Adding one pixel makes the 15 squares cover the whole tile; 256 / 15 + 1 = 18, and
            // 15 * 18 = 270.
            int iWidth = imageWidth / SQUARES + 1;
            int iHeight = imageHeight / SQUARES + 1;
            for (int row = 0; row < SQUARES; row++) {
                for (int column = 0; column < SQUARES; column++) {
                    if ((row + column) % 2 == 0) {
                        g.setColor(0xe1, 0xe1, 0xe1);
                        g.fillRect(row * iWidth, column * iHeight, iWidth, iHeight);
                    }
                }
            }
        }
        return errorImage;
    }

    public void zoomIn() {
        if (zoomLevel < OsmMercatorWorldMap.ZOOM_LEVELS) {
            zoomLevel++;
            // The centre slot keeps its coordinates, so zooming happens around it while every
            // other slot is recomputed for the new zoom.
            validateTiles();
        }
        Debugger.log("New Zoom"+ zoomLevel);
    }

    public void zoomOut() {
        // Zoom level 1 is the lowest the layer steps down to.
        if (zoomLevel > 1) {
            zoomLevel--;
            validateTiles();
        }
        Debugger.log("New Zoom"+ zoomLevel);
    }
}
