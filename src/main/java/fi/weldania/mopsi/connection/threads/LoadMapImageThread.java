/*
 * Loads one map image for a MapImage at a zoom level and reports it to a listener. When useHttps
 * is set it uses the HTTPS loader with the user name and password; otherwise it uses the plain
 * HTTP loader, which gets no credentials.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MapImageListener;
import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.maps.MapImage;
import fi.weldania.mopsi.util.Debugger;

public class LoadMapImageThread extends AbstractMopsiThread {
	private MapImage map;
	private String url;
	private int zoom;
	private MapImageListener listener;
	private String userName;
	private String password;
	private boolean useHttps;
	
	public LoadMapImageThread(MapImage map, String url, int zoom,
			MapImageListener listener, String userName, String password,
			boolean useHttps) {
		this.map = map;
		this.url = url;
		this.zoom = zoom;
		this.listener = listener;
		this.userName = userName;
		this.password = password;
		this.useHttps = useHttps;
		// The run count of 5 starts run() counting down from 5, at MEDIUM_PRIORITY.
		this.setRunningTimes(5);
		this.setPriority(MEDIUM_PRIORITY);
	}
	
	public boolean execute(){
		Debugger.log("LoadMapImageTask starts");
		
		if(useHttps==false) {
			if(MopsiInternetUtility.loadHttpMapImage(map, url, zoom, listener)) {
				Debugger.log("LoadMapImageTask:loadHttpMapImage return success.");
				return true;
			}
		} else {
			if(MopsiInternetUtility.loadHttpsMapImage(map, url, userName, password, zoom, listener)) {
				Debugger.log("LoadMapImageTask:loadHttpsMapImage return success.");
				return true;
			}
		}
		
		// Either loader returning false ends here, so run() records RETURN_FAILURE.
		Debugger.log("LoadMapImageTask ends with failure.");
		return false;
	}

}
