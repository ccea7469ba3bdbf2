package fi.weldania.mopsi.data;

/**
 * This interface provides a listener for getting images from one gallery
 * 
 */
public interface GalleryImageListener {

	 /**
     * This method handles received image.
     。
     * @param bytes   collection of bytes representing the image.
     */
  
    public void imageReceived(byte[] bytes);
}
