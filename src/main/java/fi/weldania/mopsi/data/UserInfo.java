/*
 * Models one user in the user list: ID, name, position info, photo and route galleries, chat
 * messages, online status and icons. Changes are pushed to an optional UserInfoChangedListener.
 * The picture arrives asynchronously: getUserImage queues a GetUserThumbNailThread on ThreadPool,
 * and that thread calls thumbnailReceived. compare orders users online first, then by location age
 * bucket, then by distance from the device's GPS fix, then by name. Online status comes from the
 * static SERVER_TIME and the login time. updateAlert raises a one-shot proximity alert.
 */
package fi.weldania.mopsi.data;

import fi.weldania.mopsi.connection.UserInfoListener;
import fi.weldania.mopsi.connection.threads.AbstractMopsiThread;
import fi.weldania.mopsi.connection.threads.GetUserThumbNailThread;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.ChatMessageVector;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.ImageUtil;
import fi.weldania.mopsi.util.StringUtil;
import fi.weldania.mopsi.util.ThreadPool;

import javax.microedition.lcdui.Image;

/* This class stores all parameters related to user, including images and
 * GPS coordinates.
 */
public class UserInfo implements UserInfoListener, ICompare {

    private Image largeImage = null;
    /**
     * These are the default icons from PictureCache until thumbnailReceived replaces both with
     * ones made from the user's picture.
     */
    private Image onlineUserImage = PictureCache.get("idol");
    private Image offlineUserImage = PictureCache.get("idol_offline");
    private UserInfoChangedListener userInfoChangedListener = null;
    private MessageListener messageListener = null;
    /**
     * This is in the units of PositionPacket.getDistanceFromPosition; updateAlert multiplies that
     * distance by 1000 for display.
     */
    private final static double DISTANCE_THRESHOLD = 0.05; // 50 m
    private long userID = 0;
    private String username = " ";
    /**
     * One instance lasts for the object's lifetime: setUserPositionInfo copies into it, so
     * references from getUserPositionInfo stay current.
     */
    private UserPositionInfo userPositionInfo = new UserPositionInfo();
    private ImageGallery gallery = new ImageGallery("photo");
    private ImageGallery routegallery = new ImageGallery("route");
    private ChatMessageVector msgContainer = new ChatMessageVector();
    /**
     * Written by updateOnlineStatus and setOnline; read by compare, updateAlert and toString.
     */
    boolean isOnline = false;
    /**
     * One-shot latch for the proximity alert: it is cleared when the alert shows and set again
     * once the user stops qualifying.
     */
    private boolean alert = true;

    public void setUserInfoChangedListener(UserInfoChangedListener userInfoChanged) {
        this.userInfoChangedListener = userInfoChanged;
    }

    public UserInfo() {
        Debugger.log("UserInfo constructor");
    }

    public UserInfo(long id, String name) {
        setUserID(id);
        this.username = name;
    }

    public void getUserImage(int width, int height) {
        // Get user's image
        onlineUserImage = null;
        AbstractMopsiThread task = new GetUserThumbNailThread(this.userID, this, width, height);
        ThreadPool.getInstance().addTask(task);
    }

    public synchronized void thumbnailReceived(long userID, Image thumbnail) {
        // Drops thumbnails for another ID. Otherwise it keeps the full picture, makes a 64x64
        // online icon and a gray copy of it for offline use, and sends any failure to
        // ExceptionHandler.
        if (this.userID == userID) {
            try {
                largeImage = thumbnail;
                onlineUserImage = ImageUtil.createThumbnail(largeImage, 64, 64);
                offlineUserImage = ImageUtil.RGBtoGray(onlineUserImage);
                if (userInfoChangedListener != null) {
                    userInfoChangedListener.refreshOnUserIconReceived(onlineUserImage);
                }

            } catch (Exception e) {
                ExceptionHandler.handleException(e, "Could not get user's thumbnail picture");
            }
        }

    }

    public Image getUserOnlineImage() {
        return onlineUserImage;
    }

    public void setUserOnlineImage(Image image) {
        this.onlineUserImage = image;
        if (userInfoChangedListener != null) {
            userInfoChangedListener.refreshOnUserIconReceived(image);
        }
    }

    public synchronized Image getUserOfflineImage() {
        return offlineUserImage;
    }

    public Image getUserLargeImage() {
        return largeImage;
    }

    public void setUserPositionInfo(UserPositionInfo userPositionInfo) {
        // The listener gets the argument, not the internal copy.
        this.userPositionInfo.copyFrom(userPositionInfo);
        if (userInfoChangedListener != null) {
            userInfoChangedListener.refreshOnUserDataChanged(userPositionInfo);
        }
    }

    public UserPositionInfo getUserPositionInfo() {
        return userPositionInfo;
    }

    public long getUserID() {
        return userID;
    }

    /**
     * Both galleries get the same ID as the user.
     */
    public void setUserID(long userID) {
        this.userID = userID;
        gallery.setUserId(userID);
        routegallery.setUserId(userID);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public ChatMessageVector getMsgContainer() {
        return msgContainer;
    }

    public void setMsgContainer(ChatMessageVector msgContainer) {
        this.msgContainer = msgContainer;
    }

    /**
     * Server clock in seconds, shared by all instances and read by updateOnlineStatus.
     */
    public static long SERVER_TIME;

    /**
     * Same ID is EQUAL, and a non-UserInfo argument throws. Users with different online status put
     * the online one first. With the same status, location ages fall into buckets of 0, 1–7, 8–30,
     * 31–365 and over 365 days.
     */
    public int compare(Object item) {
        if (!(item instanceof UserInfo)) {
            throw new IllegalArgumentException();
        }

        UserInfo itemUserInfo = (UserInfo) item;
        if (this.getUserID() == itemUserInfo.getUserID()) {
            return EQUAL;
        }
        if (this.isOnline() && itemUserInfo.isOnline() || !this.isOnline() && !itemUserInfo.isOnline()) {
            long thisDays = this.getDays(this.getUserPositionInfo().getLocationTime());
            long itemDays = this.getDays(itemUserInfo.getUserPositionInfo().getLocationTime());
            // In the same bucket, the user nearer the device's GPS fix comes first, then the one
            // with the lower case-insensitive username. Example: 3 and 10 days are in different
            // buckets, so 3 < 10 gives LESS. A NaN distance fails both tests and falls through to
            // the name.
            if ((thisDays == 0 && thisDays == itemDays) || (thisDays > 0 && thisDays <= 7 && itemDays > 0 && itemDays <= 7) || (thisDays > 7 && thisDays <= 30 && itemDays > 7 && itemDays <= 30) || (thisDays > 30 && thisDays <= 365 && itemDays > 30 && itemDays <= 365) || (thisDays > 365 && itemDays > 365)) {

                // Calculate distance
                double d0 = this.getUserPositionInfo().getDistance(Controller.getInstance().getGpsController().getCurrentCoordinates());
                double d1 = itemUserInfo.getUserPositionInfo().getDistance(Controller.getInstance().getGpsController().getCurrentCoordinates());
                if (d0 < d1) {
                    return LESS;
                } else if (d0 > d1) {
                    return LARGER;
                } else {
                    if (this.getUsername().toLowerCase().compareTo(itemUserInfo.getUsername().toLowerCase()) < 0) {
                        return LESS;
                    } else if (this.getUsername().toLowerCase().compareTo(itemUserInfo.getUsername().toLowerCase()) > 0) {
                        return LARGER;
                    } else {
                        return EQUAL;
                    }

                }
            } else if (thisDays < itemDays) {
                return LESS;
            } else {
                return LARGER;
            }
        } else {
            // Online user is considered less than non-online
            if (this.isOnline() && !itemUserInfo.isOnline()) {
                return LESS;
            } else {
                return LARGER;
            }
        }
    }

    public boolean isOnline() {
        return isOnline;
    }

    public ImageGallery getGallery() {
        return gallery;
    }

    public void setGallery(ImageGallery gallery) {
        this.gallery = gallery;
    }

    public ImageGallery getRouteGallery() {
        return routegallery;
    }

    public void setRouteGallery(ImageGallery routegallery) {
        this.routegallery = routegallery;
    }

    /* Online status is updated within 60 seconds precision */
    public void updateOnlineStatus() {
        // SERVER_TIME and loginTime are seconds, and both are scaled to ms. Example: SERVER_TIME
        // 1000 and login 950 give 50000 ms, which is ≤ 60000, so the user is online. The listener
        // is told only when the status flips, and the flag is set below even without a listener.
        long now = SERVER_TIME * 1000;
        boolean online = false;
        if ((now - userPositionInfo.getLoginTime() * 1000) <= 60000) {
            online = true;
        }
        // Notify listener
        if (userInfoChangedListener != null) {
            if (online != isOnline) {
                isOnline = online;
                userInfoChangedListener.onlineStatusChanged(online);
            }
        }
        isOnline = online;
    }

    /* Handle message received from server */
    public void messageReceived(ChatMessage message) {

        // Appends to the message container, then asks the listener for a full refresh.
        getMsgContainer().addElement(message);

        // Notify listener
        if (userInfoChangedListener != null) {
            userInfoChangedListener.refresh();
        }
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public String toString() {
        return this.getUsername() + " " + this.isOnline();
    }

    private long getDays(long second) {
        // Whole days since the given epoch second, truncated: a location 36 hours old gives 1.
        long time = System.currentTimeMillis() - (second * 1000);
        long hours = (time / (3600000));
        long days = hours / 24;
        return days;

    }

    public void setLocation(double latitude, double longitude) {

        if (this.userPositionInfo != null) {
            this.userPositionInfo.setLocation(latitude, longitude);
            if (this.userInfoChangedListener != null) {
                this.userInfoChangedListener.userLocationChanged();

            }

        }
    }

    public void updateAlert(PositionPacket currentCoordinates) {

        // User not looked at himself in the user list
        if (!this.userPositionInfo.isCurrent() && !this.isCurrent() && this.isOnline()) {
            if (currentCoordinates.getDistanceFromPosition(this.userPositionInfo.getLocation()) < DISTANCE_THRESHOLD) {
                if (alert) {
                    alert = false;
                    ScreenFactory.getInstance().showAlert(this.getUsername(), this.getUsername() + " is close! (" + StringUtil.formatDistance(currentCoordinates.getDistanceFromPosition(this.userPositionInfo.getLocation()) * 1000) + ")", 8000);
                }
            } else {
                alert = true;
            }
        } else {
            alert = true;
        }

    }
    
    private boolean isCurrent() {
        // Case-insensitive match against the logged-in user name from the data controller.
        if (getUsername().toLowerCase().compareTo(Controller.getInstance().getDataController().getLoggedUserName().toLowerCase()) == 0) {
            return true;
        } else {
            return false;
        }

    }
}
