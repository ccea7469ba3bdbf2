/*
 * Stores a position either as WGS latitude and longitude or as a planar pair, chosen by the
 * coordSystem string, and converts between the two through CoordinateConverter. Only one pair is
 * authoritative at a time: when coordSystem is "WGS" the inherited wgs fields hold the value,
 * otherwise the planar fields do, and the overridden getters and setters pick the pair from
 * coordSystem. Converted planar values are cut to whole numbers, and an unrecognised system name
 * produces zeros. Because it extends PositionPacket, inherited methods such as distance and
 * toShortString see whichever pair getLatitude returns.
 */
package fi.weldania.mopsi.coordinates;

/**
 * The GeoCoordinates class stores WGS latitude and longitude coordinates and implements methods to transform the coordinates from WGS datum to
 * a planar coordinate system such as ETRS-TM35FIN or Finnish KKJ
 * Also functions to calculate distance between two points.
 */
public class GeoCoordinates extends PositionPacket {

    /**
     * Matched case-sensitively with compareTo, so only "WGS", "ETRS", "KKJ" and "YKJ" are
     * recognised; any other value behaves as neither WGS nor a known planar system.
     */
    protected String coordSystem = "WGS";
    protected double planarLatitude = Double.NaN;
    protected double planarLongitude = Double.NaN;

    public GeoCoordinates() {
        super();
        planarLatitude = Double.NaN;
        planarLongitude = Double.NaN;
    }

    /**
     * The unused pair stays NaN, so a "KKJ" object built here has NaN WGS fields until converted;
     * a null system throws NullPointerException at compareTo.
     */
    public GeoCoordinates(double lat, double lon, String coordSystem) {
        this.coordSystem = coordSystem;
        if (this.coordSystem.compareTo("WGS") == 0) {
            wgsLatitude = lat;
            wgsLongitude = lon;
        } else {
            planarLatitude = lat;
            planarLongitude = lon;
        }
    }

    public GeoCoordinates(double lat, double lon) {
        this(lat, lon, "WGS");
    }

    /**
     * Resolves to copyFrom(GeoCoordinates), so the system and planar pair are copied along with
     * the inherited fields.
     */
    public GeoCoordinates(GeoCoordinates coordinates) {
        copyFrom(coordinates);
    }

    /**
     * A planar object returns its stored latitude whatever system is asked for; only a WGS object
     * converts, and an unrecognised target leaves coord at {0, 0}.
     */
    public double getPlanarLatitude(String coordSystem) {
        if (this.coordSystem.compareTo("WGS") != 0) {
            return planarLatitude;
        }
        double[] coord = {0, 0};
        if (coordSystem.compareTo("ETRS") == 0) {
            coord = CoordinateConverter.convertToTM35FIN(wgsLatitude, wgsLongitude);
        } else if (coordSystem.compareTo("KKJ") == 0) {
            coord = CoordinateConverter.convertToKKJ2D(wgsLatitude, wgsLongitude, 100);
        } else if (coordSystem.compareTo("YKJ") == 0) {
            coord = CoordinateConverter.convertToYKJ2D(wgsLatitude, wgsLongitude, 100);
        }
        // The int cast truncates toward zero, e.g. a converted northing of 6700123.7 is returned
        // as 6700123.0.
        return (int) coord[0];
    }

    public double getPlanarLongitude(String coordSystem) {
        if (this.coordSystem.compareTo("WGS") != 0) {
            return planarLongitude;
        }
        double[] coord = {0, 0};
        if (coordSystem.compareTo("ETRS") == 0) {
            coord = CoordinateConverter.convertToTM35FIN(wgsLatitude, wgsLongitude);
        } else if (coordSystem.compareTo("KKJ") == 0) {
            coord = CoordinateConverter.convertToKKJ2D(wgsLatitude, wgsLongitude, 100);
        } else if (coordSystem.compareTo("YKJ") == 0) {
            coord = CoordinateConverter.convertToYKJ2D(wgsLatitude, wgsLongitude, 100);
        }
        return (int) coord[1];
    }

    /**
     * The coordSystem argument only matters for a WGS object, where it names the system of lat and
     * lon; a planar object stores them as given without conversion.
     */
    public void setPlanarCoordinates(double lat, double lon, String coordSystem) {
        // If not WGS
        if (this.coordSystem.compareTo("WGS") != 0) {
            planarLatitude = lat;
            planarLongitude = lon;
        } else {
            double[] coord = {0, 0};
            if (coordSystem.compareTo("ETRS") == 0) {
                coord = CoordinateConverter.convertFromTM35FIN(lat, lon);
            } else if (coordSystem.compareTo("KKJ") == 0) {
                coord = CoordinateConverter.convertFromKKJ2D(lat, lon, 100);
            } else if (coordSystem.compareTo("YKJ") == 0) {
                coord = CoordinateConverter.convertFromYKJ2D(lat, lon, 100);
            }
            // With an unrecognised argument system coord is still {0, 0}, so the WGS position
            // becomes 0, 0.
            wgsLatitude = coord[0];
            wgsLongitude = coord[1];

        }
    }

    /**
     * Converts from this object's own system; a system outside the three known planar ones returns
     * 0.
     */
    public double getWGSLatitude() {
        double[] coord = {0, 0};
        if (coordSystem.compareTo("WGS") == 0) {
            return wgsLatitude;
        }

        // If not WGS
        if (coordSystem.compareTo("ETRS") == 0) {
            coord = CoordinateConverter.convertFromTM35FIN(planarLatitude, planarLongitude);
        } else if (coordSystem.compareTo("KKJ") == 0) {
            coord = CoordinateConverter.convertFromKKJ2D(planarLatitude, planarLongitude, 100);
        } else if (coordSystem.compareTo("YKJ") == 0) {
            coord = CoordinateConverter.convertFromYKJ2D(planarLatitude, planarLongitude, 100);
        }
        return coord[0];
    }

    public double getWGSLongitude() {
        double[] coord = {0, 0};
        if (coordSystem.compareTo("WGS") == 0) {
            return wgsLongitude;
        }

        // If not WGS
        if (coordSystem.compareTo("ETRS") == 0) {
            coord = CoordinateConverter.convertFromTM35FIN(planarLatitude, planarLongitude);
        } else if (coordSystem.compareTo("KKJ") == 0) {
            coord = CoordinateConverter.convertFromKKJ2D(planarLatitude, planarLongitude, 100);
        } else if (coordSystem.compareTo("YKJ") == 0) {
            coord = CoordinateConverter.convertFromYKJ2D(planarLatitude, planarLongitude, 100);
        }
        return coord[1];
    }

    /**
     * Unlike getWGSLatitude, this uses the argument system rather than coordSystem; "WGS" or an
     * unknown name returns the stored WGS pair unconverted.
     */
    public double[] getWGSCoordinates(String coordSystem) {
        double[] coord = {wgsLatitude, wgsLongitude};
        if (coordSystem.compareTo("WGS") == 0) {
            return coord;
        }

        // If not WGS
        if (coordSystem.compareTo("ETRS") == 0) {
            coord = CoordinateConverter.convertFromTM35FIN(planarLatitude, planarLongitude);
        } else if (coordSystem.compareTo("KKJ") == 0) {
            coord = CoordinateConverter.convertFromKKJ2D(planarLatitude, planarLongitude, 100);
        } else if (coordSystem.compareTo("YKJ") == 0) {
            coord = CoordinateConverter.convertFromYKJ2D(planarLatitude, planarLongitude, 100);
        }
        return coord;
    }

    /**
     * For a planar object the WGS input is converted into its own system and truncated, as in
     * getPlanarLatitude; an unknown system stores 0, 0.
     */
    public void setWGSCoordinates(double lat, double lon) {
        if (coordSystem.compareTo("WGS") == 0) {
            wgsLatitude = lat;
            wgsLongitude = lon;
        } else {
            double[] coord = {0, 0};
            // If not WGS
            if (coordSystem.compareTo("ETRS") == 0) {
                coord = CoordinateConverter.convertToTM35FIN(lat, lon);
            } else if (coordSystem.compareTo("KKJ") == 0) {
                coord = CoordinateConverter.convertToKKJ2D(lat, lon, 100);
            } else if (coordSystem.compareTo("YKJ") == 0) {
                coord = CoordinateConverter.convertToYKJ2D(lat, lon, 100);
            }
            planarLatitude = (int) coord[0];
            planarLongitude = (int) coord[1];
        }
    }

    public String toString() {
        if (coordSystem.compareTo("WGS") == 0) {
            return "" + wgsLatitude + " " + wgsLongitude + " (WGS)";
        } else {
            // Any non-WGS system, known or not, prints the planar pair.
            return "" + planarLatitude + " " + planarLongitude + " (Planar)";
        }
    }

    public void copyFrom(GeoCoordinates position) {
        super.copyFrom(position);
        coordSystem = position.coordSystem;
        planarLatitude = position.planarLatitude;
        planarLongitude = position.planarLongitude;
    }

    public String getCoordSystem() {
        return coordSystem;
    }

    public void setCoordSystem(String coordSystem) {
        this.coordSystem = coordSystem;
    }

    /**
     * Returns 0.0 for an unrecognised system rather than either stored value.
     */
    public double getLatitude() {
        if (coordSystem.compareTo("WGS") == 0) {
            return super.getLatitude();
        }
        if (coordSystem.compareTo("ETRS") == 0 || coordSystem.compareTo("KKJ") == 0 || coordSystem.compareTo("YKJ") == 0) {
            return planarLatitude;
        }
        return 0.0;
    }

    /**
     * For an unrecognised system the value is silently dropped.
     */
    public void setLatitude(double latitude) {
        if (coordSystem.compareTo("WGS") == 0) {
            super.setLatitude(latitude);
        } else if (coordSystem.compareTo("ETRS") == 0 || coordSystem.compareTo("KKJ") == 0 || coordSystem.compareTo("YKJ") == 0) {
            planarLatitude = latitude;
        }
    }

    public double getLongitude() {
        if (coordSystem.compareTo("WGS") == 0) {
            return super.getLongitude();
        }
        if (coordSystem.compareTo("ETRS") == 0 || coordSystem.compareTo("KKJ") == 0 || coordSystem.compareTo("YKJ") == 0) {
            return planarLongitude;
        }
        return 0.0;
    }

    public void setLongitude(double longitude) {
        if (coordSystem.compareTo("WGS") == 0) {
            super.setLongitude(longitude);
        } else if (coordSystem.compareTo("ETRS") == 0 || coordSystem.compareTo("KKJ") == 0 || coordSystem.compareTo("YKJ") == 0) {
            planarLongitude = longitude;
        }
    }

    /**
     * Switching to "WGS" first makes the setters write the WGS fields; restoring the old system
     * afterwards leaves the planar pair untouched, so a planar object then still reports its old
     * planar values.
     */
    public void setPosition(PositionPacket position) {
        String oldSystem = getCoordSystem();
        this.setCoordSystem("WGS");
        this.setLatitude(position.getLatitude());
        this.setLongitude(position.getLongitude());
        this.setCoordSystem(oldSystem);
    }

    public void reset() {
        super.reset();
        planarLatitude = Double.NaN;
        planarLongitude = Double.NaN;
    }

    /**
     * @param obj, object
     * @return true if obj is a GeoCoordinates of the same system with the same WGS and planar values
     */
    public boolean equals(Object obj) {
        // Timestamp, altitude, address, username and validity are not compared.
        if (!(obj instanceof GeoCoordinates)) {
            return false;
        }
        GeoCoordinates other = (GeoCoordinates) obj;
        // doubleToLongBits makes NaN equal to NaN, so two freshly reset objects are equal, while
        // 0.0 and -0.0 differ.
        return coordSystem.compareTo(other.coordSystem) == 0
                && Double.doubleToLongBits(wgsLatitude) == Double.doubleToLongBits(other.wgsLatitude)
                && Double.doubleToLongBits(wgsLongitude) == Double.doubleToLongBits(other.wgsLongitude)
                && Double.doubleToLongBits(planarLatitude) == Double.doubleToLongBits(other.planarLatitude)
                && Double.doubleToLongBits(planarLongitude) == Double.doubleToLongBits(other.planarLongitude);
    }

    /**
     * @return hashCode
     */
    public int hashCode() {
        // A constant keeps equal objects on equal hash codes, and places every instance in the
        // same hash bucket.
        return 1;
    }
}
