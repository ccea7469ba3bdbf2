/*
 * Loads the images of one gallery type for a user between two IDs, passing the listener to the
 * loader, at HIGHEST_PRIORITY with a run count of 3. The loader's boolean decides whether the job
 * ends in success or failure.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.data.GalleryInfoListener;

public class LoadImageGalleryThread extends AbstractMopsiThread {
	private long userId = 0;
	private int startId = -1;
	private int endId = -1;
	private GalleryInfoListener listener;
	private String type;

	public LoadImageGalleryThread(long userId, int startId, int endId,
			GalleryInfoListener listner, String type) {
		this.userId = userId;
		this.startId = startId;
		this.endId = endId;
		this.listener = listner;
		this.type = type;
		this.setPriority(HIGHEST_PRIORITY);
		this.setRunningTimes(3);
	}

	public boolean execute() {
		boolean res = MopsiInternetUtility.getImageGallery(userId, startId,
				endId, listener, type);
		return res;

	}

}
