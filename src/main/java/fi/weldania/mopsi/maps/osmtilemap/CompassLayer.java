/*
 * Draws an arrow that points from the current GPS position toward a target coordinate, near the
 * bottom-left of the clip area. On each paint it recomputes the azimuth to the target, rotates the
 * cached arrow image by the negated degree and draws the result centred at a point inset by the
 * image height from the left and bottom.
 */
package fi.weldania.mopsi.maps.osmtilemap;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.coordinates.BasicCoordinates;
import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.util.ImageUtil;
import fi.weldania.mopsi.util.StringUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the compass panel at the bottom left corner of map screen
 */
public class CompassLayer implements MapLayer {

    private double degree;

    private Image CompassImg;
    private int height;
    private BasicCoordinates target = new BasicCoordinates();
    private final static int IMAGE_OFFSET = 1;

    public CompassLayer(BasicCoordinates target) {
        this.target = target;
    }

    public void paint(Graphics g) {
        int h = g.getClipHeight();
        int y = g.getClipY();
        height = h + y;

        // The azimuth must be refreshed before rotating, or the arrow shows the previous bearing.
        CheckDegree();

        CompassImg = PictureCache.get("arrow");
        int[] pixArrary = new int[2];
        Image buffImg = ImageUtil.rotate(CompassImg, 6, 32, -getDegree(), pixArrary);
        // Centre is image height plus 1 from the left and from the clip bottom; a 32-pixel image
        // with clip bottom 320 centres at (33, 287).
        g.drawImage(buffImg, (CompassImg.getHeight()) + IMAGE_OFFSET, (height - (CompassImg.getHeight())) - IMAGE_OFFSET, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void CheckDegree() {
        degree = StringUtil.getAzimuthDegrees(Controller.getInstance().getGpsController().getCurrentCoordinates(), target);
    }

    private double getDegree() {
        return degree;
    }

    private double getRadians() {

        // Degree 90 gives 180 minus 90, i.e. 90 degrees or π/2 radians.
        return Math.toRadians(180 - degree);
    }

    public BasicCoordinates getTarget() {
        return target;
    }

    public void setTarget(BasicCoordinates target) {
        this.target = target;
    }
}
