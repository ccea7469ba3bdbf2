package fi.weldania.mopsi.gps;

import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.StringUtil;

/**
 * One GGA fix. parseGPGGA fills the fields and forwards position, altitude and validity to the
 * listener, if one is set.
 */
public class GPGGAData {
	
	private String time;     // utc of position 
	private double latitude;   // latitude  
	private double longitude;  // longitude                                      
	private short quality;     // GPS quality indicator (0=invalid; 1=GPS fix; 2=Diff. GPS fix) 
	private short satellitesInUse; // number of satellites in use                        
	private double hdop;       // horizontal dilution of precision                   
	private double altitude;   // meters, antenna altitude re mean-sea-level        
	private double geoidHeight; // geoidal height                               
	
	private String sentence;
	
	private CoordinateListener coordinateListener;
	
	public GPGGAData(String time, double latitude, double longitude, short quality, short satellitesInUse, double hdop, double altitude, double geoidHeight) {
		sentence = "";
	    this.time = time;
	    this.latitude = latitude;
	    this.longitude = longitude;
	    this.quality = quality;
	    this.satellitesInUse = satellitesInUse;
	    this.hdop = hdop;
	    this.altitude = altitude;
	    this.geoidHeight = geoidHeight;
	}

	/**
	 * Re-parses the other object's stored raw sentence rather than copying fields, so this
	 * object's own listener is notified.
	 */
	public void copyFrom(GPGGAData gpggaData) {
		parseGPGGA(gpggaData.getSentence());
	}

	/**
	 * NaN marks position and altitude as not yet known, unlike the 0 that parseGPGGA stores for
	 * empty fields and an altitude that fails to parse.
	 */
	public GPGGAData() {
		sentence = "";
	    time = "";
	    latitude = Double.NaN;
	    longitude = Double.NaN;
	    quality = 0;
	    satellitesInUse = 0;
	    hdop = 0;
	    altitude = Double.NaN;
	    geoidHeight = Double.NaN;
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
	
	public short getQuality() {
		return quality;
	}

	public void setQuality(short quality) {
		this.quality = quality;
	}

	public short getSatellitesInUse() {
		return satellitesInUse;
	}

	public void setSatellitesInUse(short satellitesInUse) {
		this.satellitesInUse = satellitesInUse;
	}

	public double getHdop() {
		return hdop;
	}

	public void setHdop(double hdop) {
		this.hdop = hdop;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public double getGeoidHeight() {
		return geoidHeight;
	}

	public void setGeoidHeight(double geoidHeight) {
		this.geoidHeight = geoidHeight;
	}

	public void setSentence(String sentence) {
		this.sentence = sentence;
	}

	public String getSentence() {
		return sentence;
	}

	// GPGGA - Global Positioning System Fix Data

	// GPGGA, 012548.7, 6120.431, S , 02411.872, E , 2, , 0.8, 10.0, M , 20.0, M , 0, 0001     *54
	// 1      2         3        4   5          6   7   8   9    10    11   12    13 10  11   12 13
	// 0      time      lat              lon           numsv,    hmsl  ,geoid      stationid  chk
	//          valid  (ddmm.mm)        (ddmm.mm) qual      hdop
	public void parseGPGGA(String sentence) {
		// A null sentence leaves every field, including the stored sentence, unchanged.
		if(sentence == null) return;
		String[] words = StringUtil.split(sentence, ",");
		// Stored before the length check, so a rejected sentence is still what getSentence and
		// copyFrom see.
		this.sentence = sentence;
		// At least 10 fields are needed, since indices up to 9 are read outside a length guard.
		if(words.length <= 9) {
			Debugger.log("Wrong GPGGA");
			Debugger.log("Could not parse: " + StringUtil.arraytoString(words));
			return;
		}
		
		// Empty or unparsable fields end up as 0, not NaN. A latitude or longitude that is not a
		// number drops the sentence, so no listener takes it for a position.
		double lat = 0;
		double lon = 0;
		double altitude = 0;
		short quality = 0;
		short satelliteCount = 0;
		double hdop = 0;
		double geoidHeight = 0;
		
		try {
			if(words[6].length() > 0) {
				quality = Short.parseShort(words[6]);
			}
		}
		catch(Exception e) {
			Debugger.log("parseGPGGA: " + e.toString());
		} 
		try {
			if(words[2].length() > 0) {
				lat = Double.parseDouble(words[2]);
			}
		}
		catch(Exception e) {
			Debugger.log("parseGPGGA: " + e.toString());
			return;
		}
		try {
			if(words[4].length() > 0) {
				lon = Double.parseDouble(words[4]);
			}
		}
		catch(Exception e)
		{
			Debugger.log("parseGPGGA: " + e.toString());
			return;
		}
		try {
			// Altitude is read only when the quality field is above 0; otherwise 0 is stored.
			if(quality > 0) {
				if(words[9].length() > 0) {
					altitude = Double.parseDouble(words[9]);
				}
			}
		}
		catch(Exception e) {
			Debugger.log("parseGPGGA: " + e.toString());
		}
	
		// Skip some information if we must parse data fast
		if(coordinateListener != null && coordinateListener.isFastMode()) {
		}
		else {
			// Not reached in fast mode. Time, quality, satellite count, HDOP and geoid height then
			// keep their previous values.
			try {
				if(words[7].length() > 0) {
					satelliteCount = Short.parseShort(words[7]);
				}
			}
			catch(Exception e) {
				Debugger.log("parseGPGGA: " + e.toString());
			}
			try {
				if(words[8].length() > 0) {
					hdop = Double.parseDouble(words[8]);
				}
			}
			catch(Exception e) {
				Debugger.log("parseGPGGA: " + e.toString());
			}
			try {
				if(words[11].length() > 0) {
					geoidHeight = Double.parseDouble(words[11]);
				}
			}
			catch(Exception e) {
				Debugger.log("parseGPGGA: " + e.toString());
				Debugger.log("Could not parse: " + StringUtil.arraytoString(words));
			}

			setTime(words[1]);         // utc of position
			setQuality(quality);      // GPS quality indicator (0=invalid; 1=GPS fix; 2=Diff. GPS fix)
			setSatellitesInUse(satelliteCount);  // number of satellites in use
			setHdop(hdop);            // horizontal dilution of precision
			setGeoidHeight(geoidHeight); // geoidal height
		}
		
		boolean valid = true;
		// Validity follows only the first character of the quality field. '0' or an empty field
		// means no fix.
		if(words[6].length() == 0 || words[6].charAt(0) == '0') {
			valid = false;
		}
		else {
			valid = true;
		}
		// Converts ddmm.mmm to decimal degrees. Example: 6120.431 gives 61 + 20.431/60 = 61.3405.
		lat= Math.floor(lat/100.0D) + (lat % 100.0D)/60.0D;
		lon = Math.floor(lon/100.0D) + (lon % 100.0D)/60.0D;
		// Only an exact "S" or "W" negates. Any other hemisphere text leaves the value positive.
		if(words[3].compareTo("S") == 0) lat = 0 - lat;
		if(words[5].compareTo("W") == 0) lon = 0 - lon;
		try {
			// The listener is called before this object's fields are set. If it throws, latitude,
			// longitude and altitude keep their old values.
			if(coordinateListener != null) {
				coordinateListener.setCoordinates(lat, lon);
				coordinateListener.setAltitude(altitude);
				coordinateListener.setValid(valid);
			}
						    
			setLatitude(lat);          // latitude
			setLongitude(lon);         // longitude
			setAltitude(altitude);      // meters, antenna altitude re mean-sea-level
		}
		catch(Exception e) {
			Debugger.log("parseGPGGA: " + e.toString());
			Debugger.log("Could not parse: " + StringUtil.arraytoString(words));
		}
	}
}
