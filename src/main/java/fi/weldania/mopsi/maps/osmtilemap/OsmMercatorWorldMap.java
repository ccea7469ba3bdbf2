package fi.weldania.mopsi.maps.osmtilemap;

import fi.weldania.mopsi.coordinates.GeoCoordinates;
import fi.weldania.mopsi.util.MathUtil;

/**
 *
 * The class provides tools for the projection of a EPSG:4326 coordinate to
 * EPSG:3857 pixel coordinate.
 */
public class OsmMercatorWorldMap {

    public static final int ZOOM_LEVELS = 18;

    /**
     * Latitude limit of the square Web Mercator world. getLat clamps its results to this range.
     */
    public static double TOP_EDGE = 85.0511;

    public static double DOWN_EDGE = -85.0511;

    /**
     * LEFT_EDGE holds +180 and RIGHT_EDGE holds -180. correctLon keeps values in (-180, 180].
     */
    public static double LEFT_EDGE = 180;

    public static double RIGHT_EDGE = -180;

    public static int TILE_WIDTH = 256;

    public static int TILE_HEIGHT = 256;

    /**
     * This loops recursively until longitude is between -180 and 180.
     *
     * To correct the longitude within the range -180 to +180;
     */
    public static double correctLon(double lon) {
        // Each pass shifts by 360, so recursion depth grows with the number of full turns. For
        // example, 540 becomes 180 and -180 becomes 180.
        if (lon <= RIGHT_EDGE) {
            lon += 360;
            lon = correctLon(lon);
        }
        if (lon > LEFT_EDGE) {
            lon -= 360;
            lon = correctLon(lon);
        }
        return lon;
    }

    /**
     * This If the latitude is above 85.0511, it makes it limits to 85.0511.
     *
     * To correct the latitude within the range -85.0511 to +85.0511;
     */
    public static double correctLat(double lat) {
        if (lat > TOP_EDGE) {
            lat = TOP_EDGE;
        } else if (lat < DOWN_EDGE) {
            lat = DOWN_EDGE;
        }
        return lat;
    }

    /**
     * Gets X coordinate of Pixel in EPSG:3857
     *
     * @param lon Coordinate in EPSG:4326 system
     * @param zoom The current zoom level.
     * @return The converted value in pixel.
     */
    public static double getPixelX(double lon, int zoom) {
        int w = getWidth(zoom);
        // Linear and not wrapped. At zoom 0 the world is 256 pixels wide, so longitude 0 gives
        // 128.
        double x = ((lon + 180) / 360) * w;
        return x;
    }

    /**
     * Gets Y coordinate of Pixel in EPSG:3857
     *
     * @param lat Coordinate in EPSG:4326 system
     * @param zoom The current zoom level.
     * @return The converted value in pixel.
     */
    public static double getPixelY(double lat, int zoom) {
        int h = getHeight(zoom);
        // Mercator ordinate ln(tan(pi/4 + phi/2)). It is 0 at the equator and about pi at
        // TOP_EDGE.
        double latRadian = MathUtil.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
        // Maps ordinate pi to 0 and -pi to h, so y grows southward and the equator lands at h/2
        // (128 at zoom 0).
        double y = Math.abs(((latRadian - Math.PI)
                / (2 * Math.PI))) * h;
        return y;
    }

    public static int validatePixelX(int x, int zoom) {
        if (x >= getWidth(zoom)) {
            return getWidth(zoom) - 1;
        } else {
            return x;
        }
    }

    /**
     * Gets Width in pixel based on zoom level
     *
     * @param zoom The current zoom level.
     * @return The width of zoom.
     */
    public static int getWidth(int zoom) {
        // 2^zoom tiles across. At zoom 18 that is 67,108,864 pixels, which fits in an int.
        int width = (int) (MathUtil.pow(2, zoom) * TILE_WIDTH);
        return width;
    }

    /**
     * Gets Height in pixel based on the zoom level
     *
     * @param zoom The current zoom level.
     * @return The Height of zoom.
     */
    public static int getHeight(int zoom) {
        int height = (int) (MathUtil.pow(2, zoom) * TILE_HEIGHT);
        return height;
    }

    /**
     * This converts the absolute pixel Y coordinate to EPSG:4326 geodetic based
     * on zoom level.
     *
     * @param y The absolute pixel Y coordinates.
     * @param zoom The current zoom level.
     * @return The EPSG:4326 geodetic value.
     */
    public static double getLat(double y, int zoom) {
        double mapSize = getHeight(zoom);
        // Inverse of getPixelY. y = mapSize/2 gives mercatorY = 0, so phiRadians = 2*atan(1) = pi/2,
        // which yields latitude 0.
        double mercatorY = (-1.0 * (y - mapSize / 2)) * 2 * Math.PI / mapSize; // Just the Y value
        double phiRadians = 2 * MathUtil.atan(MathUtil.exp(mercatorY)); // If you want this in radian
        double phi = Math.toDegrees(phiRadians);     // Convert from radian to degree
        double lat = phi - 90;

        return correctLat(lat);

    }

    /**
     * This converts the absolute pixel X coordinate to EPSG:4326 geodetic based
     * on zoom level.
     *
     * @param x The absolute pixel X coordinates.
     * @param zoom The current zoom level.
     * @return The EPSG:4326 geodetic value.
     */
    public static double getLon(double x, int zoom) {
        // Inverse of getPixelX, with no wrapping. An x past the map width gives a longitude beyond
        // 180.
        double lon = ((x / getWidth(zoom)) * 360) - 180;
        return lon;
    }

    /** Calculates physical screen x-coordinate of a geographical point */
    public static double getScreenX(int xOrigin, int screenWidth, GeoCoordinates position,
            GeoCoordinates centreCoord, int zoomlevel) {
        // The center point lands at the middle of the screen. Other points are offset by their
        // pixel distance at this zoom.
        return xOrigin + (screenWidth / 2)
                    + OsmMercatorWorldMap.getPixelX(position.getWGSLongitude(), zoomlevel)
                    - OsmMercatorWorldMap.getPixelX(centreCoord.getWGSLongitude(), zoomlevel);
    }

    /** Calculates physical screen y-coordinate of a geographical point */
    public static double getScreenY(int yOrigin, int screenHeight, GeoCoordinates position,
            GeoCoordinates centreCoord, int zoomlevel) {
        return yOrigin + (screenHeight / 2)
                    + OsmMercatorWorldMap.getPixelY(position.getWGSLatitude(), zoomlevel)
                    - OsmMercatorWorldMap.getPixelY(centreCoord.getWGSLatitude(), zoomlevel);
    }
}
