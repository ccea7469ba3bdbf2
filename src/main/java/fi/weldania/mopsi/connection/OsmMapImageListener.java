/*
 * Callback that receives an OsmMapImage once it has arrived.
 */
package fi.weldania.mopsi.connection;

import fi.weldania.mopsi.maps.osmtilemap.OsmMapImage;

public interface OsmMapImageListener {
	public void imageReceived(OsmMapImage image);
}
