package fi.weldania.mopsi.data;

import fi.weldania.mopsi.connection.threads.LoadImageGalleryThread;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.ThreadPool;

import java.util.Vector;

/**
 * ImageGallery class maintains a gallery of image information;
 *
 */
public class ImageGallery implements GalleryInfoListener {

	//cache size and predefined status for gallery object
	private static final int IMAGE_CACHE_SIZE = 6;
	/**
	 * IDLE lets a new load start. BUSY_LOADING blocks further buffering until galleryInfoReceived
	 * sets IDLE again. INITIALIZING blocks a second first load while gallery is still null.
	 */
	private static final int BUSY_LOADING = 0;
	private static final int IDLE = 1;
	private static final int INITIALIZING = 3;

	/**
	 * gallery holds a window of ServerImageInfo. Element i is picture position startIndex + i, for
	 * positions startIndex..endIndex inclusive. Both bounds are -1 before the first load.
	 */
	private Vector gallery = null;
	private int totalPics = 0;
	private int startIndex = -1;
	private int endIndex = -1;
	private int currentPosition = 0;
	private long userId = 0;
	private int status = IDLE;
	private String type;
	private GalleryViewerListener listener;
	
	public ImageGallery() {
		this.type = "photo";
	}
	
	public ImageGallery( String type ) {
		this.type = type;
	}

	/**
	 * Loads the images from the server based on startid and endid
	 * @param startid
	 * @param endid
	 */
	public void loadPhotos( int startid, int endid ){
		if (gallery == null) {
			if (status != IDLE)
				return;
			status = INITIALIZING;
		}
		// Nothing is requested until both userId and totalPics are set. The end is clamped to the
		// last picture: with totalPics 2, a request for 0..2 becomes 0..1.
		if (userId != 0 && totalPics > 0) {
			if(startid >= 0 && endid >=0 && startid <=endid) {
				if (endid >= totalPics)
					endid = totalPics - 1;
				LoadImageGalleryThread task = 
					new LoadImageGalleryThread(
						userId, startid, endid, this, this.type);
				ThreadPool.getInstance().addTask(task);
			}
		}
	}

	/**
	 * Preloads photos ranging from the first one to the third one 
	 * for the first time
	 */
	private void preloadPhotos() {
		// The first load fetches positions 0..2.
		if (gallery == null && totalPics > 0) {
			currentPosition = 0;
			startIndex = 0;
			endIndex = 2;
			loadPhotos(startIndex, endIndex);
		}
	}

	/**
	 * Buffers the photos before and after the current node
	 */
	private void bufferPhotos(boolean isForward) {
		if (gallery == null)
			return;
		Debugger.log("curPos=" + currentPosition +   
				",leftId=" + startIndex + ", rightId="
				+ endIndex + ", gallerysize=" + gallery.size());
		if (isForward) {
			// isForward true loads positions before startIndex; false loads positions after
			// endIndex. Example: startIndex 4, currentPosition 4 loads 2..3.
			if (startIndex == 0 || status != IDLE)
				return;
			status = BUSY_LOADING;
			if (startIndex == 1)
				loadPhotos(0, (startIndex - 1));
			else if (startIndex > 1) {
				if (currentPosition < (startIndex - 2))
					loadPhotos(Math.max(currentPosition - 1, 0), (startIndex - 1));
				else
					loadPhotos((startIndex - 2), (startIndex - 1));
			}

		} else {
			if (endIndex == totalPics - 1 || status != IDLE)
				return;
			status = BUSY_LOADING;
			if (endIndex == totalPics - 2 || currentPosition == totalPics -2)
				loadPhotos((endIndex + 1), (totalPics - 1));
			else if (endIndex < totalPics - 2) {
				if (currentPosition > endIndex + 2)
					loadPhotos((endIndex + 1), (currentPosition + 1));
				else
					loadPhotos((endIndex + 1), (endIndex + 2));

			}
		}
	}

	/**
	 * Reloads the photo gallery if more images have come
	 * @see fi.weldania.mopsi.data.GalleryInfoListener#galleryInfoReceived
	 */
	public synchronized void galleryInfoReceived(Vector photoGallery,
			int photoStartId, int photoEndId) {
		// A response to a load begun before a reset is dropped: only a first load waits while
		// gallery is null.
		if (gallery == null && status != INITIALIZING)
			return;
		// status returns to IDLE on every other response, so the next buffering call may start.
		status = IDLE;
		Debugger.log("Received: ");
		for(int i = 0; i < photoGallery.size(); i++)
			Debugger.log(i + ": " + photoGallery.elementAt(i));
		if (gallery != null) {
			if (photoGallery.size() > 0) {				
				// A batch is prepended only if it reaches startIndex - 1. Inserting at index 0
				// from the highest id downward keeps the window ascending. Example: startIndex 3
				// with incoming 1..2 inserts 2 then 1, and startIndex becomes 1.
				if (photoStartId < startIndex && photoEndId >= (startIndex - 1)) {
					try{
						for (int i = startIndex - 1; i >= photoStartId; i--) {						
							gallery.insertElementAt(photoGallery
									.elementAt(i - photoStartId), 0);
							startIndex--;
						}
						Debugger.log("startIndex " + startIndex +
								" photoStartId " + photoStartId);
						startIndex = photoStartId;				
						// The opposite end is trimmed until fewer than IMAGE_CACHE_SIZE entries
						// remain, so at most 5 are kept.
						while (gallery.size() >= IMAGE_CACHE_SIZE) {						
							gallery.removeElement(gallery.lastElement());					
							endIndex--;
						}
					}catch(Exception e) {ExceptionHandler.handleException(
							e, "galleryInfoReceived at start");}
				}
				if (photoEndId > endIndex && photoStartId <= (endIndex + 1)) {
					try{
						for (int i = endIndex + 1; i <= photoEndId; i++) {
							
							gallery.addElement(photoGallery.elementAt(i - photoStartId));
							
							endIndex++;
						}
						Debugger.log("endIndex " + endIndex + 
								" photoEndId " + photoEndId);
						endIndex = photoEndId;
						while (gallery.size() >= IMAGE_CACHE_SIZE) {
							gallery.removeElement(gallery.elementAt(0));
							startIndex++;
						}	
					}catch(Exception e) {ExceptionHandler.handleException(
							e, "galleryInfoReceived at end");}
				}
			}
			Debugger.log("Current gallery: ");
			for(int i = 0; i < gallery.size(); i++)
				Debugger.log(i + ": " + gallery.elementAt(i));
			Debugger.log("galleryInfoReceived: curPos=" + currentPosition 
					+ ", leftId=" + startIndex
					+ ", rightId=" + endIndex);
		} else {
			// The first response is adopted as the window unchanged.
			gallery = photoGallery;
			startIndex = photoStartId;
			endIndex = photoEndId;
		}
		// The listener is notified on every response kept, even an empty one.
		if(this.listener != null)
			this.listener.galleryLoaded();
	}

	/**
	 * Moves to the next photo.
	 * @return the next photo info, or null if it is not loaded yet
	 */
	public synchronized ServerImageInfo nextPhoto() {
		ServerImageInfo imageInfo = null;
		if (gallery == null) {
			preloadPhotos();
			return null;
		}
		// The position is not clamped to totalPics. Outside the loaded window this returns null,
		// and it starts buffering once within one of endIndex.
		currentPosition++;
		if (currentPosition >= startIndex && currentPosition <= endIndex)			
			imageInfo = (ServerImageInfo) gallery.elementAt(currentPosition - startIndex);
		Debugger.log("nextPhoto: curPos=" + currentPosition + ", leftId=" 
				+ startIndex + ", rightId=" + endIndex);
		if (currentPosition >= (endIndex - 1))
			bufferPhotos(false);
		return imageInfo;
	}

	/**
	 * Moves to the previous photo.
	 * @return the previous photo info, or null if it is not loaded yet
	 */
	public synchronized ServerImageInfo previousPhoto() {
		if (gallery == null) {
			preloadPhotos();
			return null;
		}
		ServerImageInfo imageInfo = null;
		currentPosition--;
		if (currentPosition < 0)
			currentPosition = 0;
		if (currentPosition >= startIndex && currentPosition <= endIndex)			
			imageInfo = (ServerImageInfo) gallery.elementAt(currentPosition - startIndex);
		Debugger.log("nextPhoto: curPos=" + currentPosition + ", leftId=" 
				+ startIndex + ", rightId=" + endIndex);
		// Buffering backward starts within one of startIndex, except at position 0, where nothing
		// precedes.
		if (currentPosition != 0 && currentPosition <= (startIndex + 1))
			bufferPhotos(true);
		return imageInfo;
	}

	/**
	 * @return the listener
	 */
	public GalleryViewerListener getListener() {
		return listener;
	}

	/**
	 * @param listener the listener to set
	 */
	public void setListener(GalleryViewerListener listener) {
		this.listener = listener;
	}

	/**
	 * Resets the gallery object
	 */
	public synchronized void reset() {
		// userId, totalPics, type and listener survive a reset.
		if (gallery != null) {
			gallery.removeAllElements();
			gallery = null;
		}
		status = IDLE;
		startIndex = -1;
		endIndex = -1;
		currentPosition = 0;
	}

	/**
	 * @return the userId
	 */
	public long getUserId() {
		return userId;
	}
	/**
	 * @param userId the userId to set
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}
	/**
	 * @return the totalPics
	 */
	public int getPicCount() {
		return totalPics;
	}
	/**
	 * @param totalPics the totalPics to set
	 */
	public void setPicCount(int totalPics) {
		this.totalPics = totalPics;
	}
	
	public synchronized ServerImageInfo getCurrentPhoto() {
		// Outside the loaded window this returns null and starts loads toward the current
		// position.
		int index = currentPosition - startIndex;
		if (gallery != null && currentPosition <= endIndex 
				&& currentPosition >= startIndex) {
			if (index < gallery.size())
				return (ServerImageInfo)gallery.elementAt(currentPosition - startIndex);
		}
		else {
			if (currentPosition < startIndex) 
				bufferPhotos(true);
			if (currentPosition > endIndex)
				bufferPhotos(false);			
		}
		return null;
	}

	public boolean isAtStart() {
		if(gallery != null && currentPosition == 0)
			return true;
		return false;
	}
	
	public boolean isAtEnd() {
		// Before the first load both isAtStart and isAtEnd return false.
		if(gallery != null && currentPosition == totalPics - 1)
			return true;
		return false;
	}
	
	public int getIndex() {
		if (gallery == null)
			return -1;
		return currentPosition;
	}
	
}
