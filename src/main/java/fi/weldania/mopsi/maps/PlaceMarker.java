/*
 * Places an image on the map at a geographic position and converts between that position and
 * screen pixels. The marker owns its own GeoCoordinates: constructors, copyFrom and setCoordinates
 * copy values into it and never keep the caller's object. The getters turn the planar coordinate
 * into a screen offset scaled by tile size, factor and view extent, then add a margin of two tiles
 * and subtract half the image size to center the image. The setters invert the center formula,
 * writing one axis and keeping the other. pixelX and pixelY are stored separately and are not used
 * by these conversions.
 */
package fi.weldania.mopsi.maps;

import fi.weldania.mopsi.coordinates.BasicCoordinates;
import fi.weldania.mopsi.coordinates.GeoCoordinates;
import fi.weldania.mopsi.coordinates.PositionPacket;

import javax.microedition.lcdui.Image;

public class PlaceMarker {

	private Image image;

	private GeoCoordinates position = new GeoCoordinates();

	private boolean alwaysVisible = false;

	private boolean visible = true;

	private double pixelX;

	private double pixelY;

	private String type = "";

	public PlaceMarker(GeoCoordinates position, Image image,
			boolean alwaysVisible) {
		this.image = image;
		this.alwaysVisible = alwaysVisible;
		// Copies the values into this marker's own coordinate object, so later changes to the
		// argument do not move the marker.
		this.position.copyFrom(position);
	}

	public PlaceMarker(PositionPacket position, Image image,
			boolean alwaysVisible) {
		this.image = image;
		this.alwaysVisible = alwaysVisible;
		this.position.copyFrom(position);
	}

	public PlaceMarker(double latitude, double longitude, Image image,
			boolean alwaysVisible, String system) {
		this(new GeoCoordinates(latitude, longitude, system), image,
				alwaysVisible);
	}

	/**
	 * Leaves image null; getImage then replaces it with a blank 1x1 image.
	 */
	public PlaceMarker() {
		this.image = null;
		this.alwaysVisible = false;
		this.position = new GeoCoordinates();
	}

	/**
	 * Creates the placeholder only once and keeps it, so later calls return the same image.
	 */
	public Image getImage() {
		if (image == null) {
			// Dummy hidden image
			image = Image.createImage(1, 1);
		}
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public int getXPosition(int startX, int width, int tilesWidth, int factor,
			String system) {
		// Subtracts half the image width, so the image's middle sits on the computed center.
		return getXCenterPosition(startX, width, tilesWidth, factor, system) - getImage()
				.getWidth() / 2;
	}

	/**
	 * value must be a center position as returned by getXCenterPosition, not the left edge from
	 * getXPosition, or the marker shifts by half the image width. Example: tilesWidth 50, factor
	 * 2, width 400, startX 1000, value 125 gives 400 * 25 / 100 + 1000 = 1100.
	 */
	public void setXPosition(int value, int startX, int width, int tilesWidth,
			int factor, String system) {

		// Inverse of getXCenterPosition: screen x back to planar coordinate
		int x = (int) ((double) (width * (value - (2 * tilesWidth))) / (factor * tilesWidth) + startX);
		double y = position.getPlanarLongitude(system);

		position.setPlanarCoordinates(x, y, system);
	}

	public int getYPosition(int startY, int height, int tilesHeight,
			int factor, String system) {
		return getYCenterPosition(startY, height, tilesHeight,
				factor, system)
				- getImage().getHeight() / 2;
	}

	public void setYPosition(int value, int startY, int height,
			int tilesHeight, int factor, String system) {

		// Inverse of getYCenterPosition: screen y back to planar coordinate
		double x = position.getPlanarLatitude(system);
		// Mirrors getYOffset, in which y grows as the planar value falls. Example: tilesHeight 50,
		// factor 2, height 400, startY 2000, value 125 gives 2000 - 400 * 25 / 100 = 1900.
		int y = (int) (startY - (double) (height * (value - (2 * tilesHeight))) / (factor * tilesHeight));

		position.setPlanarCoordinates(x, y, system);
	}

	public int getXCenterPosition(int startX, int width, int tilesWidth,
			int factor, String system) {
		// Adds a margin of two tiles to the scaled offset.
		return 2 * tilesWidth + getXOffset(startX, width,
				tilesWidth, factor, system);
	}

	public int getYCenterPosition(int startY, int height, int tilesHeight,
			int factor, String system) {
		return 2 * tilesHeight + getYOffset(startY, height,
				tilesHeight, factor, system);
	}

	/**
	 * Uses getPlanarLatitude as the x coordinate. The planar value is a double, so the sum is
	 * worked in double and only the result is truncated. Example: 100 * 2 * 50 / 400 = 25.
	 */
	public int getXOffset(int startX, int width, int tilesWidth, int factor,
			String system) {
		return (int) ((tilesWidth * factor * (position
				.getPlanarLatitude(system) - startX))
				/ width);
	}

	/**
	 * The subtraction is reversed compared with x, so screen y grows downward as the planar
	 * longitude decreases. A zero height makes the division infinite or NaN, which the int cast
	 * turns into Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
	 */
	public int getYOffset(int startY, int height, int tilesHeight, int factor,
			String system) {
		return (int) ((tilesHeight * factor * (startY - position
				.getPlanarLongitude(system)))
				/ height);
	}

	public boolean isAlwaysVisible() {
		return alwaysVisible;
	}

	public void setAlwaysVisible(boolean alwaysVisible) {
		this.alwaysVisible = alwaysVisible;
	}

	public void setVisible(boolean b) {
		visible = b;
	}

	public boolean isVisible() {
		return visible;
	}

	public GeoCoordinates getCoordinates() {
		return position;
	}

	/**
	 * Copies image, alwaysVisible and position only; visible, pixelX, pixelY and type keep this
	 * marker's values.
	 */
	public void copyFrom(PlaceMarker placeMarker) {
		image = placeMarker.image;
		alwaysVisible = placeMarker.alwaysVisible;
		position.copyFrom(placeMarker.position);
	}

	public double getPixelX() {
		return pixelX;
	}

	public void setPixelX(double pixelX) {
		this.pixelX = pixelX;
	}

	public double getPixelY() {
		return pixelY;
	}

	public void setPixelY(double pixelY) {
		this.pixelY = pixelY;
	}

	public void setType(String str) {
		this.type = str;
	}

	public String getType() {
		return this.type;
	}

	/**
	 * Copies into the marker's own coordinate object instead of replacing it.
	 */
	public void setCoordinates(BasicCoordinates pos) {
		this.position.copyFrom(pos);
	}

}
