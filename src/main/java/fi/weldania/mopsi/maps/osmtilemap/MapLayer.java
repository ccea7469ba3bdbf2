package fi.weldania.mopsi.maps.osmtilemap;

import javax.microedition.lcdui.Graphics;

/**
 * Interface defining a map layer, which is able to draw the maps
 * 
 */
public interface MapLayer {

    /**
     * Implementations draw with the given Graphics; the layers here read its clip to find the
     * screen edges.
     */
    public void paint(Graphics g);
}
