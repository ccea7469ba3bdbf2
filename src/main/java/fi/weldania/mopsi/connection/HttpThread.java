/*
 * Performs one HTTP request on its own thread and reports the outcome to a ResponseListener. The
 * OperationType code picks the path in run: a map-tile fetch over HTTP, one over HTTPS with
 * credentials taken from resources, or a POST of either a string or a byte array. Image bytes go
 * to manageResponse, text to parseResponse, and failures to sendErrorMessage, at most once per
 * instance thanks to sentErrror. For string posts the thread passes itself to HttpUtil.doPost as
 * the HttpListener, and setConnection stores the connection and streams that stop later closes.
 * The resources vector is handed back to the listener and, for tile fetches, holds the MapImage at
 * index 0 and the zoom at index 1.
 */
package fi.weldania.mopsi.connection;

import fi.weldania.mopsi.maps.MapImage;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.ProgressMeasure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/************************************************************************************/
/** Description: Class to manage Http Requests in a separate thread.*/
/************************************************************************************/
public class HttpThread implements Runnable, HttpListener {
	
	/**
	 * Reset to 0 when run starts and advanced only through incrementTime.
	 */
	private int time=0;
	/**
	 * An OperationType constant; it selects the branch in run and is passed back to the listener.
	 */
	private int type;
	private String httpUrl;
	private String httpQuery;
	/**
	 * Stays null for string posts; sent instead of httpQuery when sendbytes is true.
	 */
	private byte [] byteQuery=null; 
	private String name="HttpThread";
	private ResponseListener responseListener;
	private HttpConnection httpConnection;
	private InputStream is = null;
	private OutputStream os = null;
	private Vector resources;
	private boolean running = false;
	private boolean success = false;
	private boolean sendbytes = false;
	/**
	 * Set after the first sendErrorMessage call so that no later path in run reports a second
	 * error.
	 */
	private boolean sentErrror = false;
	private ProgressMeasure progress; //upload progress
	
	/*--------------------------------------------------------------------------*/
	/** HttpThread Constructor for http/https string query post.*/
	/*--------------------------------------------------------------------------*/
	public HttpThread(ResponseListener responseListener, int type, String httpUrl, String httpQuery, Vector resources) {
		this.type 				= type;
		this.httpUrl 			= httpUrl;
		this.httpQuery 			= httpQuery;
		this.responseListener 	= responseListener;
		this.resources 			= resources;
		// String posts use the doPost overload that registers this thread as the HttpListener.
		setSendbytes(false);
	}
	
	/*--------------------------------------------------------------------------*/
	/** HttpThread Constructor for http/https byte array post.*/
	/*--------------------------------------------------------------------------*/
	public HttpThread(ResponseListener responseListener, int type, String httpUrl, byte [] byteQuery, Vector resources) {
		this.type 				= type;
		this.httpUrl 			= httpUrl;
		this.byteQuery          = byteQuery;
		this.responseListener 	= responseListener;
		this.resources 			= resources;
		setSendbytes(true);
	}
	
	public HttpThread(ResponseListener responseListener, int type, String httpUrl, byte[] byteQuery, Vector resources, ProgressMeasure progress) {
		this(responseListener,type,httpUrl,byteQuery,resources);
		this.progress = progress;
	}

	/*--------------------------------------------------------------------------*/
	/** Running.*/
	/*--------------------------------------------------------------------------*/
	public void run() {
		// running stays true until one of the return paths or the end of the request clears it.
		setRunning(true);
		time = 0;
		byte[] byteData=null;
		String response="";
        if(type==OperationType.GET_IMAGE_HTTP || type==OperationType.GET_IMAGE_HTTP_NEW) {
            try{
                // Set before loading so that a load that returns normally reaches manageResponse;
                // every failure path returns before the success check.
                setSuccess(true);
                byteData = HttpUtil.loadHttpFile(httpUrl);
            } catch (IOException ex) {
                ExceptionHandler.handleException(ex,"Http thread -> run()#1"+name+", "+httpUrl+", "+httpQuery);
                // Only GET_IMAGE_HTTP clears the tile's loading flag; GET_IMAGE_HTTP_NEW does not
                // touch resources on either path.
                if(type==OperationType.GET_IMAGE_HTTP){
                    // Cleared as on success, so the tile can be requested again.
                    MapImage map = (MapImage) resources.elementAt(0);
                    Integer zoom = (Integer)resources.elementAt(1);
                    map.setLoading(false, zoom.intValue());
                }
                setRunning(false);
                if(getResponseListener()!=null && !sentErrror){
                    getResponseListener().sendErrorMessage(getResources(), getType(), ex.getMessage());
                    sentErrror=true;
                }
                return;
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex,"Http thread -> run()#2"+name+", "+httpUrl+", "+httpQuery);
                setRunning(false);
                return;
            }
            if(type==OperationType.GET_IMAGE_HTTP){
                MapImage map = (MapImage) resources.elementAt(0);
                Integer zoom = (Integer)resources.elementAt(1);
                map.setLoading(false, zoom.intValue());
            }
        }else if(type==OperationType.GET_IMAGE_HTTPS){
            try{
                setSuccess(true);
                // HTTPS tile requests carry the username at index 4 and the password at index 5 of
                // resources.
                String username = (String)resources.elementAt(4);
                String password = (String)resources.elementAt(5);
                byteData = HttpUtil.loadHttpsFile(httpUrl,username,password);
            } catch (IOException ex) {
                ExceptionHandler.handleException(ex,"Http thread -> run()#3"+name+", "+httpUrl+", "+httpQuery);
                // Clears the loading flag as below, so the tile can be requested again.
                MapImage map = (MapImage) resources.elementAt(0);
                Integer zoom = (Integer)resources.elementAt(1);
                map.setLoading(false, zoom.intValue());
                setRunning(false);
                if(getResponseListener()!=null && !sentErrror){
                    getResponseListener().sendErrorMessage(getResources(), getType(), ex.getMessage());
                    sentErrror=true;
                }
                return;
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex,"Http thread -> run()#4"+name+", "+httpUrl+", "+httpQuery);
                MapImage map = (MapImage) resources.elementAt(0);
                Integer zoom = (Integer)resources.elementAt(1);
                map.setLoading(false, zoom.intValue());
                setRunning(false);
                Debugger.log(getName()+" is loading? "+map.isLoading(zoom.intValue()));
                return;
            }
		}else {
		 //if it is not a request for an image...
			try {
			    // Byte-array posts use the overload without a listener, so stop has no connection
			    // to close for them.
			    if(isSendbytes()){
			        response=HttpUtil.doPost(getHttpUrl(), getByteQuery());
			    }else{
			        response=HttpUtil.doPost(getHttpUrl(), getHttpQuery(), this);
			    }
				//If the process did not crash, a response was arrived whether is an error or data.
				//So the request was successful (in process)
				if(response.length()>0){
					setSuccess(true);
				}
			} catch (IOException ex) {
			    ExceptionHandler.handleException(ex,"Http thread -> run()#7"+name+", "+httpUrl+", "+httpQuery);
				setRunning(false);
				if(getResponseListener()!=null && !sentErrror){
					getResponseListener().sendErrorMessage(getResources(), getType(), ex.getMessage());
					sentErrror=true;
				}
				return;
			}catch (Exception ex) {
			    ExceptionHandler.handleException(ex,"Http thread -> run()#8"+name+", "+httpUrl+", "+httpQuery);
			    Debugger.log("response: "+response);
			    setRunning(false);
			    setSuccess(false);
				return;
			}
		}
		// Reached only when no failure path returned early.
		setRunning(false);
		if(isSuccess()){
			// These types are answered through manageResponse with byteData; every other type goes
			// through parseResponse with the response text.
			if(type==OperationType.GET_IMAGE_HTTP || type==OperationType.GET_IMAGE_HTTPS || type==OperationType.GET_IMAGE_HTTP_NEW || type==OperationType.GET_THUMBNAIL_PICTURE){
			    //Parsing of images is done in manageResponse 
				if(getResponseListener()!=null){
					getResponseListener().manageResponse(byteData, getResources(), getType());
				}
			}else{
				if(getResponseListener()!=null){
					getResponseListener().parseResponse(response, getResources(), getType());
				}
			}
		}else{
			if(getResponseListener()!=null && !sentErrror){
				getResponseListener().sendErrorMessage(getResources(), getType(), "Request unsuccessful");
				sentErrror=true;
			}
		}		
	}
	

	/*--------------------------------------------------------------------------*/
	/** Increment time. This parameter counts the time that the thread is working*/
	/** and is reset to 0 when run() starts*/
	/*--------------------------------------------------------------------------*/
	public void incrementTime(){
		// The counter is not advanced by run itself; callers tick it while the request is running.
		time++;
	}
	
	/**
	 * Closes the input stream, output stream and connection stored by setConnection; the fields
	 * keep their references afterwards.
	 */
	public void stop(){
		try {
			Debugger.log("Stop called", System.currentTimeMillis());
			if(is!=null) is.close();
			if(os!=null) os.close();
			if(httpConnection!=null) httpConnection.close();
		} catch (Exception e) {
			Debugger.log(name+" stop: "+e.toString());	
		}
	}
	//~ Getter/Setter methods ----------------------------------------------------------------------------

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getHttpUrl() {
		return httpUrl;
	}

	public void setHttpUrl(String httpUrl) {
		this.httpUrl = httpUrl;
	}

	public String getHttpQuery() {
		return httpQuery;
	}

	public void setHttpQuery(String httpQuery) {
		this.httpQuery = httpQuery;
	}

	public ResponseListener getResponseListener() {
		return responseListener;
	}

	public void setResponseListener(ResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	/**
	 * Stores the connection and streams of the request in progress so that stop can close them
	 * from another thread.
	 */
	public void setConnection(HttpConnection c, OutputStream os, InputStream is) {
		this.httpConnection = c;
		this.os = os;
		this.is = is;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Vector getResources() {
		return resources;
	}

	public void setResources(Vector resources) {
		this.resources = resources;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isSendbytes() {
		return sendbytes;
	}

	public void setSendbytes(boolean sendbytes) {
		this.sendbytes = sendbytes;
	}

	public byte[] getByteQuery() {
		return byteQuery;
	}

	public void setByteQuery(byte[] byteQuery) {
		this.byteQuery = byteQuery;
	}


	
}
