package fi.weldania.mopsi.maps.osmtilemap;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.coordinates.BasicCoordinates;
import fi.weldania.mopsi.coordinates.GeoCoordinates;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.data.Route;
import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.maps.PlaceMarker;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Draws the user's position, the placemarkers and the tracked route. It also keeps an optional
 * target placemarker that flashes on a timer and, when near enough, triggers a repeating sound
 * whose period depends on the distance to it.
 */
public class PlacemarkLayer implements MapLayer {

    /**
     * Sound plays only while the distance to the target is between endSoundDistance and this
     * value. Both are in kilometers.
     */
    private static final double DISTANCE_SOUNDSTART = 0.5; // in kilometers
    private static final int FLASHTIMER_DELAY = 1000; // in milliseconds
    private double endSoundDistance = 0.005; // in kilometers
    private PlaceMarker userPosition;
    private PlaceMarker targetPosition = null;
    private Vector placemarkers = new Vector();
    private OsmTileMap parent;
    private boolean drawRoute = false; // determine whether to draw the route.
    private boolean playSounds = true; // determine whether to play sounds or not.
    /**
     * A period of -1 means no sound.
     */
    private int soundPeriod = -1;
    private Timer soundTimer = null;
    private SoundTimerTask soundTask;
    private Timer flashTimer = null;
    private GoalFlashingTask flashTask;

    public PlacemarkLayer(OsmTileMap parent, GeoCoordinates centerCoordinate) {
        this.parent = parent;
        // Create user position placemarked - some default image will be given, but UI needs to change it
        userPosition = new PlaceMarker(centerCoordinate, PictureCache.get("blue"), false);
    }

    public void paint(Graphics g) {

        // Draw route
        if (drawRoute || Controller.getInstance().getTrackingController().isTracking()) {

            // Each route point is joined to the next, and the last point to the user's position. A
            // route of n points therefore draws n lines, and an empty route draws nothing.
            Route route = Controller.getInstance().getTrackingController().getCurrentRoute();
            for (int i = 0; i < route.size(); i++) {

                PlaceMarker p1 = route.elementAt(i);
                PlaceMarker p2;
                if (i != route.size() - 1) {
                    p2 = route.elementAt(i + 1);
                } else {
                    // The last point of the route is linked to user's current
                    // position.
                    p2 = this.userPosition;
                }
                this.drawThickLine(g, (int) getPlacemarkDataX(p1), (int) getPlacemarkDataY(p1), (int) getPlacemarkDataX(p2), (int) getPlacemarkDataY(p2));
            }
        }

        // Draw user position first, so that the nails are visible
        g.drawImage(userPosition.getImage(), (int) userPosition.getPixelX(), (int) userPosition.getPixelY(), Graphics.TOP | Graphics.LEFT);


        // Holds the previous marker in list order. A bus-type marker is joined to the marker
        // before it, whatever that marker's type, and the first marker in the list never gets a
        // line.
        PlaceMarker last = null;
        // TODO: Is it ok to hardcode placemarker type here?
        for (int i = 0; i < placemarkers.size(); i++) {
            PlaceMarker placemarker = (PlaceMarker) placemarkers.elementAt(i);
            if (placemarker.getType().equals("placemarker_bus") && (last != null)) {
                this.drawThickLine(g, (int) getPlacemarkDataX(last), (int) getPlacemarkDataY(last), (int) getPlacemarkDataX(placemarker), (int) getPlacemarkDataY(placemarker));
            }
            last = placemarker;
        }

        // Icons are drawn after all lines so that they sit on top.
        for (int i = 0; i < placemarkers.size(); i++) {
            PlaceMarker placemarker = (PlaceMarker) placemarkers.elementAt(i);

            if (placemarker.isVisible()) {
                g.drawImage(placemarker.getImage(), (int) placemarker.getPixelX(), (int) placemarker.getPixelY(), Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * Draws a 3px wide line with a 1px wide red line within. Does not restore
     * the previous color.
     *
     * @param g
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     */
    private void drawThickLine(Graphics g, int x1, int y1, int x2, int y2) {
        // The 3x3 offsets from -1 to 1 draw nine black copies of the line under the red centre
        // line. The colour left set afterwards is black.
        g.setColor(0, 0, 0);
        // Draw bolder lines for routed path
        for (int i = -1; i < 2; i++) {
            for (int j = -1; j < 2; j++) {
                g.drawLine(x1 + j, y1 + i, x2 + j, y2 + i);
            }
        }

        g.setColor(255, 0, 0);
        g.drawLine(x1, y1, x2, y2);

        // Restore color to default
        g.setColor(0, 0, 0);
    }

    /**
     * Sets user position and updates the screen positions of the
     * placemarkers. Used for GPS updates.
     *
     * @param position
     * @param centered not used.
     */
    public void setUserPosition(PositionPacket position, boolean centered) {
        // This changes the existing coordinates object of the user marker in place. The centered
        // flag is ignored.
        this.userPosition.getCoordinates().setPosition(position);
        this.updatePositions();
    }

    public GeoCoordinates getUserPosition() {
        return this.userPosition.getCoordinates();
    }

    /**
     * Updates the position of all placemarkers on the screen.
     */
    public void updatePositions() {
        // Pixel positions are cached in each marker. They must be recomputed after any pan or zoom
        // before the fit and on-screen checks can use them.
        userPosition.setPixelX(getPlacemarkScreenX(userPosition));
        userPosition.setPixelY(getPlacemarkScreenY(userPosition));
        for (int i = 0; i < placemarkers.size(); i++) {
            PlaceMarker placemarker = (PlaceMarker) placemarkers.elementAt(i);
            placemarker.setPixelX(getPlacemarkScreenX(placemarker));
            placemarker.setPixelY(getPlacemarkScreenY(placemarker));
        }
    }

    /**
     * The icon is shifted left by half its width so that its bottom centre sits on the coordinate.
     * For example, a 24 px wide icon at x 100 is drawn from x 88.
     */
    private double getPlacemarkScreenX(PlaceMarker placemark) {
        return this.getPlacemarkDataX(placemark) - placemark.getImage().getWidth() / 2;
    }

    private double getPlacemarkScreenY(PlaceMarker placemark) {
        // The icon is shifted up by its full height so that its bottom edge lies on the
        // coordinate.
        return this.getPlacemarkDataY(placemark) - placemark.getImage().getHeight();
    }

    private double getPlacemarkDataX(PlaceMarker placemark) {
        return parent.getScreenX(placemark.getCoordinates());
    }

    private double getPlacemarkDataY(PlaceMarker placemark) {
        return parent.getScreenY(placemark.getCoordinates());
    }

    public void addPlacemarker(PlaceMarker p) {
        // A marker already in the list (by equals) is not added again, but positionChanged still
        // runs.
        if (!placemarkers.contains(p)) {
            p.setPixelX(getPlacemarkScreenX(p));
            p.setPixelY(getPlacemarkScreenY(p));
            placemarkers.addElement(p);
        }
        this.positionChanged();
    }

    public void clearPlacemarkers() {
        reset();
    }

    public void showAllPlacemarkers() {
        // The loop ends only when the cached pixel spread falls below the screen size, so each
        // zoomOut must lead to updated marker positions.
        while (!allPlaceMarkersFitOnScreen()) {
            parent.zoomOut(false);
        }

        int minX = getPlacemarkersMinX();
        int maxX = getPlacemarkersMaxX();
        int minY = getPlacemarkersMinY();
        int maxY = getPlacemarkersMaxY();

        adjustPan(minX, minY, maxX, maxY);
    }

    /**
     * Zooms out and pans to given placemarker. Always uses the maximum zoom
     * level that includes both the placemarker and current location.
     *
     * @param placemarker New position to go to.
     */
    public void showPlacemarkerWithUser(PlaceMarker placemarker) {
        // All markers are fitted first. The pan that follows centres only on the given marker and
        // the user.
        while (!allPlaceMarkersFitOnScreen()) {
            parent.zoomOut(false);
        }

        int minX = (int) Math.min(placemarker.getPixelX(), userPosition.getPixelX());
        int maxX = (int) Math.max(placemarker.getPixelX(), userPosition.getPixelX());
        int minY = (int) Math.min(placemarker.getPixelY(), userPosition.getPixelY());
        int maxY = (int) Math.max(placemarker.getPixelY(), userPosition.getPixelY());

        adjustPan(minX, minY, maxX, maxY);
    }

    /**
     * Shows user position and, if applicable, the road goal.
     */
    public void showUserAndTarget() {
        if (targetPosition != null) {
            this.showPlacemarkerWithUser(targetPosition);
        }
    }

    /**
     * Centers the map to show a rectangle defined by the parameters. At most
     * one adjustment is done per axis.
     *
     * @param minX Minimum rectangle boundary
     * @param minY Minimum rectangle boundary
     * @param maxX Maximum rectangle boundary
     * @param maxY Maximum rectangle boundary
     */
    private void adjustPan(int minX, int minY, int maxX, int maxY) {
        Debugger.log("adjustPan Numbers: " + minX + " " + maxX + " " + minY + " " + maxY + " " + parent.getWidth() + " " + parent.getHeight());

        int offset = 0;

        // Off left side
        if (minX < 0) {
            // This centres the span horizontally. With width 240, minX -40 and maxX 60, the span
            // is 100 and the offset is 40 + (240 - 100) / 2 = 110, which moves the span to
            // 70..170.
            offset = -minX + (this.parent.getWidth() - (maxX - minX)) / 2;

            Debugger.log("offsetX: " + offset);
            this.parent.moveX(offset);
        } // Off right side of screen: substract both the start and end points
        // from screen width. Additional round of substractions because of the
        // fact that final x is at X-pixel: points are drawn on x-pixel-width without a shift.
        else if (maxX > this.parent.getWidth() - this.userPosition.getImage().getWidth()) {
            // The usable width excludes one icon width because positions are icon top-left
            // corners. With width 240, icon 20, minX 100 and maxX 300, the offset is (220 - 300) -
            // (220 - 200) / 2 = -90, which moves the span to 10..210.
            offset = (this.parent.getWidth() - this.userPosition.getImage().getWidth() - (maxX))
                    - ((this.parent.getWidth() - this.userPosition.getImage().getWidth()
                    - (maxX - minX)) / 2);
            Debugger.log("offsetX: " + offset);

            this.parent.moveX(offset);
        }

        // Off top of the screen - negative
        if (minY < 0) {
            // Same centring as on the X axis. A span that is already on screen causes no move on
            // that axis.
            offset = -minY + (this.parent.getHeight() - (maxY - minY)) / 2;
            Debugger.log("offsetY: " + offset);
            this.parent.moveY(offset);
        } // Off bottom of the screen - positive
        else if (maxY > this.parent.getHeight() - this.userPosition.getImage().getHeight()) {
            offset = (this.parent.getHeight() - this.userPosition.getImage().getHeight() - (maxY))
                    - ((this.parent.getHeight() - this.userPosition.getImage().getHeight()
                    - (maxY - minY)) / 2);

            Debugger.log("offsetY: " + offset);
            this.parent.moveY(offset);

        }

    }

    /**
     * Positions are refreshed first, so the result reflects the current pan and zoom.
     */
    public boolean allPlaceMarkersOnScreen() {

        // Firstly update the positions of user and all placemarkers
        updatePositions();

        if (!isPlacemarkerOnScreen(userPosition)) {
            return false;
        } else {
            for (int i = 0; i < placemarkers.size(); i++) {
                PlaceMarker placemarker = (PlaceMarker) placemarkers.elementAt(i);
                if (!isPlacemarkerOnScreen(placemarker)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isPlacemarkerOnScreen(PlaceMarker placemarker) {
        // Only the icon's top-left corner is tested and the bounds are inclusive, so an icon
        // starting exactly at the right edge counts as on screen.
        if ((placemarker.getPixelX() < 0) || (placemarker.getPixelX() > this.parent.getWidth())
                || (placemarker.getPixelY() < 0) || (placemarker.getPixelY() > this.parent.getHeight())) {
            return false;
        }
        return true;
    }

    private boolean allPlaceMarkersFitOnScreen() {
        int minX, maxX, minY, maxY;

        minX = getPlacemarkersMinX();
        maxX = getPlacemarkersMaxX();
        minY = getPlacemarkersMinY();
        maxY = getPlacemarkersMaxY();

        // The comparison is strict, so a span equal to the screen size does not fit. Icon sizes
        // are not added and cached positions are not refreshed here.
        if ((maxX - minX < parent.getWidth()) && (maxY - minY < parent.getHeight())) {
            return true;
        } else {
            return false;
        }
    }

    private int getPlacemarkersMinX() {
        // The search starts at the user position, so the user is always included. With no
        // placemarkers the user's own position is returned.
        double minX = userPosition.getPixelX();
        for (int i = 0; i < placemarkers.size(); i++) {
            PlaceMarker placemarker = (PlaceMarker) placemarkers.elementAt(i);
            if (minX > placemarker.getPixelX()) {
                minX = placemarker.getPixelX();
            }
        }
        return (int) minX;
    }

    private int getPlacemarkersMaxX() {
        double maxX = userPosition.getPixelX();
        for (int i = 0; i < placemarkers.size(); i++) {
            PlaceMarker placemarker = (PlaceMarker) placemarkers.elementAt(i);
            if (maxX < placemarker.getPixelX()) {
                maxX = placemarker.getPixelX();
            }
        }
        return (int) maxX;
    }

    private int getPlacemarkersMinY() {
        double minY = userPosition.getPixelY();
        for (int i = 0; i < placemarkers.size(); i++) {
            PlaceMarker placemarker = (PlaceMarker) placemarkers.elementAt(i);
            if (minY > placemarker.getPixelY()) {
                minY = placemarker.getPixelY();
            }
        }
        return (int) minY;
    }

    private int getPlacemarkersMaxY() {
        double maxY = userPosition.getPixelY();

        for (int i = 0; i < placemarkers.size(); i++) {
            PlaceMarker placemarker = (PlaceMarker) placemarkers.elementAt(i);
            if (maxY < placemarker.getPixelY()) {
                maxY = placemarker.getPixelY();
            }
        }
        return (int) maxY;
    }

    public boolean removePlacemarker(PlaceMarker p) {
        return placemarkers.removeElement(p);
    }

    /**
     * Returns whether the route between places is drawn or not.
     *
     * @return
     */
    public boolean getDrawRoute() {
        return this.drawRoute;
    }

    /**
     * Set whether the route between places is drawn or not.
     *
     * @param drawRoute
     */
    public void setDrawRoute(boolean drawRoute) {
        this.drawRoute = drawRoute;
    }

    /**
     * Zooms out and pans to show entire area between user location and
     * placemarker.
     *
     * @param placemarker New position to go to.
     */
    public void showPlaceMarker(PlaceMarker placemarker) {

        // Only markers already in this layer are handled. The zoom test uses the user-to-marker
        // distance, and a distance equal to the screen size counts as fitting.
        if (placemarkers.contains(placemarker)) {

            // Zoom out till the position fits on screen
            while ((Math.abs(userPosition.getPixelX() - placemarker.getPixelX()) > parent.getWidth()
                    || (Math.abs(userPosition.getPixelY() - placemarker.getPixelY()) > parent.getHeight()))) {
                parent.zoomOut(false);
            }

            int minX = (int) Math.min(userPosition.getPixelX(), placemarker.getPixelX());
            int maxX = (int) Math.max(userPosition.getPixelX(), placemarker.getPixelX());
            int minY = (int) Math.min(userPosition.getPixelY(), placemarker.getPixelY());
            int maxY = (int) Math.max(userPosition.getPixelY(), placemarker.getPixelY());

            adjustPan(minX, minY, maxX, maxY);

            Debugger.log("Placemarker: " + userPosition.getPixelX() + " " + userPosition.getPixelY()
                    + " " + placemarker.getPixelX() + " " + placemarker.getPixelY()
                    + " " + parent.getWidth() + " " + parent.getHeight());
        }
    }

    /**
     * Resets the placemarker layer (removes all placemarkers).
     */
    public void reset() {
        // The target is cleared before the timers are cancelled. A flash task that still fires
        // then sees no target and cancels itself.
        placemarkers.removeAllElements();
        this.targetPosition = null;
        this.cancelFlashTimer();
        this.cancelSoundTimer();
    }

    /**
     * Called when a fix has been acquired.
     */
    public void fixAquired() {
    }

    /**
     * Called when the address has changed.
     */
    public void addressChanged() {
    }

    /**
     * The status has changed.
     */
    public void statusChanged() {
    }

    /**
     * Fix has been lost.
     */
    public void fixLost() {
    }

    static private class SoundTimerTask extends TimerTask {

        private InputStream is;
        Player p;
        long lastPlay;
        boolean running;
        final PlacemarkLayer placemarkLayer;

        public long getLastPlay() {
            return lastPlay;
        }

        /**
         * Loads the sound selected with the given number.
         *
         * @param number Number of the sound file to load.
         */
        public void setSound(int number) {

            // The number comes from updateSound and is 0 to 5. A new Player replaces p, and the
            // stream is handed to it; the Player replaced is closed.
            InputStream is = getClass().getResourceAsStream("/chip0" + number + ".wav");


            try {
                Player last = p;
                p = Manager.createPlayer(is, "audio/x-wav");
                if (last != null) {
                    last.close();
                }
            } catch (IOException ioe) {
                // Handle exception.
                ExceptionHandler.handleException(ioe, "SoundTimerTask");
            } catch (MediaException me) {
                ExceptionHandler.handleException(me, "SoundTimerTask");
            } catch (Exception e) {
                ExceptionHandler.handleException(e, "SoundTimerTask");
            }
        }

        /**
         * The task starts out as running with a default MIDI sound. lastPlay is set to the
         * creation time, so the first delay is measured from the moment the task was built.
         */
        public SoundTimerTask(PlacemarkLayer layer) {
            placemarkLayer = layer;
            is = getClass().getResourceAsStream("/bip.mid");
            lastPlay = 0;
            running = false;
            this.setRunning(true);
            try {
                lastPlay = System.currentTimeMillis();
                p = Manager.createPlayer(is, "audio/midi");
            } catch (IOException ioe) {
                // Handle exception.
                ExceptionHandler.handleException(ioe, "SoundTimerTask");
            } catch (MediaException me) {
                ExceptionHandler.handleException(me, "SoundTimerTask");
            } catch (Exception e) {
                ExceptionHandler.handleException(e, "SoundTimerTask");
            }
        }

        /**
         * Playback happens only when sounds are enabled, and lastPlay moves only when a play is
         * attempted. Exceptions, including a null player, are handled here so they do not end the
         * Timer thread.
         */
        public void run() {
            this.setRunning(true);
            if (this.placemarkLayer.isPlaySounds()) {
                try {
                    System.out.println("SOUND PLAY TIME " + (System.currentTimeMillis() - lastPlay));
                    lastPlay = System.currentTimeMillis();
                    p.start();
                } catch (MediaException me) {
                    ExceptionHandler.handleException(me, "soundtask");
                } catch (Exception e) {
                    ExceptionHandler.handleException(e, "soundtask");
                }
            }
        }

        /**
         * @param running the running to set
         */
        public void setRunning(boolean running) {
            this.running = running;
        }

        /**
         * @return the running
         */
        public boolean isRunning() {
            return running;
        }
    }

    public void setEndSoundDistance(double endSoundDistance) {
        this.endSoundDistance = endSoundDistance;
    }

    public int getPeriod() {
        return this.soundPeriod;
    }

    public void setPeriod(int soundPeriod) {
        this.soundPeriod = soundPeriod;
    }

    /**
     * Enables or disables sound signal.
     */
    public void setPlaySounds(boolean play) {
        this.playSounds = play;
        // Enabling sound re-runs positionChanged to restart the timer. Disabling leaves the timer
        // running, and run() then skips playback.
        if (this.playSounds) {
            // Restart sound timer
            this.positionChanged();
        }
    }

    public boolean isPlaySounds() {
        return playSounds;
    }

    static class GoalFlashingTask extends TimerTask {

        private boolean running;
        final PlacemarkLayer placemarkLayer;

        public GoalFlashingTask(PlacemarkLayer layer) {
            placemarkLayer = layer;
            running = false;
            setRunning(true);
        }

        /**
         * Each tick toggles the target's visibility. Once there is no target, the task cancels its
         * own timer.
         */
        public void run() {
            this.setRunning(true);
            if (this.placemarkLayer.targetPosition != null) {
                this.placemarkLayer.targetPosition.setVisible(!this.placemarkLayer.targetPosition.isVisible());
                this.placemarkLayer.repaint();
            } else {
                this.placemarkLayer.cancelFlashTimer();
            }
        }

        /**
         * @param running the running to set
         */
        public void setRunning(boolean running) {
            this.running = running;
        }

        /**
         * @return the running
         */
        public boolean isRunning() {
            return running;
        }
    }

    public void cancelSoundTimer() {
        if ((soundTimer != null) && (soundTask != null) && soundTask.isRunning()) {
            System.out.println("CANCEL SOUND TIMER");
            // A cancelled Timer cannot accept new tasks, so each start creates a new Timer and task,
            // and the cancelled task's Player is closed.
            soundTimer.cancel();
            soundTask.setRunning(false);
            if (soundTask.p != null) {
                soundTask.p.close();
            }
        } else {
            System.out.println("SOUND TIMER NULL");
        }
    }

    public void cancelFlashTimer() {
        if ((flashTimer != null) && (flashTask != null) && flashTask.isRunning()) {
            flashTimer.cancel();
            flashTask.setRunning(false);
        }
        // Forces the target and all markers visible so that none stays hidden halfway through a
        // flash.
        if (this.targetPosition != null) {
            this.targetPosition.setVisible(true);
            for (int i = 0; i < placemarkers.size(); i++) {
                PlaceMarker marker = (PlaceMarker) placemarkers.elementAt(i);
                if (marker != null) {
                    marker.setVisible(true);
                }
            }
        }
        this.repaint();
    }

    private void repaint() {
        this.parent.repaint();
    }

    public boolean updateSoundPeriod() {

        // With no placemarkers the period is left unchanged and false is returned.
        if (placemarkers.size() == 0) {
            return false;
        }

        // Save old values
        int period = this.getPeriod();

        if (this.targetPosition != null) {

            PositionPacket currentLocation = Controller.getInstance().getGpsController().getCurrentCoordinates();

            // calculate distance
            double distance = currentLocation.getDistanceFromPosition(this.targetPosition.getCoordinates());
            // Outside the band the period becomes -1. Inside it, closer targets get shorter
            // periods; for example, 0.25 km gives 3000 ms.
            if ((distance < this.endSoundDistance) || (distance > DISTANCE_SOUNDSTART)) {
                this.setPeriod(-1);
            }
            if ((distance >= this.endSoundDistance) && (distance <= DISTANCE_SOUNDSTART)) {

                if ((distance <= DISTANCE_SOUNDSTART) && (distance >= 0.40)) {
                    // Play sounds every 5 seconds
                    this.setPeriod(5000);
                } else if ((distance < 0.40) && (distance >= 0.30)) {
                    this.setPeriod(4000);
                } else if ((distance < 0.30) && (distance >= 0.20)) {
                    this.setPeriod(3000);
                } else if ((distance < 0.20) && (distance >= 0.10)) {
                    this.setPeriod(2000);
                } else if ((distance < 0.10) && (distance >= 0.06)) {
                    this.setPeriod(1000);
                } else if ((distance < 0.06) && (distance >= this.endSoundDistance)) {
                    this.setPeriod(600);
                }
            }
        }
        // True is returned only when the period actually changed. In that case the sound file is
        // also switched to match the new period.
        if (period != this.getPeriod()) {
            // Update the sound
            this.updateSound(this.getPeriod());
            return true;
        }
        return false;

    }

    private void updateSound(int period) {
        // Periods 600, 1000, 2000, 3000, 4000 and 5000 map to sounds 0 to 5. Any other value, such
        // as -1, keeps the current sound.
        switch (period) {
            case 600:
                if (soundTask != null) {
                    soundTask.setSound(0);
                }
                break;
            case 1000:
                if (soundTask != null) {
                    soundTask.setSound(1);
                }
                break;
            case 2000:
                if (soundTask != null) {
                    soundTask.setSound(2);
                }
                break;
            case 3000:
                if (soundTask != null) {
                    soundTask.setSound(3);
                }
                break;
            case 4000:
                if (soundTask != null) {
                    soundTask.setSound(4);
                }
                break;
            case 5000:
                if (soundTask != null) {
                    soundTask.setSound(5);
                }
                break;
        }
    }

    /**
     *
     * @return Distance in kilometers that will trigger the end of notifications.
     */
    public double getEndSoundDistance() {
        return this.endSoundDistance;
    }

    public void positionChanged() {

        // Refreshes the user position from the GPS and recomputes the pixel positions of all
        // markers before the target is checked.
        this.setUserPosition(Controller.getInstance().getGpsController().getCurrentCoordinates(), false);

        if (this.targetPosition != null) {
            // Check the goal placemarker
            // Draw goal flashing if not ready
            if ((flashTask == null) || !flashTask.isRunning()) {
                // The flasher is started only when no flash task is running, so repeated position
                // updates do not stack timers.
                if (flashTimer != null) {
                    this.cancelFlashTimer();
                }
                // Start flasher
                this.targetPosition.setVisible(false);
                // Automatic flashing timer to make the icon go on and off so that the user sees
                // it nearly all the time
                this.startFlashTimer(0, FLASHTIMER_DELAY);
            }

            boolean isPeriodChanged = updateSoundPeriod();
            // Else start timer if not started
            if (this.getPeriod() > 0 && this.isPlaySounds()) {
                if ((soundTask == null) || !soundTask.isRunning()) {
                    this.startSoundTimer(0, this.getPeriod());
                } else {
                    // Only if the period has been changed, update the task period
                    if (isPeriodChanged) {
                        // The new task is delayed so the beat stays even. If the period becomes
                        // 2000 ms and the last play was 500 ms ago, the delay is 1500 ms; if more
                        // time has passed, it plays at once.
                        long lastPlay = System.currentTimeMillis();
                        // Cancel old and create new task with apporiate start delay to keep the earlier playing time.
                        if (soundTask != null) {
                            lastPlay = soundTask.getLastPlay();
                            this.cancelSoundTimer();
                        }
                        int delay = (int) (this.getPeriod() - (System.currentTimeMillis() - lastPlay));
                        if (delay < 0) {
                            delay = 0;
                        }
                        startSoundTimer(delay, this.getPeriod());
                    }
                }
            } else if ((this.getPeriod() < 0) && (soundTask != null) && soundTask.isRunning()) {
                // make it even more soundless!
                this.cancelSoundTimer();
            }

        }
    }

    private void startSoundTimer(int delay, int period) {
        System.out.println("START SOUND TIMER " + delay + " " + period);
        // A fresh Timer and task are built each time. With a period of 0 or less, nothing is
        // scheduled.
        soundTimer = new Timer();
        soundTask = new SoundTimerTask(this);
        if (delay < 0) {
            delay = 0;
        }
        if (period > 0) {
            // The sound is chosen from the stored period, not from the period parameter.
            this.updateSound(this.getPeriod());
            soundTask.setRunning(true);
            soundTimer.scheduleAtFixedRate(soundTask, delay, period);
        }
    }

    private void startFlashTimer(int delay, int period) {
        System.out.println("START FLASH TIMER " + period);
        flashTimer = new Timer();
        flashTask = new GoalFlashingTask(this);
        if (delay < 0) {
            delay = 0;
        }
        if (period > 0) {
            flashTask.setRunning(true);
            flashTimer.scheduleAtFixedRate(flashTask, delay, period);
        }

    }

    /**
     * Changes the goal to another placemarker - updates map immediately.
     *
     * @param p
     */
    public void setTargetPosition(final PlaceMarker p) {
        // The old target is kept so that it can be made visible again once the new target has
        // taken over.
        PlaceMarker oldTarget = this.targetPosition;
        this.cancelFlashTimer();
        this.cancelSoundTimer();

        System.out.println("PLACEMARKLAYER setTargetPosition " + p);

        // addPlacemarker runs positionChanged before the new target is set. The later call then
        // starts flashing and sound for the new target.
        this.addPlacemarker(p);
        this.targetPosition = p;

        // Trigger the changed target with also flashing and sound
        this.positionChanged();

        if (oldTarget != null) {
            oldTarget.setVisible(true);
        }
    }

    /**
     * Changes the goal to the given basic coordinates.
     *
     * @param pos
     */
    public void setTargetPosition(final BasicCoordinates pos) {
        // When no marker matches, the call does nothing and the current target stays.
        PlaceMarker p = this.findPlacemarker(pos);
        if (p != null) {
            this.setTargetPosition(p);
        }
    }

    /**
     * Updates the placemarker - changes it position.
     *
     * @param pos
     */
    public void updateTargetPosition(final BasicCoordinates pos) {
        if (this.targetPosition != null) {
            // Replaces the target's coordinates, then recomputes pixel positions, flashing and the
            // sound period.
            this.targetPosition.setCoordinates(pos);
            this.positionChanged();
        }
    }

    private PlaceMarker findPlacemarker(final BasicCoordinates pos) {
        for (int i = 0; i < placemarkers.size(); i++) {
            PlaceMarker p = (PlaceMarker) placemarkers.elementAt(i);
            // Only an exact distance of 0 matches. The first match in list order is returned.
            if (p.getCoordinates().getDistanceFromPosition(pos.getLatitude(), pos.getLongitude()) == 0) {
                return p;
            }
        }
        return null;
    }
}
