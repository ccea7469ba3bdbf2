package fi.weldania.mopsi.maps.osmtilemap;

import fi.weldania.mopsi.connection.OsmMapImageListener;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.coordinates.GeoCoordinates;
import fi.weldania.mopsi.util.ExceptionHandler;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 *
 * The class manages the cache of map tiles of the OpenStreetMap.
 */
public class OsmMapTileCacheManager implements OsmMapImageListener {

    public static Image ERROR_IMAGE = null;

    /**
     * Maximum number of tiles per zoom level. Once a level holds this many, its oldest tile is
     * evicted on each arrival.
     */
    public static int CACHE_LIMIT = 64;

    /**
     * Indexed by zoom 0..ZOOM_LEVELS and keyed by the center's toString(). A lookup only hits when
     * the string form matches exactly.
     */
    private Hashtable[] tileCaches = new Hashtable[OsmMercatorWorldMap.ZOOM_LEVELS + 1];

    private Vector[] tileQueue = new Vector[OsmMercatorWorldMap.ZOOM_LEVELS + 1];

    /**
     * Keys of tiles being downloaded, so each tile is requested once until imageReceived removes
     * its key.
     */
    private Vector loadingQueue = new Vector(OsmMercatorWorldMap.ZOOM_LEVELS + 1);

    private OsmTileMap parent;

    /**
     * Constructor
     *
     * @param parent The canvas for displaying the tiles of the OpenStreetMap
     */
    public OsmMapTileCacheManager(OsmTileMap parent) {
        this.parent = parent;
        for (int i = 0; i < OsmMercatorWorldMap.ZOOM_LEVELS + 1; i++) {
            tileCaches[i] = new Hashtable();
            tileQueue[i] = new Vector();
        }
    }

    public synchronized OsmMapImage getTileImage(GeoCoordinates center, int zoom, int width, int height) {
        // The tile's centre moves when the map follows the position on another thread, so the key
        // in the loading queue and the image's centre are taken from one copy of it.
        center = new GeoCoordinates(center);
        OsmMapImage cachedTile = (OsmMapImage) tileCaches[zoom].get(center.toString());
        // The new placeholder is not cached. A repeat call while the load runs returns null.
        if (cachedTile == null && !loadingQueue.contains(center.toString())) {
            loadingQueue.addElement(center.toString());
            cachedTile = new OsmMapImage(zoom, width, height);
            cachedTile.setCenterCoordinates(center);
            Controller.getInstance().getDataController().loadOsmMapTile(this, cachedTile, parent);
        }
        return cachedTile;
    }

    /**
     * Stores a received tile in the cache of its zoom level, evicting the
     * oldest cached tile when the cache is full. A tile without an image only
     * leaves the loading queue.
     */
    public synchronized void imageReceived(OsmMapImage image) {
        try {
            if (image != null) {
                int zoom = image.getZoom();
                loadingQueue.removeElement(image.getCenterCoordinates().toString());
                // A tile that did not load is not cached, so it is requested again.
                if (image.getImage() == null) return;
                // Eviction is first in, first out, in the arrival order kept in tileQueue.
                if (tileCaches[zoom].size() >= CACHE_LIMIT) {
                    Object key = tileQueue[zoom].elementAt(0);
                    tileQueue[zoom].removeElement(key);
                    tileCaches[zoom].remove(key);
                }
                tileCaches[zoom].put(image.getCenterCoordinates().toString(), image);
                tileQueue[zoom].addElement(image.getCenterCoordinates().toString());
                parent.repaint();
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "imageReceived");
        }
    }
}
