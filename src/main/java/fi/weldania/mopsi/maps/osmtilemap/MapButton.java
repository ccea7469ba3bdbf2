/*
 * Holds an image, a screen position and a key code for one on-screen button. A button built with
 * two images becomes a toggle, and its shown image flips each time its own key is pressed. Hit
 * testing uses the size of the image currently shown, so the clickable area follows the toggle
 * state.
 */
package fi.weldania.mopsi.maps.osmtilemap;

import javax.microedition.lcdui.Image;

/**
 *
 * A map button bound to a key, optionally toggling between two images.
 *
 */
public class MapButton {

    private Image mainImage;
    private Image toggleImage;
    private int x;
    private int y;
    private boolean isToggle = false;
    /**
     * Starts false, so a toggle button shows its main image first.
     */
    private boolean toggled = false;
    private int key;

    public MapButton(int key, Image image, int x, int y) {
        this.key = key;
        this.mainImage = image;
        this.x = x;
        this.y = y;
    }

    public MapButton(int key, Image image, Image toggleImage, int x, int y) {
        this(key, image, x, y);
        this.toggleImage = toggleImage;
        this.isToggle = true;
        this.toggled = false;
    }

    public Image getMainImage() {
        return mainImage;
    }

    public void setMainImage(Image mainImage) {
        this.mainImage = mainImage;
    }

    public Image getToggleImage() {
        return toggleImage;
    }

    public void setToggleImage(Image toggleImage) {
        this.toggleImage = toggleImage;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public Image getImage() {
        if (isToggle) {
            if (toggled) {
                System.out.println("RETURN IMAGE " + toggled);
                return toggleImage;
            } else {
                return mainImage;
            }
        } else {
            return mainImage;
        }
    }

    public boolean pointerPressed(int x, int y) {

        // Bounds are inclusive at both ends: a 30-wide image at x=100 accepts x from 100 to 130,
        // 31 pixels.
        if (x >= this.x && x <= this.x + getImage().getWidth() && y >= this.y && y <= this.y + getImage().getHeight()) {
            return true;
        }
        return false;
    }

    public boolean isToggled() {
        return toggled;
    }

    /**
     * Key release changes nothing; only presses flip the state.
     */
    public void keyReleased(int key) {
    }

    public void keyPressed(int key) {
        // Non-toggle buttons and other keys leave the state unchanged.
        if (key == this.key && isToggle == true) {
            toggled = !toggled;
        }
    }
}
