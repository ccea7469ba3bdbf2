package fi.weldania.mopsi.maps.osmtilemap;

/**
 * The interface is the observer for the OsmTileMap
 */
public interface OsmMapListener {


    /**
     * Refresh the map view of the OpenStreetMap.
     */
    public void refresh();
}
