/*
 * Uploads one captured photo with its metadata. execute first asks the server whether the photo's
 * unique ID is already known; if so it only finishes the progress display, otherwise getParams
 * builds the form fields and the raw image is sent with progress reported through IProgress.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.IProgress;
import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.data.ImageInfo;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.ExceptionHandler;

import java.util.Hashtable;

public class UploadImageThread extends AbstractMopsiThread
{
	private IProgress progress = null;

	private ImageInfo imageInfo = null;

	private boolean publish;

	/**
	 * Maximum age in milliseconds for a location fix to be reported as valid.
	 */
	private static final long TIME_VALIDITY_LIMIT = 30000;// 30 secs

	/**
	 * This constructor is designed to receive imageinfo and upload it as soon as possible.
	 * 
	 * @param imageInfo
	 * @param publish
	 * @param progress
	 */
	public UploadImageThread(ImageInfo imageInfo, boolean publish, IProgress progress)
	{
		this.imageInfo = imageInfo;
		this.publish = publish;

		this.progress = progress;
		setRetry(true);
		setPriority(HIGH_PRIORITY);
		setTaskType(CRITICAL_DATA_TASK);
	}

	/**
	 * progress must be non-null, since every path calls it; a photo the server already has counts
	 * as success without being sent.
	 */
	public boolean execute()
	{
		// Check if the uniqueID has been in the database
		progress.setStatusString("Waiting...");

		boolean existed = MopsiInternetUtility.queryByPhotoId(imageInfo.getId());

		if (!existed)
		{

			Hashtable params = getParams(imageInfo, publish);

			if (MopsiInternetUtility.sendImage(imageInfo.getRawImage(), params, progress))
			{
				// After a successful send the image info is released so this task no longer holds
				// its raw data.
				imageInfo = null;
				return true;
			}
			return false;
		}
		else
		{
			progress.finish();
		}
		return true;
	}

	private Hashtable getParams(ImageInfo imageInfo, boolean publish)
	{
		String requestGraph = "N";
		SettingsStore settings = SettingsStore.getInstance();
		ScreenFactory screenFactory = ScreenFactory.getInstance();
		Controller controller = Controller.getInstance();

		String uploadServer = "JoY CS";

		// RequestGraph becomes "Y" only when the chosen upload server is the second listed server
		// and the chosen request is the first listed request.
		if (SettingsStore.getInstance().getSettingsCamera().getUploadServer()
			.equals(settings.getSettingsCamera().getUploadServers()[1])
			&& settings.getSettingsCamera().getRequest().equals(settings.getSettingsCamera().getRequests()[0]))
		{
			requestGraph = "Y";
		}

		try
		{
			uploadServer =
				settings.getSettingsCamera().getUploadServer();
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e, "Upload Servers");
		}

		String valid = "N";
		// Valid is "Y" when the fix is valid or younger than the limit: an invalid fix stamped
		// 20000 ms ago still gives "Y", one 45000 ms old gives "N".
		if (imageInfo.getLocation().isValid()
			|| System.currentTimeMillis() - imageInfo.getLocation().getTimestamp() < TIME_VALIDITY_LIMIT)
		{
			valid = "Y";
		}

		Hashtable params = new Hashtable();
		params.put("Latitude", "" + imageInfo.getLocation().getLatitude());
		params.put("Longitude", "" + imageInfo.getLocation().getLongitude());
		params.put("Direction", "999");
		params.put("Description", imageInfo.getDescription());
		params.put("UserId", settings.getSettingsUser().getUsername());
		params.put("Phone", controller.getDataController().getPhoneModel());
		params.put("Format", "" + settings.getSettingsCamera().getEncoding());
		params.put("RequestGraph", requestGraph);
		params.put("Valid", valid);
		params.put("Software", "MobileSE " + screenFactory.getVersion());
		// Milliseconds are cut to whole seconds, so 1234567 ms is sent as "1234".
		params.put("Timestamp", "" + imageInfo.getTimestamp() / 1000);
		params.put("UniqueId", imageInfo.getId());

		if (publish)
		{
			params.put("Publish", "1");
		}
		else
		{
			params.put("Publish", "0");
		}
		return params;
	}
}
