package fi.weldania.mopsi.data;

import java.util.Vector;

/**
 * This interface provides a listener for getting info about gallery
 * 
 */
public interface GalleryInfoListener {

	 /**
     * This method handles received gallery info.
     。
     * @param gallery   list of ServerImageInfo objects obtained 
     * 					from a remote server
     * @param startid   starting id in the gallery
     * @param endid	    ending id in the gallery
     * @see ServerImageInfo
     */
  
    public void galleryInfoReceived(Vector gallery, int startid, int endid);
}
