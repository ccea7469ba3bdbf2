/*
 * Shows the current GPS position as a labelled text row whose background color reflects the GPS
 * status. While shown, it is registered as a PositionListener on the current coordinates, and it
 * updates its label and text on fix, loss, position and address events. It also swaps its single
 * item command between Recent Locations and Show Map. Because it is its own ItemCommandListener,
 * commandAction routes the chosen command to the map screen or the recent-locations list. When
 * doubleBuffer is set, painting goes through an offscreen image.
 */
package fi.weldania.mopsi.ui.items;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.gps.PositionListener;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.settings.SettingsStoreApplication;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.screens.MapScreen;
import fi.weldania.mopsi.ui.screens.RecentLocationsListScreen;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.StringUtil;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * StringItem for an alternative location chooser. The list of recent locations
 * can be removed after the lmodification of current coordinates.
 *
 */
public class MopsiStringItemLocation extends MopsiStringItemCustom
        implements ItemCommandListener, PositionListener {

    private Command itemCommandAddr;
    private Command itemCommandMap;
    /**
     * Index into statusColors, so it must stay within 0..4, the range of the GPS_STATUS_
     * constants.
     */
    private int gpsStatus = GPS_STATUS_CONNECTING;
    /**
     * Static, so every instance shares one table, and each constructor call rewrites it with the
     * same values.
     */
    private static int[] statusColors = new int[5];
    //GPS status constants
    private static final int GPS_STATUS_UKNOWN = 0;
    private static final int GPS_STATUS_ACTIVE = 1;
    private static final int GPS_STATUS_CONNECTING = 2;
    private static final int GPS_STATUS_OUTOFORDER = 3;
    private static final int GPS_STATUS_BLUETOOTH = 4;

    /**
     * Starts with the inactive label, the invalid-coordinates text and Recent Locations as the
     * default command, and it listens to its own commands.
     */
    public MopsiStringItemLocation(Display device, MopsiScreen parentScreen) {
        super(Constants.LOCATION_INACTIVE_LABEL, Constants.INVALID_COORDINATES, device, parentScreen);
        this.setItemCommandListener(this);
        setLayout(LAYOUT_EXPAND);
        addCommand(getItemCommandAddr());
        this.setDefaultCommand(getItemCommandAddr());

        textColor = 0x000000;
        statusColors[GPS_STATUS_OUTOFORDER] = 0xff0000;
        statusColors[GPS_STATUS_CONNECTING] = 0xff8000;
        statusColors[GPS_STATUS_ACTIVE] = 0x00ff00;
        statusColors[GPS_STATUS_BLUETOOTH] = 0x80c0ff;
        statusColors[GPS_STATUS_UKNOWN] = 0xffffff;
    }

    /**
     * Commands are compared by identity, which works because the getters below create each command
     * once and then reuse it.
     */
    public void commandAction(Command c, Item i) {
        if (c == itemCommandMap) {
            MapScreen.getInstance().setUserPositionMode();
            ScreenFactory.getInstance().switchToDisplayable(MapScreen.getInstance());
        } else if (c == itemCommandAddr) {
            ScreenFactory.getInstance().switchDisplayable(null,
                    RecentLocationsListScreen.getInstance());
        }
    }

    /**
     * The label check makes repeated fixes do nothing, so Show Map is only swapped in when the row
     * first becomes active.
     */
    public void fixAquired() {
        if (!Constants.LOCATION_ACTIVE_LABEL.equals(getLabel())) {
            setLocationLabel(Constants.LOCATION_ACTIVE_LABEL);
            removeRecentLocationsCommand();
        }
    }

    public void fixLost() {
        // Already-inactive rows are skipped. For a lost fix with numeric coordinates, the label
        // becomes a time stamp when the last reading is newer than the start time returned by
        // ScreenFactory, and otherwise the fixed label.
        if (!getLabel().startsWith(Constants.LOCATION_INACTIVE_LABEL)) {
            if (!Double.isNaN(Controller.getInstance().getGpsController().getCurrentCoordinates().getLatitude())
                    && !Double.isNaN(Controller.getInstance().getGpsController().getCurrentCoordinates().getLongitude())) {
                if (Controller.getInstance().getGpsController().getCurrentCoordinates().getTimestamp() > ScreenFactory.getInstance().getStartTime()) {
                    setLocationLabel("Location (at " + StringUtil.getCurrentTimeString(true, false,
                            Controller.getInstance().getGpsController().getCurrentCoordinates().getTimestamp()) + ")");
                } else {
                    setLocationLabel(Constants.LOCATION_FIXED_LABEL);
                }
            }
            // Done whenever the label was not already inactive, even when the coordinates are NaN
            // and the label is left unchanged.
            removeMapCommand();
        }
    }

    public void positionChanged() {
        if (Controller.getInstance().getGpsController().getCurrentCoordinates().isValid()) {
            setLocationLabel(Constants.LOCATION_ACTIVE_LABEL);
        } else {
            setLocationLabel(Constants.LOCATION_INACTIVE_LABEL);
        }
        // A NaN latitude or longitude overrides the validity-based label set just above and clears
        // the text to the invalid-coordinates string.
        if (Double.isNaN(Controller.getInstance().getGpsController().getCurrentCoordinates().getLatitude())
                || Double.isNaN(Controller.getInstance().getGpsController().getCurrentCoordinates().getLongitude())) {
            setLocationLabel(Constants.LOCATION_INACTIVE_LABEL);
            setLocationText(Constants.INVALID_COORDINATES);
        } else {
            // Coordinates replace the text only when address lookup is off, or it is on but no
            // address is known yet, so a known address stays visible.
            if (!SettingsStore.getInstance().getSettingsApp().isGetAddress()
                    || SettingsStore.getInstance().getSettingsApp().isGetAddress()
                    && Controller.getInstance().getGpsController().getCurrentCoordinates().getAddress().length() == 0) {
                setLocationText(Controller.getInstance().getGpsController().getCurrentCoordinates().
                        toString(" ", SettingsStoreApplication.COORD_DIGITS));
            }
            // The address refresh is requested for every numeric position, whatever the setting.
            Controller.getInstance().getDataController().updateCurrentAddress();
        }
    }

    public void statusChanged() {
        // The status value is used as a statusColors index at paint time, so it must be 0..4.
        setGpsStatus(Controller.getInstance().getGpsController().getCurrentCoordinates().getStatus());
    }

    public void addressChanged() {
        if (Controller.getInstance().getGpsController().getCurrentCoordinates().isValid()) {
            setLocationLabel(Constants.LOCATION_ACTIVE_LABEL);
        } else {
            setLocationLabel(Constants.LOCATION_INACTIVE_LABEL);
        }
        String addr = Controller.getInstance().getGpsController().getCurrentCoordinates().getAddress();
        // An empty address falls back to coordinates written with COORD_DIGITS digits.
        if (addr.length() > 0) {
            setLocationText(addr);
        } else {
            setLocationText(Controller.getInstance().getGpsController().getCurrentCoordinates().
                    toString(" ", SettingsStoreApplication.COORD_DIGITS));
        }
    }

    public void setLocationText(String locationText) {
        setText(locationText);
    }

    public void setLocationLabel(String locationLabel) {
        setLabel(locationLabel);
    }

    /**
     * Replaces one of the two item commands with the other and makes it default, so a tap or the
     * select key fires the command that fits the current fix state.
     */
    protected void removeRecentLocationsCommand() {
        removeCommand(getItemCommandAddr());
        addCommand(getItemCommandMap());
        this.setDefaultCommand(getItemCommandMap());
    }

    protected void removeMapCommand() {
        removeCommand(getItemCommandMap());
        addCommand(getItemCommandAddr());
        this.setDefaultCommand(getItemCommandAddr());
    }

    protected Command getItemCommandAddr() {
        // Lazy creation keeps a single instance, which commandAction's identity checks rely on.
        if (itemCommandAddr == null) {
            itemCommandAddr = new Command("Recent Locations", Command.ITEM, 2);
        }
        return itemCommandAddr;
    }

    protected Command getItemCommandMap() {
        if (itemCommandMap == null) {
            itemCommandMap = new Command("Show Map", Command.ITEM, 2);
        }
        return itemCommandMap;
    }

    public void showNotify() {
        // Listening only while shown means hidden rows receive no position callbacks; hideNotify
        // removes the same listener.
        Controller.getInstance().getGpsController().getCurrentCoordinates().
                addPositionListener(this);
    }

    public void hideNotify() {
        Controller.getInstance().getGpsController().getCurrentCoordinates().
                removePositionListener(this);
    }

    public void paint(Graphics g0, int w, int h) {
        //Render on an offscreen buffer if the component is doublebuffered or
        //just use g0 if it is not.
        Image offscreen = null;
        Graphics g = g0;

        try {
            if (doubleBuffer) {
                // A new buffer of the item's size is created on every paint when double buffering
                // is on.
                offscreen = Image.createImage(w, h);
                g = offscreen.getGraphics();
            }

            int gc = statusColors[gpsStatus];
            // All current table entries are non-negative, so the background is always filled.
            if (gc >= 0) {
                g.setColor(gc);
                g.fillRect(0, 0, w, h);
            }

            //paint the text
            g.setColor(textColor);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            if (textRows != null) {
                for (int i = 0; i < textRows.length; i++) {
                    // Row i is drawn at y = i * (font height + interline); with a 16-pixel font
                    // and an interline of 2, rows fall at 0, 18 and 36.
                    g.drawString(textRows[i], 0, i * (textFont.getHeight() + interline), Graphics.TOP | Graphics.LEFT);
                }
            }

            //flush the offscreen buffer
            if (doubleBuffer && offscreen != null) {
                g0.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            g = null;
            offscreen = null;
        } catch (Exception e) {
            // Any paint failure is only logged, so the item may be left partly drawn.
            Debugger.log("GPS Status repaint: " + e.toString());
        }

    }

    /** Set the gps status
     *
     * @param status new status to repaint
     */
    public synchronized void setGpsStatus(int status) {
        // Only the field is set here; the color is picked in paint.
        gpsStatus = status;
        repaint();
    }

    /** Set the GPS status
     *
     * @param statusStr message to repaint
     */
    public synchronized void setGpsStatus(String statusStr) {
        // Only the first character is read, for example "Active" gives ACTIVE and paints green. An
        // empty string keeps the old status but still repaints.
        if (statusStr.length() > 0) {
            switch (statusStr.charAt(0)) {
                case 'A': //active
                    gpsStatus = GPS_STATUS_ACTIVE;
                    break;
                case 'C': //connecting
                    gpsStatus = GPS_STATUS_CONNECTING;
                    break;
                // 'T' is handled the same way as 'C'.
                case 'T':
                    gpsStatus = GPS_STATUS_CONNECTING;
                    break;
                case 'O': //outoforder
                    gpsStatus = GPS_STATUS_OUTOFORDER;
                    break;
                case 'B': //bluetooth
                    gpsStatus = GPS_STATUS_BLUETOOTH;
                    break;
                case 'U': //unknown
                    gpsStatus = GPS_STATUS_UKNOWN;
                    break;
                default: //unknown name
                    // Any unlisted letter gives UNKNOWN, which paints white.
                    gpsStatus = GPS_STATUS_UKNOWN;
                    break;
            }
        }
        repaint();
    }
}
