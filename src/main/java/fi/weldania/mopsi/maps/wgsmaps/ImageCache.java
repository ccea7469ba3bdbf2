package fi.weldania.mopsi.maps.wgsmaps;

import fi.weldania.mopsi.util.ComparableVector;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * This class implements hierarchical caching for images. The images are stored
 * to the cache according to their geographic center and the zoom level.
 * 
 * 
 */

class ImageCache {

	/**
	 * A basic cache storing the pictures and corresponding information.
	 */
	private Cache theCache;

	/**
	 * The initial capacity of each level.
	 */
	private static final int INITIAL_LAT_CAPACITY = 5;
	private static final int INITIAL_LON_CAPACITY = 5;
	private static final int INITIAL_ZOOM_CAPACITY = 5;

	/**
	 * The default limit is 10 images. cutCacheSize only lowers it and nothing raises it.
	 */
	private int cacheSize = 10;

	/**
	 * A Vector containing information of the recent cache operations,
	 * one element per cached image. The newest has the highest index.
	 */
	private Vector viewingHistory;
	private int size;

	/**
	 * Constructs a new ImageCache
	 */
	public ImageCache() {
		// The tree has three levels, zoom -> latitude -> longitude -> Image, all keyed by double.
		// Zoom ints are widened to double.
		theCache = new Cache(INITIAL_ZOOM_CAPACITY);
		// Each history entry holds [latitude, longitude, zoom]. The oldest entry is at index 0,
		// and eviction always takes that one.
		viewingHistory = new Vector(15);
		size = 0;
	}

	/**
	 * Removes all images from the cache. After the cache is cleared, recently
	 * used pictures should be re-added to the cache.
	 */
	public void reset() {
		theCache.clear();
		viewingHistory.removeAllElements();
		size = 0;
	}

	/**
	 * Returns an image in a particular viewpoint.
	 * 
	 * @param latitude
	 *            <double> Latitude of the viewpoint
	 * @param longitude
	 *            <double> Longitude of the viewpoint
	 * @param zoom
	 *            int Zoom level of the viewpoint
	 */
	public Image getImage(double latitude, double longitude, int zoom) {
		Image image = null;
		try {
			// A missing level at any depth throws NullPointerException, which is caught so the
			// method returns null.
			image = (Image) ((Cache) ((Cache) theCache.get(zoom)).get(latitude))
					.get(longitude);
		} catch (NullPointerException e) {
			// If a null pointer is catched, no image is found for the specified
			// request - so this method will return null.
		}

		// updating the viewing history, if an image is found from the cache
		if (image != null) {
			ComparableVector v = new ComparableVector(3);
			v.addElement(new Double(latitude));
			v.addElement(new Double(longitude));
			v.addElement(new Integer(zoom));
			// removeElement finds the entry by equals. Removing and then re-appending moves this
			// key to the newest end.
			viewingHistory.removeElement(v);
			viewingHistory.addElement(v);
		}
		return image;
	}
	
	 /**
	 * Adds an image to the cache, storing it according to the defined
	 * parameters. If a picture is already found from the defined viewpoint, it
	 * is kept and an error is sent to application logs for further
	 * investigation. This should not occur in normal use.
	 * 
	 * @param image
	 *            The Image to be added to the cache
	 * @param latitude
	 *            <double> Latitude of the image center
	 * @param longitude
	 *            <double> Longitude of the image center
	 * @param zoom
	 *            <int> Zoom level of the image
	 */
	synchronized void addImage(Image image, double latitude, double longitude,
			int zoom) {
		try {
			// When the limit is reached, the oldest entry is evicted first. remove decrements size
			// and drops history index 0.
			if (size == cacheSize) {
				// Removing the non-used image which has been in the cache
				// longest.
				Vector vec = (Vector) viewingHistory.elementAt(0);
				Debugger
						.log(new StringBuffer("cache size exceeded, removing: ")
								.append(vec.elementAt(0)).append(" ").append(
										vec.elementAt(1)).append(" ").append(
										vec.elementAt(2)).toString());
				remove((Double) vec.elementAt(0), (Double) vec.elementAt(1),
						(Integer) vec.elementAt(2));
			}
			size++;
			// putting the new element to the history vector
			ComparableVector v = new ComparableVector(3);
			v.addElement(new Double(latitude));
			v.addElement(new Double(longitude));
			v.addElement(new Integer(zoom));
			viewingHistory.addElement(v);

			Cache zooms = ((Cache) theCache.get(zoom));
			if (zooms == null) {
				// creating a new level of latitudes if needed.
				Cache newZooms = new Cache(INITIAL_ZOOM_CAPACITY);
				// Levels are created lazily. remove prunes them again once they are empty.
				theCache.insert(newZooms, zoom);
				zooms = newZooms;
			}
			Cache lats = ((Cache) zooms.get(latitude));
			if (lats == null) {
				// creating a new level of longitudes if needed.
				Cache newLats = new Cache(INITIAL_LAT_CAPACITY);
				zooms.insert(newLats, latitude);
				lats = newLats;
			}
			Image img = (Image) lats.get(longitude);
			// An existing image at the same viewpoint is only reported.
			if (img != null) {
				Debugger
						.logError("An attempt to add a picture indetical to an existing one - should not happen");
			} else {
				lats.insert(image, longitude);

			}
		} catch (Exception e) {
			// This exception should never happen. If it does, some major error
			// has occurred.
			ExceptionHandler.handleException(e, "addImage");
		}
	}

	/**
	 * Removes an image from the cache according to the provided viewing point.
	 * 
	 * @param latitude
	 *            <double> Latitude of the image center
	 * @param longitude
	 *            <double> Longitude of the image center
	 * @param zoom
	 *            <int> Zoom level of the image
	 */
	private synchronized void remove(double latitude, double longitude, int zoom) {
		Debugger.log(new StringBuffer("removing: ").append(latitude).append(" ")
				.append(longitude).append(" ").append(zoom).toString());
		try {
			Cache lats = ((Cache) ((Cache) theCache.get(zoom)).get(latitude));
			lats.remove(longitude);
			// if the deleted element had no brothers, i.e. was the only element
			// in its level 3 hashtable
			// removing the level 3 table.
			if (lats.getSize() == 0) {
				Cache zooms = ((Cache) theCache.get(zoom));
				zooms.remove(latitude);

				// If the deleted element had no brothers, i.e. was the only
				// element in its level 2 hashtable
				// removing the level 2 table.
				if (zooms.getSize() == 0) {
					theCache.remove(zoom);
				}
			}
		} catch (NullPointerException npe) {
			// This exception should not happen.
			ExceptionHandler.handleException(npe,
					"An attempt to delete a non-existing image - should not happen");
		}
		// remove image from history
		// - as this metod is called succesfully, it is always the element at
		// index 0
		// that has to be removed.
		size--;
		Debugger.log(new StringBuffer(
				"I delete element at 0 in the history, which is: ").append(
				viewingHistory.elementAt(0).toString()).toString());
		// This always removes history index 0, so callers must pass the key stored at index 0.
		viewingHistory.removeElementAt(0);

	}

	/**
	 * Resets the maximum size of the cache as the provided current number
	 * minus one. This method should be called if the system throws an
	 * OutOfMemory exception. The exception should be caught by the called of
	 * this method.
	 */
	public synchronized void cutCacheSize() {
		Debugger.log(new StringBuffer("Cutting cache size to ").append(
				size - 1).toString());
		Debugger.log(new StringBuffer("Cutting cache size to ")
				.append(size - 1).toString());
		if (size > 1) {

			// Example: with 8 images the limit becomes 7. The loop runs while history >= 7, so it
			// evicts until 6 remain. A size of 0 or 1 changes nothing.
			cacheSize = size - 1;
			while (viewingHistory.size() >= cacheSize) {
				Debugger.log(new StringBuffer(
						String.valueOf(viewingHistory.size())).append(">=")
						.append(cacheSize).toString());
				Vector vec = (Vector) viewingHistory.elementAt(0);
				Debugger.log(new StringBuffer("cutCacheSize, removing: ")
						.append(vec.elementAt(0)).append(" ").append(
								vec.elementAt(1)).append(" ").append(
								vec.elementAt(2)).toString());
				remove((Double) vec.elementAt(0), (Double) vec.elementAt(1),
						(Integer) vec.elementAt(2));
			}

			// This asks the VM to reclaim the evicted images right away.
			System.gc();
		}
	}

	/**
	 * Gets the maximum size of the cache, i.e. the maximum number of elements
	 * that can be stored into the cache.
	 * 
	 * @return The maximum size of the cache (number of images)
	 */
	public int getCacheSize() {
		return cacheSize;
	}
}
