/*
 * Collects the satellites-in-view report that arrives as a cycle of GSV sentences. parseGPGSV
 * reads the cycle length, the sentence's position in the cycle and the declared satellite count.
 * It keeps the first four sentences by position and clears the satellite list at position 1.
 * Satellite entries are parsed only when isParseSatellites allows, and getSatellitesSize uses the
 * same test to choose between the parsed list and the declared count. copyFrom rebuilds the list
 * by replaying another object's stored sentences.
 */
package fi.weldania.mopsi.gps;

import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.StringUtil;

import java.util.Vector;

public class GPGSVData {
	private Vector satellites;
	private short sentenceNumber;
	private short satelliteNumber;
	
	private CoordinateListener coordinateListener;
	private boolean parseSatellites;
	private String[] sentences; 

	public GPGSVData() {
		satellites = new Vector(16);
		parseSatellites = false;
		// -1 until the first parse, so copyFrom from a never-parsed object replays nothing.
		sentenceNumber = -1;
		// Holds each sentence of a cycle at index cyclePos-1. A position outside 1 to 4 is not kept.
		sentences = new String[4];
	}

	/**
	 * Replays the first getSentenceNumber stored sentences of the other object, at most the 4 kept.
	 * This object's satellite list is rebuilt from them.
	 */
	public void copyFrom(GPGSVData gpgsvData) {
		// Clearing first keeps old satellites out even if the first replayed sentence is not at
		// position 1; whether entries are rebuilt depends on this object's isParseSatellites.
		satellites.removeAllElements();
		for(int i = 0; i < gpgsvData.getSentenceNumber() && i < sentences.length; i++) {
			parseGPGSV(gpgsvData.getSentences()[i]);
		}
	}

	public void setCoordinateListener(CoordinateListener coordinateListener) {
		this.coordinateListener = coordinateListener;
	}

	public Vector getSatellites() {
		if(satellites == null) satellites = new Vector();
		return satellites;
	}

	/**
	 * Copies the elements into the existing vector instead of keeping the caller's vector; the
	 * satellite objects themselves are shared.
	 */
	public void setSatellites(Vector satellites) {
		this.satellites.removeAllElements();
		for (int i = 0; i < satellites.size(); i++) {
			this.satellites.addElement(satellites.elementAt(i)); 
		}
	}

	public short getSentenceNumber() {
		return sentenceNumber;
	}

	public void setSentenceNumber(short number) {
		sentenceNumber = number;
	}
	
	//                     $GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*75
    //						$GPGSV,3,1,11,03,03,111,00,04,15,270,00,06,01,010,00,13,06,292,00*74
	//						$GPGSV,3,3,11,03,03,111,00,04,15,270,00,06,01,010,00,13,06,292,00,08,08,333,00,22,26,037,00,23,20,237,00,24,22,115,00,27,03,092,00*79
	//                         1       2 3  4  5  6  7  8  9  10 11  12 13 14 15 16 17 18 19
	// skyview, sat id, elevation, azimuth, +/- snr
	public void parseGPGSV(String sentence) {
		if(sentence == null) return;
		String [] words = StringUtil.split(sentence, ",");
		// Satellite groups start at index 4, so fewer than 8 fields means not even one full group.
		if(words.length <= 7) {
			Debugger.log("Wrong GPGSV");
			Debugger.log("Could not parse: " + StringUtil.arraytoString(words));
			return;
		}
		
		// The checksum is cut from the last field so the final SNR parses, e.g. "45*75" becomes
		// "45".
		String[] fieldAndChecksum = StringUtil.split(words[words.length - 1],"*");
		words[words.length - 1] = fieldAndChecksum[0];

		short sentenceNr = 0;
		if(words[1].length() > 0) {
			try {
				// Field 1 is the number of sentences in the cycle, stored as sentenceNumber; field
				// 2 is this sentence's position.
				sentenceNr = Short.parseShort(words[1]);
			}
			catch(Exception e) {
				sentenceNr = 0;
			}
		}
		setSentenceNumber(sentenceNr);
		short cyclePos = 0;
		if(words[2].length() > 0) {
			try {
				cyclePos = Short.parseShort(words[2]);
			}
			catch(Exception e) {
				cyclePos = 0;
			}
		}
		
		// Only position 1 clears the list, so the satellites from all sentences of one cycle
		// accumulate.
		if(cyclePos == 1) {
			getSatellites().removeAllElements();
		}
		// A position of 0 from an empty or bad field, or a position above 4, is not stored, so
		// copyFrom cannot replay it.
		if(cyclePos >= 1 && cyclePos <= sentences.length) {
			sentences[cyclePos-1] = sentence;
		}
		
		short satNr = 0;
		if(words[3].length() > 0) {
			try {
				satNr = Short.parseShort(words[3]);
			}
			catch(Exception e) {
				satNr = 0;
			}
		}
		setSatelliteNumber(satNr);

		// Without satellite parsing, only the three header fields are updated.
		if(isParseSatellites() == false) return;
		int index = 4;
		short satelliteNumber = -1;
		short elevation = -1;
		short azimuth = -1;
		short satelliteSnr = -1;
		// Reads four-field groups while a whole group remains; the first example has 20 fields, so
		// groups start at 4, 8, 12 and 16, and the next start, 20, ends the loop.
		while(index + 3 < words.length) {
			try {
				if(words[index].length() > 0) {
					satelliteNumber = Short.parseShort(words[index]);
				}
				else {
					satelliteNumber = -1;
				}
			}
			catch(Exception e) {
				satelliteNumber = -1;
				Debugger.log("parseGPGSV: " + e.toString());
				Debugger.log("Could not parse: " + StringUtil.arraytoString(words) + " index = " + index);
			} 
			index++;
			try {
				if(words[index].length() > 0) {
					elevation = Short.parseShort(words[index]);
				}
				else {
					elevation = 0;
				}
			}
			catch(Exception e) {
				elevation = 0;
			} 
			index++;
			try {
				if(words[index].length() > 0) {
					azimuth = Short.parseShort(words[index]);
				}
				else {
					azimuth = 0;
				}
			}
			catch(Exception e) {
				azimuth = 0;
			} 
			index++;
			try {
				if(words[index].length() > 0) {
					satelliteSnr = Short.parseShort(words[index]);
				}
				else {
					satelliteSnr = 0;
				}
			}
			catch(Exception e) {
				satelliteSnr = 0;
			} 
			index++;
			// A group whose id is empty or not a number is dropped, while an empty elevation,
			// azimuth or SNR is stored as 0.
			if(satelliteNumber != -1) {
			    GpsSatellite sat = new GpsSatellite(satelliteNumber, satelliteSnr, elevation, azimuth);
			    getSatellites().addElement(sat);
			}
		}
	}

	public String[] getSentences() {
		return sentences;
	}

	/**
	 * Builds a new four-element vector that holds null for positions not yet received.
	 */
	public Vector getSentencesVector() {
		Vector vSentences = new Vector();
		for(int i = 0; i < sentences.length; i++) {
			vSentences.addElement(sentences[i]);
		}
		return vSentences;
	}

	public void setSatelliteNumber(short satelliteNumber) {
		this.satelliteNumber = satelliteNumber;
	}

	public short getSatelliteNumber() {
		return satelliteNumber;
	}

	public void setParseSatellites(boolean parseSatellites) {
		this.parseSatellites = parseSatellites;
	}

	/**
	 * True when the flag is set, or when a listener exists and is not in fast mode; with no flag
	 * and no listener it is false.
	 */
	public boolean isParseSatellites() {
		if(parseSatellites == false &&
				(coordinateListener == null ||
						coordinateListener.isFastMode() == true)) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * With parsing on, this counts the entries parsed so far, which mid-cycle can be fewer than
	 * the count declared in field 3; otherwise it returns that declared count.
	 */
	public int getSatellitesSize() {
		if(this.isParseSatellites()) {
			return satellites.size();
		}
		else {
			return satelliteNumber;
		}
	}
}
