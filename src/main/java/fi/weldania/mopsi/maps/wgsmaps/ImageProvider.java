package fi.weldania.mopsi.maps.wgsmaps;

import fi.weldania.mopsi.maps.MapServer;

/**
 * An interface for image providers. A cache of tile pictures can ask an image
 * provider for a picture that is not found.
 * 
 * 
 */
interface ImageProvider {

	/**
	 * Starts fetching an image from the given image provider/map server.
	 * 
	 * @param num
	 *            <double> The first geographical coordinate of the image requested
	 * @param eas
	 *            <double> The geographical east of the image requested
	 * @param zoom
	 *            <int> The zoom level of the image requested
	 */
	public void requestForImage(double num, double eas, int zoom);

	/**
	 * Defines the default MapServer of the provider.
	 * 
	 * @param server
	 *            The server from which the tiles are to be fetched.
	 */
	public void setDefaultServer(MapServer server);

}
