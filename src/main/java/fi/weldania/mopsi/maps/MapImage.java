package fi.weldania.mopsi.maps;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A map image of a given size, held per zoom level together with the centre it was requested
 * for and whether it is being loaded.
 */
public class MapImage {

	private final int width;
	private final int height;
	private final Hashtable images = new Hashtable();
	private final Hashtable latitudes = new Hashtable();
	private final Hashtable longitudes = new Hashtable();
	private final Hashtable loading = new Hashtable();

	/**
	 * @param width  width of the image in pixels
	 * @param height height of the image in pixels
	 */
	public MapImage(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public double getLatitude(int zoom) {
		Integer value = (Integer) latitudes.get(new Integer(zoom));
		return value == null ? 0 : value.intValue();
	}

	public void setLatitude(int latitude, int zoom) {
		latitudes.put(new Integer(zoom), new Integer(latitude));
	}

	public double getLongitude(int zoom) {
		Integer value = (Integer) longitudes.get(new Integer(zoom));
		return value == null ? 0 : value.intValue();
	}

	public void setLongitude(int longitude, int zoom) {
		longitudes.put(new Integer(zoom), new Integer(longitude));
	}

	public boolean isLoading(int zoom) {
		return loading.get(new Integer(zoom)) != null;
	}

	public void setLoading(boolean isLoading, int zoom) {
		if (isLoading) {
			loading.put(new Integer(zoom), Boolean.TRUE);
		} else {
			loading.remove(new Integer(zoom));
		}
	}

	public void setImage(Image image, int zoom) {
		images.put(new Integer(zoom), image);
	}
}
