/*
 * Draws a GPS status screen on a MIDP canvas from a shared GpsPosition: a sky-view circle with
 * each satellite placed by azimuth and elevation, a bar chart of signal strength per satellite,
 * and a text column of either position readings or tracking totals. paint picks a portrait or
 * landscape layout from the aspect ratio and sizes the circle first. It then hands that diameter
 * to each helper, so the bars and the text column are placed around the circle. The tracking flag,
 * set through setTracking or switchView, chooses the title text and the text column, and seconds
 * and distance feed only the tracking column.
 */
package fi.weldania.mopsi.gps;

import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.StringUtil;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GPSCanvas extends Canvas {

    /**
     * Position whose status, address, readings and satellite lists are read afresh on every paint.
     */
    private GpsPosition coordinate;
    private boolean visible = false;
    private boolean tracking = false;
    private int seconds;
    private double distance;
    private final Font rowFont;
    private final Font smallRowFont;
    private final Font titleFont;
    /**
     * SNR treated as full scale: it makes a bar span four bands and gives pure green in
     * getSNRColor.
     */
    private int maxSNR = 50;
    
    public GPSCanvas(GpsPosition coordinate) {
        super();
        this.coordinate = coordinate;
        rowFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallRowFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    }

    /**
     * serviceRepaints blocks until paint has run, so the layout is recomputed for the new width
     * and height before this returns.
     */
    protected void sizeChanged(int w, int h) {
        // FORCE REPAINT
        repaint();
        serviceRepaints();
    } 
    
    protected void paint(Graphics g) {
        int horizonDiameter = 0;
        int horizonX = 0;
        int horizonY = 0;

        try {
            Debugger.log("GPSCanvas paint start");
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 0);
            g.setFont(titleFont);

            // Orientation check
            if ((((double)getWidth()) / getHeight()) <= 1.2) {
                // Height is larger than width -> draw gps status above view
                horizonDiameter = (2 * getWidth() / 3) - 1;
                // Portrait branch (width at most 1.2 times height): the circle takes two thirds of
                // the width minus one pixel and sits just below the title row, e.g. a 240 px wide
                // screen gives a diameter of 159.
                horizonX = 1;
                horizonY = titleFont.getHeight();
                // Is horizon circle too high?
                if ((getHeight() - titleFont.getHeight() - horizonDiameter) < (horizonDiameter / 2)) {
                    // Shrinks the circle when the space left under it is less than half its
                    // diameter, so the bar chart still fits, and centres it vertically; e.g.
                    // 240x200 with a 20 px title gives 200-20-159 = 21 < 79, so the diameter
                    // becomes 120 and horizonY becomes 20 + (200-180)/2 = 30.
                    horizonDiameter = 2 * (getHeight() - titleFont.getHeight()) / 3;
                    horizonY = titleFont.getHeight() + (getHeight() - (3 * horizonDiameter / 2)) / 2;
                }
                // Draw GPS status information
                if (isTracking()) {
                    // While tracking, the title shows the position's address instead of the GPS
                    // status.
                    g.drawString(getCoordinate().getAddress(), 1 + getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
                } else {
                    // The bar chart below starts 10 px under the title height plus the diameter
                    // and takes the rest of the height.
                    g.drawString("GPS " + getCoordinate().getStatus(), 1 + getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
                }                
                // Draw satellite status information
                drawHorizontalSatelliteStatus(g, 10 + titleFont.getHeight() + horizonDiameter);
            } else {
                // Width is larger than height -> draw gps status at right side of the view
                horizonDiameter = (4 * getWidth() / 9) - 1;
                // Landscape branch: the circle takes four ninths of the width minus one, and the
                // vertical bar chart begins 10 px past one and a half diameters; e.g. width 320
                // gives a diameter of 141 and a chart starting at x 221.
                horizonX = 1;
                horizonY = titleFont.getHeight();
                // Is horizon circle too wide?
                if ((getWidth() - (9 * horizonDiameter / 4)) < 0) {
                    // Recomputes the diameter as four ninths of the width and centres the circle
                    // in the height below the title.
                    horizonDiameter = 4 * getWidth() / 9;
                    horizonY = titleFont.getHeight() + (getHeight() - titleFont.getHeight() - horizonDiameter) / 2;
                }
                // Draw GPS status information
                if (isTracking()) {
                    // The title is centred on a third of the width here, against half the width in
                    // portrait.
                    g.drawString(getCoordinate().getAddress(), 1 + getWidth() / 3, 1, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString("GPS " + getCoordinate().getStatus(), 1 + getWidth() / 3, 1, Graphics.HCENTER | Graphics.TOP);
                }                
                // Draw satellite status information
                drawVerticalSatelliteStatus(g, 10 + 3 * horizonDiameter / 2);
            }

            drawHorizonCircle(g, horizonX, horizonY, horizonDiameter);
            // drawSatelliteData gets the square inset by one title height on every side, which is
            // the same disc drawHorizonCircle fills.
            drawSatelliteData(g, horizonX + titleFont.getHeight(), horizonY + titleFont.getHeight(), horizonDiameter - 2 * titleFont.getHeight());
            // The text column to the right of the circle shows tracking totals or position
            // readings, matching the title chosen above.
            if (isTracking()) {
                drawTrackingInfo(g, horizonDiameter);
            } else {
                drawPositionInfo(g, horizonDiameter);
            }

            Debugger.log("GPSCanvas paint end");
        } catch (Exception e) {
            // Any exception while drawing is only logged, so a failure leaves the frame partly
            // drawn.
            Debugger.log("GPSCanvas paint: " + e.toString());
        }
    }

    /**
     * Paints the sky disc inset by one title-font height on each side of the given square, leaving
     * a margin at the square's edges for the N, S, W and E letters; the dotted lines cross at the
     * disc centre.
     */
    private void drawHorizonCircle(Graphics g, int xPos, int yPos, int diameter) {
        // Draw horizon
        int offset = titleFont.getHeight();
        g.setColor(0, 0, 0);
        g.setFont(rowFont);
        g.setColor(160, 217, 255);
        // The disc is filled before its outline is drawn, so the black outline stays on top.
        g.fillArc(xPos + offset, yPos + offset, diameter - 2 * offset, diameter - 2 * offset, 0, 360);
        g.setColor(0, 0, 0);
        g.drawArc(xPos + offset, yPos + offset, diameter - 2 * offset, diameter - 2 * offset, 0, 360);
        // Grid
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(xPos + offset + (diameter - 2 * offset) / 2, yPos + offset, xPos + offset + (diameter - 2 * offset) / 2, yPos + offset + diameter - 2 * offset);
        g.drawLine(xPos + offset, yPos + offset + (diameter - 2 * offset) / 2, xPos + offset + (diameter - 2 * offset), yPos + offset + (diameter - 2 * offset) / 2);
        // Graphics state carries over to later drawing in the same paint, so the solid stroke is
        // restored here.
        g.setStrokeStyle(Graphics.SOLID);

        g.setColor(0, 0x80, 0);
        g.setFont(titleFont);
        g.drawString("N", xPos + diameter / 2, yPos + 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString("S", xPos + diameter / 2, yPos + diameter, Graphics.HCENTER | Graphics.BOTTOM);
        // W and E are bottom-anchored half a font height below the middle, which centres them
        // vertically on the horizontal grid line.
        g.drawString("W", xPos + 1, yPos + diameter / 2 + g.getFont().getHeight() / 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("E", xPos + diameter, yPos + diameter / 2 + g.getFont().getHeight() / 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Uses at least eight columns and one per satellite beyond eight; five lines split the height
     * below offsetY into equal bands, and bars grow upward from a baseline one band above the
     * bottom margin, where the satellite numbers are printed.
     */
    private void drawHorizontalSatelliteStatus(Graphics g, int offsetY) {
        int numberOfLines = 5;
        int numberOfSatellites = 8;
        if (getCoordinate().getGsvData().getSatellites().size() > 8) {
            numberOfSatellites = getCoordinate().getGsvData().getSatellites().size();
        }
        // e.g. width 240 with five satellites gives eight columns of (240-2)/8 = 29 px, and each
        // bar is 6 px narrower than its column.
        int width = (getWidth() - 2) / numberOfSatellites;
        int height = (getHeight() - 10 - offsetY) / numberOfLines;

        // Draw frame
        g.setColor(0, 0, 0);
        for (int i = 0; i < numberOfLines; i++) {
            g.drawLine(3, offsetY + i * height, getWidth() - 3, offsetY + i * height);
        }
        // Draw satellites
        if (numberOfSatellites <= 12) {
            // More than twelve columns switch to the small font so the numbers fit the narrower
            // columns.
            g.setFont(rowFont);
        } else {
            g.setFont(smallRowFont);
        }
        for (int i = 0; i < numberOfSatellites; i++) {
            String satelliteNumber = "--";
            // Empty slots keep SNR 1 and the label "--", so they show at most a one-pixel stub;
            // real satellites are raised to at least 3 so a weak signal still shows a sliver.
            int snr = 1;
            if (i < getCoordinate().getGsvData().getSatellites().size()) {
                GpsSatellite satellite = (GpsSatellite) getCoordinate().getGsvData().getSatellites().elementAt(i);
                satelliteNumber = satellite.getNumber() + "";
                snr = satellite.getSnr();
                if (snr < 3) {
                    snr = 3;
                }
            }
            g.setColor(0, 0, 0);
            g.drawString(satelliteNumber, 1 + width / 2 + i * width, getHeight() - 10 - height, Graphics.HCENTER | Graphics.TOP);
            g.setColor(getSNRColor(snr));
            // Bar height is snr * band * 4 / maxSNR in integer arithmetic, so maxSNR fills the
            // four upper bands; e.g. a 20 px band and SNR 25 give 25*20*4/50 = 40 px, two bands.
            g.fillRect(4 + i * width, getHeight() - 10 - height - (snr * height * (numberOfLines - 1) / maxSNR), width - 6, snr * height * (numberOfLines - 1) / maxSNR);
        }
    }

    /**
     * Same chart turned sideways: at least eight rows, five vertical lines starting at offsetX,
     * and bars that grow leftward from a baseline one column width plus 10 px from the right edge,
     * with the satellite number just right of that baseline.
     */
    private void drawVerticalSatelliteStatus(Graphics g, int offsetX) {
        int numberOfLines = 5;
        int numberOfStallites = 8;
        if (getCoordinate().getGsvData().getSatellites().size() > 8) {
            numberOfStallites = getCoordinate().getGsvData().getSatellites().size();
        }
        int width = (getWidth() - 10 - offsetX) / numberOfLines;
        int height = (getHeight() - 2) / numberOfStallites;

        // Draw frame
        g.setColor(0, 0, 0);
        for (int i = 0; i < numberOfLines; i++) {
            g.drawLine(offsetX + i * width, 3, offsetX + i * width, getHeight() - 3);
        }
        // Draw satellites
        if (numberOfStallites <= 12) {
            g.setFont(rowFont);
        } else {
            g.setFont(smallRowFont);
        }
        // Draws one row per slot the height was sized for, from the last index down to 0.
        for (int i = numberOfStallites - 1; i >= 0; i--) {
            String satelliteNumber = "--";
            // Here empty slots start at SNR 0, so they get a zero-width bar and only the "--"
            // label.
            int snr = 0;
            if (i < getCoordinate().getGsvData().getSatellites().size()) {
                GpsSatellite satellite = (GpsSatellite) getCoordinate().getGsvData().getSatellites().elementAt(i);
                satelliteNumber = satellite.getNumber() + "";
                snr = satellite.getSnr();
                if (snr < 3) {
                    snr = 3;
                }
            }
            g.setColor(0, 0, 0);
            g.drawString(satelliteNumber, getWidth() - 5 - width, 1 + i * height, Graphics.LEFT | Graphics.TOP);
            g.setColor(getSNRColor(snr));
            // The bar length is subtracted from the baseline x so the rectangle ends at the
            // baseline.
            g.fillRect(getWidth() - 10 - width - (snr * width * (numberOfLines - 1) / maxSNR), 4 + i * height, snr * width * (numberOfLines - 1) / maxSNR, height - 6);
        }
    }

    /**
     * Maps an SNR to a packed 0xRRGGBB int for Graphics.setColor: clamps it to 0..maxSNR, then
     * runs from red to yellow while green is under 192 and from yellow to green above.
     */
    private int getSNRColor(int SNR) {
        int red = 0;
        int green = 0;
        int blue = 0;

        if (SNR > maxSNR) {
            SNR = maxSNR;
        }
        if (SNR < 0) {
            SNR = 0;
        }

        red = (int) (255 * (((double) maxSNR - SNR) / maxSNR));
        green = (int) (SNR * (255.0 / maxSNR));

        // e.g. SNR 15 first gives red 178 and green 76; 76 < 192, so red becomes 255 and green
        // 4*76/3 = 101. SNR 45 gives red 25 and green 229, so green becomes 255 and red 100.
        if (green < 192) {
            red = 255;
            green = (4 * green) / 3;
        } else {
            green = 255;
            // Green reaches 192 only from SNR 38 up, where red is at most 61, so four times red
            // stays below 256.
            red = 4 * red;
        }
        blue = 0;
        return red * 65536 + green * 256 + blue;
    }

    /**
     * Plots satellites in polar form over the square at xPos, yPos: the distance from the centre
     * is (90 - elevation)/90 of the radius, and azimuth 0 points up with angles turning clockwise,
     * so elevation 90 lands at the centre.
     */
    private void drawSatelliteData(Graphics g, int xPos, int yPos, int diameter) {
        Vector satellites = getCoordinate().getGsvData().getSatellites();
        g.setFont(smallRowFont);
        if (satellites != null) {
            int satelliteIndex = 0;
            smallRowFont.stringWidth("sat 000");
            for (Enumeration satelliteEnum = satellites.elements(); satelliteEnum.hasMoreElements(); satelliteIndex++) {
                GpsSatellite satellite = (GpsSatellite) satelliteEnum.nextElement();
                String id = new StringBuffer().append(satellite.getNumber()).toString();
                int Az = satellite.getAzimuth();
                int Elev = satellite.getElevation();
                int snr = satellite.getSnr();

                g.setColor(getSNRColor(snr));
                // e.g. diameter 100, azimuth 90, elevation 0: x = 1*1*50 + 50 = 100 and y = -0 +
                // 50 = 50, the right edge of the disc.
                double x = Math.sin(Az * Math.PI / 180) * (((double) 90 - Elev) / 90) * diameter / 2 + ((double) diameter) / 2;
                double y = -Math.cos(Az * Math.PI / 180) * (((double) 90 - Elev) / 90) * diameter / 2 + ((double) diameter) / 2;

                // The dot radius is a fortieth of the diameter, so below 40 px the dot has zero
                // size and only the number shows.
                int satelliteRadius = diameter / 40;
                g.fillArc(xPos + (int) x - satelliteRadius, yPos + (int) y - satelliteRadius, 2 * satelliteRadius, 2 * satelliteRadius, 0, 360);
                g.drawString(id, xPos + (int) x + satelliteRadius, yPos + (int) y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Any key press triggers a repaint, and serviceRepaints waits until paint has finished.
     */
    protected void keyPressed(int keyCode) {
        int gameKey = -1;
        try {
            gameKey = getGameAction(keyCode);
        } catch (Exception e) {
        }

        repaint();
        serviceRepaints();
    }

    /**
     * @return the visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @param visible the visible to set
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * @return the coordinate
     */
    public GpsPosition getCoordinate() {
        return coordinate;
    }    

    /**
     * @param coordinate the coordinate to set
     */
    public void setCoordinate(GpsPosition coordinate) {
        this.coordinate = coordinate;
    }

    /**
     * @return the tracking
     */
    public boolean isTracking() {
        return tracking;
    }

    /**
     * @param tracking the tracking to set
     */
    public void setTracking(boolean tracking) {
        // Repaints so the title and text column switch at once.
        this.tracking = tracking;
        repaint();
    }

    /**
     * @param seconds the seconds to set
     */
    public void setSeconds(int seconds) {
        // Elapsed tracking time, used by the tracking column for the clock and the average speed;
        // no repaint is requested here.
        this.seconds = seconds;
    }

    /**
     * @param distance the distance to set
     */
    public void setDistance(double distance) {
        // Read as metres by the tracking column, which prints " m" below 1000 and divides by 1000
        // for km.
        this.distance = distance;
    }

    /**
     * Places text 5 px right of the circle's square, with rows at fixed fractions of the diameter:
     * labels at 1/4, 1/2 and 3/4 and values at 5/12, 8/12 and 11/12; e.g. diameter 159 gives label
     * offsets 39, 79, 119 and value offsets 66, 106, 145.
     */
    private void drawPositionInfo(Graphics g, int horizonDiameter) {
        g.setColor(0, 0, 0);
        g.setFont(smallRowFont);
        // The position text must split into at least two lines; with fewer, the index throws,
        // paint logs it and the rest of the column is not drawn.
        String[] coord = StringUtil.split(getCoordinate().toString("\n", 4), "\n");
        g.drawString(coord[0], 5 + horizonDiameter, 5 + titleFont.getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString(coord[1], 5 + horizonDiameter, 5 + titleFont.getHeight() + horizonDiameter / 8, Graphics.LEFT | Graphics.TOP);

        g.setFont(rowFont);
        g.drawString("Speed", 5 + horizonDiameter, 5 + titleFont.getHeight() + horizonDiameter / 4, Graphics.LEFT | Graphics.TOP);
        g.setFont(smallRowFont);
        g.drawString(StringUtil.valueOf(getCoordinate().getSpeed(), 2) + " km/h", 5 + horizonDiameter, 1 + titleFont.getHeight() + 5 * horizonDiameter / 12, Graphics.LEFT | Graphics.TOP);

        g.setFont(rowFont);
        g.drawString("Altitude", 5 + horizonDiameter, 5 + titleFont.getHeight() + horizonDiameter / 2, Graphics.LEFT | Graphics.TOP);
        g.setFont(smallRowFont);
        g.drawString(getCoordinate().getAltitude() + " m", 5 + horizonDiameter, 1 + titleFont.getHeight() + 8 * horizonDiameter / 12, Graphics.LEFT | Graphics.TOP);

        g.setFont(rowFont);
        g.drawString("Accuracy", 5 + horizonDiameter, 5 + titleFont.getHeight() + 3 * horizonDiameter / 4, Graphics.LEFT | Graphics.TOP);
        g.setFont(smallRowFont);
        g.drawString(getCoordinate().getGsaData().getPdop() + " DOP", 5 + horizonDiameter, 1 + titleFont.getHeight() + 11 * horizonDiameter / 12, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Uses the same row grid as drawPositionInfo, with elapsed time, distance and average speed
     * instead of speed, altitude and DOP.
     */
    private void drawTrackingInfo(Graphics g, int horizonDiameter) {
        g.setColor(0, 0, 0);
        g.setFont(smallRowFont);
        String[] coord = StringUtil.split(getCoordinate().toString("\n", 4), "\n");
        g.drawString(coord[0], 5 + horizonDiameter, 5 + titleFont.getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString(coord[1], 5 + horizonDiameter, 5 + titleFont.getHeight() + horizonDiameter / 8, Graphics.LEFT | Graphics.TOP);

        g.setFont(rowFont);
        g.drawString("Time", 5 + horizonDiameter, 5 + titleFont.getHeight() + horizonDiameter / 4, Graphics.LEFT | Graphics.TOP);
        g.setFont(smallRowFont);
        // Hours, minutes and seconds with no zero padding, e.g. 3725 s shows as 1:2:5.
        String strTime = new StringBuffer().append(seconds / 3600).append(":").append((seconds % 3600) / 60).append(":").append(seconds % 60).toString();
        g.drawString(strTime, 5 + horizonDiameter, 1 + titleFont.getHeight() + 5 * horizonDiameter / 12, Graphics.LEFT | Graphics.TOP);

        g.setFont(rowFont);
        g.drawString("Distance", 5 + horizonDiameter, 5 + titleFont.getHeight() + horizonDiameter / 2, Graphics.LEFT | Graphics.TOP);
        g.setFont(smallRowFont);
        String strDistance = "";
        // Below 1000 the distance shows in whole metres, otherwise in kilometres with two
        // decimals.
        if (distance < 1000) {
            strDistance = new StringBuffer().append(StringUtil.valueOf(distance, 0)).append(" m").toString();
        } else {
            strDistance = new StringBuffer().append(StringUtil.valueOf(distance / 1000, 2)).append(" km").toString();
        }
        g.drawString(strDistance, 5 + horizonDiameter, 1 + titleFont.getHeight() + 8 * horizonDiameter / 12, Graphics.LEFT | Graphics.TOP);

        g.setFont(rowFont);
        g.drawString("Avg. Speed", 5 + horizonDiameter, 5 + titleFont.getHeight() + 3 * horizonDiameter / 4, Graphics.LEFT | Graphics.TOP);
        g.setFont(smallRowFont);
        double speed = 0;
        // With zero seconds the average stays 0 instead of dividing by zero; e.g. 1000 m in 600 s
        // gives 3.6*1000/600 = 6 km/h.
        if (seconds > 0) {
            speed = 3.6 * distance / seconds; // m/s -> km/h
        }
        g.drawString(StringUtil.valueOf(speed, 2) + "km/h", 5 + horizonDiameter, 1 + titleFont.getHeight() + 11 * horizonDiameter / 12, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * setTracking already repaints, so this toggle switches the view at once.
     */
    public void switchView() {
        setTracking(!tracking);
        repaint();
    }
}
