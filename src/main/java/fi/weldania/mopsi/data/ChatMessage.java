package fi.weldania.mopsi.data;

import fi.weldania.mopsi.util.ExceptionHandler;
import fi.weldania.mopsi.util.StringUtil;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/*
 * ChatMessage is a data container for chat message object, it stores the dat related to a chat message.
 * 
 */

public class ChatMessage implements ICompare
{
	private long		sendUserID;
	private String		sendUserName;
	private long		recvUserID;
	private String		recvUserName;
	private String		message;
	private long		timeStamp;
	private Vector		textLines	= new Vector();

	/**
	 * Copies every field except textLines, so the copy has no formatted lines until messageFormat
	 * is called on it.
	 */
	public ChatMessage( ChatMessage message)
	{
		this.recvUserID = message.getRecvUserID();
		this.recvUserName = message.getRecvUserName();
		this.sendUserID = message.getSendUserID();
		this.sendUserName = message.getSendUserName();
		this.message = message.getMessage();
		timeStamp = message.getTime();
	}
	
	/**
	 * The timestamp defaults to the moment of creation.
	 */
	public ChatMessage()
	{
		this.sendUserID = 0;
		this.recvUserID = 0;
		this.sendUserName = "";
		this.recvUserName = "";
		this.message = "";
		this.timeStamp = System.currentTimeMillis();

	}

	/**
	 * This constructor leaves timeStamp at 0. Such a message sorts before any timed one, and
	 * messageFormat shows it with a date, unless setTime is called.
	 */
	public ChatMessage( long sendUserID, String sendUserName,
	                    long recvUserID, String recvUserName,
	                    String message )
	{
		this.sendUserID = sendUserID;
		this.sendUserName = sendUserName;
		this.recvUserID = recvUserID;
		this.recvUserName = recvUserName;
		this.message = message;
	}

	/**
	 * @return Returns the sendUserID.
	 */
	public long getSendUserID()
	{
		return sendUserID;
	}

	/**
	 * @param sendUserID The sendUserID to set.
	 */
	public void setSendUserID( long sendUserID )
	{
		this.sendUserID = sendUserID;
	}

	/**
	 * @return Returns the sendUserName.
	 */
	public String getSendUserName()
	{
		return sendUserName;
	}

	/**
	 * @param sendUserName The sendUserName to set.
	 */
	public void setSendUserName( String sendUserName )
	{
		this.sendUserName = sendUserName;
	}

	/**
	 * @return Returns the recvUserID.
	 */
	public long getRecvUserID()
	{
		return recvUserID;
	}

	/**
	 * @param recvUserID The recvUserID to set.
	 */
	public void setRecvUserID( long recvUserID )
	{
		this.recvUserID = recvUserID;
	}

	/**
	 * @return Returns the recvUserName.
	 */
	public String getRecvUserName()
	{
		return recvUserName;
	}

	/**
	 * @param recvUserName The recvUserName to set.
	 */
	public void setRecvUserName( String recvUserName )
	{
		this.recvUserName = recvUserName;
	}

	/**
	 * @return Returns the message.
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * @param message The message to set.
	 */
	public void setMessage( String message )
	{
		this.message = message;
	}

	public String toString()
	{
		String s = sendUserID + " " + sendUserName
				+ " " + recvUserID + " " + recvUserName
				+ " " + message;
		return s;
	}

    /**
     * The message format is sendUserName (date): message
     * @param textFont
     * @param width
     */
	public void messageFormat(Font textFont, int width) {
		// Rebuilds textLines from "sender (time): message", wrapped to width minus 15 pixels.
		// Clearing the old lines first lets a repeated call, for example after a resize, replace
		// them instead of appending duplicates.
		Vector msgContainer = new Vector();
		StringBuffer buff = new StringBuffer();
		buff.append(this.sendUserName);
		long curTime = System.currentTimeMillis();
		boolean formatDate = false;
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int. Messages older than
		// that get a date in their time string.
		if(curTime - this.timeStamp > 24 * 60 * 60 * 1000) //older than a day
			formatDate = true;
		buff.append(" (");
		buff.append(StringUtil.getCurrentTimeString(true, formatDate, timeStamp) + "): ");
		buff.append(this.message);
		
		String[] strs = StringUtil.getTextRows(buff.toString(),
				                       textFont, width - 15);
			for (int i = 0; i < strs.length; i++) {
				msgContainer.addElement(strs[i]);
			}
		//changes the messages to a Vector
		String[] ret = new String[msgContainer.size()];
		msgContainer.copyInto(ret);
		this.textLines.removeAllElements();
		for ( int j = 0; j < ret.length; j++ ) {
			this.textLines.addElement( ret[j] );
		}

	}
	
	/**
	 * @return Returns the timeStamp.
	 */
	public long getTime()
	{
		return timeStamp;
	}

	/**
	 * @param time The timeStamp to set.
	 */
	public void setTime( long time )
	{
		this.timeStamp = time;
	}
	
	//so the ChatMessage can be sorted by time
	public int compare( Object o )
	{
		// Orders by timestamp, later being LARGER, so an ascending sort puts the oldest message
		// first. Passing anything but a ChatMessage throws ClassCastException.
		ChatMessage message = (ChatMessage) o;
		if(getTime() > message.getTime())
			return LARGER;
		else if(message.getTime()==getTime())
			return EQUAL;
		return LESS;
	}
	
	public String toJSONString() {
		// If accumulate throws, the error is handed to ExceptionHandler and the fields added so
		// far are still returned as JSON.
		JSONObject json = new JSONObject();
		try {
			json.accumulate( "request_type", "send_msg" );
			// The ids are wrapped in Long because JSONObject takes Object values and this platform
			// has no autoboxing.
			json.accumulate( "senderId", new Long( sendUserID ) );
			json.accumulate( "senderName", sendUserName );
			json.accumulate( "receiverId", new Long( recvUserID ) );
			json.accumulate( "receiverName", recvUserName );
			json.accumulate( "message", message );
			
		} catch ( JSONException e ) {
			ExceptionHandler.handleException(e, "ChatMessage toJSONString");
		}
		return json.toString();
	}

	
	
	/**
	 * @return the textLines
	 */
	public Vector getTextLines()
	{
		return textLines;
	}


	
}
