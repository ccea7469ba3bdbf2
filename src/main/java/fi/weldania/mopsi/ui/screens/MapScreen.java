package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.controllers.FriendsController;
import fi.weldania.mopsi.controllers.SearchController;
import fi.weldania.mopsi.coordinates.GeoCoordinates;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.data.BusLine;
import fi.weldania.mopsi.data.BusStop;
import fi.weldania.mopsi.data.Result;
import fi.weldania.mopsi.data.UserInfo;
import fi.weldania.mopsi.data.UserInfoChangedListener;
import fi.weldania.mopsi.data.UserPositionInfo;
import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.maps.PlaceMarker;
import fi.weldania.mopsi.maps.osmtilemap.MapText;
import fi.weldania.mopsi.maps.osmtilemap.OsmTileMapCanvas;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.ImageUtil;
import fi.weldania.mopsi.util.StringUtil;

import javax.microedition.lcdui.Image;

/**
 * Map Screen handles different kinds of maps.
 * It can be used to show: 
 *		current position on the map
 *		a search result or a user as navigation target
 *		the route stops of a bus line
 */
public class MapScreen extends OsmTileMapCanvas implements UserInfoChangedListener{
	
	/**
	 * Left edge, in pixels, at which the distance text is drawn in every mode that shows it.
	 */
	private final int OFFSET = 10;
	/**
	 * Width and height, in pixels, that a user's online image is scaled to before it becomes the
	 * target marker.
	 */
	private final int ICON_SIZE = 32;	
	/**
	 * Zoom level that resetStatus restores each time the screen is left.
	 */
	private final int DEFAULT_ZOOM = 16;
	
	/** The status of the screen */
	private int status = USER_POSITION;
	/** Show current user position */
	public final static int USER_POSITION = 0;
	/** Show result for navigation */
	public final static int RESULT_NAVIGATE  = 1;	
	/** Show one user for navigation */
	public final static int USER_NAVIGATE = 2;
	/** Show next bus point */
	public final static int BUS_SEARCH = 3;
	
	/**
	 * One text item reused across activations. Its position, text and colors are rewritten by
	 * screenActivated, positionChanged and formatMapText.
	 */
	MapText mapText = new MapText("", 0, -1, -1);
	
	/** Instance of the manager */
	protected static MapScreen instance = null;
	
	protected PositionPacket startPos = new PositionPacket();
	
	
	/**
	 * Initialize screen.
	 */
	public MapScreen(){
		super();
		System.out.println("MapScreen end init");
	}
	
	/**
	 * Get instance of the MapScreen (prevent multiple 
	 * instances of the MapScreen).
	 * @return Instance of the MapScreen
	 */
	public static MapScreen getInstance(){
		if (instance == null){
			instance = new MapScreen();
		}	
		return instance;
	}
	
	
	
	/**
	 * Return the status of the screen.
	 * The status contains information which items are shown.
	 * @return Status (USER_POSITION, RESULT_NAVIGATE, USER_NAVIGATE,
	 * BUS_SEARCH)
	 */
	public int getStatus(){
		return status;
	}
	
	/**
	 * Set the status of the screen.
	 * The status contains information which items are shown.
	 * @param s Status (USER_POSITION, RESULT_NAVIGATE, USER_NAVIGATE,
	 * BUS_SEARCH)
	 */
	public void setStatus(int s){
		this.status = s;
	}
	
	
	/**
	 * Resets the status of the Screen 
	 */
	public void resetStatus(){
		// Returns to plain position mode, clears the map, and restores the default zoom and title.
		// screenDeActivated calls this, so a mode has to be set again before the next activation.
		status = USER_POSITION;
		tileMap.reset();
		tileMap.setZoom(DEFAULT_ZOOM);
		this.setTitle("Map");
	}
	
	/**
	 * Method calls when the screen is activated 
	 */
	public void screenActivated() {
		super.screenActivated();
		
		if (tileMap != null){
			tileMap.centerOnUserPosition();
		}
		
		startPos.copyFrom(Controller.getInstance().getGpsController().getCurrentCoordinates());
		double distance = 0;
		
		// The status set before activation decides what is drawn. The two navigate modes get a
		// target marker, a compass and distance text. Bus search gets every stop of the route.
		// USER_POSITION adds nothing.
		switch (status){
			case RESULT_NAVIGATE:
				// The selected row of ResultsListScreen indexes the search results directly. Both
				// lists must keep the same order, and a row must be selected.
				Result result = (Result)Controller.getInstance().getSearchController().getSearchResults().
					elementAt(ResultsListScreen.getInstance().getSelectedIndex());
				this.setTitle(result.getName());
				tileMap.setCompassTarget(result.getLocation());
				
				// A failed marker is only reported. The title, compass and distance text are still
				// set, but no target is.
				try {
					PlaceMarker p = new PlaceMarker(new GeoCoordinates(result.getLatitude(), result.getLongitude()), 
						PictureCache.get(result.getColor()), true);
					tileMap.addPlacemarker(p);
					tileMap.setTarget(p);
				} catch (Exception e) {
					ExceptionHandler.handleException(e, "CreatePlaceHolders");	
				}

				distance = Controller.getInstance().getGpsController().getCurrentCoordinates().
					getDistanceFromPosition(result.getLatitude(), result.getLongitude());
				mapText.setxPos(OFFSET);
				// The distance is scaled by 1000 before formatting, so 1.25 becomes 1250.0. The
				// direction follows after a space.
				mapText.setText(StringUtil.formatDistance(distance*1000.0) + " " +
					StringUtil.formatDirection(Controller.getInstance().getGpsController().
					getCurrentCoordinates(), result.getLocation()));
				// Places the new text at the bottom edge. With a screen height of 320 and a text 40
				// high at this width, the text starts at y = 280.
				mapText.setyPos(this.getHeight() - mapText.getHeight(this.getWidth()));
				formatMapText(mapText, result.getLocation());
				tileMap.showAllPlacemarkers();
				tileMap.getTextItems().addElement(mapText);
				
				break;
			case USER_NAVIGATE:
				UserInfo user = FriendsController.getInstance().getSelectedUser();
				this.setTitle(user.getUsername());
				
				tileMap.setCompassTarget(user.getUserPositionInfo().getLocation());
				
				try {
					PlaceMarker p = new PlaceMarker(new GeoCoordinates(user.getUserPositionInfo().getLatitude(), 
						user.getUserPositionInfo().getLongitude()), 
							ImageUtil.createThumbnail(user.getUserOnlineImage(), ICON_SIZE, ICON_SIZE), true);
					
					tileMap.addPlacemarker(p);
					tileMap.setTarget(p);
				} catch (Exception e) {
					ExceptionHandler.handleException(e, "CreatePlaceHolders");	
				}
				
				distance = Controller.getInstance().getGpsController().getCurrentCoordinates().
					getDistanceFromPosition(user.getUserPositionInfo().getLocation());
				mapText.setxPos(OFFSET);
				mapText.setText(StringUtil.formatDistance(distance*1000.0) + " " +
					StringUtil.formatDirection(Controller.getInstance().getGpsController().
					getCurrentCoordinates(), user.getUserPositionInfo().getLocation()));
				mapText.setyPos(this.getHeight() - mapText.getHeight(this.getWidth()));
				formatMapText(mapText, user.getUserPositionInfo().getLocation());
				tileMap.showAllPlacemarkers();
				tileMap.getTextItems().addElement(mapText);
				// Registers for this user's location updates. screenDeActivated removes the
				// listener again, which is why the previous status is checked there.
				user.setUserInfoChangedListener(this);
				break;
			case BUS_SEARCH:
				BusLine line = SearchController.getInstance().getSelectedBusResult();
				tileMap.setCompassTarget(line.getNearestStation().getLocation());
				
				for (int i = 0; i < line.getRoute().size(); i++) {
					BusStop stop = (BusStop)line.getRoute().elementAt(i);
					PlaceMarker marker = new PlaceMarker(new GeoCoordinates(stop.getLatitude(), 
						stop.getLongitude()), PictureCache.get(stop.getColor()), true);
					// Route stops are tagged as bus markers. None is made the target; only the
					// compass points at the nearest station.
					marker.setType(Constants.PLACEMARKER_TYPE_BUS);
					tileMap.addPlacemarker(marker);
				}				
				mapText.setxPos(OFFSET);
				formatMapText(mapText, line.getNearestStation().getLocation());
				mapText.setText(line.toString(line.getNearestStation().getName(), 
					line.getNearestStation().getLatitude(), 
					line.getNearestStation().getLongitude()));
				mapText.setyPos(this.getHeight() - mapText.getHeight(this.getWidth()));
				
				this.setTitle(line.getNearestStation().getName());
				tileMap.showAllPlacemarkers();
				tileMap.getTextItems().addElement(mapText);
				break;
			case USER_POSITION:
			default:
				// Only this mode turns the compass off.
				tileMap.setShowCompass(false);
				break;
		}
	}
	
	/**
	 * Method calls when the screen is deactivated 
	 */
	public void screenDeActivated() {
		super.screenDeActivated();
		// Kept before resetStatus, which overwrites status with USER_POSITION. Without it, the
		// user listener would never be removed.
		int previousStatus = status;
		this.resetStatus();
		if (previousStatus == USER_NAVIGATE){		
			UserInfo user = Controller.getInstance().
				getFriendsController().getSelectedUser();
			if (user != null){
				user.setUserInfoChangedListener(null);
			}
		}		
		
	}
	
	/**
	 * Colors the text by the current distance to the given position, then repaints. A null text is
	 * ignored.
	 */
	private void formatMapText(MapText mapText, PositionPacket position){
		if (mapText == null) return;
		double distance = Controller.getInstance().getGpsController().getCurrentCoordinates().
			getDistanceFromPosition(position);
		// 0x33 is shifted into the top byte, above the 24-bit color returned for the distance:
		// 0x33<<24 is 0x33000000.
		mapText.setBackColor(0x33<<24 | StringUtil.getDistanceBackColor(distance));
		mapText.setColor(StringUtil.getColor(255, 255, 255));
		this.tileMap.repaint();
	}
	
	/**
	 * Method handles change of the position.
	 */
	public void positionChanged() {
		// Refreshes the distance, direction and colors of the shown target from the new fix, then
		// runs the base handling in every mode. The text position set at activation is kept.
		switch (status){
			case RESULT_NAVIGATE: {
				Result result = (Result)Controller.getInstance().getSearchController().getSearchResults()
					.elementAt(ResultsListScreen.getInstance().getSelectedIndex());
				
				tileMap.showAllPlacemarkers();
				
				double distance = Controller.getInstance().getGpsController().getCurrentCoordinates().
					getDistanceFromPosition(result.getLatitude(), result.getLongitude());
				mapText.setText(StringUtil.formatDistance(distance*1000.0) + " " +
					StringUtil.formatDirection(Controller.getInstance().getGpsController().
					getCurrentCoordinates(), result.getLocation()));
					formatMapText(mapText, result.getLocation());
		
				break;
			}
			case USER_NAVIGATE: {
				UserInfo user = FriendsController.getInstance().getSelectedUser();
				tileMap.showAllPlacemarkers();
				double distance = Controller.getInstance().getGpsController().getCurrentCoordinates().
					getDistanceFromPosition(user.getUserPositionInfo().getLocation());
				mapText.setText(StringUtil.formatDistance(distance*1000.0) + " " +
					StringUtil.formatDirection(Controller.getInstance().getGpsController().
					getCurrentCoordinates(), user.getUserPositionInfo().getLocation()));
				formatMapText(mapText, user.getUserPositionInfo().getLocation());
				break;
			}
			case BUS_SEARCH: {
				BusLine line = SearchController.getInstance().getSelectedBusResult();
					
				formatMapText(mapText, line.getNearestStation().getLocation());
				mapText.setText(line.toString(line.getNearestStation().getName(), 
					line.getNearestStation().getLatitude(), line.getNearestStation().getLongitude()));
				
				break;
			}
			case USER_POSITION:
			default:
				break;
		}
		super.positionChanged();

	}
	
	/**
	 * Set the map screen for showing bus search.
	 */
	public void setBusSearchMode(){
		setStatus(BUS_SEARCH);
	}
	
	/**
	 * Set the map screen for showing a search result for navigation.
	 */
	public void setResultNavigateMode(){
		setStatus(RESULT_NAVIGATE);
	}
	
	/**
	 * Set the map screen for showing user position for navigation.
	 */
	public void setUserNavigateMode(){
		setStatus(USER_NAVIGATE);
	}
	
	/**
	 * Set the map screen for showing user position.
	 */
	public void setUserPositionMode(){
		setStatus(USER_POSITION);
	}
	
	/**
	 * Required by UserInfoChangedListener. A friend's new position from the friends refresh moves
	 * the target; the other events are ignored.
	 */
	public void refreshOnUserIconReceived(Image userIcon) {}
	public void refreshOnUserDataChanged(UserPositionInfo position) { userLocationChanged(); }
	public void onlineStatusChanged(boolean status) {}
	public void loginStatusChanged() {}
	
	
	/**
	 * Moves the target marker and the compass when the followed user moves. The distance text
	 * changes only on the next positionChanged.
	 */
	public void userLocationChanged() {
		if(status == USER_NAVIGATE) {
			UserInfo user = Controller.getInstance().
			getFriendsController().getSelectedUser();
			if (user != null){
				tileMap.updateTargetPosition(user.getUserPositionInfo().getLocation());
				tileMap.setCompassTarget(user.getUserPositionInfo().getLocation());
			}
		}
	}
}
