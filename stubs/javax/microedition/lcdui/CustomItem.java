/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.lcdui.CustomItem (it sits ahead of
 * microemu-midp on the classpath and shares the package with the emulator's Item, Form and
 * Screen). It keeps the emulator's fields, API, height, painting and traverse (read from its
 * bytecode with javap) and adds what MIDP 2.0 gives a CustomItem and the emulator leaves out:
 * - focus: the emulator's Item.isFocusable() is false and its CustomItem does not override it, so
 *   its Form never focused one and FIRE (Item.select(), the default command) never reached it.
 *   The Form here traverses vertically and hands a focused item its keys, which is what
 *   getInteractionModes() now says; with traversal every CustomItem takes focus (MIDP).
 * - traverse(NONE, ...) when the Form gives the item focus, traverseOut() when it takes it away
 *   (the Form does both through Item.setFocus; the direction is not passed on to it).
 * - showNotify() when the item is painted while not shown, hideNotify() when its Screen is
 *   hidden (see the Screen stand-in) or it leaves its Form; the emulator calls neither.
 */
package javax.microedition.lcdui;

public abstract class CustomItem extends Item {

    protected static final int TRAVERSE_HORIZONTAL = 1;

    protected static final int TRAVERSE_VERTICAL = 2;

    protected static final int KEY_PRESS = 4;

    protected static final int KEY_RELEASE = 8;

    protected static final int KEY_REPEAT = 16;

    protected static final int POINTER_PRESS = 32;

    protected static final int POINTER_RELEASE = 64;

    protected static final int POINTER_DRAG = 128;

    protected static final int NONE = 0;

    int width;

    int height;

    private boolean shown;

    protected CustomItem(String label) {
        super(label);
        width = 0;
        height = 0;
    }

    public int getGameAction(int keyCode) {
        return 0;
    }

    protected final int getInteractionModes() {
        return TRAVERSE_VERTICAL | KEY_PRESS;
    }

    protected abstract int getMinContentHeight();

    protected abstract int getMinContentWidth();

    protected abstract int getPrefContentHeight(int width);

    protected abstract int getPrefContentWidth(int height);

    protected void hideNotify() {
    }

    protected final void invalidate() {
        repaintOwner();
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected abstract void paint(Graphics g, int w, int h);

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected final void repaint() {
        super.repaint();
    }

    protected final void repaint(int x, int y, int w, int h) {
        repaint();
    }

    protected void showNotify() {
    }

    protected void sizeChanged(int w, int h) {
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        return false;
    }

    protected void traverseOut() {
    }

    boolean isFocusable() {
        return (getInteractionModes() & TRAVERSE_VERTICAL) != 0;
    }

    void setFocus(boolean focus) {
        boolean had = hasFocus();
        super.setFocus(focus);
        if (focus && !had) {
            traverse(NONE, owner.getWidth(), owner.getHeight(), new int[] { 0, 0, width, height });
        } else if (!focus && had) {
            traverseOut();
        }
    }

    void setOwner(Screen owner) {
        if (owner == null) {
            hidden();
        }
        super.setOwner(owner);
    }

    /** Called by the Screen stand-in when the item's Screen is hidden. */
    void hidden() {
        if (shown) {
            shown = false;
            hideNotify();
        }
    }

    int paint(Graphics g) {
        if (!shown) {
            shown = true;
            showNotify();
        }
        width = getPrefContentWidth(-1);
        height = getPrefContentHeight(-1);
        super.paintContent(g);
        g.translate(0, super.getHeight());
        paint(g, width, height);
        return height;
    }

    int getHeight() {
        return super.getHeight() + height;
    }

    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        return StringItem.traverseByLines(this, gameKeyCode, top, bottom);
    }
}
