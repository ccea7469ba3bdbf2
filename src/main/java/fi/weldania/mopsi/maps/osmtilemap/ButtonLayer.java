/*
 * Builds three image buttons along the right edge of the parent map canvas and passes pointer and
 * key input to them. A tap inside a button's image becomes that button's key code and is sent to
 * the parent's keyPressed, so touch and keypad input take the same path. Key events go to every
 * button so a toggle button can flip its image. Each handled event ends with a repaint of the
 * parent, and paint then draws each button's current image at its fixed position.
 */
package fi.weldania.mopsi.maps.osmtilemap;

import fi.weldania.mopsi.graphics.PictureCache;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * The user interface widgets/widget layer: mainly three buttons
 * for zoom in (+), zoom out (-) and turning on/off audio (speaker) notifications.
 *
 */
public class ButtonLayer implements MapLayer {

    int width;
    int height;
    private OsmTileMap parent;
    private Vector buttons = new Vector();

    public ButtonLayer(OsmTileMap parent) {
        this.parent = parent;
        // Positions are computed once here from the parent's size, not on each paint.
        int key = Canvas.KEY_NUM1;
        Image zoomImage = PictureCache.get("zoomin");
        // Zoom-in is right-aligned with its bottom edge on the vertical midpoint, and zoom-out
        // starts at that midpoint, so the two touch; e.g. height 320 and 30-pixel images give
        // y=130 and y=160.
        MapButton zoomIn = new MapButton(key, zoomImage, parent.getWidth() - zoomImage.getWidth(), parent.getHeight() / 2 - zoomImage.getHeight());

        buttons.addElement(zoomIn);

        key = Canvas.KEY_NUM3;
        zoomImage = PictureCache.get("zoomout");
        MapButton zoomOut = new MapButton(key, zoomImage, parent.getWidth() - zoomImage.getWidth(), parent.getHeight() / 2);
        buttons.addElement(zoomOut);

        key = Canvas.KEY_NUM0;
        Image soundOn = PictureCache.get("sound30");
        Image soundOff = PictureCache.get("scilence30");
        // The sound button sits two image heights above the bottom, measured with the off image.
        MapButton sound = new MapButton(key, soundOn, soundOff, parent.getWidth() - soundOff.getWidth(), parent.getHeight() - soundOff.getHeight() * 2);
        buttons.addElement(sound);

    }

    public void paint(Graphics g) {

        int h = g.getClipHeight();
        int w = g.getClipWidth();
        int x = g.getClipX();
        int y = g.getClipY();
        // These record the right and bottom edge of the clip area; button placement does not use
        // them.
        width = w + x;
        height = h + y;

        for (int i = 0; i < buttons.size(); i++) {
            MapButton b = (MapButton) buttons.elementAt(i);
            g.drawImage(b.getImage(), b.getX(), b.getY(), Graphics.LEFT | Graphics.TOP);
        }

    }

    public boolean pointerPressed(int x, int y) {

        for (int i = 0; i < buttons.size(); i++) {
            MapButton b = (MapButton) buttons.elementAt(i);
            // The first button in list order whose area holds the point wins, and true tells the
            // caller the tap was consumed.
            if (b.pointerPressed(x, y)) {
                parent.keyPressed(b.getKey());
                parent.repaint();

                return true;
            }

        }
        return false;
    }

    public void keyPressed(int keyCode) {
        for (int i = 0; i < buttons.size(); i++) {
            MapButton b = (MapButton) buttons.elementAt(i);

            b.keyPressed(keyCode);
        }
        parent.repaint();
    }

    public void keyReleased(int keyCode) {

        for (int i = 0; i < buttons.size(); i++) {
            MapButton b = (MapButton) buttons.elementAt(i);

            b.keyReleased(keyCode);
        }
        parent.repaint();
    }
}
