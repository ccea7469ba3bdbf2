/*
 * Stand-in for the phone's camera: the Player that Manager.createPlayer("capture://video") returns
 * in the emulator, which has no camera of its own.
 *
 * - Player: the JSR-135 state machine UNREALIZED -> realize -> REALIZED -> prefetch -> PREFETCHED
 *   <-> start/stop <-> STARTED, deallocate (back to REALIZED, stopping first if started) and close
 *   (CLOSED, for good). start and stop post STARTED/STOPPED with the media time, close posts CLOSED;
 *   events reach PlayerListeners in order on a separate thread, as the API describes.
 *   getControl("VideoControl") (or the fully qualified name, or "GUIControl") gives the VideoControl.
 * - VideoControl, USE_DIRECT_VIDEO: initDisplayMode(USE_DIRECT_VIDEO, canvas) returns null; the
 *   preview is hidden until setVisible(true), then drawn at setDisplayLocation / setDisplaySize (or
 *   over the whole canvas after setDisplayFullScreen(true)) on top of what the canvas paints itself,
 *   as a phone overlays direct video. While the player is started the picture moves (about five
 *   frames a second); after stop the last frame stays; after deallocate or close nothing is drawn.
 *   How it is drawn: the emulator paints a MIDlet's screen through its org.microemu.DisplayAccess;
 *   the first initDisplayMode wraps that object (MIDletAccess.setDisplayAccess) in one that calls
 *   the original and then draws the preview if the bound canvas is the current screen. Everything
 *   else is handed on unchanged.
 * - VideoControl, USE_GUI_PRIMITIVE: not offered, the app does not use it.
 * - getSnapshot(type): a generated picture (see StandInCameraPicture: the scene, the time, a running
 *   number and the size written on it) encoded as the type string asks, e.g.
 *   "encoding=jpeg&amp;width=320&amp;height=240", "encoding=image/jpg&amp;width=800&amp;height=600&amp;quality=100",
 *   "encoding=png"; null gives a 640x480 PNG. Works in any state but CLOSED, also after stop(), and
 *   also before initDisplayMode (a phone may refuse that; this stand-in does not, so tests can take
 *   pictures without a screen). Unknown encodings or malformed type strings throw MediaException.
 * - Failures for tests: the JVM system property "standin.camera.fail", read at each getSnapshot,
 *   makes snapshots throw MediaException: "all" for every snapshot, "type" only for snapshots with a
 *   non-null type (so a caller's fallback to getSnapshot(null) succeeds).
 * - Deviation from the API, on purpose: a second initDisplayMode with the same mode and the same
 *   argument returns the first result instead of throwing IllegalStateException.
 */
package javax.microedition.media;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.DisplayableUI;

final class StandInCamera implements Player {

    static final int SOURCE_WIDTH = 640;
    static final int SOURCE_HEIGHT = 480;

    /** Preview frame period in milliseconds. */
    static final long FRAME_PERIOD = 200;

    static final String CONTENT_TYPE = "video/x-raw";

    static final String FAIL_PROPERTY = "standin.camera.fail";

    private static final String CONTROL_PACKAGE = "javax.microedition.media.control.";

    private static Timer timer;

    private static int snapshotCount;

    private final String locator;
    private volatile int state = UNREALIZED;
    private final Vector listeners = new Vector();
    private final Video video = new Video();
    private int loopCount = 1;
    /** Media time in microseconds gathered in earlier STARTED periods. */
    private long mediaTime;
    /** When the current STARTED period began (System.currentTimeMillis), or -1 when not started. */
    private long startedAt = -1;
    /** Time shown by the preview while started; the frame ticker advances it. */
    private volatile long liveFrameTime;
    /** Time shown by the preview while not started; 0 = never started, so nothing to show. */
    private volatile long frozenFrameTime;

    StandInCamera(String locator) {
        this.locator = locator;
    }

    public String toString() {
        return "StandInCamera[" + locator + ", state " + state + "]";
    }

    // ------------------------------------------------------------------ Player

    public void realize() throws MediaException {
        synchronized (this) {
            checkNotClosed();
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }
    }

    public void prefetch() throws MediaException {
        synchronized (this) {
            checkNotClosed();
            if (state == UNREALIZED) {
                state = REALIZED;
            }
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }
    }

    public void start() throws MediaException {
        synchronized (this) {
            checkNotClosed();
            if (state == STARTED) {
                return;
            }
            prefetch();
            state = STARTED;
            startedAt = System.currentTimeMillis();
            liveFrameTime = startedAt;
            post(PlayerListener.STARTED, Long.valueOf(mediaTime));
        }
        video.previewChanged();
    }

    public void stop() throws MediaException {
        synchronized (this) {
            checkNotClosed();
            if (!stopIfStarted(true)) {
                return;
            }
        }
        video.previewChanged();
    }

    /** Leaves STARTED for PREFETCHED, freezing the preview frame; false if not started. */
    private boolean stopIfStarted(boolean postEvent) {
        if (state != STARTED) {
            return false;
        }
        long now = System.currentTimeMillis();
        mediaTime += (now - startedAt) * 1000L;
        startedAt = -1;
        frozenFrameTime = liveFrameTime;
        state = PREFETCHED;
        if (postEvent) {
            post(PlayerListener.STOPPED, Long.valueOf(mediaTime));
        }
        return true;
    }

    public void deallocate() {
        synchronized (this) {
            checkNotClosed();
            stopIfStarted(true);
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }
        video.previewChanged();
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            stopIfStarted(false);
            state = CLOSED;
            post(PlayerListener.CLOSED, null);
        }
        video.closed();
        MIDletBridge.removeMediaPlayer(this);
    }

    public long setMediaTime(long now) throws MediaException {
        synchronized (this) {
            checkRealizedNotClosed();
        }
        throw new MediaException("Media time cannot be set on a capture player");
    }

    public synchronized long getMediaTime() {
        checkNotClosed();
        if (state == STARTED) {
            return mediaTime + (System.currentTimeMillis() - startedAt) * 1000L;
        }
        return mediaTime;
    }

    public int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public synchronized String getContentType() {
        checkRealizedNotClosed();
        return CONTENT_TYPE;
    }

    public synchronized void setLoopCount(int count) {
        checkNotClosed();
        if (state == STARTED) {
            throw new IllegalStateException("Player is started");
        }
        if (count == 0) {
            throw new IllegalArgumentException("Loop count 0");
        }
        loopCount = count;
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null) {
            listeners.removeElement(listener);
        }
    }

    public synchronized Control[] getControls() {
        checkRealizedNotClosed();
        return new Control[] { video };
    }

    public synchronized Control getControl(String controlType) {
        checkRealizedNotClosed();
        if (controlType == null) {
            throw new IllegalArgumentException("Control type is null");
        }
        String name = controlType.indexOf('.') < 0 ? CONTROL_PACKAGE + controlType : controlType;
        if (name.equals(CONTROL_PACKAGE + "VideoControl") || name.equals(CONTROL_PACKAGE + "GUIControl")) {
            return video;
        }
        return null;
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    private void checkRealizedNotClosed() {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("Player is not realized");
        }
    }

    /** Queues an event for the listeners registered now; called while holding this lock. */
    private void post(final String event, final Object data) {
        if (listeners.isEmpty()) {
            return;
        }
        final Object[] targets = new Object[listeners.size()];
        listeners.copyInto(targets);
        Events.post(new Runnable() {
            public void run() {
                for (int i = 0; i < targets.length; i++) {
                    try {
                        ((PlayerListener) targets[i]).playerUpdate(StandInCamera.this, event, data);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        });
    }

    /** The time the preview shows now, or 0 when there is nothing to show. */
    long previewTime() {
        int s = state;
        if (s == STARTED) {
            return liveFrameTime;
        }
        if (s == PREFETCHED) {
            return frozenFrameTime;
        }
        return 0;
    }

    static synchronized Timer timer() {
        if (timer == null) {
            timer = new Timer("stand-in camera preview", true);
        }
        return timer;
    }

    static synchronized int nextSnapshotNumber() {
        return ++snapshotCount;
    }

    /** One daemon thread delivers the events of all stand-in players, in order. */
    static final class Events implements Runnable {
        private static final Vector queue = new Vector();
        private static Thread thread;

        static void post(Runnable r) {
            synchronized (queue) {
                queue.addElement(r);
                if (thread == null) {
                    thread = new Thread(new Events(), "stand-in camera events");
                    thread.setDaemon(true);
                    thread.start();
                }
                queue.notifyAll();
            }
        }

        public void run() {
            while (true) {
                Runnable next;
                synchronized (queue) {
                    while (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    next = (Runnable) queue.elementAt(0);
                    queue.removeElementAt(0);
                }
                next.run();
            }
        }
    }

    // ------------------------------------------------------------ VideoControl

    final class Video implements VideoControl {
        private int mode = -1;
        private Object modeArg;
        private Object modeResult;
        private Canvas canvas;
        private int x;
        private int y;
        private int width = SOURCE_WIDTH;
        private int height = SOURCE_HEIGHT;
        private boolean visible;
        private boolean fullScreen;
        private TimerTask ticker;
        /** Last area drawn on the canvas, cleared by the next repaint of it. */
        private int[] drawnArea;
        /** The last frame drawn, kept so that repaints do not draw it again. */
        private Image frame;
        private int frameWidth;
        private int frameHeight;
        private long frameTime;

        public Object initDisplayMode(int displayMode, Object arg) {
            Object result;
            synchronized (this) {
                if (state == CLOSED) {
                    throw new IllegalStateException("Player is closed");
                }
                if (mode != -1) {
                    if (displayMode == mode && arg == modeArg) {
                        return modeResult;
                    }
                    throw new IllegalStateException("initDisplayMode has already been called");
                }
                if (displayMode == USE_DIRECT_VIDEO) {
                    if (!(arg instanceof Canvas)) {
                        throw new IllegalArgumentException("USE_DIRECT_VIDEO needs a javax.microedition.lcdui.Canvas");
                    }
                    canvas = (Canvas) arg;
                    visible = false;
                    result = null;
                } else {
                    throw new IllegalArgumentException("Unsupported display mode: " + displayMode);
                }
                mode = displayMode;
                modeArg = arg;
                modeResult = result;
            }
            if (displayMode == USE_DIRECT_VIDEO) {
                Overlay.add(this);
            }
            previewChanged();
            return result;
        }

        public void setDisplayLocation(int newX, int newY) {
            synchronized (this) {
                checkInitialized();
                if (mode != USE_DIRECT_VIDEO) {
                    return;
                }
                x = newX;
                y = newY;
            }
            repaintPreview();
        }

        public synchronized int getDisplayX() {
            return x;
        }

        public synchronized int getDisplayY() {
            return y;
        }

        public void setVisible(boolean show) {
            synchronized (this) {
                checkInitialized();
                visible = show;
            }
            repaintPreview();
        }

        public void setDisplaySize(int newWidth, int newHeight) throws MediaException {
            synchronized (this) {
                checkInitialized();
                if (newWidth <= 0 || newHeight <= 0) {
                    throw new IllegalArgumentException("Display size " + newWidth + "x" + newHeight);
                }
                width = newWidth;
                height = newHeight;
                fullScreen = false;
            }
            repaintPreview();
        }

        public void setDisplayFullScreen(boolean full) throws MediaException {
            synchronized (this) {
                checkInitialized();
                fullScreen = full;
            }
            repaintPreview();
        }

        public int getSourceWidth() {
            return SOURCE_WIDTH;
        }

        public int getSourceHeight() {
            return SOURCE_HEIGHT;
        }

        public int getDisplayWidth() {
            synchronized (this) {
                checkInitialized();
                if (!fullScreen || canvas == null) {
                    return width;
                }
            }
            return canvas.getWidth();
        }

        public int getDisplayHeight() {
            synchronized (this) {
                checkInitialized();
                if (!fullScreen || canvas == null) {
                    return height;
                }
            }
            return canvas.getHeight();
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            if (state == CLOSED) {
                throw new IllegalStateException("Player is closed");
            }
            String fail = System.getProperty(FAIL_PROPERTY);
            if ("all".equals(fail) || ("type".equals(fail) && imageType != null)) {
                throw new MediaException("Snapshot failed (" + FAIL_PROPERTY + "=" + fail + ")");
            }
            StandInCameraPicture.Request request = StandInCameraPicture.parse(imageType);
            return StandInCameraPicture.snapshot(request, System.currentTimeMillis(), nextSnapshotNumber());
        }

        private void checkInitialized() {
            if (mode == -1) {
                throw new IllegalStateException("initDisplayMode has not been called");
            }
        }

        /** Where the preview goes on the canvas now: {x, y, w, h}. */
        private synchronized int[] area() {
            if (fullScreen && canvas != null) {
                return new int[] { 0, 0, canvas.getWidth(), canvas.getHeight() };
            }
            return new int[] { x, y, width, height };
        }

        /** After a state change of the player: runs or stops the frame ticker and repaints. */
        void previewChanged() {
            boolean run = state == STARTED;
            synchronized (this) {
                if (run && ticker == null && mode != -1) {
                    ticker = new TimerTask() {
                        public void run() {
                            nextFrame();
                        }
                    };
                    timer().schedule(ticker, FRAME_PERIOD, FRAME_PERIOD);
                } else if (!run && ticker != null) {
                    ticker.cancel();
                    ticker = null;
                }
            }
            repaintPreview();
        }

        void closed() {
            previewChanged();
            Overlay.remove(this);
        }

        /** Asks the canvas to repaint the preview area and what it last covered. */
        void repaintPreview() {
            Canvas c;
            int[] old;
            synchronized (this) {
                c = canvas;
                old = drawnArea;
                drawnArea = null;
            }
            if (c != null) {
                Overlay.ensureInstalled();
                int[] a = area();
                c.repaint(a[0], a[1], a[2], a[3]);
                if (old != null && !java.util.Arrays.equals(old, a)) {
                    c.repaint(old[0], old[1], old[2], old[3]);
                }
            }
        }

        /** Called by the overlay after the current screen has painted itself. */
        void paintOverlay(Graphics g, Displayable current) {
            if (current != canvas || canvas == null) {
                return;
            }
            int[] a;
            synchronized (this) {
                if (!visible) {
                    return;
                }
                a = area();
            }
            long time = previewTime();
            if (time == 0 || a[2] <= 0 || a[3] <= 0) {
                return;
            }
            drawFrame(g, a[0], a[1], a[2], a[3], time);
            synchronized (this) {
                drawnArea = a;
            }
        }

        /**
         * Ticker: moves the live picture on, draws the new frame off the screen's paint (so the
         * canvas is not left showing its own background while the frame is drawn) and repaints.
         */
        void nextFrame() {
            if (state != STARTED) {
                return;
            }
            liveFrameTime = System.currentTimeMillis();
            int[] a = area();
            if (canvas != null && isVisible() && a[2] > 0 && a[3] > 0) {
                frame(a[2], a[3], liveFrameTime);
            }
            repaintPreview();
        }

        /**
         * The preview frame of w x h for the given time, drawn once and kept. Drawn with
         * Graphics.drawImage, not drawRGB: the emulator's screen Graphics.drawRGB writes straight
         * into the screen buffer, ignoring the offset of a screen below a status bar and the clip.
         */
        synchronized Image frame(int w, int h, long time) {
            if (frame == null || frameWidth != w || frameHeight != h || frameTime != time) {
                int[] pixels = new int[w * h];
                StandInCameraPicture.render(pixels, w, h, time, new String[] { "PREVIEW",
                        StandInCameraPicture.dateTime(time) });
                frame = Image.createRGBImage(pixels, w, h, false);
                frameWidth = w;
                frameHeight = h;
                frameTime = time;
            }
            return frame;
        }

        void drawFrame(Graphics g, int fx, int fy, int w, int h, long time) {
            g.drawImage(frame(w, h, time), fx, fy, Graphics.TOP | Graphics.LEFT);
        }

        synchronized boolean isVisible() {
            return visible;
        }
    }

    // ------------------------------------------ drawing over the emulator's screen

    /**
     * Wraps the emulator's DisplayAccess of the running MIDlet: paint first lets the current
     * screen paint itself, then lets each stand-in VideoControl bound to that screen draw its
     * preview. Every other call is handed on unchanged.
     */
    static final class Overlay implements DisplayAccess {
        private static final Vector videos = new Vector();

        private final DisplayAccess inner;

        private Overlay(DisplayAccess inner) {
            this.inner = inner;
        }

        static void add(Video v) {
            if (!videos.contains(v)) {
                videos.addElement(v);
            }
            ensureInstalled();
        }

        static void remove(Video v) {
            videos.removeElement(v);
        }

        /** Wraps the running MIDlet's DisplayAccess unless it is wrapped already. */
        static void ensureInstalled() {
            try {
                MIDletAccess access = MIDletBridge.getMIDletAccess();
                if (access == null) {
                    return;
                }
                DisplayAccess current = access.getDisplayAccess();
                if (current != null && !(current instanceof Overlay)) {
                    access.setDisplayAccess(new Overlay(current));
                }
            } catch (RuntimeException e) {
                // No MIDlet context (e.g. outside the emulator): nothing to draw on.
            }
        }

        public void paint(Graphics g) {
            // The preview is drawn with the origin and clip the emulator hands over (the screen's
            // own paint may change both); what that paint left is put back afterwards.
            int tx = g.getTranslateX();
            int ty = g.getTranslateY();
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            inner.paint(g);
            if (videos.isEmpty()) {
                return;
            }
            Displayable current = inner.getCurrent();
            if (!(current instanceof Canvas)) {
                return;
            }
            int ax = g.getTranslateX();
            int ay = g.getTranslateY();
            int acx = g.getClipX();
            int acy = g.getClipY();
            int acw = g.getClipWidth();
            int ach = g.getClipHeight();
            g.translate(tx - ax, ty - ay);
            Object[] list = videos.toArray();
            for (int i = 0; i < list.length; i++) {
                g.setClip(cx, cy, cw, ch);
                try {
                    ((Video) list[i]).paintOverlay(g, current);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            g.translate(ax - tx, ay - ty);
            g.setClip(acx, acy, acw, ach);
        }

        public void commandAction(Command c, Displayable d) {
            inner.commandAction(c, d);
        }

        public Display getDisplay() {
            return inner.getDisplay();
        }

        public void keyPressed(int keyCode) {
            inner.keyPressed(keyCode);
        }

        public void keyRepeated(int keyCode) {
            inner.keyRepeated(keyCode);
        }

        public void keyReleased(int keyCode) {
            inner.keyReleased(keyCode);
        }

        public void pointerPressed(int px, int py) {
            inner.pointerPressed(px, py);
        }

        public void pointerReleased(int px, int py) {
            inner.pointerReleased(px, py);
        }

        public void pointerDragged(int px, int py) {
            inner.pointerDragged(px, py);
        }

        public boolean isFullScreenMode() {
            return inner.isFullScreenMode();
        }

        public void serviceRepaints() {
            inner.serviceRepaints();
        }

        public Displayable getCurrent() {
            return inner.getCurrent();
        }

        public DisplayableUI getCurrentUI() {
            return inner.getCurrentUI();
        }

        public void setCurrent(Displayable d) {
            inner.setCurrent(d);
        }

        public void sizeChanged() {
            inner.sizeChanged();
        }

        public void repaint() {
            inner.repaint();
        }

        public void clean() {
            inner.clean();
        }
    }
}
