/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.lcdui.StringItem (it sits ahead of
 * microemu-midp on the classpath and shares the package with the emulator's Item and Form). It
 * keeps the emulator's fields, API, height, painting and traverse (read from its bytecode with
 * javap) and adds what MIDP 2.0 gives a StringItem with commands: it takes focus. The emulator's
 * Item.isFocusable() is false and its StringItem does not override it, so its Form never focused
 * one, and FIRE (Form.keyPressed, which runs Item.select(), the default command) never reached
 * it. A default command counts as a command (MIDP adds it to the item; the emulator's
 * Item.setDefaultCommand does not). While focused the item is framed, as the emulator's TextField
 * marks its focus.
 */
package javax.microedition.lcdui;

public class StringItem extends Item {

    StringComponent stringComponent;

    public StringItem(String label, String text) {
        this(label, text, PLAIN);
    }

    public StringItem(String label, String text, int appearanceMode) {
        super(label);
        stringComponent = new StringComponent(text);
    }

    public int getAppearanceMode() {
        return PLAIN;
    }

    public Font getFont() {
        return Font.getDefaultFont();
    }

    public void setFont(Font font) {
    }

    public void setPreferredSize(int width, int height) {
    }

    public String getText() {
        return stringComponent.getText();
    }

    public void setText(String text) {
        stringComponent.setText(text);
        repaint();
    }

    boolean isFocusable() {
        return !commands.isEmpty() || defaultCommand != null;
    }

    int getHeight() {
        return super.getHeight() + stringComponent.getHeight();
    }

    int paint(Graphics g) {
        super.paintContent(g);
        g.translate(0, super.getHeight());
        stringComponent.paint(g);
        g.translate(0, -super.getHeight());
        if (hasFocus()) {
            g.drawRect(0, 0, owner.getWidth() - 1, getHeight() - 1);
        }
        return getHeight();
    }

    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        return StringItem.traverseByLines(this, gameKeyCode, top, bottom);
    }

    /**
     * The emulator's scrolling through an item a line of the default font at a time, shared by
     * the item stand-ins.
     */
    static int traverseByLines(Item item, int gameKeyCode, int top, int bottom) {
        Font f = Font.getDefaultFont();
        if (gameKeyCode == Canvas.UP) {
            if (top > 0) {
                if (top % f.getHeight() == 0) {
                    return -f.getHeight();
                } else {
                    return -(top % f.getHeight());
                }
            } else {
                return Item.OUTOFITEM;
            }
        }
        if (gameKeyCode == Canvas.DOWN) {
            if (bottom < item.getHeight()) {
                if (item.getHeight() - bottom < f.getHeight()) {
                    return item.getHeight() - bottom;
                } else {
                    return f.getHeight();
                }
            } else {
                return Item.OUTOFITEM;
            }
        }
        return 0;
    }
}
