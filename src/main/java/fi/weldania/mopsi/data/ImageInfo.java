package fi.weldania.mopsi.data;

import fi.weldania.mopsi.coordinates.PositionPacket;

import java.util.Random;

/**
 * Keeps the image and additional data that may be provided for it. Now
 * provides a description and time and a location where the picture was taken.
 *
 */
public class ImageInfo {

    /**
     * PositionPacket that refers to the location where this image was taken
     */
    private PositionPacket location = new PositionPacket();
    /**
     * String captured from the user that describes this image.
     */
    private String description;
    /**
     * Unique id for this image, built from the creation time and a
     * random number.
     */
    private String id;
    
    /**
     * String that notes the encoding of the image.
     */
    private String encoding = ".jpg";
    /**
     * Array of bytes that contains the image.
     */
    private byte[] rawImage;
    /**
     * Time when the picture was created.
     */
    private long timestamp = 0;

    /**
     * Constructor for ImageInfo class. Initializes an empty ImageInfo object,
     * ready to hold the data.
     */
    public ImageInfo() {
        // The id is the creation time in ms, "_", and a non-negative random int, e.g.
        // "1200000000000_42". Math.abs leaves Integer.MIN_VALUE negative, so the suffix can rarely
        // start with '-'.
        description = "";
        rawImage = null;
        this.id = Long.toString(System.currentTimeMillis()) +
        "_" + Integer.toString(
                        Math.abs(
                        (new Random()).nextInt()));
    }

    /**
     * Copy constructor for ImageInfo class. The copy gets a new id.
     * @param imageinfo The ImageInfo object that will be duplicated to form
     * this duplicate.
     */
    public ImageInfo(ImageInfo imageinfo) {
        description = imageinfo.description;
        location.copyFrom(imageinfo.getLocation());
        // The source must have rawImage set, or this throws NullPointerException. The bytes are
        // copied into a new array. encoding is not copied and stays ".jpg".
        rawImage = new byte[imageinfo.rawImage.length];
        System.arraycopy(imageinfo.rawImage, 0, rawImage, 0,rawImage.length);
        timestamp = imageinfo.getTimestamp();
        this.id = Long.toString(System.currentTimeMillis()) +
        "_" + Integer.toString(
                Math.abs(
                (new Random()).nextInt()));
    }

    /**
     * Returns a PositionPacket that refers to the location of this image
     * @return The PositionPacket that refers to the location of this image
     */
    public PositionPacket getLocation() {
        return location;
    }

    /**
     * Sets the location to which this ImageInfo object refers.
     * @param location The PositionPacket that will be set as the location of
     * this ImageInfo object.
     */
    public void setLocation(PositionPacket location) {
        this.location.copyFrom(location);
    }

    /**
     * Returns a String that describes this image.
     * @return The description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of this image.
     * @param s String to be used as description of this image.
     */
    public void setDescription(String s) {
        description = s;
    }

    /**
     * Returns the image.
     * @return A byte array that contains the image.
     */
    public byte[] getRawImage() {
        return rawImage;
    }

    /**
     * Sets the image and gives it a new id.
     * @param rawImage A byte array that contains the image;
     */
    public void setRawImage(byte[] rawImage) {
        // The array is stored as given, not copied. Each new image gets a fresh id.
        this.rawImage = rawImage;
        this.id = Long.toString(System.currentTimeMillis()) +
        "_" + Integer.toString(
                Math.abs(
                (new Random()).nextInt()));
    }
    

    /**
     * Set the timestamp of the image
     * @param l timestamp of the image
     */
    public void setTimestamp(long l) {
        timestamp = l;
    }

    /**
     * Get the timestamp of the image
     * @return a timestamp of the image in long format
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * This resets the ImageInfo object, removing location, description,
     * timestamp, and image data if any.
     */
    public void reset() {
        description = "";
        // reset sets timestamp to -1, unlike the constructor's 0. id and encoding are kept.
        timestamp = -1;
        rawImage = null;
        location.reset();
    }

    /**
     * Returns the unique id of the image (String)
     * @return a unique id of the image
     */
    public String getId()
    {
    	// A dot is added only when encoding lacks one: "jpg" and ".jpg" both give id + ".jpg". An
    	// empty encoding makes charAt throw.
    	if(encoding.charAt(0) == '.') 
	    	return new StringBuffer( this.id ).append( this.encoding ).toString();
    	return new StringBuffer( this.id ).append( '.' ).append( this.encoding ).toString();
    }
    
	/**
	 * @return Returns the encoding.
	 */
	public String getEncoding() {
		return this.encoding;
	}
	
	/**
	 * @param encoding The encoding to set.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
