/*
 * Loads PNG images from the package's own resource folder on demand and keeps them in a static
 * map, so every caller shares one Image per id. Only ids registered in the static initializer can
 * ever be loaded. get checks the id against that list, loads it once through loadImage and stores
 * it only when loading succeeded. The list and the map are class-wide state, and no setup call is
 * needed before get.
 */
package fi.weldania.mopsi.graphics;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class PictureCache
{
    /**
     * Maps each loaded id to its Image; only successful loads are stored, so a failed id is tried
     * again on its next request.
     */
    private static Hashtable cache=new Hashtable();
    /**
     * Ids that get is allowed to load. Only membership is checked, so order and repeated entries
     * make no difference.
     */
    private static Vector keys=new Vector();

    static
    {
    	keys.addElement("about");
        keys.addElement("dc");
        keys.addElement("icon");
        keys.addElement("icon32");
        keys.addElement("skull");
        keys.addElement("newphoto");
        keys.addElement("splash");
        keys.addElement("src");
        keys.addElement("waitsplash");
        keys.addElement("place");
        keys.addElement("mopsi");
        keys.addElement("mopsi32");
        keys.addElement("uef");
        keys.addElement("dir");
        keys.addElement("file");
        keys.addElement("login");
        keys.addElement("logout");
        keys.addElement("download");
        keys.addElement("settings");
        keys.addElement("camera");
        keys.addElement("friends");
        keys.addElement("idol");
        keys.addElement("fb");
        keys.addElement("idol_offline");
        keys.addElement("red");
        keys.addElement("green");
        keys.addElement("yellow");
        keys.addElement("skull");
        keys.addElement("new_game");
        keys.addElement("join_game");
        keys.addElement("left");
        keys.addElement("right");
        keys.addElement("up");
        keys.addElement("down");
        keys.addElement("blue");
        keys.addElement("zoom");
        keys.addElement("o_mopsi");
        keys.addElement("o_mopsi_new");
        keys.addElement("o_mopsi_manage");
        keys.addElement("o_mopsi_continue");
        keys.addElement("o_mopsi_join");
        keys.addElement("bus");
        keys.addElement("bus_start");
        keys.addElement("bus_end");
        keys.addElement("user_set");
        keys.addElement("dc_set");
        keys.addElement("camera_set");
        keys.addElement("adv_set");
        keys.addElement("arrow");
        keys.addElement("compass");
        keys.addElement("scilence30");
        keys.addElement("sound30");
        keys.addElement("zoomout");
        keys.addElement("zoomin");
   }

    /**
     * Resolves the name under the package's resource path. Any exception, such as a missing
     * resource, is swallowed after printing the file name, and null is returned instead.
     */
    private static Image loadImage(String filename)
    {
        try
        {
            return Image.createImage("/fi/weldania/mopsi/graphics/"+filename);
        }
        catch (Exception e)
        {
        	System.out.println(filename);
        } 
        return null;
    }

    /**
     * A listed id is loaded from the resource on its first call and cached, so callers get the
     * same Image each time. A missing resource gives null and is not cached.
     */
    public static Image get(String id)
    {
        // An id not in the list is never loaded, so the lookup below gives null for it. A null id
        // throws NullPointerException from Hashtable.get.
        if (keys.contains(id) && !cache.containsKey(id)) {
            Image image = loadImage(id+".png");
            if (image != null) cache.put(id, image);
        }
        return (Image)cache.get(id);
    }
}
