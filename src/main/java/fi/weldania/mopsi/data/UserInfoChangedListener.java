/*
 * Callbacks through which UserInfo tells a view that a user's icon, position, online status,
 * location or messages changed.
 */
package fi.weldania.mopsi.data;

import javax.microedition.lcdui.Image;

public interface UserInfoChangedListener {

    public void refreshOnUserIconReceived(Image userImage);

    public void refreshOnUserDataChanged(UserPositionInfo position);

    public void onlineStatusChanged(boolean status);

    public void loginStatusChanged();

    public void userLocationChanged();

    public void refresh();
}
