/*
 * Builds a white full-width row for one BusLine, with black text and the cached bus_start picture.
 * The text is the line's own toString for the given last stop and user coordinates. A Navigate OK
 * command is added and made default, so a tap fires it through the touch handling inherited from
 * MopsiStringItemCustom.
 */
package fi.weldania.mopsi.ui.items;

import fi.weldania.mopsi.data.BusLine;
import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.ui.MopsiScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;

public class MopsiStringItemBus extends MopsiStringItemCustom {

    private BusLine busLine;

    public MopsiStringItemBus(BusLine busLine, String lastStop,
            double uLat, double uLon, Display display, final MopsiScreen parentScreen) {
        super("", busLine.toString(lastStop, uLat, uLon), display, parentScreen);

        this.busLine = busLine;
        setBackColor(255, 255, 255);
        setTextColor(0, 0, 0);
        addImage(PictureCache.get("bus_start"));
        this.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE);

        // Add Navigation input
        Command inputCommand = new Command("Navigate", Command.OK, 1);
        // The command must be added before it is made default, and setDefaultCommand also records
        // it for the touch path.
        this.addCommand(inputCommand);
        this.setDefaultCommand(inputCommand);
    }

    public BusLine getBusLine() {
        return busLine;
    }
}
