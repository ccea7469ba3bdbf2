/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.lcdui.Screen (it sits ahead of
 * microemu-midp on the classpath and shares the package with the emulator's Form). It keeps the
 * emulator's Screen as it is (read from its bytecode with javap) and adds one thing to
 * hideNotify(): the CustomItems of a hidden Form get hideNotify() (through the CustomItem
 * stand-in), as MIDP 2.0 gives them. The emulator tells a Form's items nothing when the Form is
 * hidden; its Form.hideNotify() only takes the focus away and then calls this method. It also
 * shows a focused item's commands among the screen's (itemFocusChanged).
 */
package javax.microedition.lcdui;

public abstract class Screen extends Displayable {

    Screen(String title) {
        super(title);
    }

    void scroll(int gameKeyCode) {
        viewPortY += traverse(gameKeyCode, viewPortY, viewPortY + viewPortHeight);
        repaint();
    }

    abstract int traverse(int gameKeyCode, int top, int bottom);

    void keyPressed(int keyCode) {
        int gameKeyCode = Display.getGameAction(keyCode);
        if (gameKeyCode == Canvas.UP || gameKeyCode == Canvas.DOWN) {
            viewPortY += traverse(gameKeyCode, viewPortY, viewPortY + viewPortHeight);
            repaint();
        }
    }

    void hideNotify() {
        super.hideNotify();
        if (this instanceof Form) {
            Form form = (Form) this;
            for (int i = 0; i < form.numOfItems; i++) {
                if (form.items[i] instanceof CustomItem) {
                    ((CustomItem) form.items[i]).hidden();
                }
            }
        }
    }

    void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    final void paint(Graphics g) {
        int contentHeight = 0;
        if (viewPortY == 0) {
            currentDisplay.setScrollUp(false);
        } else {
            currentDisplay.setScrollUp(true);
        }
        g.setGrayScale(255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setGrayScale(0);
        if (getTicker() != null) {
            contentHeight += getTicker().paintContent(g);
        }
        g.translate(0, contentHeight);
        int translatedY = contentHeight;
        StringComponent title = new StringComponent(getTitle());
        contentHeight += title.paint(g);
        g.drawLine(0, title.getHeight(), getWidth(), title.getHeight());
        contentHeight += 1;
        g.translate(0, contentHeight - translatedY);
        translatedY = contentHeight;
        g.setClip(0, 0, getWidth(), getHeight() - contentHeight);
        g.translate(0, -viewPortY);
        contentHeight += paintContent(g);
        g.translate(0, viewPortY);
        if (contentHeight - viewPortY > getHeight()) {
            currentDisplay.setScrollDown(true);
        } else {
            currentDisplay.setScrollDown(false);
        }
        g.translate(0, -translatedY);
    }

    abstract int paintContent(Graphics g);

    void repaint() {
        super.repaint();
    }

    void showNotify() {
        viewPortY = 0;
        super.showNotify();
    }

    /**
     * Adds a focused item's commands to this screen's commands, and takes them away when the item
     * loses focus, as MIDP 2.0 shows them; the emulator's Form never does. They reach the item's
     * listener through the emulator's own item-command wrappers.
     */
    void itemFocusChanged(Item item, boolean focus) {
        java.util.Vector itemCommands = new java.util.Vector();
        for (int i = 0; i < item.commands.size(); i++) {
            itemCommands.addElement(item.commands.elementAt(i));
        }
        if (item.defaultCommand != null && !itemCommands.contains(item.defaultCommand)) {
            itemCommands.addElement(item.defaultCommand);
        }
        for (int i = 0; i < itemCommands.size(); i++) {
            Command command = ((Command) itemCommands.elementAt(i)).getItemCommand(item);
            if (focus) {
                addCommand(command);
            } else {
                removeCommand(command);
            }
        }
    }
}
