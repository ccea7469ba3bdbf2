/*
 * Fetches the map servers for the app name into the given Vector and hands that Vector to the data
 * controller. It then appends the built-in OpenStreetMap and Google servers and applies the stored
 * map height, width, zoom and cache width to every MapServerImpl in it.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.maps.MapServer;
import fi.weldania.mopsi.maps.MapServerImpl;
import fi.weldania.mopsi.maps.wgsmaps.GoogleMapServer;
import fi.weldania.mopsi.maps.wgsmaps.OsmMapServer;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.util.ExceptionHandler;

import java.util.Vector;

public class GetMapServersThread extends AbstractMopsiThread {
	
	String appName = "MobileSE";
	Vector mapServers;
	
	public GetMapServersThread(Vector mapServers) {		
		
		this.mapServers = mapServers;
		// A null argument is replaced by an empty Vector, so execute() always has a list to fill.
		if(mapServers == null) this.mapServers = new Vector();
		this.setPriority(HIGHER_PRIORITY);
		this.setRunningTimes(3);
	}

	public boolean execute() {
		
		boolean value = true;
		
		MopsiInternetUtility.getMapServers(appName, mapServers);
		
		try{			    		
       		Controller.getInstance().getDataController().setMapServers(mapServers);
      		mapServers.addElement(new OsmMapServer());
      		mapServers.addElement(new GoogleMapServer());
           	for(int i=0; i<mapServers.size(); i++) {
           		MapServer mserver = (MapServer)mapServers.elementAt(i);
           		// Entries that are not MapServerImpl keep their own settings; the loop also covers
           		// the two servers just appended.
           		if (mserver instanceof MapServerImpl) {
           			MapServerImpl server = (MapServerImpl) mserver;
           			server.coordHeight = SettingsStore.getInstance().getSettingsMaps().MAP_HEIGHT;
           			server.coordWidth = SettingsStore.getInstance().getSettingsMaps().MAP_WIDTH;
           			server.zoom = SettingsStore.getInstance().getSettingsMaps().MAP_ZOOM;
           			server.cachewidth = SettingsStore.getInstance().getSettingsMaps().MAP_CACHEWIDTH;
           		}
           	}
       	} catch (Exception e) {
       		// Any exception in the block is logged and the job still returns true.
       		ExceptionHandler.handleException(e, "setMapSettings hey check call to getChoiceGroupMapServer()");
		}
	
		return value;
	}

}
