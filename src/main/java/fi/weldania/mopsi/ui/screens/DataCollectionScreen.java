/*
 * The form where the user takes a photo, types a description and sends it, with location and
 * tracking items above them. One instance is built on demand by getInstance() and dropped by
 * reset(). A capture runs CameraCanvasScreen on its own thread; a kept photo calls
 * setCommandAndPhoto() to show the send item, and a successful send or an answered publish alert
 * calls resetCommandAndPhoto() to hide it again. Replies from alerts arrive in
 * commandAction(Command, Displayable) and are told apart by the alert's title or text.
 * setAlertAction() queues one action that the next screenActivated() runs.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.data.ImageInfo;
import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.ModalAlert;
import fi.weldania.mopsi.ui.ModalDialog;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiImageItem;
import fi.weldania.mopsi.ui.items.MopsiStringItem;
import fi.weldania.mopsi.ui.items.MopsiStringItemLocation;
import fi.weldania.mopsi.ui.items.MopsiStringItemTracking;
import fi.weldania.mopsi.ui.items.MopsiTextField;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.ImageUtil;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class DataCollectionScreen extends MopsiForm implements CommandListener, ItemCommandListener{

	private static final String TITLE = "Data Collection";
	
	// code to handle alert actions, done in performAlertAction()
	private static final int ACTION_IDLE = 0;
	/**
	 * Codes passed to setAlertAction(); any value other than these two falls to the default branch
	 * of performAlertAction() and only clears the pending action.
	 */
	private static final int ACTION_START_TRACKING = 1;
	private static final int ACTION_SEND_PHOTO = 2;
	
	/**
	 * Stays null until getInstance(); after reset() the next getInstance() builds a new form with
	 * new items and commands.
	 */
	private static DataCollectionScreen instance = null;
	//Commands
	private Command backCommandApp;
	/**
	 * Each command is made once by its lazy getter, and both commandAction methods compare by
	 * reference, so a handler matches only the instance its getter returned.
	 */
	private Command backCommandStart;
	private Command backCommandStop;
	private Command backCommandSendData;
	private Command backCommandGPS;
	private Command itemCommandCapture;
	private Command itemCommandDescriptions;
	private Command backCommandLogOut;
	
	/**
	 * Stays null if the resource fails to load, and the getter then tries again on its next call.
	 */
	private Image imageNewPhoto;
	//Items
	private MopsiImageItem imageItem;
	private MopsiStringItemLocation stringItemLocation;
	private MopsiStringItem stringItemExit;
	private MopsiStringItemTracking stringItemTracking;
	private MopsiStringItem stringItemLogOut;
	private MopsiStringItem stringItemSendImage;
	private MopsiTextField textFieldDescription;
	private Spacer spacer;
	/**
	 * Description shown at the last activation; screenDeActivated() compares against it to decide
	 * whether to write the text back.
	 */
	private String initDescription = "";
	/**
	 * True from setCommandAndPhoto() until resetCommandAndPhoto(); both check it, so a repeated
	 * call does not add the send command again or clear the form twice.
	 */
	boolean photoTaken = false;
	// code to for alert action execution, see performAlertAction().
	private int alertAction = ACTION_IDLE;
	
	// Singleton
	public static DataCollectionScreen getInstance(){
		if (instance == null) instance = new DataCollectionScreen();
		return instance;
	}
	

	private DataCollectionScreen(){
		super(DataCollectionScreen.TITLE);	
		
		// Fixed positions 0 to 5. The log-out item is appended after these, and userLoggedOut()
		// relies on it being last.
		this.insert(0, this.getStringItemLocation());
		this.insert(1, this.getStringItemTracking());
		this.insert(2, this.getTextFieldDescription());
		this.insert(3, this.getImageItem());
		this.insert(4, this.getSpacer());
		this.insert(5, this.getStringItemSendImage());
	
		// The Main Menu command is the only one on the form itself; the others sit on items and
		// reach commandAction(Command, Item).
		this.addCommand(getBackCommandApp());
		this.setCommandListener(this);	
	}

	// Reset singleton
	public static void reset(){
		instance=null;
	}
	
	private Command getItemCommandDescriptions(){
		if (itemCommandDescriptions==null){
			// Opens the list of recent descriptions, filtered by what is typed so far.
			itemCommandDescriptions = new Command("Recommend", Command.ITEM, 2);
		}
		return itemCommandDescriptions;
	}
	
	private Command getItemCommandCapture(){
		if (itemCommandCapture==null){
			itemCommandCapture = new Command("Take photo", Command.ITEM, 1);
		}
		return itemCommandCapture;
	}
	
	private Command getBackCommandGPS(){
		if (backCommandGPS==null){
			backCommandGPS = new Command("GPS Status", Command.ITEM, 12); 
		}
		return backCommandGPS;
	}
	
	private Command getBackCommandSendData(){
		if (backCommandSendData==null){
			backCommandSendData = new Command("Send Photo", Command.OK, 1);
		}
		return backCommandSendData;
	}
	
	private Command getBackCommandLogOut(){
		if (backCommandLogOut==null){
			backCommandLogOut = new Command("Log out", Command.ITEM, 10);
		}
		return backCommandLogOut;
	}
	
	private Command getBackCommandStop(){
		if (backCommandStop==null){
			backCommandStop = new Command("Stop", Command.ITEM, 5);
		}
		return backCommandStop;
	}
	
	private Command getBackCommandStart(){
		if (backCommandStart==null){
			backCommandStart = new Command("Start", Command.ITEM, 5);
		}
		return backCommandStart;
	}
	
	private Command getBackCommandApp(){
		if (backCommandApp==null){
			backCommandApp = new Command("Main Menu", Command.BACK, 1);
		}
		return backCommandApp;
	}
	
	private MopsiStringItemLocation getStringItemLocation(){
		if (stringItemLocation==null){
			stringItemLocation=new MopsiStringItemLocation(ScreenFactory.getInstance().getDisplay(), this);
		}
		return stringItemLocation;
	}
	
	private Spacer getSpacer(){
		if (spacer==null){
			// Full form width as measured when the form is built, 10 pixels high.
			spacer = new Spacer(this.getWidth(),10);
		}
		return spacer;
	}
	
	private MopsiImageItem getImageItem() {
		if (imageItem == null) {
			Image image = getImageNewPhoto();
			imageItem = new MopsiImageItem("", image, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND, "Image", this);
			imageItem.addCommand(getItemCommandCapture());
			imageItem.setDefaultCommand(getItemCommandCapture());
			// The capture command is also the default, so selecting the image starts the camera.
			imageItem.setLabel("Take photo");
			imageItem.setItemCommandListener(this);
		}		
		return imageItem;
	}
	
	private StringItem getStringItemExit(){
		if (stringItemExit==null){
			stringItemExit = new MopsiStringItem("", "Exit", this);
			stringItemExit.addCommand(MopsiScreen.exitCommand);
			stringItemExit.setDefaultCommand(MopsiScreen.exitCommand);
			stringItemExit.setItemCommandListener(this);
			stringItemExit.setPreferredSize(this.getWidth(), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight());
			stringItemExit.setLayout(Item.LAYOUT_EXPAND);
		}
		return stringItemExit;
	}
	
	private MopsiStringItemTracking getStringItemTracking(){
		if (stringItemTracking==null){
			stringItemTracking=new MopsiStringItemTracking(ScreenFactory.getInstance().getDisplay(), this, UserLoginScreen.getInstance());
		}
		return stringItemTracking;
	}
	
	public MopsiTextField getTextFieldDescription(){
		if (textFieldDescription == null){
			// Up to 64 characters, any text.
			textFieldDescription=new MopsiTextField("Description",null,64,TextField.ANY,this);
			textFieldDescription.setLayout(Item.LAYOUT_EXPAND);
			textFieldDescription.setItemCommandListener(this);
			textFieldDescription.addCommand(getItemCommandDescriptions());
			textFieldDescription.setDefaultCommand(getItemCommandDescriptions());	
		}
		return textFieldDescription;
	}
	
	
	/**
	 * The send item starts with empty text and zero size so it takes no space until a photo
	 * exists; setCommandAndPhoto() gives it text and a size.
	 */
	private StringItem getStringItemSendImage(){
		if (stringItemSendImage==null){
			stringItemSendImage = new MopsiStringItem("", "", this);
			stringItemSendImage.setItemCommandListener(this);
			stringItemSendImage.setPreferredSize(0,0);
			// The field was assigned a few lines above, so this nested getter call returns the
			// same item rather than building another.
			getStringItemSendImage().addCommand(this.getBackCommandSendData());
			getStringItemSendImage().setDefaultCommand(getBackCommandSendData());
			stringItemSendImage.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
		}
		return stringItemSendImage;
	}
	
	private StringItem getStringItemLogOut(){
		if (stringItemLogOut==null){
			stringItemLogOut = new MopsiStringItem("", "Log out", this);
			stringItemLogOut.addCommand(this.getBackCommandLogOut());
			stringItemLogOut.setDefaultCommand(getBackCommandLogOut());
			stringItemLogOut.setItemCommandListener(this);
			// Sized to the form width and one line of the medium system font.
			stringItemLogOut.setPreferredSize(this.getWidth(), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight());
			stringItemLogOut.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
		}
		return stringItemLogOut;
	}
	
	
	private Image getImageNewPhoto(){
		if ( imageNewPhoto == null){
			try {
				imageNewPhoto = Image.createImage("/fi/weldania/mopsi/graphics/newphoto.png");
			} catch (IOException e) {
				ExceptionHandler.handleException(e, "getImage");
			}
		}
		return imageNewPhoto;
	}
	
	
	/**
	 * Test if screen is initialized, avoid re-init
	 * @return instance != null
	 */
	public static boolean isInitialized(){
		if (instance != null) return true; else return false;
	}
	
	
	/**
	 * Draw Image
	 */
	public void setImage(Image image){
		// imageItem is created in the constructor, so this works on any built instance.
		imageItem.setImage(ImageUtil.createThumbnail(image, 128, -1));		
	}
	
	
	
	public void commandAction(Command c, Displayable d){
		if (c == backCommandApp){
			Debugger.log("Switch to Main Menu");
			ScreenFactory.getInstance().switchToDisplayable(MainMenuListScreen.getInstance());
			
		}else if (c == Alert.DISMISS_COMMAND){
			Debugger.log("DataCollectionScreen DISMISS_COMMAND");
			// Returns to this form first; a dismissed alert titled "Tracking denied" then moves on
			// to the login screen.
			ScreenFactory.getInstance().setCurrentScreen(this);
			Debugger.log("Alert.DISMISS_COMMAND setCurrent DCS");
			
			if (d.getTitle().compareTo("Tracking denied") == 0){
				ScreenFactory.getInstance().switchToDisplayable(UserLoginScreen.getInstance());				
			}
			
		}else if (c == ModalAlert.YES || c == ModalAlert.OK){
			// Any YES or OK reaching here is expected from a ModalAlert. Titles are checked before
			// message text, and the first match wins.
			ModalAlert alert = (ModalAlert)d;
			if ((alert.getTitle()).compareTo(Constants.NOT_LOGIN) == 0){
				ScreenFactory.getInstance().switchToDisplayable(UserLoginScreen.getInstance());

			}else if ((alert.getTitle()).compareTo(Constants.GPS_MISSING) == 0){
				ScreenFactory.getInstance().switchToDisplayable(RecentLocationsListScreen.getInstance());
						
			}else if (alert.getString().compareTo(Constants.PUBLISH_PHOTO_STRING) == 0){	
				// The true flag carries the user's yes to the publish question; the form is
				// cleared afterwards whatever the upload does.
				Controller.getInstance().getDataController().sendPhotoToServer(Controller.getInstance().getCameraController().getImageInfo(), true, UploadStatusScreen.getInstance());
				this.resetCommandAndPhoto();
				
			}else if (alert.getString().compareTo(Constants.PUBLISH_ROUTE_STRING) == 0){	
				// A yes to the route question stops tracking with true, a no below stops it with
				// false; both then return to this form.
				Controller.getInstance().getTrackingController().stopTracking(true);
				ScreenFactory.getInstance().setCurrentScreen(this);
			}
		}else if (c == ModalAlert.NO){
			ModalAlert alert = (ModalAlert)d;
			if (alert.getString().compareTo(Constants.PUBLISH_ROUTE_STRING) == 0){	
				Controller.getInstance().getTrackingController().stopTracking(false);
				ScreenFactory.getInstance().setCurrentScreen(this);
			}else if (alert.getString().compareTo(Constants.PUBLISH_PHOTO_STRING) == 0){	
				// Same upload as the yes branch but with false, and the form is cleared the same
				// way.
				Controller.getInstance().getDataController().sendPhotoToServer(Controller.getInstance().getCameraController().getImageInfo(), false, UploadStatusScreen.getInstance());
				this.resetCommandAndPhoto();
			}else if ((alert.getTitle()).compareTo(Constants.GPS_MISSING) == 0){
				// The photo stays for a later send.
				ScreenFactory.getInstance().setCurrentScreen(this);
			}
		}
	}
	
	public void commandAction(Command c, Item item){
		// handle capturing photo
		if (c == itemCommandCapture){
			this.capturePhoto(); 
			
		}else if( c== backCommandGPS){
			ScreenFactory.getInstance().switchDisplayable(null, GpsCanvasScreen.getInstance());
		
		}else if( c == backCommandLogOut){
			Controller.getInstance().getDataController().logoutUser();
			
		}else if( c == backCommandSendData){
			// Copies the typed text into the camera controller, then records the controller's
			// description as a recent one in the settings store.
			String description = this.getTextFieldDescription().getString();
			Controller.getInstance().getCameraController().setDescription(description);
			SettingsStore.getInstance().getSettingsDataCollection().writeNewDescription(Controller.getInstance().getCameraController().getImageInfo().getDescription());
			
			// save image to file system, before the send resets the image info
			if (fi.weldania.mopsi.settings.SettingsStore.getInstance().getSettingsCamera().getAutoSavePhoto() == 0) // save photo to storage
				Controller.getInstance().getDataController().savePhoto(Controller.getInstance().getCameraController().getImageInfo().getRawImage(), description);

			// Only a true result clears the form; on false the photo and description stay so the
			// user can send again.
			boolean ok = Controller.getInstance().getDataController().beginSendingPhoto(Controller.getInstance().getCameraController().getImageInfo(), this,UploadStatusScreen.getInstance());
			
			if( ok )
				this.resetCommandAndPhoto();
			
		}else if( c == itemCommandDescriptions){
			// The list gets the current text as its prefix before it is shown.
			RecentDescriptionsListScreen.getInstance().setPrefix(this.getTextFieldDescription().getString());
			ScreenFactory.getInstance().switchToDisplayable(RecentDescriptionsListScreen.getInstance());
		}
	}
	
	
	/**
	 * Called when this screen becomes the current screen.
	 */
	public void screenActivated(){
		Debugger.log("DCS screenActivated");
		// The pending action runs before the field is refreshed, so a queued send reads the
		// description as the user left it.
		performAlertAction();		
		this.getTextFieldDescription().setString(Controller.getInstance().getCameraController().getDescription());
		// Snapshot used by screenDeActivated() to notice edits.
		initDescription = this.getTextFieldDescription().getString();
	}
	
	/**
	 * Called when this screen stops being the current screen.
	 * Keeps a changed, non-empty description in the camera controller.
	 */
	public void screenDeActivated(){
		// For example, a field activated as "Lake" and left as "Lake" writes nothing; an emptied
		// field is never written, so clearing it keeps the controller's old description.
		if ( this.getTextFieldDescription().getString().length() > 0 && 
				initDescription.compareTo(this.getTextFieldDescription().getString()) != 0 ){
			Controller.getInstance().getCameraController().setDescription(this.getTextFieldDescription().getString());
		}
		Debugger.log("DCS screenDeActivated");
		
	}
	
	public String getDefaultTitle(){
		return DataCollectionScreen.TITLE;
	}
	
	
	public void setCommandAndPhoto(){
		if (photoTaken == false){
			// Only the first call after a reset shows the send item; later calls just refresh the
			// image.
			photoTaken = true;
			this.getStringItemSendImage().setLabel(" ");
			this.getStringItemSendImage().setText("Send photo");
			this.getStringItemSendImage().addCommand(this.getBackCommandSendData());
			this.getStringItemSendImage().setDefaultCommand(getBackCommandSendData());
			// Gives the send item one line of medium system font height across the form width,
			// which makes it visible.
			this.getStringItemSendImage().setPreferredSize(this.getWidth(), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight());
			this.getStringItemSendImage().setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
		}
		// The thumbnail is reloaded on every call, so a retake replaces the shown image.
		this.setImage(Controller.getInstance().getCameraController().getImageThumbnail());
	}
	
	public void resetCommandAndPhoto(){
		if (photoTaken == true){
			photoTaken = false;
			// Puts back the placeholder image from PictureCache and blanks the description and
			// send item to zero size.
			this.setImage(PictureCache.get("newphoto"));
			this.getTextFieldDescription().setString("");
			this.getStringItemSendImage().setLabel("");
			this.getStringItemSendImage().setText("");
			this.getStringItemSendImage().setPreferredSize(0,0);
		}		
	}
	
	
	/**
	 * Set while a capture thread runs, so a second Take photo does nothing until run() clears it.
	 */
	boolean running = false;
	private void capturePhoto(){
		if (! running){
			running = true;
			
			(new Thread(){
				public void run(){// camera dialog is modal, run it in its own thread
					
					// The player is set up before the dialog and shut down after it whatever the
					// answer.
					Controller.getInstance().getCameraController().initPlayer();
					CameraCanvasScreen ccs = CameraCanvasScreen.getInstance();

					if (ccs.show() ==  ModalDialog.YES){// if photo taken and save
						ImageInfo img = Controller.getInstance().getCameraController().getImageInfo();

						// A yes without raw image data leaves the form as it was.
						if (img.getRawImage() != null){
							setCommandAndPhoto();// To set send button
							// Moves focus to the description so the user can type it right after
							// taking the photo.
							ScreenFactory.getInstance().setCurrentItem(getTextFieldDescription());
						}
					}
					Controller.getInstance().getCameraController().shutdown();
					running = false;
				}
			}).start();	
		}
	}
	
	public void userLoggedIn(){
		// Appended last so userLoggedOut() can drop it by index.
		this.append(getStringItemLogOut());
		// The text names the user stored in the user settings.
		getStringItemLogOut().setText("Log out: "	+ SettingsStore.getInstance().getSettingsUser().getUsername());
	}
	
	public void userLoggedOut(){
		// Removes the last item, which is the log-out item only if userLoggedIn() ran before.
		this.delete(this.size()-1);
	}
	
	
	/**
	 * Runs the pending alert action, called from screenActivated()
	 */
	private void performAlertAction(){
	
		// Each branch clears the pending action before acting, so a queued action runs once even
		// if acting makes this screen active again.
		switch (alertAction) {
		case ACTION_START_TRACKING:
			alertAction = ACTION_IDLE;
			Controller.getInstance().getTrackingController().startTracking();
			break;
		case ACTION_SEND_PHOTO:
			alertAction = ACTION_IDLE;
			// Replays a press of Send photo; the command field was already created when the
			// constructor built the send item.
			commandAction(this.backCommandSendData,this.getStringItemSendImage()); // simulate click		
			break;
		default:
			alertAction = ACTION_IDLE;
			break;
		}
	}
	
	/**
	 * Defines which action should be done on the next screenActivated(), e.g. starting tracking or photo upload.
	 * @param alertAction
	 */
	public void setAlertAction(int alertAction){
		// Nothing runs here; the action waits for the next screenActivated().
		this.alertAction=alertAction;
	}
	
	
}
