/*
 * Holder contract for a single Image that can be set and read back.
 */
package fi.weldania.mopsi.connection;

import javax.microedition.lcdui.Image;

public interface ImageListener {
	public void setImage(Image image);
	public Image getImage();
}
