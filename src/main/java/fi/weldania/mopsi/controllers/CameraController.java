/*
 * Singleton that drives the device camera through a Mobile Media API player and keeps the last
 * photo with its location. initPlayer must run first: it replaces any old player with a realized,
 * prefetched capture player and fetches its VideoControl, which getVideoControl, initDisplayMode
 * and capture use. capture stops the viewfinder, takes a snapshot and, on success, fills the
 * shared ImageInfo with the bytes, the current GPS position, a time stamp and the encoding, plus a
 * thumbnail. status is INITIALIZED after initPlayer, STOPPED after stop and NONINITIALIZED after
 * shutdown.
 */
package fi.weldania.mopsi.controllers;

import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.data.ImageInfo;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.ImageUtil;
import fi.weldania.mopsi.util.StringUtil;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

	public class CameraController {

		public static final int NONINITIALIZED = 0;
		 public static final int INITIALIZED = 1;
		 public static final int STOPPED = 2;

		private Player cameraPlayer;
		private VideoControl cameraVideoControl;
		/**
		 * Record of the last capture; setImageInfo ignores null, and capture replaces it with an
		 * empty one when no photo is taken.
		 */
		private ImageInfo imageInfo = new ImageInfo();
		private Image thumbnail = null;
		private SettingsStore settings;
		private ScreenFactory screenFactory;
		private Controller controller;

		private int status = NONINITIALIZED;

		private static CameraController instance;

		public static CameraController getInstance() {
			if (instance == null) {
				instance = new CameraController();
			}
			return instance;
		}

		private CameraController() {
			this.controller = Controller.getInstance();
			this.settings = SettingsStore.getInstance();
			this.screenFactory = ScreenFactory.getInstance();
		}

		/**
		 * This must be called before the photo can be taken.
		 * New player will be initialized and old player deallocated.
		 *
		 * @return boolean
		 */
		public boolean initPlayer() {
			 // The previous player is deallocated and closed before being replaced.
			 if(cameraPlayer != null) {
					 cameraPlayer.deallocate();
					 cameraPlayer.close();
		     }

			 try {

				 cameraPlayer = Manager.createPlayer("capture://video");
				 cameraPlayer.realize();
				 cameraPlayer.prefetch();
				 cameraVideoControl = (VideoControl) cameraPlayer.getControl("VideoControl");

				 status = INITIALIZED;

				 return true;

			 } catch (MediaException me) {
				 	ExceptionHandler.handleException(me, "initCamera me");
			 		return false;
			 } catch (Exception e) {
			 		ExceptionHandler.handleException(e, "initCamera");
					return false;
			 }
		}


		/**
		 * Takes a photo and stores it with the current location.
		 * If the configured snapshot type fails, the default type is tried.
		 */
		public boolean capture() {
			 byte[] rawImage = null;

			 Debugger.log("Before getSnapshot", System.currentTimeMillis());

			 stop();
			 String imageType = "";

			 try {
				 // The type comes from settings: resolution 640x480 becomes 640&height=480, giving
				 // the encoding string followed by &width=640&height=480&quality=100.
				 imageType = SettingsStore.getInstance().getSettingsCamera().getEncodingString() + "&width=" +
				 					StringUtil.replaceAll(SettingsStore.getInstance().getSettingsCamera().getResolution(),"x","&height=") + "&quality=100";
				 rawImage = cameraVideoControl.getSnapshot(imageType);
				 Debugger.log("Capture photo:success");

			 } catch (Throwable e) {
				 screenFactory.showAlert("Error", e.toString() + " " + imageType, Alert.FOREVER);
				 if (e instanceof OutOfMemoryError) {
					 System.gc();
					 System.gc();
				 }
				 try {
					 // A null type asks for the device's default format. After it succeeds, the
					 // stored resolution is reset to 640x480 and saved, so later captures request
					 // that size. If this also fails, rawImage stays null and capture returns
					 // false.
					 rawImage = cameraVideoControl.getSnapshot(null);
					 settings.getSettingsCamera().setResolution("640x480");
					 settings.getSettingsCamera().saveToSettingsRecord();
				 } catch (Throwable e1) {
					 rawImage = null;
					 Debugger.log("Capture photo:" + e1.getMessage());
					 if (e1 instanceof OutOfMemoryError) {
						 System.gc();
						 System.gc();
					 }
				 }
			 }

			 if (rawImage != null) {

				 PositionPacket position = controller.getGpsController().getCurrentCoordinates();

				 imageInfo.setLocation(position);

				 imageInfo.setRawImage(rawImage);
				 imageInfo.setTimestamp(System.currentTimeMillis());

				 imageInfo.setEncoding(SettingsStore.getInstance().getSettingsCamera().getEncodingString());

				 // A failed thumbnail leaves the previous thumbnail in place, and the capture
				 // still counts as successful.
				 try {
					 // Thumbnail of the photo, 400 pixels wide
						 thumbnail = ImageUtil.createThumbnail(Image.createImage(rawImage, 0, rawImage.length), 400, -1);

				 } catch (Throwable e) {
					 if (e instanceof OutOfMemoryError) {
						 System.gc();
						 System.gc();
					 }
					 ExceptionHandler.handleException(e, "createImage");
				 }
				 return true;
			 }
			 else {
				 // The image info is cleared, and stays usable for the next capture.
				 imageInfo = new ImageInfo();
				 return false;
			 }
		}


		public VideoControl getVideoControl() {
			return cameraVideoControl;
		}

		public boolean prefetch() {
			try {
				cameraPlayer.prefetch();
				return true;
			} catch (MediaException e) {
				ExceptionHandler.handleException(e, "Camera prefetch");
				return false;
			}
		}

		/**
		 * Start the camera player
		 */
		public void start() {
			// Acts only from PREFETCHED, which is where MMAPI leaves a stopped player, so it
			// resumes the viewfinder after stop and otherwise does nothing.
			if (cameraPlayer != null && cameraPlayer.getState() == Player.PREFETCHED) {
				try {
					cameraPlayer.start();
				} catch (Exception e) {
					ExceptionHandler.handleException(e, "Camera Start");
				}
			}
		}


		/**
		 * Shut camera video off
		 */
		public boolean stop() {
			// Errors go to ExceptionHandler and give false; status changes only on success.
			try {
				cameraPlayer.stop();
				status = STOPPED;
				return true;
			} catch (Exception e) {
				ExceptionHandler.handleException(e, "Camera stop");
				return false;
			}
		}


		public void deallocate() {
			cameraPlayer.deallocate();
		}



		public void shutdown() {
			try {
				if (cameraPlayer != null) {
					cameraPlayer.deallocate();
					cameraPlayer.close();
				}
				status = NONINITIALIZED;
			} catch (Exception e) {
				ExceptionHandler.handleException(e, "shutDownPlayer");
			}
			// The references are cleared even if closing failed, so initPlayer must run again
			// before any other camera use.
			cameraPlayer = null;
			cameraVideoControl = null;
		}


		public boolean isActive() {
			// True only in the STARTED state, that is while the viewfinder is running.
			if (cameraPlayer.getState() != Player.STARTED) {
				return false;
			} else {
				return true;
			}
		}


		public Object initDisplayMode(int mode, Object p) {
			return cameraVideoControl.initDisplayMode(mode, p);
		}


		public ImageInfo getImageInfo() {
			if (imageInfo == null) {
				imageInfo = new ImageInfo();
			}

			return imageInfo;
		}

		public void setImageInfo(ImageInfo imageInfo) {
			if (imageInfo != null) {
				this.imageInfo = imageInfo;
			}
		}

		public void setDescription(String description) {
			this.imageInfo.setDescription(description);
		}

		public String getDescription() {
			return this.imageInfo.getDescription();
		}

		public Image getImageThumbnail() {
			return thumbnail;
		}

		public int getStatus() {
			return this.status;
		}

		public void resetImageInfo() {
			this.imageInfo.reset();
		}
}
