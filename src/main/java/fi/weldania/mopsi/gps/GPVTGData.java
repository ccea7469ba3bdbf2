/*
 * Parses NMEA VTG sentences into true course, magnetic course and ground speed in knots and km/h,
 * and passes the km/h speed to an optional listener. parseGPVTG splits on commas, stores the raw
 * sentence and needs more than eight fields. Course and knots are stored only when no listener is
 * set or it is not in fast mode. copyFrom reparses another instance's stored sentence, so this
 * instance's own listener receives the speed.
 */
package fi.weldania.mopsi.gps;

import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.StringUtil;

public class GPVTGData {

    private double trueCourse;
    private double magCourse;
    private double groundSpeedKnots;
    private double groundSpeedKm;
    private CoordinateListener coordinateListener;
	private String sentence = "";

    /**
     * NaN marks values that no sentence has set yet; a parse with empty or bad fields writes 0
     * instead.
     */
    public GPVTGData() {
        setTrueCourse(Double.NaN);
        setMagCourse(Double.NaN);
        setGroundSpeedKnots(Double.NaN);
        setGroundSpeedKm(Double.NaN);
    }

    public void copyFrom(GPVTGData vtg) {
        parseGPVTG(vtg.getSentence());
    }

    public void setCoordinateListener(CoordinateListener coordinateListener) {
        this.coordinateListener = coordinateListener;
    }

    

    /*
     * $GPVTG,t,T,,,s,N,v,K*hh
     *
     * 1 = Track degrees 2 = T 3 = magnetic track degrees 4 = M 5 = speed knots
     * 6 = N 7 = speed km/hr 8 = K
     */
    public void parseGPVTG(String vtg) {
	if (vtg == null) {
			return;
		}
	
        String[] param = StringUtil.split(vtg, ",");
		// The sentence is stored before the length check, so getSentence also returns a rejected
		// line; null returns early and keeps the previous one.
		this.sentence = vtg;
        // e.g. "$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K" gives nine fields, and fields 1, 3, 5 and
        // 7 yield course 54.7, magnetic 34.4, 5.5 knots and 10.2 km/h.
        if (param.length > 8) {
            double speedKm = 0;
            // The listener gets the speed whenever field 7 is non-empty, even in fast mode, while
            // groundSpeedKm itself is set only in the block below.
            if (param[7].length() > 0) {
                try {
                    speedKm = Double.parseDouble(param[7]);
                } catch (Exception e) {
                    speedKm = 0;
                }
                if (this.coordinateListener != null) {
                    this.coordinateListener.setSpeed(speedKm);
                }
            }
            // In fast mode the stored course and speed fields keep their previous values.
            if (coordinateListener == null || !coordinateListener.isFastMode()) {
                double courseTrue = 0;
                if (param[1].length() > 0) {
                    try {
                        courseTrue = Double.parseDouble(param[1]);
                    } catch (Exception e) {
                        courseTrue = 0;
                    }
                }
                double courseMag = 0;
                if (param[3].length() > 0) {
                    try {
                        courseMag = Double.parseDouble(param[3]);
                    } catch (Exception e) {
                        courseMag = 0;
                    }
                }
                double speedKnots = 0;
                if (param[5].length() > 0) {
                    try {
                        speedKnots = Double.parseDouble(param[5]);
                    } catch (Exception e) {
                        speedKnots = 0;
                    }
                }
                setTrueCourse(courseTrue);
                setMagCourse(courseMag);
                setGroundSpeedKm(speedKm);
                setGroundSpeedKnots(speedKnots);
            }
        } else {
            Debugger.log("Wrong GPVTG");
            Debugger.log("Could not parse: " + StringUtil.arraytoString(param));
        }
    }
	
	public void setSentence(String vtg) {
        sentence = vtg;
	}
	
	public String getSentence() {
        return sentence;
	}

    /**
     * @param trueCourse the trueCourse to set
     */
    public void setTrueCourse(double trueCourse) {
        this.trueCourse = trueCourse;
    }

    /**
     * @return the trueCourse
     */
    public double getTrueCourse() {
        return trueCourse;
    }

    /**
     * @param magCourse the magCourse to set
     */
    public void setMagCourse(double magCourse) {
        this.magCourse = magCourse;
    }

    /**
     * @return the magCourse
     */
    public double getMagCourse() {
        return magCourse;
    }

    /**
     * @param groundSpeedKnots the groundSpeedKnots to set
     */
    public void setGroundSpeedKnots(double groundSpeedKnots) {
        this.groundSpeedKnots = groundSpeedKnots;
    }

    /**
     * @return the groundSpeedKnots
     */
    public double getGroundSpeedKnots() {
        return groundSpeedKnots;
    }

    /**
     * @param groundSpeedKm the groundSpeedKm to set
     */
    public void setGroundSpeedKm(double groundSpeedKm) {
        this.groundSpeedKm = groundSpeedKm;
    }

    /**
     * @return the groundSpeedKm
     */
    public double getGroundSpeedKm() {
        return groundSpeedKm;
    }

}
