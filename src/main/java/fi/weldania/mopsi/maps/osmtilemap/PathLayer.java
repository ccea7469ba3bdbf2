package fi.weldania.mopsi.maps.osmtilemap;

import fi.weldania.mopsi.coordinates.GeoCoordinates;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Carries a sequence of GeoCoordinates making a path and draws it on the
 * MapCanvas.
 */
public class PathLayer implements MapLayer {

    /**
     * Holds a reference to the parent OMT.
     */
    private OsmTileMap parent;

    /**
     * Vector of GeoCoordinates making up the path.
     */
    private Vector targets = new Vector();

    /**
     * An array of indeces where there is information about the order of
     * coordinates of the path.
     */
    private int[] order;

    /**
     * Constructs a new PathLayer and assigns the value of param to parent (to
     * get it's position within the map).
     *
     * @param parent
     */
    public PathLayer(OsmTileMap parent) {
        this.parent = parent;
    }

    /**
     * Paints the path on Graphics g. It draws a series of lines between the
     * coordinates defined in targets on the canvas.
     *
     * @param g Graphics to paint on.
     */
    public void paint(Graphics g) {
        g.setColor(0, 255, 0);
        for (int i = 0; i < targets.size() - 1; i++) {

            // order[i] is the index in targets of the i-th point of the path, so n points give n -
            // 1 segments. Before setTargets is called, targets is empty and order is null, and the
            // loop does not run.
            GeoCoordinates firstTarget = (GeoCoordinates) targets.elementAt(order[i]);
            GeoCoordinates secondTarget = (GeoCoordinates) targets.elementAt(order[i + 1]);

            g.drawLine(
                    (int) parent.getScreenX(firstTarget),
                    (int) parent.getScreenY(firstTarget),
                    (int) parent.getScreenX(secondTarget),
                    (int) parent.getScreenY(secondTarget));
        }
    }

    /**
     * Sets targets to keep a reference for the path (needed for
     * repaint-operations). Also validates points list and order list
     * alignment.
     *
     * @param targets
     * @param order
     */
    public void setTargets(Vector targets, int[] order) {

        // Validate sizes
        if (targets.size() != order.length) {
            // On a length mismatch the call does nothing: the previous path stays and no repaint
            // is requested.
            return;
        }

        this.targets = targets;
        this.order = order;
        this.parent.repaint();
    }

}
