package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.connection.OsmMapImageListener;
import fi.weldania.mopsi.coordinates.GeoCoordinates;
import fi.weldania.mopsi.maps.osmtilemap.OsmMapImage;
import fi.weldania.mopsi.maps.osmtilemap.OsmTileMap;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.util.Debugger;

import javax.microedition.lcdui.Image;

/**
 * LoadOsmMapTileThread is responsible for loading one OpenstreetMap tile with given coordinates and zoom level.
 *
 * It leverages the existing Mopsi OpenstreetMap native map service.
 *
 */

public class LoadOsmMapTileThread extends AbstractMopsiThread {
  /**
   * coordinate and map image for the maptile being loaded.
   */
    OsmMapImage mapImage;
/**
 * url for loading HTTP request.
 */
    private String url = "";
    OsmMapImageListener imageListener;
    OsmTileMap map;

    /**
     * Constructor.
     * @param imageListener: the listener to which the loaded image is to be sent.
     */
    public LoadOsmMapTileThread(OsmMapImageListener imageListener, OsmMapImage tile, OsmTileMap map) {
     this.imageListener = imageListener;
     this.mapImage = tile;
     this.map=  map;
     setRetry(false);
     setPriority(HIGHER_PRIORITY);
     setTaskType(NONCRITICAL_DATA_TASK);
    }

  /**
   * @return: a description string of an object
   */

  public String toString(){
    return "LoadOsmMapTileThread: "+ url;

  }
  /**
   * Main load method
   */

    public boolean execute() {
      GeoCoordinates position =  mapImage.getCenterCoordinates();
      // The URL is built before the zoom check, so toString names the tile even when the load is
      // skipped.
      url= getOsmUrl(position, mapImage.getZoom(), mapImage.getWidth(), mapImage.getHeight());
       System.out.println(toString());
         // check if map is still needed.
      if(map.getZoom()!=mapImage.getZoom()){
       // A tile whose zoom no longer matches the map is reported as done without any request being
       // made.
       Debugger.log("Loading map tile is not needed anymore!");
       // The tile without an image leaves the loading queue, so it is asked for again when needed.
       if (imageListener!=null) imageListener.imageReceived(mapImage);
       return true;

      }

       // A null image means the load failed; the listener then gets the tile without an image,
       // and the method returns false.
       Image image = MopsiInternetUtility.loadHttpImage(url);
       if(image!=null){
         // The image is paired with the same center that built the URL.
         mapImage.setImage(image,position);
       }
       if (imageListener!=null){
           imageListener.imageReceived(mapImage);
       }
       return image!=null;
    }

  /**
   * Construct openstreetmap native maps service load URL.
   */
    private String getOsmUrl(GeoCoordinates location,int level, int width, int height){
     StringBuffer buffer = null;
      buffer = new StringBuffer(String.valueOf(Constants.OSM_MAP_SERVICE));
       // Example: with center 62.6,29.76, zoom 12 and size 256x256 this appends
       // "?module=map&center=62.6,29.76&zoom=12&width=256&height=256" to the service address.
       buffer.append("?module=map")
        .append("&center=")
        .append(location.getLatitude())
          .append(",")
        .append(location.getLongitude())
        .append("&zoom=")
        .append(level)
        .append("&width=")
        .append(width)
        .append("&height=")
        .append(height);
      return buffer.toString();

    }

}
