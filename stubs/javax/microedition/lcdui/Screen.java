/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.lcdui.Screen (it sits ahead of
 * microemu-midp on the classpath and shares the package with the emulator's Form). It keeps the
 * emulator's Screen as it is (read from its bytecode with javap) and adds one thing to
 * hideNotify(): the CustomItems of a hidden Form get hideNotify() (through the CustomItem
 * stand-in), as MIDP 2.0 gives them. The emulator tells a Form's items nothing when the Form is
 * hidden; its Form.hideNotify() only takes the focus away and then calls this method. It also
 * shows a focused item's commands among the screen's (showItemCommands). A Form keeps the focus
 * on a POPUP ChoiceGroup while its list is shown, so the choice made there reaches the Form's
 * ItemStateListener, as MIDP 2.0 gives it (see hideNotify and showNotify).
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
                // The emulator's Form.hideNotify() forgets the focused item (it finds it by its focus
                // flag), and a popup list tells the Form's listener of the choice made in it for the
                // focused item only. So while a focused POPUP ChoiceGroup shows its list, the flag is
                // off and the Form keeps the item; showNotify() puts the flag back.
                if (form.items[i] instanceof ChoiceGroup && ((ChoiceGroup) form.items[i]).choiceType == Choice.POPUP
                        && form.items[i].hasFocus() && currentDisplay.getCurrent() != null
                        && currentDisplay.getCurrent().getCommandListener() instanceof ChoiceGroup.ImplicitListener) {
                    form.items[i].setFocus(false);
                    popupFocused = form.items[i];
                }
            }
        }
    }

    void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    final void paint(Graphics g) {
        if (this instanceof Form) {
            showItemCommands((Form) this);
        }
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
        if (popupFocused != null) {
            Form form = (Form) this;
            if (form.focusItemIndex >= 0 && form.focusItemIndex < form.numOfItems
                    && form.items[form.focusItemIndex] == popupFocused) {
                popupFocused.setFocus(true);
            } else {
                form.focusItemIndex = -2; // the Form changed meanwhile: its first item takes the focus
            }
            popupFocused = null;
        }
    }

    /** The POPUP ChoiceGroup that had the focus when this Form was hidden for its list. */
    private Item popupFocused;

    /** The item commands this screen shows for its focused item. */
    private final java.util.Vector itemCommandsShown = new java.util.Vector();

    /**
     * Shows the commands of a Form's focused item among the screen's commands, as MIDP 2.0 gives
     * them, and only while it has focus; the emulator's Form never does. Run at each paint, which
     * follows every change of focus or of an item's commands. The commands reach the item's
     * listener through the emulator's own item-command wrappers.
     */
    private void showItemCommands(Form form) {
        java.util.Vector wanted = new java.util.Vector();
        for (int i = 0; i < form.numOfItems; i++) {
            Item item = form.items[i];
            if (item.hasFocus()) {
                for (int j = 0; j < item.commands.size(); j++) {
                    wanted.addElement(((Command) item.commands.elementAt(j)).getItemCommand(item));
                }
                if (item.defaultCommand != null && !item.commands.contains(item.defaultCommand)) {
                    wanted.addElement(item.defaultCommand.getItemCommand(item));
                }
            }
        }
        for (int i = itemCommandsShown.size() - 1; i >= 0; i--) {
            Command command = (Command) itemCommandsShown.elementAt(i);
            if (!wanted.contains(command)) {
                removeCommand(command);
                itemCommandsShown.removeElementAt(i);
            }
        }
        for (int i = 0; i < wanted.size(); i++) {
            Command command = (Command) wanted.elementAt(i);
            if (!itemCommandsShown.contains(command)) {
                addCommand(command);
                itemCommandsShown.addElement(command);
            }
        }
    }
}
