/*
 * Callbacks for requesting a user's picture at a given resolution and for receiving a user's
 * thumbnail Image.
 */
package fi.weldania.mopsi.connection;

import javax.microedition.lcdui.Image;

public interface UserInfoListener {
    public void getUserImage(int userID, int resolution);
    public void thumbnailReceived(long userID, Image image);
}
