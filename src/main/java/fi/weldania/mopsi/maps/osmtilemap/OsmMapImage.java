/*
 * Caches one rendered map image with the zoom and centre coordinates it was drawn for, so it can
 * be reused while the view stays put. The valid flag gates getImage, which returns null unless an
 * image was stored and the centre has not moved beyond tolerance since. Width and height keep the
 * requested size until an image is stored and are then read from the image. reset drops the image
 * and sets the centre to NaN.
 */
package fi.weldania.mopsi.maps.osmtilemap;

import fi.weldania.mopsi.coordinates.GeoCoordinates;
import fi.weldania.mopsi.util.Debugger;

import javax.microedition.lcdui.Image;

/**
 *
 * Class for saving rendered map images to avoid new image
 * construction calls
 */
public class OsmMapImage {

    private Image image;
    private GeoCoordinates centerCoordinates;
    private int zoom;
    private boolean valid = false;
    private int width;
    private int height;

    public OsmMapImage(int zoom, int width, int height) {
        this.width = width;
        this.height = height;
        centerCoordinates = new GeoCoordinates();
        this.zoom = zoom;
        Debugger.log("OsmMapImage end init");
    }

    public Image getImage() {
        if (valid) {
            return image;
        } else {
            return null;
        }
    }

    public void setImage(Image image, GeoCoordinates imageCenterCoordinates) {
        // The centre is updated before the image is stored, so the tolerance check compares
        // against the old centre; a non-null image then sets valid to true anyway.
        setCenterCoordinates(imageCenterCoordinates);

        if (image != null) {
            this.image = image;

            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
            valid = true;
        } else {
            // A null image marks the cache invalid but keeps the new centre.
            valid = false;
        }
    }

    public GeoCoordinates getCenterCoordinates() {
        return centerCoordinates;
    }

    /**
     * Validity is checked against the previous centre before that centre is overwritten, so it
     * stays true only if it was true and the new centre is within 0.0001 degrees of the old one on
     * both axes. Only setImage makes it true again.
     */
    public void setCenterCoordinates(GeoCoordinates centerCoordinates) {
        valid = valid && validateCoordinates(centerCoordinates.getLatitude(), centerCoordinates.getLongitude());
        this.centerCoordinates.copyFrom(centerCoordinates);
    }

    public boolean validateCoordinates(double latitude, double longitude) {
        // Strict less-than on both axes against OsmMapTile.COORD_TOLERANCE.
        if (Math.abs(latitude - getCenterCoordinates().getLatitude()) < OsmMapTile.COORD_TOLERANCE && Math.abs(longitude - getCenterCoordinates().getLongitude()) < OsmMapTile.COORD_TOLERANCE) {
            return true;
        }

        return false;
    }

    public void copyFrom(OsmMapImage mapImg) {
        this.centerCoordinates.copyFrom(mapImg.getCenterCoordinates());
        this.valid = mapImg.isValid();
        // Because getImage returns null for an invalid source, copying an invalid source keeps
        // this object's own image while taking over the source's valid flag.
        if (mapImg.getImage() != null) {
            this.image = mapImg.getImage();
        }
        this.width = mapImg.getWidth();
        this.height = mapImg.getHeight();
        this.zoom = mapImg.getZoom();
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getHeight() {
        // Size comes from the stored image whenever one exists, even if it is no longer valid.
        if (image != null) {
            return image.getHeight();
        } else {
            return height;
        }
    }

    public int getWidth() {
        if (image != null) {
            return image.getWidth();
        } else {
            return width;
        }
    }

    public void reset() {
        this.valid = false;
        // Any comparison with NaN is false, so validateCoordinates rejects every position until a
        // new centre is set.
        centerCoordinates.setLatitude(Double.NaN);
        centerCoordinates.setLongitude(Double.NaN);
        image = null;
    }

    public boolean isValid() {
        return valid;
    }

    public String toString() {
        return zoom + " " + centerCoordinates;
    }
}
