package fi.weldania.mopsi.data;

import fi.weldania.mopsi.connection.ImageListener;
import fi.weldania.mopsi.coordinates.BasicCoordinates;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.util.ImageUtil;
import fi.weldania.mopsi.util.StringUtil;

import javax.microedition.lcdui.Image;

/**
 * this class defines one result item of a query, such as photo item and POI item  
 *
 */
public class Result implements ImageListener {
	/** name of the item */
	private String name;
	/** distance to current position */	
	private String distance;
	/** postal address of the item */
	private String address;
	/** phone number of the item*/
	private String telephone = "";
	/** description of the object */
	private String keywords = "";
	/** municipal name */	
	private String commune;
	/** latitude of position */	
	private double latitude;
	/** longitude of position */	
	private double longitude;
	/** date when the photo/comment created */
	private String date = "";
	/** author of the item */
	private String author = "";
	/** Photo URL*/
	private String link = "";
	/**	Image used to present the object on the map. */	
	private Image marker;
	/**	Content image */	
	private Image image = null;
	/**	Indicator whether or not should display the marker on the map */	
	private boolean showOnMap = true;	
	/**
	 * timestamp 0 means none, and getDate then falls back to the stored date string. id stays 0
	 * unless setId is called.
	 */
	private String color = "red";
	private long timestamp = 0;
	private long id = 0;
	
	/**
	 * Constructs a Result.	 
	 * 
	 * @param name 			The item's name
	 * @param distance 		The item's distance to current location
	 * @param latitude 		The item's latitude
	 * @param longitude 	The item's longitude
	 * @param commune		The name of the location 
	 * @param marker		The image used to display this result in the map
	 */	
	public Result(String name, String distance, 
	              double longitude, double latitude, String address, 
	              String commune, Image marker) {		
		// Arguments run longitude before latitude, unlike the @param order above. address must not
		// be null, because toString calls length() on it. telephone, keywords, date, author and
		// link keep their "" defaults.
		this.name = name;
		this.distance = distance;
		this.longitude = longitude;
		this.latitude = latitude;
		this.address = address;
		this.commune = commune;
		this.marker = marker;
	}

	/**
	 * Constructs a Result.	 
	 * 
	 * @param name 			The item's name
	 * @param distance 		The item's distance to current location
	 * @param latitude 		The item's latitude
	 * @param longitude 	The item's longitude
	 * @param commune		The name of the location 
	 * @param link 			Photo URL
	 * @param info1 		Date or Phone numb
	 * @param info2 		Author or Keywords
	 * @param color 		The color of the marker
	 * @param id 			The order of the POI
	 */	
	public Result(String name, String distance, String latitude,	
                String longitude, String address, String commune, 
                String link, String info1, String info2, String color, String timestamp, int id) {		
		// A null coordinate or timestamp string throws at length(). An empty or unparsable one
		// leaves 0.
		this.name = name;
		this.distance = distance;
		if(latitude.length() > 0) {
			try{				
				this.latitude = Double.parseDouble(latitude);
			}catch (Exception e){				
				this.latitude = 0;
			}
		}
		if(longitude.length() > 0) {
			try{
				this.longitude = Double.parseDouble(longitude);
			}catch(Exception e){				
				this.longitude = 0;
			}
		}
		this.address = address;
		this.commune = commune;
		// The marker shows id + 1, so id 0 is drawn as 1. The id parameter is used only here;
		// getId still returns 0.
		this.marker = ImageUtil.getCircle(color, id + 1);	
		this.color = color;
		this.link = link;
		// color decides what info1 and info2 mean: "yellow" gives date and author, "green" gives
		// telephone and keywords. Any other color ignores both.
		if(color.compareTo("yellow") == 0) {
			this.date = info1;
			this.author = info2;
		}		
		if(color.compareTo("green") == 0) {
			this.telephone = info1;
			this.keywords = info2;
		}
		if(timestamp.length() > 0) {
			try{				
				this.timestamp = Long.parseLong(timestamp);
			}catch (Exception e){				
				this.timestamp = 0;
			}
		}
	}
	
	/**
	 * Returns the item name.
	 * 
	 * @return The item name
	 */		
	public String getName() {
		return name;
	}

	/**
	 * Set the item's name.	
	 *
	 * @param name New name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the distance.
	 * 
	 * @return The distance text
	 */		
	public String getDistance() {
		return distance;
	}			

	/**
	 * Set the distance	to the current location.
	 *
	 * @param distance New distance
	 */
	public void setDistance(String distance) {
		this.distance = distance;
	}

	/**
	 * Returns the postal address.
	 * 
	 * @return The address
	 */		
	public String getAddress() {
		return address;
	}			

	/**
	 * Set the address.
	 *
	 * @param address New address
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Returns the commune.
	 * 
	 * @return The commune
	 */			
	public String getCommune() {
		return commune;
	}			

	/**
	 * Set the commune.
	 *
	 * @param commune The item's commune
	 */
	public void setCommune(String commune) {
		this.commune = commune;
	}
	
	/**
	 * Returns the latitude.
	 * 
	 * @return The position's latitude
	 */			
	public double getLatitude() {
		return latitude;
	}			

	/**
	 * Set the latitude.
	 *
	 * @param latitude The position's latitude
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * Returns the longitude.
	 * 
	 * @return The position's longitude
	 */		
	public double getLongitude() {
		return longitude;
	}			

	/**
	 * Set the longitude.
	 *
	 * @param longitude the position's longitude
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}	

	/**
	 * Returns the marker.
	 * 
	 * @return The postion's marker
	 */		
	public Image getMarker() {
		return marker;
	}			

	/**
	 * Set the item's marker image.
	 *
	 * @param marker New marker image
	 */
	public void setMarker(Image marker) {
		this.marker = marker;
	}	

	   /**
     * Retrieves the image object.
     *
     * @return The image to be displayed
     */	
	public Image getImage() {
		return image;
	}

    /**
     * Sets image object to be displayed.
     *
     * @param image The image to be displayed
     */
    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Get indicator whether this item will show
     * on the map.
     *
     * @return true if the item should be displayed
     *			on the map, <code>false</code> otherwise
     */
    public boolean isShowOnMap() {
        return showOnMap;
    }	
		
    /**
     * Indicates if this item should be shown on
     * the map.
     *
     * @param showOnMap set <code>true</code> if the
     * 					marker of this object should be
     * 					shown on the map.
     */
    public void setShowOnMap(boolean showOnMap) {
        this.showOnMap = showOnMap;
    }    
    
	/**
	 * Returns the link.
	 * 
	 * @return The item's link
	 */
	public String getLink() {
		return link;
	}			

	/**
	 * Set the link.
	 *
	 * @param link The item's link 
	 */	
	public void setLink(String link) {
		this.link = link;
	}
	
    /**
     * Retrieves date.
     *
     * @return date The date in string
     */	
	public String getDate() {
		// A non-zero timestamp overwrites date on every call, so setDate has no lasting effect
		// while a timestamp is set.
		if(this.timestamp != 0) 
			date = StringUtil.formatDate(this.timestamp);
		return date;
	}

    /**
     * Sets date of the message.
     *
     * @param date The date of the message
     */
    public void setDate(String date) {
        this.date = date;
    }

	/**
	 * Returns the author's name.
	 * 
	 * @return The author
	 */
	public String getAuthor() {
		return author;
	}			
	
	/**
	 * Set the author' name.
	 *
	 * @param author The item's author
	 */	
	public void setAuthor(String author) {
		this.author = author;
	}	
	
    /**
     * Retrieves telephone.
     *
     * @return The telephone in string
     */	
	public String getTelephone() {
		return telephone;
	}

	/**
	 * Sets telephone number.
	 *
	 * @param telephone New telephone number
	 */
	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}	
	
    /**
     * Retrieves keywords.
     *
     * @return keywords The keywords in string
     */	
	public String getKeywords() {
		return keywords;
	}

	/**
	 * Sets keywords.
	 *
	 * @param keywords New keywords
	 */
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}	
	
	/**
	 * @return a string descripion of the item,
	 * 		   such as POI item, photo item
	 */
	public String toString() {
		String info = name;						
		// Lines are joined with "\n". Empty optional fields are left out, and distance is always
		// included. Without an address, coordinates are shown instead.
		if(getAddress().length() > 0)
			info += "\n" + getAddress();
		else {
			info += "\n" + StringUtil.valueOfCoordinate(latitude, 2, true) + "," +
			StringUtil.valueOfCoordinate(longitude, 2, false);
		}
		if(getTelephone().length() > 0)
			info += "\n" + getTelephone();
		info += "\n" + getDistance();			
		if(getAuthor().length() > 0)
			info += "\n" + getAuthor();
		if(getKeywords().length() > 0)
			info += "\n" + getKeywords();
		if(getDate().length() > 0)
			info += "\n" + getDate();
		return info;
	}

	public String getColor() {
		return color;
	}
	/**
	 * Returns the formatted distance from the given position to this item.
	 */
	public String getDistance( PositionPacket curPP )
	{
		// The result is scaled by 1000 before formatting, as in BusLine. The stored distance
		// string is not updated.
		double distance = BasicCoordinates.getDistance( 
				this.latitude, this.longitude, 
				curPP.getLatitude(), curPP.getLongitude() );
		return StringUtil.formatDistance( distance * 1000 );      
	}
	
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	public PositionPacket getLocation() {		
		// A new packet is built on each call, so changing it does not move this result.
		return new PositionPacket(latitude, longitude);
	}
}
