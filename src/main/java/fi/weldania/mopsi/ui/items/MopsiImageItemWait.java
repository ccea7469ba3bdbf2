package fi.weldania.mopsi.ui.items;

import fi.weldania.mopsi.connection.ImageListener;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ImageUtil;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Placeholder item that shows a black box with a dotted message while the image is pending. Once
 * it has the image, it shows the image scaled to fit the current screen.
 */
public class MopsiImageItemWait extends CustomItem implements MopsiItem, ImageListener {

    /**
     * Vertical margin kept free below a tall image when it is scaled to the current displayable's
     * height.
     */
    private static final int OFFSET = 40;
    private MopsiScreen parentScreen;

    private Command defaultTouchableCommand;
    private ItemCommandListener itemCommandListener;
    private String WAITFILE = "/fi/weldania/mopsi/graphics/waitlogo.gif";
    private int mInterval;
    private int mWidth = 220;
    private int mHeight = 150;
    private String mMessage;
    Timer timer;
    TimerTask task;
    int count;
    private Image image;
    private boolean waiting = true;
    private Display display;

    /**
     * setWaiting(true) runs before display is stored, and initializeCanvas then starts the repaint
     * timer because waiting is true.
     */
    public MopsiImageItemWait(String label, String text, int layout, Display display, MopsiScreen parentScreen) {
        super(label);
        this.parentScreen = parentScreen;
        this.setLayout(layout);
        this.setWaiting(true);
        this.display = display;
        initializeCanvas();
    }
    
    /**
     * Keeps mWidth/mHeight equal to the requested size, so paint can compare against them.
     */
    public void setPreferredSize(int width, int height){
        super.setPreferredSize(width, height);
        mWidth = width; mHeight = height;
        System.out.println("Preferred size: " + getPreferredWidth() + " " + getPreferredHeight());
    }

    public MopsiScreen getParentScreen() {
        return parentScreen;
    }

    public void setDefaultCommand(Command cmd) {
        super.setDefaultCommand(cmd);
        defaultTouchableCommand = cmd;
    }

    public void setItemCommandListener(ItemCommandListener l) {
        super.setItemCommandListener(l);
        itemCommandListener = l;
    }

    /**
     * A tap fires the default command straight through the listener. Both must have been set;
     * otherwise only the superclass handling runs.
     */
    protected void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);

        if (defaultTouchableCommand != null && itemCommandListener != null) {
            itemCommandListener.commandAction(defaultTouchableCommand, this);
        }

    }

    /**Fill the Clip Rectangle of a particular Graphics with black*
     * 
     * @param g
     */
    protected void paintClipRect(Graphics g) {
        int x = g.getClipX();
        int y = g.getClipY();
        int h = g.getClipHeight();
        int w = g.getClipWidth();
        int cl = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(x, y, w, h);
        g.setColor(cl);
    }

    /**
     * Start the Timer to refresh the Waiting Animation
     */
    private void initializeCanvas() {
        count = 0;
        //how often the animation is repainted -- in msec
        mInterval = 1000;

        // Fixes the box at 220x150 before the first paint.
        this.setPreferredSize(mWidth, mHeight);
        if (waiting) {
            //stop a previously started animation timer before starting a new one
            if (timer != null) {
                timer.cancel();
            }
            // Each tick bumps count, and paint reduces it modulo 4, so the message gets 0 to 3
            // dots. For example, count 6 gives 2 dots.
            task = new TimerTask() {
                public void run() {
                    count++;
                    repaint();
                }
            };
            timer = new Timer();
            // First tick runs at once, then every mInterval ms.
            timer.schedule(task, 0, mInterval);
        }


    }

    /**
     *
     * @param s String text to be shown next to the Waiting animation
     */
    public void setMessage(String s) {
        mMessage = s;
        this.repaint();
    }

    /**
     * Automatically does a setWaiting(true) if image xurrently unavailable
     *
     * @param image
     */
    public void setImage(Image image) {
        // Leaving the waiting state first keeps a non-null image from being cleared. A null image
        // puts the item back into waiting.
        this.setWaiting(false);

        if (image == null) {
            this.setWaiting(true);
        }

        this.image = image;
    }

    /**
     *
     * @return image received
     */
    public Image getImage() {
        return image;
    }

    /**Let the Custom Item know whether the Image has already
     * been received(setWaiting(false)) or not(setWaiting(true))*
     * @param b
     */
    public synchronized void setWaiting(boolean b) {
        // Going back to waiting always drops the current image.
        this.waiting = b;
        //clean the image when going back to waiting
        if (b == true) {
            image = null;
        }
        this.repaint();
    }

    /**
     *
     * @return whether waiting for the image(true)
     */
    public boolean isWaiting() {
        return waiting;
    }

    /**
     * The image displayed is resized to fit into the screen resolution
     *
     * @param g
     * @param w
     * @param h
     */
    public void paint(Graphics g, int w, int h) {

        paintClipRect(g);

        Debugger.log("Paint preferred size: " + getPreferredWidth() + " " + getPreferredHeight());

        // With a zero preferred width or height, only the black clip fill is drawn.
        if (!(this.getPreferredHeight() == 0 || this.getPreferredWidth() == 0)) {
            if (waiting) {
                //animate 4 focus points
                count %= 4;
                // The waiting box is always 220x150, whatever size was set earlier.
                mWidth = 220; mHeight = 150;

                if (this.getPreferredHeight() != mHeight || this.getPreferredWidth() != mWidth) {
                    setPreferredSize(mWidth, mHeight);                
                }
                
                //clean the entire image
                paintClipRect(g);
                g.setColor(255, 255, 255);

                if (mMessage != null) {
                    String animationMessage = mMessage;
                    //add dots to show that the system is waiting for the image
                    for (int i = 0; i < count; i++) {
                        animationMessage += ".";
                    }
                    // Text is centred horizontally and its bottom sits 20 px above the box bottom,
                    // at y = 130.
                    g.drawString(animationMessage, mWidth / 2, mHeight - 20,
                            Graphics.BOTTOM | Graphics.HCENTER);

                    //if the image has already been received, leave the waiting state and draw it
                    if (image != null) {

                        // An image present while still waiting ends the waiting state here. This
                        // is reached only when a message is set.
                        this.setWaiting(false);

                        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);

                    }
                }
            }
            else if (image == null) {
                //switch again to waiting image!
                this.setWaiting(true);
            }
            else {

                //resize image to fit the screen
                if (image.getHeight() > display.getCurrent().getHeight() - OFFSET) {
                    // Height is capped first and width second, so an image too big both ways is
                    // scaled twice. On a 320 px high screen the cap is 280.
                    this.image = ImageUtil.createThumbnail(image, -1, display.getCurrent().getHeight() - OFFSET);
                }

                if (image.getWidth() > display.getCurrent().getWidth()) {
                    this.image = ImageUtil.createThumbnail(image, display.getCurrent().getWidth(), -1);
                }

                //set the preferred size of this item to the size of the image
                if (this.getPreferredHeight() != image.getHeight() || this.getPreferredWidth() != image.getWidth()) {
                    // The preferred size follows the possibly scaled image, so the form lays the
                    // item out to match it.
                    setPreferredSize(image.getWidth(), image.getHeight());                
                }

                g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**Start the timer
     *
     */
    public void showNotify() {

        // Restarts the animation; initializeCanvas cancels any earlier timer first.
        initializeCanvas();


        super.showNotify();
    }

    /**Stop the timer
     */
    public void hideNotify() {
        // Stops repaint ticks while hidden. showNotify creates new ones.
        task.cancel();
        timer.cancel();
        super.hideNotify();
    }

    protected int getMinContentHeight() {
        return 0;
    }

    protected int getMinContentWidth() {
        return 0;
    }

    /**
     * Without an image, both preferred content sizes are 0.
     */
    protected int getPrefContentHeight(int width) {
        if(this.image != null)
            return this.image.getHeight();
        else return this.getMinContentHeight();
    }

    protected int getPrefContentWidth(int height) {
        if(this.image != null)
            return this.image.getWidth();
        else return this.getMinContentWidth();
    }

    /**Reset all state and visual fields to empty values, so the Displayable can
     * be recycled as if it was NEW!*
     */
    public void reset() {
        // Timer and layout are left alone. With an empty message, a waiting item draws only the
        // dots.
        this.image = null;
        this.waiting = true;
        this.mMessage = "";
        
    }
}
