/*
 * A map label anchored either to screen pixel coordinates or to a geographic position, chosen by
 * the geo flag that each constructor sets. Both kinds are stored in one PlaceMarker. When geo is
 * set, the pixel getters return -1 and the pixel setters ignore writes. When it is clear, the
 * coordinate getter returns null and the coordinate setter ignores writes. Constructors without a
 * font use the medium plain system font, and those without a back colour use -1. Height is derived
 * by wrapping the text to a given width with the label's font.
 */
package fi.weldania.mopsi.maps.osmtilemap;

import fi.weldania.mopsi.coordinates.GeoCoordinates;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.maps.PlaceMarker;
import fi.weldania.mopsi.util.StringUtil;

import javax.microedition.lcdui.Font;

public class MapText {

    int color;
    /**
     * -1 is the back colour that every constructor without one passes on.
     */
    int backColor = -1;
    PlaceMarker position = new PlaceMarker();
    Font font;
    String text;
    boolean geo = false;
    public static final int INTERLINE = 2;

    public MapText(String text, int color, int backColor, int xPos, int yPos) {
        this(text, color, backColor, xPos, yPos, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    }

    public MapText(String text, int color, int backColor, int xPos, int yPos, Font font) {
        this.text = text;
        this.color = color;
        this.font = font;
        position.setPixelX(xPos);
        position.setPixelY(yPos);
        geo = false;
        this.backColor = backColor;

    }

    public MapText(String text, int color, int backColor, PositionPacket location, Font font) {
        this.text = text;
        this.color = color;
        this.font = font;
        // The location is written into the marker's own coordinates object instead of replacing
        // its reference.
        position.getCoordinates().copyFrom(location);
        geo = true;
        this.backColor = backColor;
    }

    public MapText(String text, int color, int backColor, PositionPacket location) {
        this(text, color, backColor, location, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    }

    public MapText(String text, int color, int xPos, int yPos) {
        this(text, color, -1, xPos, yPos, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    }

    public MapText(String text, int color, int xPos, int yPos, Font font) {
        this(text, color, -1, xPos, yPos, font);
    }

    public MapText(String text, int color, PositionPacket location, Font font) {
        this(text, color, -1, location, font);
    }

    public MapText(String text, int color, PositionPacket location) {
        this(text, color, -1, location, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    }

    /**
     * Black text in pixel mode, with the position left at the marker's initial values.
     */
    public MapText() {
        text = "";
        color = 0x000000;
        backColor = -1;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        geo = false;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getBackColor() {
        return backColor;
    }

    public void setBackColor(int color) {
        backColor = color;
    }

    /**
     * In geo mode no pixel position is held, so -1 is returned instead.
     */
    public int getxPos() {
        if (!geo) {
            return (int) position.getPixelX();
        } else {
            return -1;
        }

    }

    public void setxPos(int xPos) {
        if (!geo) {
            position.setPixelX(xPos);
        }
    }

    public int getyPos() {
        if (!geo) {
            return (int) position.getPixelY();
        } else {
            return -1;
        }
    }

    public void setyPos(int yPos) {
        if (!geo) {
            position.setPixelY(yPos);
        }
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;

    }

    public boolean isGeo() {
        return geo;
    }

    /**
     * Only the flag changes; the stored position is not converted, so switching mode reads
     * whatever the marker held for the other kind.
     */
    public void setGeo(boolean geo) {
        this.geo = geo;
    }

    public GeoCoordinates getCoordinates() {
        if (geo) {
            return position.getCoordinates();
        } else {
            return null;
        }
    }

    /**
     * In pixel mode the given coordinates are dropped.
     */
    public void setCoordinates(GeoCoordinates position) {
        if (geo) {
            this.position.getCoordinates().copyFrom(position);
        }
    }

    /**
     * Wrapping is delegated to StringUtil, measured with this label's font against the given
     * width.
     */
    public String[] getTextRows(int width) {
        return StringUtil.getTextRowsByNext(text, font, width);
    }

    public int getHeight(int width) {
        // Each row takes font height plus INTERLINE, plus 2 in total; a 16-pixel font wrapped into
        // 3 rows gives 18*3+2 = 56.
        return (font.getHeight() + INTERLINE) * getTextRows(width).length + 2;
    }
}
