/*
 * Provides the singleton camera viewfinder canvas: it binds the camera controller's VideoControl
 * to itself, sizes the preview between a top text band and a bottom text band, and captures a
 * photo on Capture, fire key or any tap. The firstPress flag limits capture to one per activation,
 * except after a failed capture. After a successful capture, the autosend setting decides between
 * opening the description form and passing the command on to CameraCanvas. Deactivation stops the
 * camera.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.CameraController;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.ModalCanvas;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.CameraCanvas;
import fi.weldania.mopsi.util.Debugger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

/*
 * Need a canvas that shows the viewfinder.
 */
public class CameraCanvasScreen extends CameraCanvas {
	private static final String TITLE = "Take photo";
	private static CameraCanvasScreen instance = null;
	/**
	 * The height of this font sets the top and bottom band heights in both paint() and the preview
	 * layout.
	 */
	private Font m_font = Font.getDefaultFont();

	public static CameraCanvasScreen getInstance() {
		if (instance == null) {
			instance = new CameraCanvasScreen();
		}
		return instance;
	}

	private CameraCanvasScreen() {
		super();

		setTitle(TITLE);
		removeCommand(OK);
		// Replaces the inherited OK command with one labelled Capture; commandAction compares
		// against this new object.
		OK = new Command("Capture", Command.OK, 1);
		addCommand(OK);

	}

	public void screenActivated() {

		VideoControl vc = Controller.getInstance().getCameraController()
				.getVideoControl();
		if (vc != null) {
			// The video is bound to this canvas and laid out only when the camera controller
			// reports it initialized. The preview is started whenever a video control exists.
			if (Controller.getInstance().getCameraController().getStatus() == CameraController.INITIALIZED) {
				vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
				this.sizeChanged(getWidth(), getHeight());
			}
			Controller.getInstance().getCameraController().start();
		}
		// This arms capture; it is set even when no video control exists.
		firstPress = true;
	}

	public void screenDeActivated() {
		// Disarming here ignores capture presses until the next activation.
		Controller.getInstance().getCameraController().stop();
		firstPress = false;
	}

	public void commandAction(Command c, Item item) {
		super.commandAction(c, item);
	}

	/**
	 * True while a capture is allowed. Activation and a failed capture set it; a successful
	 * capture or deactivation clears it.
	 */
	boolean firstPress = false;

	private static final int[] styles = new int[] { Font.STYLE_PLAIN,
			Font.STYLE_BOLD, Font.STYLE_ITALIC };

	private static final int[] sizes = new int[] { Font.SIZE_SMALL,
			Font.SIZE_MEDIUM, Font.SIZE_LARGE };

	private static final int[] faces = new int[] { Font.FACE_SYSTEM,
			Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL };

	public void commandAction(Command c, Displayable d) {
		if (firstPress && c == OK) {
			boolean success = Controller.getInstance().getCameraController()
					.capture();
			if (!success) {
				ScreenFactory
						.getInstance()
						.showAlert("Take photo error", "Could not take photo successfully, please retry", Alert.FOREVER);
				// The preview is restarted and capture re-armed, so the user can retry from the
				// same screen.
				firstPress = true;
				Controller.getInstance().getCameraController().start();
				return;
			}
			firstPress = false;
			long autosend = SettingsStore.getInstance()
					.getSettingsDataCollection().getAutoSendPhoto();
			// With autosend at 0 the user writes a description first; any other value skips the
			// form.
			if (autosend == 0) {
				DescriptionFormScreen descScreen = DescriptionFormScreen
						.getInstance();
				ScreenFactory.getInstance().switchToDisplayable(descScreen);
			} else {
				// Casting null to Item selects the item overload, which hands the command on to
				// CameraCanvas.
				commandAction(c, (Item) null);
			}

		} else if (c == Alert.DISMISS_COMMAND) {
			Debugger.log("CameraCanvasScreen DISMISS_COMMAND");
			ScreenFactory.getInstance().setCurrentScreen(this);
		} else if (c == ModalCanvas.BACK) {
			super.commandAction(c, d);
		}

	}

	public String getDefaultTitle() {
		return TITLE;
	}

	public void keyPressed(int key) {
		int action = getGameAction(key);
		// A fire game action, or the action value -5, is treated the same as the Capture command.
		if (action == Canvas.FIRE || action == -5) {
			commandAction(OK, this);
		}
	}

	public void paint(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), m_font.getHeight());
		// The bottom band is 5 pixels taller than the font so that the address text fits with a
		// margin.
		g.fillRect(0, getHeight() - m_font.getHeight() - 5, getWidth(),
				m_font.getHeight() + 5);
		g.setColor(0, 0, 0);
		g.setFont(m_font);
		String address = Controller.getInstance().getGpsController()
				.getCurrentCoordinates().getAddress();
		// A blank or whitespace-only address is replaced so that the band never shows empty text.
		if (address.trim().compareTo("") == 0) {
			address = "Address missing";
		}
		g.drawString(SettingsStore.getInstance().getSettingsCamera()
				.getResolution()
				+ ", "
				+ SettingsStore.getInstance().getSettingsCamera().getEncoding(),
				getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
		g.drawString(address, getWidth() / 2, getHeight() - m_font.getHeight()
				- 5, Graphics.HCENTER | Graphics.TOP);
	}

	protected void sizeChanged(int w, int h) {
		// The preview is laid out before the parent class handles the new size.
		initializeCameraPosition(w, h);
		super.sizeChanged(w, h);
	}

	public void pointerPressed(int x, int y) {
		commandAction(OK, this);
	}

	private void initializeCameraPosition(int w, int h) {
		VideoControl vc = Controller.getInstance().getCameraController()
				.getVideoControl();
		if (vc != null) {
			try {
				vc.setVisible(false); // Prevents temporary black background
				// rectangle under the viewer
				double ratio = (double) h / w;
				// For example, if w=400 and h=240 and the font is 16 high, the ratio is 0.6: the
				// height is 208, the width is 277 and the location is (61,16). If w=240 and h=320,
				// the preview is 240x180 at (0,70).
				if (ratio < 0.75) // 4:3 Aspect ratio = ~1.3333
				{
					int videoHeight = h - 2 * m_font.getHeight();
					int videoWidth = (int) (videoHeight / 0.75);

					vc.setDisplayLocation((w - videoWidth) / 2,
							m_font.getHeight());
					vc.setDisplaySize(videoWidth, videoHeight);
				} else {
					int videoWidth = w;
					int videoHeight = (int) (videoWidth * 0.75);

					vc.setDisplayLocation(0, (h - videoHeight) / 2);
					vc.setDisplaySize(videoWidth, videoHeight);
				}
				vc.setVisible(true); // Enable viewer after it's initialization
			} catch (MediaException me) {
				Debugger.log("sizeChanged: "
						+ me.toString());
				try {
					// If the sized layout fails, the preview falls back to full screen and any
					// error from that is only logged.
					vc.setDisplayFullScreen(true); // Use fullscreen as a
					// backup mode
				} catch (MediaException me2) {
					Debugger
							.log("sizeChanged: " + me2.toString());
				} catch (Exception e) {
					Debugger
							.log("sizeChanged: " + e.toString());
				}
			} catch (Exception e) {
				Debugger.log("sizeChanged: "
						+ e.toString());
			}

		}
	}
}
