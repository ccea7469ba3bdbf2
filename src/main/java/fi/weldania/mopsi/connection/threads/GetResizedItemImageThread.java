/*
 * Fetches one image at the requested width and height. It hands the same Image object to every
 * element of the listener Vector that implements ImageListener and skips any other element.
 * execute() returns true whatever the fetch yields.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.ImageListener;
import fi.weldania.mopsi.connection.MopsiInternetUtility;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Background thread that fetches a resized image and passes it to the
 * image listeners.
 */

public class GetResizedItemImageThread extends AbstractMopsiThread {
	private String url = "";
	private int height = 0;
	private int width = 0;
	private Vector imageListeners;

	public GetResizedItemImageThread(String url, int width, int height,
			Vector imageListeners) {
		
		this.url = url;
		this.height = height;
		this.width = width;
		this.imageListeners = imageListeners;
		
		this.setPriority(HIGHEST_PRIORITY);
		this.setRunningTimes(3);
	}

	public boolean execute() {
		boolean value = true;
		Image image = MopsiInternetUtility.getResizedImage(url, width, height);
		// Listeners are called in Vector order, on this background thread.
		for (int i = 0; i < imageListeners.size(); i++) {
			if (imageListeners.elementAt(i) instanceof ImageListener) {
				ImageListener listener = (ImageListener) imageListeners
						.elementAt(i);
				listener.setImage(image);
			}
		}
		return value;
	}

}
