package fi.weldania.mopsi.gps;

/**
 * One satellite in view, as a GSV sentence describes it.
 */
public class GpsSatellite {

	private final int number;
	private final int snr;
	private final int elevation;
	private final int azimuth;

	/**
	 * @param number    satellite PRN number
	 * @param snr       signal to noise ratio in dB, 0 when not tracked
	 * @param elevation elevation in degrees, 0-90
	 * @param azimuth   azimuth in degrees from true north, 0-359
	 */
	public GpsSatellite(int number, int snr, int elevation, int azimuth) {
		this.number = number;
		this.snr = snr;
		this.elevation = elevation;
		this.azimuth = azimuth;
	}

	public int getNumber() {
		return number;
	}

	public int getSnr() {
		return snr;
	}

	public int getElevation() {
		return elevation;
	}

	public int getAzimuth() {
		return azimuth;
	}
}
