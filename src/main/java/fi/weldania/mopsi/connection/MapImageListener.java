package fi.weldania.mopsi.connection;

import fi.weldania.mopsi.maps.MapImage;

/*************************************************************************************************/
/** Description: Interface to implement in order to get a MapImage object when returning from */
/** an Http Request							 */
/*************************************************************************************************/
public interface MapImageListener {
	/**
	 * Called with the MapImage once its request returns.
	 */
	public void imageLoaded(MapImage image);
}
