/*
 * Integer codes naming each kind of request; HttpThread reads them to choose its path and passes
 * them back to the listener. NONE is -1 and the rest run from 1 to 18, and codes 10, 11 and 17
 * select the image-fetch branches.
 */
package fi.weldania.mopsi.connection;

public class OperationType {
    public static final int NONE=-1;
    public static final int GET_ADDRESS=1;
    public static final int SEND_POINT=2;
    public static final int SEND_POINT_DEFAULT=3;
    public static final int GET_COLLECTION_POINTS=4;
    public static final int GET_DEFAULT_COLLECTION_POINTS=5;
    public static final int GET_COLLECTIONS=6;
    public static final int GET_RESULTS=7;
    public static final int CREATE_COLLECTION=8;
    public static final int CHECK_MAP_SERVER=9;
    public static final int GET_IMAGE_HTTP=10;
    public static final int GET_IMAGE_HTTPS=11;
    public static final int LOGIN_USER=12;
    public static final int REGISTER_USER=13;
    public static final int SEND_IMAGE_INFO=14;
    public static final int SEND_IMAGE=15;
    public static final int SEND_IMAGE_MULTIPART=16;
    public static final int GET_IMAGE_HTTP_NEW=17;
    public static final int GET_THUMBNAIL_PICTURE =18;
}
