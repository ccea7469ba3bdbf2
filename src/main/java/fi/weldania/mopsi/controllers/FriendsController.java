package fi.weldania.mopsi.controllers;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.connection.threads.AbstractMopsiThread;
import fi.weldania.mopsi.connection.threads.GetFriendsListThread;
import fi.weldania.mopsi.connection.threads.GetMessageHistoryThread;
import fi.weldania.mopsi.connection.threads.PlaySoundThread;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.data.ChatMessage;
import fi.weldania.mopsi.data.UserInfo;
import fi.weldania.mopsi.gps.PositionListener;
import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.util.CustomTimerTask;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.ThreadPool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Holds current logged user's friendlist. Also stores the messages between the
 * user and their friends.
 */
public class FriendsController implements PositionListener {

    // distance (km) compared with current distance from
    // the last list ordering.
    private static final int FRIEND_REFRESH_DELAY = 10000; // = update rate in ms
    /**
     * Re-sorting happens only after moving more than 0.05 km (50 m) from lastPosition, the point
     * of the last sort.
     */
    private static final double DISTANCE_THRESHOLD = 0.05; //km
    /**
     * Updated only when the threshold is crossed, so small moves add up until the total distance
     * from the last sort exceeds 50 m.
     */
    private PositionPacket lastPosition = new PositionPacket(); 
    private static FriendsController instance;
    private UserInfo selectedUser;
    
    /**
     * Lazy singleton. The constructor registers with the GPS controller, so the first call needs
     * Controller's GPS controller to be available.
     */
    public static FriendsController getInstance() {
        if (instance == null) {
            instance = new FriendsController();
        }
        return instance;
    }
    /**
     * Kept in UserInfo.compare order; the indexes given to the listener refer to this vector, so
     * both must change together.
     */
    private Vector friendsList = new Vector();
    private FriendsListChangedListener listStatusChangedListener = null;
    private int msgCount = 0;
    /**
     * One shared task instance; messageReceived queues it only when its status is not 1. It always
     * returns true, and playback errors are only reported. Each player is closed, with its stream,
     * once it has played or failed.
     */
    public AbstractMopsiThread soundTask = new AbstractMopsiThread() {

        public boolean execute() {
            try {
                InputStream is = getClass().getResourceAsStream("/msg.mid");
                Player p = Manager.createPlayer(is, "audio/midi");
                PlaySoundThread.closeWhenPlayed(p, is);
                p.start();
            } catch (IOException ioe) {
                ExceptionHandler.handleException(ioe, "soundtask");
            } catch (MediaException me) {
                ExceptionHandler.handleException(me, "soundtask");
            } catch (Exception e) {
                ExceptionHandler.handleException(e, "soundtask");
            }

            return true;
        }
    };
    
    /**
     * Run by the timer every FRIEND_REFRESH_DELAY ms. It reloads up to 60 friends, then recomputes
     * who is online.
     */
    private CustomTimerTask task = new CustomTimerTask() {

        public void run() {
            MopsiInternetUtility.loadFriendsList(Controller.getInstance().getDataController().getUserID(), 60);
            updateOnlineStatus();
        }
    };
    private java.util.Timer timer = null;

    /**
     * The listener is attached to the shared coordinates object.
     * GpsController.setCurrentCoordinates copies into that object instead of replacing it, so this
     * registration stays in place.
     */
    private FriendsController() {
        friendsList = new Vector();
        Controller.getInstance().getGpsController().getCurrentCoordinates().addPositionListener(this);
    }

    /**
     * A friend already in the list only gets new position info. Its place in the list is not
     * recomputed here.
     */
    public synchronized void friendItemReceived(UserInfo receivedUserInfo) {
        //check whether the friend has been received before
        UserInfo friendItem = getUserInfoFromList(receivedUserInfo.getUserID());

        if (friendItem != null) {
            //the received friend item is already in the list,
            //update the position info of the list item.
            friendItem.setUserPositionInfo(receivedUserInfo.getUserPositionInfo());
            return;
        }

        //the received friend item is not in the list, insert it.
        insertFriendListElement(receivedUserInfo);
    }

    /**
     * Linear search by user ID; returns null when no friend matches.
     */
    private UserInfo getUserInfoFromList(long userID) {
        for (int i = 0; i < friendsList.size(); i++) {
            UserInfo friendItem = (UserInfo) friendsList.elementAt(i);
            if (friendItem.getUserID() == userID) {
                return friendItem;
            }
        }

        return null;
    }

    /**
     * Duplicates are ignored, so a user ID appears at most once in the list.
     */
    private void insertFriendListElement(UserInfo receivedUserInfo) {
        //check if already in list

        if (getUserInfoFromList(receivedUserInfo.getUserID()) != null) {
            return;
        }

        //iterate and insert the element before the first
        //element being smaller in compare
        int insertPos = getInsertPosition(receivedUserInfo);
        // -1 means nothing ranks after the new item, so it is appended. The listener still
        // receives -1 as the position in that case.
        if (insertPos != -1) {
            friendsList.insertElementAt(receivedUserInfo, insertPos);
        } else {
            friendsList.addElement(receivedUserInfo);
        }

        // The 64x64 image is requested only for online friends whose online image is the same
        // object as the cached "idol" picture (identity, not equality).
        if (receivedUserInfo.isOnline() && (receivedUserInfo.getUserOnlineImage() == PictureCache.get("idol"))) {

            receivedUserInfo.getUserImage(64, 64);
        }

        //notify the status changed listener
        if (listStatusChangedListener != null) {
            listStatusChangedListener.ItemInsertedAt(receivedUserInfo, insertPos);
        }


    }

    /**
     * Returns the index of the first element the item compares as -1 against, or -1 if none.
     * Example: compares of 1, 1, -1 give 2.
     */
    private int getInsertPosition(UserInfo userInfo) {
        //iterate and insert the element before the first
        //element being smaller in compare
        int insertPos = -1;
        for (int i = 0; i < friendsList.size(); i++) {
            UserInfo friendItem = (UserInfo) friendsList.elementAt(i);
            if (userInfo.compare(friendItem) == -1) {
                insertPos = i;
                break;
            }
        }
        return insertPos;
    }

    /**
     * The timer is created once per login; later calls just refresh the online status.
     */
    public synchronized void friendsReceiveFinished() {
        updateOnlineStatus();

        if (timer == null) {
            timer = new java.util.Timer();

            try {
                // The first refresh runs 10 s after this call, then every 10 s. A fresh TimerTask
                // runs the shared task, since a cancelled TimerTask cannot be scheduled again.
                timer.scheduleAtFixedRate(new java.util.TimerTask() {
                    public void run() {
                        task.run();
                    }
                }, FRIEND_REFRESH_DELAY, FRIEND_REFRESH_DELAY);
            } catch (Exception e) {
                ExceptionHandler.handleException(e, "friendsReceiveFinished:startTimer");
            }
        }

    }

    public FriendsListChangedListener getListStatusChangedListener() {
        return listStatusChangedListener;
    }

    public UserInfo getUserInfo(String username) {
        for (int i = 0; i < friendsList.size(); i++) {
            UserInfo friendItem = (UserInfo) friendsList.elementAt(i);

            if (friendItem.getUsername().compareTo(username) == 0) {
                return friendItem;
            }
        }
        return null;
    }

    /**
     * The ticker is set only on the step from 0 to 1, not on every new message.
     */
    public void increMsgCount() {
        msgCount++;
        if (msgCount == 1) {
            MopsiForm.setTickerString("You have unread messages...");
        }

    }

    public void loadFriendsList(long userid, int itmeLimit) {
        AbstractMopsiThread task = new GetFriendsListThread(userid, itmeLimit);
        ThreadPool.getInstance().addTask(task);
    }

    /**
     * For a message sent by the logged-in user, the friend is the receiver. It counts as unread
     * only if nothing listens on that friend's message container.
     */
    public void messageReceived(ChatMessage message, boolean notify) {
        long id = message.getSendUserID();
        if (id == Controller.getInstance().getDataController().getUserID()) {
            id = message.getRecvUserID();
        }
        UserInfo friendItem = getUserInfoFromList(id);
        if (friendItem != null) {
            friendItem.messageReceived(message);
            if (friendItem.getMsgContainer().getListenerListSize() == 0) {
                increMsgCount();
            }
        }

        if (notify) {
            // status 1 = the sound task is already running
            if (soundTask.getStatus() != AbstractMopsiThread.RUNNING) {
                ThreadPool.getInstance().addTask(soundTask);
            }

        }

    }

    public synchronized void removeList() {
        friendsList.removeAllElements();
        if (listStatusChangedListener != null) {
            listStatusChangedListener.deleteElements();
        }
    }

    public void resetMsgCount() {
        msgCount = 0;
    }

    /**
     * A different listener first receives the whole current list, so its indexes match
     * friendsList. A null argument only clears the listener.
     */
    public void setListStatusChangedListener(FriendsListChangedListener listStatusChangedListener) {
        if (this.listStatusChangedListener == null || this.listStatusChangedListener != listStatusChangedListener) {
            this.listStatusChangedListener = listStatusChangedListener;
            if (listStatusChangedListener != null) {
                this.listStatusChangedListener.resetElements(friendsList);
            }
        }

        this.listStatusChangedListener = listStatusChangedListener;
    }

    public void stopLoadingFriendList() {
        if (timer != null) {
            timer.cancel();
            // Cleared so that the next login starts the refresh again.
            timer = null;
        }

    }

    /**
     * The ticker goes back to the logged-in text once the count reaches zero or below.
     */
    public void subMsgCountBy(int n) {
        msgCount = msgCount - n;

        if (msgCount <= 0) {

            MopsiForm.setTickerString(new StringBuffer("Logged in: ").append(Controller.getInstance().getDataController().getLoggedUserName()).toString());
        }

    }

    /**
     * Only friends whose online flag flips are moved; the others keep their index. Like the
     * friends received and the sort after a move, it changes the list one thread at a time.
     */
    public synchronized void updateOnlineStatus() {
        for (int i = 0; i < friendsList.size(); i++) {
            //iterate individual users.
            UserInfo friendItem = (UserInfo) friendsList.elementAt(i);
            boolean online = friendItem.isOnline();
            friendItem.updateOnlineStatus();
            if (online != friendItem.isOnline()) {
                updateUserPosition(friendItem, i);
            }

        }
    }

    /**
     * The item is removed before its new index is computed, because the removal shifts every later
     * index down by one.
     */
    private void updateUserPosition(UserInfo friendItem, int currentPos) {
        int futurePos = getInsertPosition(friendItem);
        if (futurePos != currentPos) {
            friendsList.removeElementAt(currentPos);
            futurePos = getInsertPosition(friendItem);
            if (futurePos == -1) {
                // no smaller element found, append to the end
                futurePos = friendsList.size();
            }
            friendsList.insertElementAt(friendItem, futurePos);
            if (listStatusChangedListener != null) {
                listStatusChangedListener.ItemPositionChanged(friendItem, currentPos, futurePos);
            }
        }

    }

    public void getMessageHistory(long userId, long receiverID, int itmeLimit, long beforeTimestamp) {
        AbstractMopsiThread task = new GetMessageHistoryThread(userId, receiverID, itmeLimit, beforeTimestamp);
        ThreadPool.getInstance().addTask(task);
    }

    public UserInfo getSelectedUser() {
        return selectedUser;
    }

    public void setSelectedUser(UserInfo user) {
        selectedUser=user;
    }

    /**
     * Bubble sort: passes repeat until one makes no swap. Each swap is reported as a move from i +
     * 1 to i.
     */
    private void sortFriendsList() {
        System.out.println("sortFriendsList");
        boolean ok = false;

        while (!ok) {
            ok = true;
            //iterate the friend list.
            for (int i = 0; i < friendsList.size() - 1; i++) {
                //compare the rank of current user to the next user.
                UserInfo user = (UserInfo)friendsList.elementAt(i);
                UserInfo userNext = (UserInfo)friendsList.elementAt(i + 1);

                if(user.compare(userNext)==1){
                    ok=false;
                    //remove the next user and insert before the current position;
                    friendsList.removeElementAt(i + 1);
                    friendsList.insertElementAt(userNext, i);
                    //inform the associated list box of the shift show it.
                    //update the list item of the listbox if exists.

                    if (listStatusChangedListener != null) {
                        listStatusChangedListener.ItemPositionChanged(userNext, i + 1, i);
                    }
                }
            }
        }
    }

    public void addressChanged() {
        //ignore
    }

    public void fixAquired() {
        //ignore
    }

    public void fixLost() {
        //ignore
    }

    public synchronized void positionChanged() {
        System.out.println("FriendsController positionChanged");
        // check here if the position has been changed for at least 50 meters, allow sorting if needed
        double moved = lastPosition.getDistanceFromPosition(Controller.getInstance().getGpsController().getCurrentCoordinates());
        // NaN until the first sort, which then takes place at once.
        if (Double.isNaN(moved) || moved > DISTANCE_THRESHOLD) {
            lastPosition.copyFrom(Controller.getInstance().getGpsController().getCurrentCoordinates());
            sortFriendsList();
        }
    }

    public void statusChanged() {
        //ignore
    }
}
