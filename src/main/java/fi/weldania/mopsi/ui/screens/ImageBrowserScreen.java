/*
 * A photo viewer canvas that shows one image from an ImageGallery at a time, with an index
 * counter, arrows and wrapped text beneath the picture. While no photo is available it shows an
 * animated wait logo. The constructor decodes the wait GIF once and keeps its non-null frames.
 * Each activation starts a timer that steps through those frames, and deactivation cancels it and
 * detaches the gallery. setGallery has to be called before activation, because screenActivated
 * only hooks up and advances a gallery that is already set. The photo itself arrives through
 * galleryLoaded or through key and pointer navigation.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.data.GalleryViewerListener;
import fi.weldania.mopsi.data.ImageGallery;
import fi.weldania.mopsi.data.ServerImageInfo;
import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.GifDecoder;
import fi.weldania.mopsi.util.ImageUtil;
import fi.weldania.mopsi.util.StringUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBrowserScreen extends Canvas implements MopsiScreen, GalleryViewerListener, CommandListener {

    protected Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Horizontal margin in pixels: images may use the canvas width minus this, and text rows start
     * at half of it.
     */
    private final int IMAGE_PADDING = 40;
    // properties of the animation loaded from GIF file
    private String WAITFILE = "/fi/weldania/mopsi/graphics/waitlogo.gif";
    /**
     * Always set to 100 by initializeCanvas, giving ten animation frames a second.
     */
    private int mInterval; // ms
    private int mWidth;  // canvas width, in pixels
    private int mHeight; // canvas height, in pixels
    private Command backCommand;
    private ImageGallery gallery;
    private ServerImageInfo imageInfo;
    private static ImageBrowserScreen instance = null;
    private GifDecoder decoder;
    /**
     * ind, count, frames and frame are shared between the timer thread, which advances them, and
     * paint, which draws frame.
     */
    int ind; // current image index
    int count; // total number of images in the anim
    Vector frames;
    Image frame; // the current frame
    private Timer timer;
    private TimerTask task;

    private ImageBrowserScreen() {
        addCommand(getBackCommand());
        setCommandListener(this);
        // Read in the GIF data
        decoder = new GifDecoder();
        decoder.read(this.getClass().getResourceAsStream(WAITFILE));
        // For each frame in the GIF, add it to a Vector.
        // Only copy the non-null frames,
        // in case any of the frames were corrupted and failed to load.
        frames = new Vector();
        // The frame list is filled once per instance, so later activations reuse the same decoded
        // frames.
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            if (decoder.getFrame(i) != null) {
                frames.addElement(decoder.getFrame(i));
            }
        }
        // Cache this value, for performance.
        count = frames.size();
    }

    private void initializeCanvas() {
        // Start with the first frame
        ind = 0;
        // Expects the GIF to have produced at least one frame; with an empty list elementAt(0)
        // throws.
        frame = (Image) frames.elementAt(ind);
        mInterval = 100;
        mWidth = getWidth();
        mHeight = getHeight();
        // A new TimerTask and Timer are made on every activation, because java.util.Timer cannot
        // schedule anything after it has been cancelled, and screenDeActivated cancels both.
        task = new TimerTask() {
            public void run() {
                ind++;
                // The index wraps around: with 8 frames it goes 6, 7, then back to 0 instead of 8.
                if (ind >= count) {
                    ind = 0;
                }
                frame = (Image) frames.elementAt(ind);
                repaint();
            }
        };
        timer = new Timer();
        // With zero delay the first tick runs at once, so frame 0 is replaced by frame 1 almost
        // immediately.
        timer.schedule(task, 0, mInterval);
    }

    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 1);
        }
        return backCommand;
    }

    public static ImageBrowserScreen getInstance() {
        if (instance == null) {
            instance = new ImageBrowserScreen();
        }
        return instance;
    }

    public void setGallery(ImageGallery gallery) {
        // A null argument leaves the previous gallery in place rather than clearing it.
        if (gallery != null) {
            this.gallery = gallery;
        }
    }

    public void commandAction(Command command, Displayable d) {
        if (command == backCommand) {
            ScreenFactory.getInstance().switchToPreviousDisplayable();
        }
    }

    public void screenActivated() {
        initializeCanvas();
        if (gallery != null) {
            gallery.setListener(this);
            // The returned photo is not kept here; imageInfo is filled when galleryLoaded reads
            // the gallery's current photo.
            gallery.nextPhoto();
        }
    }

    public void screenDeActivated() {
        if (gallery != null) {
            // The gallery is reset and this screen is detached as its listener before the
            // reference is dropped, so the next activation needs a new setGallery.
            gallery.reset();
            gallery.setListener(null);
            gallery = null;
        }
        imageInfo = null;
        // Stops the wait animation; initializeCanvas builds a new task and timer on the next
        // activation.
        task.cancel();
        timer.cancel();
    }

    public void galleryLoaded() {
        // Loads that finish while another screen is current are ignored, and imageInfo stays
        // unchanged.
        if (ScreenFactory.getInstance().getCurrentScreen() == this) {
            if (gallery != null) {
                imageInfo = gallery.getCurrentPhoto();
                refresh();
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(225, 225, 225);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0, 0, 0);
        g.setFont(textFont);
        if (gallery != null) {
            // The counter is 1-based: index 0 of 5 photos is drawn as "1 / 5".
            g.drawString((gallery.getIndex() + 1) + " / " + (gallery.getPicCount()), getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
            if (gallery.getIndex() > 0) {
                // The left arrow is drawn only when a previous photo exists, and the right arrow
                // only when a next one does; the right one is placed 16 pixels in from the right
                // edge.
                g.drawImage(PictureCache.get("left"), 0, getHeight() / 2, 0);
            }
            if (gallery.getIndex() < gallery.getPicCount() - 1) {
                g.drawImage(PictureCache.get("right"), getWidth() - 16, getHeight() / 2, 0);
            }
        }

        // An empty gallery takes priority over both the photo and the loading animation.
        if (gallery != null && gallery.getPicCount() == 0) {
            g.drawString("Empty.", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);

        } else if (imageInfo != null) {

            // The text is wrapped to the canvas width minus 20 pixels, and its row count sets how
            // tall the bottom text band is.
            String[] textLines = StringUtil.getTextRowsByNext(imageInfo.toString(), textFont, this.getWidth() - 20);
            // The top band holds the counter row plus 4 pixels of gap.
            int topHeight = textFont.getHeight() + 4;
            int bottomHeight = textFont.getHeight() * textLines.length;

            if (imageInfo.getImage() != null) {
                Image image = null;
                // Height-to-width ratio. On a 240x320 canvas with 20 px font and 2 text rows,
                // topHeight is 24 and bottomHeight is 40, which gives a 200x256 box. A 200x100
                // image has ratio 0.5, and 200*0.5=100 < 256, so it is scaled by width, with -1
                // for the other side.
                final double imageRatio = (double) imageInfo.getImage().getHeight() / imageInfo.getImage().getWidth();
                final int height = getHeight() - topHeight - bottomHeight;
                final int width = getWidth() - IMAGE_PADDING;
                if (width * imageRatio < height) {
                    image = ImageUtil.createThumbnail(imageInfo.getImage(), width, -1);
                } else {
                    image = ImageUtil.createThumbnail(imageInfo.getImage(), -1, height);
                }
                // The thumbnail is centred horizontally and placed in the middle of the box: for a
                // 100 px tall thumbnail, y = 24 + (256-100)/2 = 102.
                g.drawImage(image, getWidth() / 2, topHeight + (height - image.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("Image is corrupted.", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            }
            for (int i = 0; i < textLines.length; i++) {
                // Text rows are stacked from the top of the bottom band, one font height apart.
                g.drawString(textLines[i], IMAGE_PADDING / 2, getHeight() - bottomHeight + i * textFont.getHeight(), 0);
            }
        } else {

            // Loading state: the gallery is not empty but no photo has been received yet.
            mWidth = getWidth();
            mHeight = getHeight();

            g.setColor(0, 0, 0);
            // A black panel starting under the top text row forms the background for the animation
            // frame.
            g.fillRect(IMAGE_PADDING / 2, textFont.getHeight(), mWidth - IMAGE_PADDING, mHeight - textFont.getHeight());
            g.setColor(255, 255, 255);

            // Centre the current frame at 3/8 down the canvas
            int x = mWidth / 2 - frame.getWidth() / 2;
            int y = 3 * mHeight / 8 - frame.getHeight() / 2;
            // Coordinates are clamped to 0 so that a frame larger than the canvas is drawn from
            // the top-left corner.
            x = (x < 0) ? 0 : x;
            y = (y < 0) ? 0 : y;
            g.drawImage(frame, x, y, 0);
            g.drawString("Loading image...", mWidth / 2, mHeight - 32,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        // Only the game actions RIGHT and LEFT move through photos; other keys fall through to the
        // superclass call.
        switch (getGameAction(keyCode)) {
            case Canvas.RIGHT:
                nextPhoto();
                break;
            case Canvas.LEFT:
                previousPhoto();
                break;
            default:
        }
        super.keyPressed(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        // A tap on the left half, including the exact middle, goes back, and any other tap goes
        // forward.
        if (x <= getWidth() / 2) {
            previousPhoto();
        } else {
            nextPhoto();
        }
        super.pointerPressed(x, y);
    }

    private void refresh() {
        // Repaints are skipped while another screen is current.
        if (ScreenFactory.getInstance().getCurrentScreen() == this) {
            repaint();
        }
    }

    private void nextPhoto() {
        // At either end of the gallery, or with no gallery, nothing changes and only a log line is
        // written.
        if (gallery != null && !gallery.isAtEnd()) {
            imageInfo = gallery.nextPhoto();
            Debugger.log("nextPhoto: " + imageInfo);
            refresh();
        } else {
            Debugger.log("No next photo");
        }
    }

    private void previousPhoto() {
        if (gallery != null && !gallery.isAtStart()) {
            imageInfo = gallery.previousPhoto();
            Debugger.log("previousPhoto: " + imageInfo);
            refresh();
        } else {
            Debugger.log("No previous photo");
        }
    }
}
