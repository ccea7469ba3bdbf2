/*
 * Acts as the single shared holder of the logged-in user's data and as the place where most
 * network and storage work is started, each as an AbstractMopsiThread queued on ThreadPool instead
 * of run on the caller's thread. Login runs in two halves: loginUser, registerUser or bgLoginUser
 * queue a LoginRegisterThread, and setUserInfo, once given a user, notifies the listener and runs
 * postLoginInit. postLoginInit loads friends and search history, starts the repeating
 * SharePositionTask and may start tracking. logoutUser undoes that state: it marks the user as
 * NOT_LOGGED, stops tracking, cancels the timer and clears friend and keyword data. Photo upload
 * also runs in two steps, beginSendingPhoto checking the preconditions before sendPhotoToServer
 * queues the upload.
 */
package fi.weldania.mopsi.controllers;

import fi.weldania.mopsi.connection.IProgress;
import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.connection.OsmMapImageListener;
import fi.weldania.mopsi.connection.threads.AbstractMopsiThread;
import fi.weldania.mopsi.connection.threads.CheckVersionThread;
import fi.weldania.mopsi.connection.threads.GetMapServersThread;
import fi.weldania.mopsi.connection.threads.GetResizedItemImageThread;
import fi.weldania.mopsi.connection.threads.GetResultImageThread;
import fi.weldania.mopsi.connection.threads.GetUserThumbNailThread;
import fi.weldania.mopsi.connection.threads.LoadOsmMapTileThread;
import fi.weldania.mopsi.connection.threads.LoginRegisterThread;
import fi.weldania.mopsi.connection.threads.PlaySoundThread;
import fi.weldania.mopsi.connection.threads.RatePhotoThread;
import fi.weldania.mopsi.connection.threads.RateServiceThread;
import fi.weldania.mopsi.connection.threads.RetrieveAddressThread;
import fi.weldania.mopsi.connection.threads.RetrieveCurrentAddressThread;
import fi.weldania.mopsi.connection.threads.SendMessageThread;
import fi.weldania.mopsi.connection.threads.UploadImageThread;
import fi.weldania.mopsi.connection.threads.UploadTrackingArrayThread;
import fi.weldania.mopsi.connection.threads.UploadTrackingPointThread;
import fi.weldania.mopsi.coordinates.BasicCoordinates;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.data.ChatMessage;
import fi.weldania.mopsi.data.Collection;
import fi.weldania.mopsi.data.ImageInfo;
import fi.weldania.mopsi.data.Result;
import fi.weldania.mopsi.data.UserInfo;
import fi.weldania.mopsi.data.UserInfoChangedListener;
import fi.weldania.mopsi.maps.osmtilemap.OsmMapImage;
import fi.weldania.mopsi.maps.osmtilemap.OsmTileMap;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.settings.SettingsStoreCamera;
import fi.weldania.mopsi.ui.ModalAlert;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.UploadProgressListener;
import fi.weldania.mopsi.ui.WaitScreenListener;
import fi.weldania.mopsi.ui.items.MopsiImageItemWait;
import fi.weldania.mopsi.ui.items.ProgressGauge;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ImageUtil;
import fi.weldania.mopsi.util.StringUtil;
import fi.weldania.mopsi.util.ThreadPool;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.CommandListener;

public class DataController {

    /**
     * Distance the GPS position must move, in the units of getDistanceFromPosition, before
     * updateCurrentAddress asks for a new address.
     */
    protected static final double ADDRESS_DISTANCE = 0.02;
    /**
     * Created on the first getInstance call and kept for the rest of the run.
     */
    protected static DataController instance;
    /**
     * Period in milliseconds for the position sharing timer, so SharePositionTask runs every 30
     * seconds.
     */
    protected static final int SHARE_LOCATION_DELAY = 30000;

    public static DataController getInstance() {
        if (instance == null) {
            instance = new DataController();
        }

        return instance;
    }
    /**
     * Position for which an address was last requested. It starts at 0,0, so the first check
     * measures the distance from there.
     */
    protected double addressLatitude = 0;
    protected double addressLongitude = 0;
    protected Vector collections = new Vector();
    /**
     * While this is null, getCurrentCollection hands out a new "Default" placeholder instead.
     */
    protected Collection currentCollection = null;
    // Minimum distance from an old location for a new one to be written into the history
    private final double DISTANCE_THRESHOLD = 0.25;
    /**
     * Lets bgLoginUser try only once. Both bgLoginUser and setUserInfo clear it.
     */
    private boolean firstTimeLogin = true;
    protected Vector lastPoints;
    protected Vector mapServers = new Vector();

    protected Vector points = new Vector();
    /**
     * Plain counter that other code raises with incrementSecondsCount and clears with
     * resetSecondsCount.
     */
    protected int secondsCount = 0;
    protected Timer statusTimer = null;
    protected int switchFormTimer = -1;
    // Task is used for sending point to the server.
    protected TimerTask task = null;
    /**
     * getUserID and getUserName read the login state from this object.
     */
    protected UserInfo userInfo = null;
    protected UserInfoChangedListener userInfoListener;
    /**
     * Time in milliseconds when the last address lookup was queued, used to allow at most one
     * lookup every 3 seconds.
     */
    private long updateTime = 0;

    /**
     * Protected so that callers go through getInstance. It starts with an empty UserInfo, so
     * getUserID does not hit null.
     */
    protected DataController() {
        Debugger.log("DataController constructor");
        userInfo = new UserInfo();
    }

    /**
     * Returns true only when the upload was queued. Each false branch shows a ModalAlert wired to
     * commandListener, which must handle the user's answer and continue the flow. The checks run
     * in order: login, then location, then the publish setting.
     */
    public boolean beginSendingPhoto(ImageInfo info,
            CommandListener commandListener,
            UploadProgressListener progressListener) {
        boolean sendingInitiated = true;

        if (Controller.getInstance().getDataController().getUserID() == Constants.NOT_LOGGED) {
            ModalAlert alert = new ModalAlert("You are not logged in", "Please log in first", null, AlertType.ALARM);
            alert.setCommandListener(commandListener);
            ScreenFactory.getInstance().switchToDisplayable(alert);
            sendingInitiated = false;
        } else {
            // A photo without coordinates takes the current GPS fix. The second check is needed
            // because that fix can itself hold NaN values.
            if (Double.isNaN(info.getLocation().getLatitude()) || Double.isNaN(info.getLocation().getLongitude())) {
                PositionPacket position = Controller.getInstance().getGpsController().getCurrentCoordinates();
                info.setLocation(position);
            }

            if (Double.isNaN(info.getLocation().getLatitude()) || Double.isNaN(info.getLocation().getLongitude())) {
                ModalAlert alert = new ModalAlert("GPS signal is missing", "Click YES to select your location or NO to decide later.",
                        null, AlertType.CONFIRMATION);
                alert.setCommandListener(commandListener);
                ScreenFactory.getInstance().switchToDisplayable(alert);
                sendingInitiated = false;
            } else {
                int photoPublish = SettingsStore.getInstance().getSettingsDataCollection().getPhotoPublish();

                // A photoPublish value of 0 sends the photo for public use and 1 sends it as not
                // public. Any other value asks the user through a confirmation alert.
                if ((photoPublish == 0) || (photoPublish == 1)) {

                    boolean bForPublicUse = true;

                    if (photoPublish == 1) {
                        bForPublicUse = false;
                    }
                    Controller.getInstance().getDataController().sendPhotoToServer(info, bForPublicUse,
                            progressListener);
                } else {
                    String message = "Publish this photo outside Mopsi services too?";
                    ModalAlert alert = new ModalAlert("Publish or not", message, null, AlertType.CONFIRMATION);
                    alert.setCommandListener(commandListener);
                    ScreenFactory.getInstance().switchToDisplayable(alert);
                    sendingInitiated = false;
                }
            }
        }

        return sendingInitiated;
    }

    /**
     * Runs only when nobody is logged in, the user chose to be remembered and no earlier
     * background attempt was made. It then logs in with the stored username and password.
     */
    public void bgLoginUser() {
        if (getUserID() != Constants.NOT_LOGGED) {
            return;
        }
        if (SettingsStore.getInstance().getSettingsUser().isRememberUser() == false) {
            return;
        }
        if (isFirstTimeLogin() == false) {
            return;
        }
        // Clear the flag before the thread is started so that the background login is attempted only once.
        setFirstTimeLogin(false);
        String username = SettingsStore.getInstance().getSettingsUser().getUsername();
        String password = SettingsStore.getInstance().getSettingsUser().getPassword();
        AbstractMopsiThread task = new LoginRegisterThread(true, username, password, SettingsStore.getInstance().getSettingsUser().isRememberUser());
        ThreadPool.getInstance().addTask(task);
    }

    public void checkMapServer(String clientCode) {
        // The thread is given this controller's mapServers vector. The clientCode argument is not
        // passed to it.
        AbstractMopsiThread task = new GetMapServersThread(mapServers);
        ThreadPool.getInstance().addTask(task);
    }

    public void checkVersion() {
        AbstractMopsiThread task = new CheckVersionThread("MobileSE");
        ThreadPool.getInstance().addTask(task);
    }

    public Vector getCollections() {
        if (collections == null) {
            collections = new Vector();
        }

        return collections;
    }

    /**
     * The placeholder has id -1 and is built again on each call without being stored. Only
     * setCurrentCollection keeps a collection.
     */
    public Collection getCurrentCollection() {
        if (currentCollection == null) {
            return new Collection(-1, "Default", "Default", (short) 0, getUserID());
        }
        return currentCollection;
    }

    public Vector getLastPoints() {
        return lastPoints;
    }

    /**
     * Any user ID below 0 counts as not logged in here, and the method then returns null.
     * getUserName returns "" instead.
     */
    public String getLoggedUserName() {
        if (getUserID() >= 0) {
            return userInfo.getUsername();
        }
        return null;
    }

    /**
     * When the list is empty, a fetch is queued and the same vector is returned at once. Callers
     * therefore may get an empty list on this call.
     */
    public Vector getMapServers() {
        if (mapServers.size() == 0) {
            checkMapServer("MobileSE");
        }
        return mapServers;
    }

    /**
     * Find out the phone model.
     */
    public String getPhoneModel() {
        return System.getProperty("microedition.platform");
    }

    public Vector getPoints() {
        return points;
    }

    public void getResultImage(Result result, int width,
            int height, MopsiImageItemWait imageItem) {

        AbstractMopsiThread task = new GetResultImageThread(result, width, height, imageItem);
        ThreadPool.getInstance().addTask(task);
    }

    public void getResizedItemImage(String imgHash, int width, int height, Vector images) {

        AbstractMopsiThread task = new GetResizedItemImageThread(imgHash, width, height, images);
        ThreadPool.getInstance().addTask(task);
    }

    public int getSecondsCount() {
        return secondsCount;
    }

    /**
     * Falls back to NOT_LOGGED when userInfo is null.
     */
    public long getUserID() {
        if (userInfo != null) {
            return userInfo.getUserID();
        }
        return Constants.NOT_LOGGED;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getUserName() {
        if (userInfo != null) {
            return userInfo.getUsername();
        }
        return "";
    }

    public void incrementSecondsCount() {
        secondsCount++;
    }

    public boolean isFirstTimeLogin() {
        return firstTimeLogin;
    }

    public void loadOsmMapTile(OsmMapImageListener imageListener, OsmMapImage currentlyLoading, OsmTileMap map) {

        AbstractMopsiThread task = new LoadOsmMapTileThread(imageListener, currentlyLoading, map);
        ThreadPool.getInstance().addTask(task);
    }

    /**
     * Download the user's thumbnail picture resized to 128x128.
     *
     * @param userInfo
     */
    public void loadThumbnailPicture(UserInfo userInfo) {
        // The thumbnail is requested at 128 by 128 pixels for the given user's ID, and the same
        // UserInfo is handed to the thread.
        AbstractMopsiThread task = new GetUserThumbNailThread(userInfo.getUserID(), userInfo, 128, 128);
        ThreadPool.getInstance().addTask(task);
    }

    public void logCoordinate(PositionPacket location, String id, boolean extra) {
        AbstractMopsiThread task = new UploadTrackingPointThread(location, id, extra);
        ThreadPool.getInstance().addTask(task);
    }

    /**
     * Send the whole array of coordinates as one upload.
     *
     * @param coordinates
     */
    public void logCoordinates(Vector coordinates, boolean extra) {
        AbstractMopsiThread task = new UploadTrackingArrayThread(coordinates, extra);
        ThreadPool.getInstance().addTask(task);
    }

    /**
     * A wait screen, if one is available, is shown before the login is queued. The true flag
     * selects login rather than registration.
     */
    public void loginUser(String username, String password, boolean rememberUser) {
        WaitScreenListener waitScreen = ScreenFactory.getInstance().getWaitScreenListener();
        if (waitScreen != null) {
            waitScreen.setMessage("Logging in " + username + "...");
            ScreenFactory.getInstance().switchToDisplayable(waitScreen.getDisplayable());
        }

        AbstractMopsiThread task = new LoginRegisterThread(true, username, password, rememberUser);
        ThreadPool.getInstance().addTask(task);
    }

    /**
     * The user ID is reset first, so the listener and any check made during the rest of logout see
     * the logged-out state.
     */
    public void logoutUser() {
        userInfo.setUserID(Constants.NOT_LOGGED);

        // ensure tracking is stopped when user logs out
        if (Controller.getInstance().getTrackingController().isTracking()) {
            boolean shouldCheckExposure = false;

            // A route publish setting of 0 asks stopTracking to check exposure.
            if (SettingsStore.getInstance().getSettingsDataCollection().getRoutePublish() == 0) {
                shouldCheckExposure = true;
            }

            Controller.getInstance().getTrackingController().stopTracking(shouldCheckExposure);
        }

        if (userInfoListener != null) {
            userInfoListener.loginStatusChanged();
        }

        // Clean up ticker.
        MopsiForm.setTickerString("");

        // TODO: Probably should empty most of user data, e.g., friends list, search history, saved searches..
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
            task.cancel();
            task = null;
        }

        Controller.getInstance().getFriendsController().stopLoadingFriendList();
        Controller.getInstance().getFriendsController().resetMsgCount();

        Controller.getInstance().getFriendsController().removeList();
        SettingsStore.getInstance().getSettingsSearch().getOnlineKeywords().removeAllElements();
    }

    protected void postLoginInit() {
        // The friend list covers the last 604800 seconds, which is 60*60*24*7, or 7 days.
        Controller.getInstance().getFriendsController().loadFriendsList(userInfo.getUserID(), 60 * 60 * 24 * 7); // last 7 days; 60*60*24*7
        // Start sharing position.
        startSharePosition();

        // Load search history.
        SearchController.getInstance().getSearchHistory(userInfo.getUserID());

        // Autostart tracking, when set in the data collection settings.
        if (SettingsStore.getInstance().getSettingsDataCollection().isStartTracking()
                && !Controller.getInstance().getTrackingController().isTracking()) {
            Controller.getInstance().getTrackingController().startTracking();
        }
    }

    /**
     * Same flow as loginUser, but the false flag makes LoginRegisterThread register the user; the
     * wait message still says logging in.
     */
    public void registerUser(String username, String password, boolean rememberUser) {
        WaitScreenListener waitScreen = ScreenFactory.getInstance().getWaitScreenListener();
        if (waitScreen != null) {
            waitScreen.setMessage("Logging in " + username + "...");
            ScreenFactory.getInstance().switchToDisplayable(waitScreen.getDisplayable());
        }

        AbstractMopsiThread task = new LoginRegisterThread(false, username, password, rememberUser);
        ThreadPool.getInstance().addTask(task);
    }

    public void resetSecondsCount() {
        secondsCount = 0;
    }

    /**
     * Saving runs on the pool. If the first write throws, the camera settings switch to another
     * save path and one retry is made. A second failure is logged, and the task returns false.
     */
    public void savePhoto(final byte[] img_bytes, final String filename) {
        AbstractMopsiThread task = new AbstractMopsiThread() {

            public boolean execute() {
                SettingsStoreCamera settingsCamera = SettingsStore.getInstance().getSettingsCamera();

                try {
                    StringBuffer saveUrl = new StringBuffer();
                    saveUrl.append(settingsCamera.getPhotoSavePath());
                    saveUrl.append(filename);

                    ImageUtil.save(saveUrl.toString(), img_bytes);

                } catch (Exception e) {

                    // Switches the camera settings to another save path, and the retry builds the
                    // URL again from getPhotoSavePath.
                    settingsCamera.changePhotoPath();

                    try {
                        StringBuffer saveUrl = new StringBuffer();
                        saveUrl.append(settingsCamera.getPhotoSavePath());
                        saveUrl.append(filename);
                        ImageUtil.save(saveUrl.toString(), img_bytes);

                    } catch (Exception ex) {
                        Debugger.log("savePhoto()");
                        return false;
                    }
                }

                return true;
            }
        };

        // Marks the save as a critical data task for the pool.
        task.setTaskType(AbstractMopsiThread.CRITICAL_DATA_TASK);
        ThreadPool.getInstance().addTask(task);
    }

    public void sendMessage(ChatMessage message) {
        SendMessageThread task = new SendMessageThread(message);
        ThreadPool.getInstance().addTask(task);
    }

    /**
     * Records the photo's location in the location history, shows a progress gauge on the
     * listener's screen and queues the upload. The upload thread gets the ImageInfo built from
     * info, not info itself.
     */
    public void sendPhotoToServer(ImageInfo info, boolean isForPublicUse,
            UploadProgressListener progressListener) {

        writeTheLocation(info.getLocation());

        String progressGaugeTitle = null;

        // The gauge is titled with the photo description, or "Photo" when the description is
        // empty.
        if (!StringUtil.isStringEmpty(info.getDescription())) {
            progressGaugeTitle = info.getDescription();
        } else {
            progressGaugeTitle = "Photo";
        }

        ImageInfo imageInfoClone = new ImageInfo(info);

        IProgress progress = new ProgressGauge(progressGaugeTitle);

        if (progressListener != null) {
            progressListener.addProgressItem(progress);
            Debugger.log("Preparing to switch to " + progressListener.getDisplayable());
            ScreenFactory.getInstance().switchToDisplayable(progressListener.getDisplayable());
        } else {
            Debugger.log("Progress listener is null!");
        }
        // Reset after the switch, as the screen left writes its description back when it goes.
        Controller.getInstance().getCameraController().resetImageInfo();

        AbstractMopsiThread task = new UploadImageThread(
                imageInfoClone, isForPublicUse, progress);
        ThreadPool.getInstance().addTask(task);
    }

    /**
     * The current vector is emptied before being replaced, so a null argument leaves an empty list
     * rather than null; the same vector handed back is kept as it is.
     */
    public void setCollections(Vector collections) {
        if (collections != this.collections) {
            this.collections.removeAllElements();
        }
        if (collections != null) {
            this.collections = collections;
        }
    }

    /**
     * A null argument is ignored, so the collection cannot be set back to the "Default"
     * placeholder through this method.
     */
    public void setCurrentCollection(Collection coll) {
        if (coll != null) {
            this.currentCollection = coll;
        }
    }

    public void setFirstTimeLogin(boolean firstTimeLogin) {
        this.firstTimeLogin = firstTimeLogin;
    }

    /**
     * The vector must not be null, because getMapServers calls size() on it.
     */
    public void setMapServers(Vector mapServers) {
        this.mapServers = mapServers;
    }

    /**
     * Same rule as setCollections: the old vector is emptied, and a null argument leaves it empty;
     * the same vector handed back is kept as it is.
     */
    public void setPoints(Vector points) {
        if (points != this.points) {
            this.points.removeAllElements();
        }
        if (points != null) {
            this.points = points;
        }
    }

    /**
     * Also clears the first-time flag, so bgLoginUser will not start a second login afterwards.
     * postLoginInit runs on every call, and userInfo must be non-null because its ID is logged
     * first.
     */
    public void setUserInfo(UserInfo userInfo) {
        Debugger.log("setUserInfo" + userInfo.getUserID());
        if (isFirstTimeLogin()) {
            setFirstTimeLogin(false);

        }

        this.userInfo = userInfo;

        if (userInfoListener != null) {
            userInfoListener.loginStatusChanged();
        }
        this.postLoginInit();
    }

    public void setUserInfoListener(UserInfoChangedListener userInfoListener) {
        this.userInfoListener = userInfoListener;
    }

    public void shareLocation(long user_id, double latitude, double longitude) {
        MopsiInternetUtility.shareLocation(user_id, latitude, longitude);
    }

    /**
     * The null check on task keeps a second timer from starting. The first run happens at once,
     * with delay 0, and then at a fixed rate of every SHARE_LOCATION_DELAY milliseconds.
     */
    protected void startSharePosition() {
        if (task == null) {

            task = new SharePositionTask(this);

            statusTimer = new Timer();
            statusTimer.scheduleAtFixedRate(task, 0, SHARE_LOCATION_DELAY);
        }
    }

    /**
     * Example: with address lookup enabled and a move of more than 0.02 from the stored point, the
     * new point is stored and the current address is cleared. A RetrieveCurrentAddressThread is
     * then queued unless one was queued within the last 3000 ms. The point is stored even when the
     * lookup is held back, so no new lookup happens until a further move of 0.02.
     */
    public void updateCurrentAddress() {
        if (SettingsStore.getInstance().getSettingsApp().isGetAddress()
                && Controller.getInstance().getGpsController().getCurrentCoordinates().getDistanceFromPosition(addressLatitude, addressLongitude) > ADDRESS_DISTANCE) {
            addressLatitude = Controller.getInstance().getGpsController().getCurrentCoordinates().getLatitude();
            addressLongitude = Controller.getInstance().getGpsController().getCurrentCoordinates().getLongitude();
            Controller.getInstance().getGpsController().getCurrentCoordinates().setAddress("");

            if (System.currentTimeMillis() - updateTime > 3000) // 3 seconds
            {
                updateTime = System.currentTimeMillis();
                AbstractMopsiThread task = new RetrieveCurrentAddressThread();
                ThreadPool.getInstance().addTask(task);
            }
        }
    }

    public void retrieveAddress(PositionPacket position) {
        AbstractMopsiThread task = new RetrieveAddressThread(position);
        ThreadPool.getInstance().addTask(task);
    }

    /**
     * Scans the stored locations one by one and skips the write as soon as one lies within
     * DISTANCE_THRESHOLD of the new position, measured with BasicCoordinates.getDistance. An empty
     * history always gets the position written.
     */
    public void writeTheLocation(PositionPacket position) {

        try {
            Vector allLocations = SettingsStore.getInstance().getSettingsApp().getLastLocations();

            boolean writeMe = true;
            for (int i = 0; i < allLocations.size(); i++) {
                PositionPacket loc = (PositionPacket) allLocations.elementAt(i);
                double distance = BasicCoordinates.getDistance(loc.getLatitude(), loc.getLongitude(),
                        position.getLatitude(), position.getLongitude());

                if (distance <= DISTANCE_THRESHOLD) {
                    writeMe = false;
                    break;
                }
            }

            if (writeMe) {
                SettingsStore.getInstance().getSettingsApp().writeNewLocation(position);
            }
        } catch (Exception e) {

            // Any exception during the check or the write is shown to the user as a long "Debug"
            // alert instead of being passed to the caller.
            ScreenFactory.getInstance().showAlert("Debug",
                    e.toString(),
                    Constants.LONG_ALERT);
        }

    }

    /**
     * Play sound
     *
     * @param message
     */
    public void playSound(String message) {
        AbstractMopsiThread soundThread = new PlaySoundThread(message);
        ThreadPool.getInstance().addTask(soundThread);
    }

    public void addServiceRating(int stars, long serviceID) {
        // The rating carries getUserID(), which is NOT_LOGGED when nobody is logged in.
        AbstractMopsiThread rateThread = new RateServiceThread(getUserID(), stars, serviceID);
        ThreadPool.getInstance().addTask(rateThread);
    }

    public void addPhotoRating(int stars, long serviceID) {
        // Same as addServiceRating, but uses RatePhotoThread.
        AbstractMopsiThread rateThread = new RatePhotoThread(getUserID(), stars, serviceID);
        ThreadPool.getInstance().addTask(rateThread);
    }
}
