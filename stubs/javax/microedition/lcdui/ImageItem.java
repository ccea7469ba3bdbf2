/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.lcdui.ImageItem (it sits ahead of
 * microemu-midp on the classpath and shares the package with the emulator's Item and Form). It
 * keeps the emulator's fields, API, height, painting and traverse (read from its bytecode with
 * javap) and adds what MIDP 2.0 gives an ImageItem with commands: it takes focus. The emulator's
 * Item.isFocusable() is false and its ImageItem does not override it, so its Form never focused
 * one, and FIRE (Form.keyPressed, which runs Item.select(), the default command) never reached
 * it. A default command counts as a command (MIDP adds it to the item; the emulator's
 * Item.setDefaultCommand does not). While focused the item is framed, as the emulator's TextField
 * marks its focus.
 */
package javax.microedition.lcdui;

public class ImageItem extends Item {

    public static final int LAYOUT_DEFAULT = 0;

    public static final int LAYOUT_LEFT = 1;

    public static final int LAYOUT_RIGHT = 2;

    public static final int LAYOUT_CENTER = 3;

    public static final int LAYOUT_NEWLINE_BEFORE = 256;

    public static final int LAYOUT_NEWLINE_AFTER = 512;

    Image img;

    String altText;

    private int appearanceMode;

    public ImageItem(String label, Image img, int layout, String altText) {
        this(label, img, layout, altText, PLAIN);
    }

    public ImageItem(String label, Image img, int layout, String altText, int appearanceMode) {
        super(label);
        setLayout(layout);
        if (appearanceMode != PLAIN && appearanceMode != HYPERLINK && appearanceMode != BUTTON) {
            throw new IllegalArgumentException();
        }
        setImage(img);
        this.altText = altText;
        this.appearanceMode = appearanceMode;
    }

    public String getAltText() {
        return altText;
    }

    public int getAppearanceMode() {
        return appearanceMode;
    }

    public Image getImage() {
        return img;
    }

    public int getLayout() {
        return super.getLayout();
    }

    public void setAltText(String text) {
        altText = text;
    }

    public void setImage(Image img) {
        if (img != null && img.isMutable()) {
            img = Image.createImage(img);
        }
        this.img = img;
        repaint();
    }

    public void setLayout(int layout) {
        super.setLayout(layout);
    }

    boolean isFocusable() {
        return !commands.isEmpty() || defaultCommand != null;
    }

    int getHeight() {
        if (img == null) {
            return super.getHeight();
        }
        return super.getHeight() + img.getHeight();
    }

    int paint(Graphics g) {
        super.paintContent(g);
        if (img != null) {
            g.translate(0, super.getHeight());
            if (layout == LAYOUT_DEFAULT || layout == LAYOUT_LEFT) {
                g.drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP);
            } else if (layout == LAYOUT_RIGHT) {
                g.drawImage(img, owner.getWidth(), 0, Graphics.RIGHT | Graphics.TOP);
            } else if (layout == LAYOUT_CENTER) {
                g.drawImage(img, owner.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            g.translate(0, -super.getHeight());
        }
        if (hasFocus()) {
            g.drawRect(0, 0, owner.getWidth() - 1, getHeight() - 1);
        }
        return getHeight();
    }

    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        return StringItem.traverseByLines(this, gameKeyCode, top, bottom);
    }
}
