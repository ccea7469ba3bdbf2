package fi.weldania.mopsi.gps;

import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.StringUtil;

/**
 * Speed is stored in km/h, converted from the knots in the sentence.
 */
public class GPRMCData { //RMC - Recommended Minimum Sentence C

	private String time;         // utc of position fix 
	private String status;       // data status (V=navigation receiver warning) 
	private double latitude;     // latitude 
	private double longitude;    // longitude 
	private double speed;        // speed over ground in km/h 
	private double course;       // track angle in degrees 
	private String date;         // utc date 
	private double magVariation; // magnetic variation in degrees 

	private CoordinateListener coordinateListener;
	private String sentence;
	
	public GPRMCData(String time, String status, double latitude, double longitude, double speed, double course, String date, double magVariation) {
		sentence = "";
	    this.time = time;
	    this.status = status;
	    this.latitude = latitude;
	    this.longitude = longitude;
	    this.speed = speed;
	    this.course = course;
	    this.date = date;
	    this.magVariation = magVariation;
	}

	/**
	 * NaN marks values as not yet known. parseGPRMC stores 0 for fields that are empty or fail to
	 * parse, but a latitude or longitude that is not a number drops the whole sentence.
	 */
	public GPRMCData() {
		sentence = "";
	    time = "";
	    status = "";
	    latitude = Double.NaN;
	    longitude = Double.NaN;
	    speed = Double.NaN;
	    course = Double.NaN;
	    date = "";
	    magVariation = Double.NaN;
	}

	/**
	 * Replays the other object's sentence, so this object's listener is told again as in
	 * GPGGAData, then copies the fields, which the replay alone misses in fast mode or for values
	 * set without a sentence.
	 */
	public void copyFrom(GPRMCData gprmcData) {
		parseGPRMC(gprmcData.getSentence());
		time = gprmcData.getTime();
		status = gprmcData.getStatus();
		latitude = gprmcData.getLatitude();
		longitude = gprmcData.getLongitude();
		speed = gprmcData.getSpeed();
		course = gprmcData.getCourse();
		date = gprmcData.getDate();
		magVariation = gprmcData.getMagVariation();
	}

	public void setCoordinateListener(CoordinateListener coordinateListener) {
		this.coordinateListener = coordinateListener;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public double getCourse() {
		return course;
	}

	public void setCourse(double course) {
		this.course = course;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public double getMagVariation() {
		return magVariation;
	}

	public void setMagVariation(double magVariation) {
		this.magVariation = magVariation;
	}

	//           $GPRMC,134214.0,A,6326.1492,N,01021.8508,E,   1.6,  12.2, 100711,  2.7,W,A*00
	// sentence : 1       1      2 3         4 5          6 7     8   9      10  11  12
	// value nr:  0       1      2 3         4 5          6 7     8   9      10  11  12
	// 0,050232.0,A,6326.1492,N,01021.8508,E,0.58,42.2,100711,3.1,E,D*2C
	// 0,1       2,3        ,4,5         ,6,7   ,8   ,9     , 10 ,11,12
	// 0,UTC time,status(A=valid),lat , NS ,lon, EW ,speed, track,
	// 0,UTC time,status(A=valid),lat , NS ,lon, EW ,speed, track, date(ddmmyy)mag,mag var dir(EW),mode
	// UTC time = Fix taken at 05:02:32 UTC, 
	// Status A=active or V=void, 
	// Latitude = 63 deg 26.1492 min North, 
	// Longitude = 10 deg 21.8508 min East, 
	// Speed over the ground = 0.58 knots, 
	// Track angle in degrees = 42.2 in degrees,
	// Date = 10-07-11
	// Magnetic variation = 3.1 degrees East
	// mode indicator
	// checksum
	// <CR> <LF>
	public void  parseGPRMC(String sentence) {
		if(sentence == null) return;
		String[] words = StringUtil.split(sentence, ",");
		// Stored before the length check, so copyFrom replays even a rejected sentence.
		this.sentence = sentence;
		// 12 fields are needed, because indices up to 11 are read without a guard.
		if(words.length <= 11) {
			Debugger.log("Wrong GPRMC");
			Debugger.log("Could not parse: " + StringUtil.arraytoString(words));
			return;
		}

		double lat = 0;
		double lon = 0;
		// All four position fields must be present. Otherwise the listener gets no coordinates,
		// and 0 is stored for latitude and longitude. A latitude or longitude that is not a number
		// drops the sentence.
		if(words[3].length() > 0 && words[4].length() > 0 && words[5].length() > 0 && words[6].length() > 0) {
			try {
				lat = Double.parseDouble(words[3]);
				lon = Double.parseDouble(words[5]);
			}
			catch(Exception e) {
				Debugger.log("parseGPRMC: " + e.toString());
				Debugger.log("Could not parse: " + StringUtil.arraytoString(words));
				return;
			}
			// ddmm.mmmm to decimal degrees. Example: 6326.1492 gives 63 + 26.1492/60 = 63.4358.
			lat = Math.floor(lat/100.0D) + (lat % 100d)/60D;
			lon = Math.floor(lon/100.0D) + (lon % 100d)/60D;
			if(words[4].compareTo("S") == 0) lat = 0-lat;
			if(words[6].compareTo("W") == 0) lon = 0-lon;
			if(coordinateListener != null) {
				coordinateListener.setCoordinates(lat, lon);
			}
		}
		
		double speed  = 0;
		if(words[7].length() > 0) {
			
			Debugger.log("Sentence: " + sentence);
			Debugger.log("Speed kn: " + words[7]);

			try {
				// 1 knot is 1.852 km/h. Example: 0.58 kn gives 1.074 km/h.
				speed = Double.parseDouble(words[7])*1.852;
			}
			catch(Exception e) {
				speed = 0;
			}
			
			Debugger.log("Speed km: " + speed);

			// The listener gets speed only when the field is non-empty. An empty field still
			// stores 0 below.
			if(coordinateListener != null) coordinateListener.setSpeed(speed);

		}
		
	    // Skip some information if we must parse data fast
		if(coordinateListener != null && coordinateListener.isFastMode()) {
		}
		else {
			// Skipped in fast mode. Time, status, course, date and magnetic variation then keep
			// their previous values.
			double course = 0;
			if(words[8].length() > 0) {
				try {
					course = Double.parseDouble(words[8]);
			    }
			    catch(Exception e) {
			    	course = 0;
			    }
		    }
			double magVar = 0;
			if(words[10].length() > 0) {
				try {
					magVar = Double.parseDouble(words[10]);
			    }
			    catch(Exception e) {
			    	magVar = 0;
			    }
		    }
			// West variation is stored as negative.
			if(words[11].compareTo("W") == 0) magVar = 0-magVar;

			setTime(words[1]);
			setStatus(words[2]);
			setCourse(course);
			setDate(words[9]);
			setMagVariation(magVar);
		}
		
		// Stored even in fast mode. These are the values also sent to the listener.
		setLatitude(lat);
		setLongitude(lon);
		setSpeed(speed);
	}

	public void setSentence(String sentence) {
		this.sentence = sentence;
	}

	public String getSentence() {
		return sentence;
	}
}
