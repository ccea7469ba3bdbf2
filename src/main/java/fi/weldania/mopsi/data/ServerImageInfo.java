/*
 * Holds one gallery image's description, URL, address and timestamp together with its decoded
 * picture. As a GalleryImageListener it receives the raw bytes and decodes them with
 * Image.createImage. toString joins the text fields into a multi-line label.
 */
package fi.weldania.mopsi.data;

import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.StringUtil;

import javax.microedition.lcdui.Image;

public class ServerImageInfo implements GalleryImageListener {

    private String description = "";
    private String url = "";
    private String address = "";
    /**
     * -1 means no time, and toString then leaves the date line out.
     */
    private long timeStamp = -1;
    private Image image = null;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void imageReceived(byte[] data) {
        // Null data is ignored. Bytes that fail to decode are reported to ExceptionHandler, and
        // the previous image is kept.
        if (data != null) {
            try {
                image = Image.createImage(data, 0, data.length);
            } catch (ArrayIndexOutOfBoundsException e) {
                ExceptionHandler.handleException(e, "ServerImageInfo:imageReceived");
            } catch (NullPointerException e) {
                ExceptionHandler.handleException(e, "ServerImageInfo:imageReceived");

            } catch (IllegalArgumentException e) {
                ExceptionHandler.handleException(e, "ServerImageInfo:imageReceived");

            }
        }
    }

    public String toString() {
        // Example: description "Lake", address "Harbour" and no timestamp give "Lake" and
        // "Harbour" on two lines; an empty address skips its line.
        String result = this.description;
        if (!"".equals(this.address)) {
            result += '\n' + this.address;
        }
        if (this.timeStamp != -1) {
            result += '\n' + StringUtil.formatDate(this.timeStamp);
        }

        return result;
    }
}
