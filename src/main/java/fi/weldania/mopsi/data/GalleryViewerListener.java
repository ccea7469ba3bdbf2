package fi.weldania.mopsi.data;

/**
 * ImageGallery calls this after every batch of gallery info, not only the first one.
 */
public interface GalleryViewerListener {

	/**
	 * This method should be called when photogallery is cosnstructed or loaded
	 * successfully.
	 * 
	 */

	public void galleryLoaded();
}
