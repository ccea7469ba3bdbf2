package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.ui.MobSE;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiImageItemCustom;
import fi.weldania.mopsi.ui.items.MopsiStringItem;
import fi.weldania.mopsi.util.Debugger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;

public class AboutScreen extends MopsiForm implements CommandListener, ItemCommandListener {

	private static final String	TITLE		= "About";
	/**
	 * Shared instance; its contents, including whether the download link exists, are fixed at
	 * construction until reset() clears it.
	 */
	private static AboutScreen	instance	= null;
	private Command				backCommand;
	private Command				uploadCommand;
	private Command				gpsCommand;
	private Command				downloadCommand;
    private MopsiStringItem		stringItemUpload;
    private MopsiStringItem		stringItemGps;
	private MopsiImageItemCustom	imageItemDownload;
	private MopsiStringItem			stringItemAbout;
	private ImageItem				logo;
	private ImageItem				logoUni;
	private Spacer spacer;

	public static AboutScreen getInstance() {
		if (instance == null) {
			instance = new AboutScreen();
		}
		return instance;

	}

	/**
	 * Items are appended in this order: logo at index 0, version text at 1, institution logo at 2,
	 * a 1x50 spacer at 3, upload link at 4 and GPS link at 5.
	 */
	private AboutScreen() {

		super(TITLE);

		append(getLogo());
		append(getStringItemAbout());
		append(getLogoUni());

		append(new Spacer(1, 50));
		append(getStringItemUpload());
		append(getStringItemGps());

		// Download link goes right after the university logo
		if (ScreenFactory.getInstance().hasNewVersion()) {
		    // Inserting at 3 and then at 4 gives the order institution logo, wide spacer, download
		    // image, 1x50 spacer, upload link, GPS link.
		    insert(3,getSpacer());
		    insert(4,getImageItemDownload());
        }

		addCommand(getBackCommand());
		setCommandListener(this);
	}

	private Command getBackCommand() {
		if (backCommand == null) {
			backCommand = new Command("Back", Command.BACK, 1);
		}
		return backCommand;
	}

	public void screenActivated() {
	}

	public void screenDeActivated() {
	}


	public String getDefaultTitle() {
		return TITLE;
	}

	/**
	 * The next getInstance() rebuilds the form, which is the only point where hasNewVersion() is
	 * checked again.
	 */
	public static void reset() {
		instance = null;
	}

	private MopsiStringItem getStringItemAbout() {
		if (stringItemAbout == null) {
			stringItemAbout = new MopsiStringItem(
				"",
				"Version " + ScreenFactory.getInstance().getVersion() +
				       "\nCopyright (c) " + MobSE.BUILDDATE + "\nAll rights reserved\n ", Item.PLAIN, this);

			stringItemAbout.setLayout(Item.LAYOUT_CENTER);
		}

		return stringItemAbout;
	}

	private MopsiStringItem getStringItemUpload() {

		if (stringItemUpload == null) {
			stringItemUpload = new MopsiStringItem("More info", "Photo upload status", Item.PLAIN, this);
			stringItemUpload.setLayout(Item.LAYOUT_EXPAND);
			stringItemUpload.addCommand(getUploadCommand());
			// Making the upload command the default lets the select key on this item open the
			// upload status screen directly.
			stringItemUpload.setDefaultCommand(getUploadCommand());
			stringItemUpload.setItemCommandListener(this);
		}

		return stringItemUpload;
	}

	private MopsiStringItem getStringItemGps() {

	    if (stringItemGps == null) {
	        stringItemGps = new MopsiStringItem(" ", "GPS status", Item.PLAIN, this);
	        stringItemGps.setLayout(Item.LAYOUT_EXPAND);
	        stringItemGps.addCommand(getGpsCommand());
	        stringItemGps.setDefaultCommand(getGpsCommand());
	        stringItemGps.setItemCommandListener(this);
	    }

	    return stringItemGps;
	}

	private ImageItem getLogoUni() {
		if (logoUni == null) {
			logoUni = new ImageItem(
				"University of Eastern Finland\nSpeech and Image Processing Unit",
				 PictureCache.get("uef"),                              ImageItem.LAYOUT_EXPAND |
				                ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE
						| ImageItem.LAYOUT_NEWLINE_AFTER, "Logo");

		}
		return logoUni;
	}


	private ImageItem getLogo() {
		if (logo == null) {
			logo = new ImageItem("MOPSI", PictureCache.get("mopsi"),ImageItem.LAYOUT_EXPAND | ImageItem.LAYOUT_CENTER
					| ImageItem.LAYOUT_NEWLINE_AFTER, "Logo");
		}

		return logo;
	}

	private MopsiImageItemCustom getImageItemDownload() {
		if (imageItemDownload == null) {
			imageItemDownload = new MopsiImageItemCustom("Download the latest version", PictureCache.get("download"));
			// This item only gets a default command and no addCommand call, so it is activated by
			// selecting it.
			imageItemDownload.setDefaultCommand(getDownloadCommand());
			imageItemDownload.setItemCommandListener(this);
			imageItemDownload.setLayout(ImageItem.LAYOUT_EXPAND | ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE
							| ImageItem.LAYOUT_NEWLINE_AFTER);
		}
		return imageItemDownload;
	}

    private Command getUploadCommand() {
        if (uploadCommand == null) {
            uploadCommand = new Command("Upload status", Command.OK, 1);
        }

        return uploadCommand;
    }

    private Command getDownloadCommand() {
        if (downloadCommand == null) {
            downloadCommand = new Command("Download", Command.OK, 1);
        }
        return downloadCommand;
    }

    private Command getGpsCommand() {
        if (gpsCommand == null) {
            gpsCommand = new Command("GPS status", Command.OK, 1);
        }

        return gpsCommand;
    }

    /**
     * Handles form-level commands; item commands arrive in the other overload.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            ScreenFactory.getInstance().switchToDisplayable(MainMenuListScreen.getInstance());
        } else if (c == Alert.DISMISS_COMMAND) {
            Debugger
                    .log("AboutScreen DISMISS_COMMAND");
            ScreenFactory.getInstance().setCurrentScreen(this);
        }
    }

	public void commandAction(Command c, Item item) {
		if (c == uploadCommand) {
			// Each navigation is wrapped so that a failure is only logged and the About form stays
			// visible.
			try {
				ScreenFactory.getInstance().switchToDisplayable(UploadStatusScreen.getInstance());
			}
			catch (Exception e) {
				Debugger.log("commandAction:" + e);
			}
		}
		else if (c == downloadCommand) {
			// The same download link as the new version dialog of CheckVersionThread.
			try {
				// Asks the device platform to open the download address built from
				// Constants.DOWNLOAD_SERVICE and the jar name.
				ScreenFactory.getInstance().getMIDlet().platformRequest(Constants.DOWNLOAD_SERVICE + "MobileSE.jar");
			}
			catch (Exception e) {
				Debugger.log("commandAction:" + e);
			}
		}
		else if (c == gpsCommand) {
			try {
				ScreenFactory.getInstance().switchToDisplayable(GpsCanvasScreen.getInstance());
	        }
	        catch (Exception e) {
	            Debugger.log("commandAction:" + e);
	        }
		}

	}

	private Spacer getSpacer() {
		if (spacer == null) {

			// The spacer takes the form width at the time of its first creation and is not resized
			// later.
			spacer = new Spacer(this.getWidth(), 20);

		}
		return spacer;
	}


}
