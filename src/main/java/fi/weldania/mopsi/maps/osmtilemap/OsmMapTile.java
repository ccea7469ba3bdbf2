package fi.weldania.mopsi.maps.osmtilemap;

import fi.weldania.mopsi.coordinates.GeoCoordinates;

/**
 *
 * Unit tile for map view.
 */
public class OsmMapTile {

    /**
     * Copied by copyFrom and set to 0 by reset.
     */
    private long lastRequest = 0;
    private boolean loading = false;
    private int zoom;
    private int width;
    private int height;
    private GeoCoordinates centerCoordinates = new GeoCoordinates();

    /**
     * In degrees. validateCoordinates treats a tile as in place only when both latitude and
     * longitude differ by less than this.
     */
    public static final double COORD_TOLERANCE = 0.0001;

    /**
     * Creates a <code>OsmMapTile</code> object for given parameters
     *
     * @param zoom zoom of the tile to be created
     * @param width tile width in pixels
     * @param height tile height in pixels
     */
    public OsmMapTile(int zoom, int width, int height) {
        this.zoom = zoom;
        this.width = width;
        this.height = height;
        System.out.println("OsmMapTile end init");
    }

    /**
     * Creates a <code>OsmMapTile</code> object for given parameters
     *
     * @param zoom zoom of the tile to be created
     * @param width tile width in pixels
     * @param height tile height in pixels
     * @param centerWGSCoordinates location of tile's center pixel
     */
    public OsmMapTile(int zoom, int width, int height, GeoCoordinates centerWGSCoordinates) {
        this(zoom, width, height);
        this.centerCoordinates.copyFrom(centerWGSCoordinates);
    }

    /**
     * Updates the zoom of this tile to a new value.
     *
     * @param zoom new zoom
     */
    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    /**
     * Returns a zoom of this tile.
     *
     * @return the value of zoom of this tile
     */
    public int getZoom() {
        return zoom;
    }

    /**
     * Updates the width of this tile to a new value.
     *
     * @param width new tile width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Returns a width of this tile.
     *
     * @return the value of width of this tile
     */
    public int getWidth() {
        return width;
    }

    /**
     * Updates height of this tile to a new value.
     *
     * @param height new height
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Returns height of this tile.
     *
     * @return height of this tile
     */
    public int getHeight() {
        return height;
    }

    /**
     * Check if loading is in progress
     *
     * @return true if loading is in progress, otherwise false
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * Update loading status
     *
     * @param loading true is loading has started
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Return tile's center coordinate
     *
     * @return tile's base GeoCoordinate
     */
    public GeoCoordinates getCenterCoordinates() {
        return centerCoordinates;
    }

    public long getLastRequest() {
        return lastRequest;
    }

    public void setLastRequest(long lastRequest) {
        this.lastRequest = lastRequest;

    }

    /**
     * Copies the data from the given <code>mapTile</code>
     * @param mapTile tile of which content's are copied
     */
    public void copyFrom(OsmMapTile mapTile) {
        // A null source leaves this tile unchanged. Zoom is never copied, because validateTile
        // sets it for every cell of the grid.
        if (mapTile == null) {
            return;
        }
        this.centerCoordinates.copyFrom(mapTile.getCenterCoordinates());
        this.loading = mapTile.loading;
        this.lastRequest = mapTile.getLastRequest();
        this.width = mapTile.getWidth();
        this.height = mapTile.getHeight();
    }

    /**
     * Resets center coordinate and loading status
     */
    public void reset() {
        // Width, height and zoom survive a reset. Only position and request state are cleared.
        this.centerCoordinates.reset();
        this.lastRequest = 0;
        this.loading = false;
    }

    /**
     * Checks if center coordinates are within the tolerance of given location
     *
     * @param latitude latitude of coordinate to be checked
     * @param longitude longitude of coordinate to be checked
     * @return true if coordinate is valid or false otherwise
     */
    public boolean validateCoordinates(double latitude, double longitude) {
        // Strict comparison, so a difference of exactly COORD_TOLERANCE fails. A NaN on either
        // side also fails, because comparisons with NaN are false.
        if (Math.abs(latitude - this.centerCoordinates.getLatitude()) < COORD_TOLERANCE
                && Math.abs(longitude - this.centerCoordinates.getLongitude()) < COORD_TOLERANCE) {
            return true;
        } else {
            return false;
        }
    }
}
