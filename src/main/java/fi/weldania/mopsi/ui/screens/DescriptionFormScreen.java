/*
 * The form shown after a photo is captured. It holds a thumbnail, a description field of up to 64
 * characters and a "Send photo" button item. Choosing send stores the description, saves the photo
 * when auto save is off, and starts the upload with this form as the command listener. Answers to
 * the modal alerts that follow come back through commandAction(Command, Displayable), where the
 * publish question starts the upload with publishing on (YES/OK) or off (NO). The photoSent flag
 * makes the next activation go back a screen. Activation shuts the camera down and fills the form,
 * and deactivation sets up the camera player again.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.CameraController;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.data.ImageInfo;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.ModalAlert;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiImageItem;
import fi.weldania.mopsi.ui.items.MopsiStringItem;
import fi.weldania.mopsi.ui.items.MopsiTextField;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ImageUtil;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Description form screen
 */
public class DescriptionFormScreen extends Form implements MopsiScreen, CommandListener,
        ItemCommandListener {

    private CameraController control = null;
    private Command backCommandSendData;
    private Command backCommand;
    /**
     * This command is created here rather than left null. getCommandCapture therefore returns this
     * instance, with priority 1, and never reaches its own lazy branch.
     */
    private Command commandCapture = new Command("Recapture", Command.OK, 1);
    private Command itemCommandDescriptions;
    private MopsiImageItem itemImage = null;
    private MopsiTextField textFieldDescription;
    private MopsiStringItem stringItemSendImage;
    private static DescriptionFormScreen instance = null;
    /**
     * Set when an upload starts, directly or from the publish question. The next
     * screenActivated() clears it and steps back instead of refreshing the form.
     */
    private boolean photoSent = false;

    /**
     * Constructor for the description screen
     */
    private DescriptionFormScreen() {
        super("Take photo");
        this.addCommand(getBackCommand());
        this.setCommandListener(this);
        this.append(getItemImage());
        this.append(getTextFieldDescription());
        this.append(getStringItemSendImage());



        // The camera controller is cached once at construction. screenActivated uses this cached
        // copy for the thumbnail, while the other calls fetch it from Controller each time.
        control = Controller.getInstance().getCameraController();
    }

    /**
     * Synchronized, so two threads that call at once cannot each build a form.
     */
    public static synchronized DescriptionFormScreen getInstance() {
        if (instance == null) {
            instance = new DescriptionFormScreen();
        }
        return instance;
    }

    /**
     * Returns an initiliazed instance of backCommandSendData component.
     *
     * @return the initiliazed component instance
     */
    private javax.microedition.lcdui.Command getBackCommandSendData() {
        if (backCommandSendData == null) {
            backCommandSendData = new javax.microedition.lcdui.Command("Send Photo", javax.microedition.lcdui.Command.OK, 1);
        }
        return backCommandSendData;
    }

    private javax.microedition.lcdui.Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new javax.microedition.lcdui.Command("Discard", javax.microedition.lcdui.Command.BACK, 1);
        }
        return backCommand;
    }

    /**
     * Returns an initiliazed instance of itemCommandDescriptions component.
     *
     * @return the initiliazed component instance
     */
    private Command getItemCommandDescriptions() {
        if (itemCommandDescriptions == null) {
            itemCommandDescriptions = new Command("Recommend", Command.ITEM, 2);
        }
        return itemCommandDescriptions;
    }

    /**
     * Returns an initiliazed instance of stringItemSendImage component.
     *
     * @return the initiliazed component instance
     */
    private StringItem getStringItemSendImage() {
        if (stringItemSendImage == null) {
            // The item works as a button: its default command is "Send Photo", so selecting it
            // calls commandAction(Command, Item) with backCommandSendData.
            stringItemSendImage = new MopsiStringItem("", "", this);

            stringItemSendImage.setItemCommandListener(this);
            stringItemSendImage.setLabel(" ");
            stringItemSendImage.setText("Send photo");
            stringItemSendImage.addCommand(getBackCommandSendData());
            stringItemSendImage.setDefaultCommand(getBackCommandSendData());
            // Spans the full form width, and its height is one line of the medium system font.
            stringItemSendImage.setPreferredSize(getWidth(), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight());
            stringItemSendImage.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);

        }
        return stringItemSendImage;
    }

    /**
     * Returns an initiliazed instance of textFieldDescription component.
     *
     * @return the initiliazed component instance
     */
    public MopsiTextField getTextFieldDescription() {
        if (textFieldDescription == null) {
            // A null initial text, a maximum of 64 characters and no input constraint. Its default
            // "Recommend" command opens the list of recent descriptions.
            textFieldDescription = new MopsiTextField("Photo description", 
					null, 
					64, 
					TextField.ANY, 
					this);
            textFieldDescription.setLayout(Item.LAYOUT_EXPAND);
            textFieldDescription.setItemCommandListener(this);
            textFieldDescription.addCommand(getItemCommandDescriptions());
            textFieldDescription.setDefaultCommand(getItemCommandDescriptions());
        }
        return textFieldDescription;
    }


    /*
     * (non-Javadoc)
     * @see
     * javax.microedition.lcdui.CommandListener#commandAction(javax.microedition
     * .lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public void commandAction(Command command, Displayable displayable) {
        // "Discard" goes back to the previous displayable without storing the description or the
        // photo.
        if (command == backCommand) {
            ScreenFactory.getInstance().switchToPreviousDisplayable();
        } else if (command == Alert.DISMISS_COMMAND) {
            // An alert was dismissed, so this form is made the current screen again.
            Debugger.log("DescriptionFormScreen DISMISS_COMMAND");
            ScreenFactory.getInstance().setCurrentScreen(this);
        } else if (command == ModalAlert.YES || command == ModalAlert.OK) {
            // YES and OK are expected only from a ModalAlert, so the cast assumes the alert was
            // shown with this form as its listener.
            ModalAlert alert = (ModalAlert) displayable;

            // compareTo(...) == 0 means the strings are exactly equal. A missing login leads to
            // the login screen, and missing GPS leads to the recent locations list. Only the
            // publish question starts an upload, here with its publish flag set to true.
            if (alert.getTitle().compareTo(Constants.NOT_LOGIN) == 0) {
                ScreenFactory.getInstance().switchToDisplayable(UserLoginScreen.getInstance());
            }
            else if (alert.getTitle().compareTo(Constants.GPS_MISSING) == 0){
                ScreenFactory.getInstance().switchToDisplayable(RecentLocationsListScreen.getInstance());
            }
            else if (alert.getString().compareTo(Constants.PUBLISH_PHOTO_STRING) == 0){
                photoSent = true;
                Controller.getInstance().getDataController().sendPhotoToServer(Controller.getInstance().getCameraController().getImageInfo(),
                        true,
                        UploadStatusScreen.getInstance());
            }
        }
        else if (command == ModalAlert.NO) {
            ModalAlert alert = (ModalAlert) displayable;
            // This form is restored as the current screen before the upload starts. Only the
            // publish question then uploads, with publishing off.
            ScreenFactory.getInstance().setCurrentScreen(this);
            if (alert.getString().compareTo(Constants.PUBLISH_PHOTO_STRING) == 0){
                photoSent = true;
                Controller.getInstance().getDataController().sendPhotoToServer(Controller.getInstance().getCameraController().getImageInfo(),
                        false,
                        UploadStatusScreen.getInstance());
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * javax.microedition.lcdui.ItemCommandListener#commandAction(javax.microedition
     * .lcdui.Command, javax.microedition.lcdui.Item)
     */
    public void commandAction(Command command, Item item) {
        
        if (command == commandCapture) {
            // "Recapture" on the image goes back to the previous displayable to take another
            // photo.
            ScreenFactory.getInstance().switchToPreviousDisplayable();
        } else if (command == backCommandSendData) {

            // store given description
            Controller.getInstance().getCameraController().setDescription(
                    getTextFieldDescription().getString());
            SettingsStore.getInstance().getSettingsDataCollection().writeNewDescription(
                    getTextFieldDescription().getString());
            ImageInfo image = Controller.getInstance().getCameraController().getImageInfo();
            // The photo is saved before the send resets the image info.
            if (SettingsStore.getInstance().getSettingsCamera().getAutoSavePhoto() == 0) {
                // Auto save option is off
                Controller.getInstance().getDataController().savePhoto(image.getRawImage(), getTextFieldDescription().getString());
            }
            // begin to send data
            photoSent = Controller.getInstance().getDataController().beginSendingPhoto(
                    Controller.getInstance().getCameraController().getImageInfo(), this, UploadStatusScreen.getInstance());
        } else if (command == itemCommandDescriptions) {
            // The typed text is passed as a prefix before the list of recent descriptions is
            // shown.
            RecentDescriptionsListScreen.getInstance().setPrefix(getTextFieldDescription().getString());
            ScreenFactory.getInstance().switchToDisplayable(RecentDescriptionsListScreen.getInstance());
        }

    }

    /**
     * Runs on every activation, whether the form is refreshed or left at once.
     */
    public void screenActivated() {
        // free camera resources
        Controller.getInstance().getCameraController().shutdown();

        if (photoSent){
            // The flag is cleared before going back, so the next activation after a send refreshes
            // the form normally.
            photoSent = false;
            ScreenFactory.getInstance().switchToPreviousDisplayable();
        }
        else{
            ScreenFactory.getInstance().setCurrentItem(getTextFieldDescription());
            // The camera thumbnail is scaled to the form's width, with -1 passed as the height
            // argument.
            getItemImage().setImage(
                    ImageUtil.createThumbnail(
                        control.getImageThumbnail(), 
			getWidth(), 
			-1));

            // set last description to the field
            getTextFieldDescription().setString(
                    Controller.getInstance().getCameraController().getDescription());
	}
    }

    /**
     * This undoes the shutdown done in screenActivated, so a player is ready again once the user
     * leaves this form.
     */
    public void screenDeActivated() {
        // initialize a player to receive thumbnail image
        Controller.getInstance().getCameraController().initPlayer();
    }

    /**
     * Returns an initiliazed instance of commandCapture component.
     *
     * @return the initiliazed component instance
     */
    private Command getCommandCapture() {
        if (commandCapture == null) {
            commandCapture = new Command("Recapture", Command.OK, 2);
        }
        return commandCapture;
    }

    /**
     * Returns an initiliazed instance of itemImage component.
     *
     * @return the initiliazed component instance
     */
    private MopsiImageItem getItemImage() {
        if (itemImage == null) {

            // Created with no label and no image. screenActivated supplies the thumbnail later.
            itemImage = new MopsiImageItem(null,
                    null,
                    Item.LAYOUT_CENTER,
                    null,
                    this);
            itemImage.addCommand(getCommandCapture());
            itemImage.setItemCommandListener(this);

        }

        return itemImage;
    }

    public void setDescriptionString(String descriptionString) {
        // Changes only the field. The camera controller keeps its stored description until the
        // next send.
        getTextFieldDescription().setString(descriptionString);
    }
}
