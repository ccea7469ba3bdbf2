/*
 * Fills in the picture of one search result and shows it in the given image item. It fetches only
 * when the result has no image yet, so later runs on the same result do nothing.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.data.Result;
import fi.weldania.mopsi.maps.wgsmaps.OsmMapServer;
import fi.weldania.mopsi.ui.items.MopsiImageItemWait;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class GetResultImageThread extends AbstractMopsiThread{

	private Result result = null;
	private int height = 0;
	private int width = 0;
	private MopsiImageItemWait imageItem;

	public GetResultImageThread(Result result, int width, int height, MopsiImageItemWait imageItem) {
		

		this.result = result;
		this.height = height;
		this.width = width;
		this.imageItem = imageItem;
		
		this.setPriority(HIGHEST_PRIORITY);
		this.setRunningTimes(3);
	}

	public boolean execute() {
		boolean value = true;
		if(result.getImage() == null){
			String link = result.getLink();
			// results that are not yellow get a map image of their location
			if(result.getColor().compareTo("yellow") != 0){
				OsmMapServer osm = new OsmMapServer();
				Vector markers = new Vector();
				markers.addElement(new PositionPacket(result.getLatitude(),result.getLongitude()));
				// The map URL is built at zoom 16, at the item's width and height, with one marker
				// at the result's position.
				link = osm.getMapUrl(result.getLatitude(), result.getLongitude(), 16, width, height, markers);
			}
			
			Image image = MopsiInternetUtility.getResizedImage(
					link, width, height);
			
			// Storing the image on the result is what makes the null check above skip later
			// fetches.
			result.setImage(image);
			imageItem.setImage(image);
		}
		
		return value;
		
	}

}
