/*
 * Holds the fix type, selection mode, dilution-of-precision values and satellite ids of a GSA
 * sentence. parseGPGSA splits the sentence on commas, and only a fix type above 1 updates these
 * fields, so otherwise the earlier values remain. In fast mode, as reported by the listener, only
 * the raw sentence is stored, and copyFrom later replays it through this object's own parse.
 */
package fi.weldania.mopsi.gps;

import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.StringUtil;

public class GPGSAData {
	private int fixtype;
	private String mode;
	private int []satellites;
	/**
	 * Each is 0 when its field was empty or not a number, so 0 means unknown rather than perfect
	 * precision.
	 */
	private float Hdop, Pdop, Vdop;

	private String sentence;
	
	private CoordinateListener coordinateListener;
	
	public GPGSAData(String mode, int fixtype, float Hdop, float Pdop, float Vdop, int[] satellites ) {
		sentence = "";
		this.Hdop = Hdop;
		this.Pdop = Pdop;
		this.Vdop = Vdop;
		this.fixtype = fixtype;
		this.mode = mode;
		this.satellites = satellites;
	}

	/**
	 * Starts with 13 zero ids and a null mode, which stay until a sentence with fix type above 1
	 * is parsed.
	 */
	public GPGSAData() {
		satellites = new int[13];
		sentence = "";
		Hdop = 0;
		Pdop = 0;
		Vdop = 0;
		fixtype = 0;
	}

	public void setCoordinateListener(CoordinateListener coordinateListener) {
		this.coordinateListener = coordinateListener;
	}

	/**
	 * Carries over only what parsing the other object's stored sentence yields, so values set
	 * through setters without a sentence are lost.
	 */
	public void copyFrom(GPGSAData gpgsaData) {
		parseGPGSA(gpgsaData.getSentence());
	}

	public void setFixtype(int fixtype) {
		this.fixtype = fixtype;
	}

	/**
	 * Empty, null or non-numeric text throws inside parseFloat and is stored as 0.
	 */
	public void setHdop(String s) {
		try {
			Hdop = Float.parseFloat(s);
		}
		catch(Exception e) {
			Hdop = 0;
		}
	}

	public void setPdop(String s) {
		try {
			Pdop = Float.parseFloat(s);
		}
		catch(Exception e) {
			Pdop = 0;
		}
	}

	public void setVdop(String s) {
		try {
			Vdop = Float.parseFloat(s);
		}
		catch(Exception e) {
			Vdop = 0;
		}
	}

	public void setHdop(float hDop) {
		Hdop = hDop;
	}

	public void setPdop(float pDop) {
		Pdop = pDop;
	}

	public void setVdop(float vDop) {
		Vdop = vDop;
	}

	public float getHdop() {
		return Hdop;
	} 

	public float getPdop() {
		return Pdop;
	}

	public float getVdop() {
		return Vdop;
	}

	public int getFixtype() {
		return fixtype;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public int []getSatellites() {
		return satellites;
	}

	public void setSatellites(int[] satellites) {
		this.satellites = satellites;
	}
	
	//                     $GPGSA,A,3,04,05,   ,09,12,   ,24,   ,   ,   ,   ,     2.5,1.3,2.1*39
	//                     1       2 3  4  5  6  7  8  9  10 11  12 13 14 15       16  17  18
	//                     0       mode fix                                         PDOP    VDOP
	public void parseGPGSA(String sentence) {
		// The sentence is stored before the fast-mode check so that copyFrom can replay it even
		// when parsing was skipped.
		if(sentence == null) return;
		this.sentence = sentence;
		
		// Skip some information if we must parse data fast
		if(coordinateListener != null && coordinateListener.isFastMode()) {
			return;
		}
		
		String[] words = StringUtil.split(sentence, ",");
		if(words.length <= 17) {
			Debugger.log("Wrong GPGSA");
			Debugger.log("Could not parse: " + StringUtil.arraytoString(words));
			return;
		}
		
		// The last field carries the checksum, e.g. "2.1*39" becomes "2.1" before VDOP is parsed.
		String[] fieldAndChecksum = StringUtil.split(words[words.length - 1],"*");
		words[words.length - 1] = fieldAndChecksum[0];

		int fixType = 0;
		try {
			if(words[2].length() > 0) {
				fixType = Short.parseShort(words[2]);
			}
		}
		catch(Exception e) {
			fixType = 0;
			Debugger.log("parseGPGSA: " + e.toString());
			Debugger.log("Could not parse: " + StringUtil.arraytoString(words));
		} 

		// In NMEA, fix type 1 means no fix, and 0 here comes from an empty or bad field, so both
		// keep the previous values.
		if(fixType > 1) {

			int svid[] = new int[13];
			// Copies the satellite ids, fields 3 to 14, into svid[0..11]. svid[12] stays 0.
			for(int i = 3; i < 15; i++) {
				if(words[i].length() > 0) {
					try {
						svid[i-3] = Short.parseShort(words[i]);
					}
					catch(Exception e) {
						Debugger.log("parseGPGSA: " + e.toString());
						Debugger.log("Could not parse: " + StringUtil.arraytoString(words) + " i = " + i);
						// A bad id is stored as 0, like an empty slot, so 0 in the array means no
						// satellite.
						svid[i-3] = 0;
					} 
				}
				else {
					svid[i-3] = 0;
				}

				setMode(words[1]);         // N Selection mode
				setFixtype(fixType);       // Fixtype
				// Fields 15 to 17 are PDOP, HDOP and VDOP in that order; the example above gives
				// 2.5, 1.3 and 2.1.
				setPdop(words[15]);
				setHdop(words[16]);
				setVdop(words[17]);
				// The svid array itself is stored, and getSatellites returns that same array, so
				// callers share it.
				setSatellites(svid);
			}
		}
	}

	public void setSentence(String sentence) {
		this.sentence = sentence;
	}

	public String getSentence() {
		return sentence;
	}
}
