package fi.weldania.mopsi.data;

import fi.weldania.mopsi.coordinates.PositionPacket;

/**
 * This class represents one bus stop: its name, its WGS-84 position and the colour that names
 * its icon on the map ("bus_start", "bus" or "bus_end").
 */
public class BusStop {
	/**
	 * canonical name of the bus stop; empty, not null, for a stop not yet known
	 */
	private String name = "";

	private double latitude = Double.NaN;

	private double longitude = Double.NaN;

	/**
	 * PictureCache id of the icon of this stop
	 */
	private String color = "bus";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * A new packet is built on each call, so changing it does not move this stop.
	 * @return position of the bus stop
	 */
	public PositionPacket getLocation() {
		return new PositionPacket(latitude, longitude);
	}
}
