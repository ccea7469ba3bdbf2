package fi.weldania.mopsi.ui.items;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.data.ChatMessage;
import fi.weldania.mopsi.graphics.PictureCache;
import fi.weldania.mopsi.util.ChatChangedListener;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/*
 * This class is used to display messages in chat box
 */

public class MessagePanelCustomItem extends CustomItem implements ChatChangedListener, ItemCommandListener {
	private static final int INTERVAL = 2; // The interval between two line of text
	
	private static final int HISTORY_LIMIT = 10;  //amount of messages requested from the history

	private Vector msgContainer = new Vector();

	/**
	 * After paint, this is the newest message not entirely on screen, or -1 when everything down
	 * to index 0 fits. Scrolling up is allowed only while it is 0 or more.
	 */
	private int firstMessageIdx = -1; // here means which valid message for the 1st line

	private int lastMessageIdx = -1; // here means which valid message for the last line
	
	private Command backCommandHistory; // command to request the message history
	
	private long receiverID; // to store the selected user id
	
	private boolean scrolled = false;
	private boolean firstTime = true;
	
	private static Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public MessagePanelCustomItem(String label, int width, int height, long friendID) {
		super(label);
		Debugger.log("textEditBox: width=" + width + ",height=" + height);
		try {
			this.setPreferredSize(width, height);
		} catch (IllegalArgumentException ex) {
			ExceptionHandler.handleException(ex, "MessagePanelCustomItem::paint1");
		} catch (IllegalStateException ex1) {
			ExceptionHandler.handleException(ex1, "MessagePanelCustomItem::paint2");
		}
		
		this.receiverID= friendID;
		
		// set command listener
		this.setItemCommandListener(this);
		this.addCommand(getBackCommandHistory());
	}
	
	/**
	 * Created once, so commandAction can match it by reference.
	 */
	private Command getBackCommandHistory() {
        if (backCommandHistory == null) {
        	backCommandHistory = new Command("History", Command.SCREEN, 0);
        }

        return backCommandHistory;
  }
	
	protected int getMinContentHeight() {
		return 0;
	}
	
	protected int getMinContentWidth() {
		return 0;
	}
	
	protected int getPrefContentHeight(int w)	{
		return this.getPreferredHeight();
	}

	protected int getPrefContentWidth(int h)
	{
		return this.getPreferredWidth();
	}
	
	protected void  paint(Graphics g, int w, int h)	{
		if (scrolled!=true) lastMessageIdx = msgContainer.size()-1; // when the screen is not scrolled, move the last indexing to last one, so that we can show latest message

		g.setColor(225, 225, 225);
		g.fillRect(0, 0, w, h);
		g.setColor(0, 0, 0);
		
		g.setFont(textFont);
		
		// Rows are numbered from 0 at the top. Row r is drawn at y = r * (font height + 2).
		int amountLineToScreen = getMaxTextLinesOnScreen()-1;
		
		int ownLineCnt=amountLineToScreen ; // we should begin from the last line
 
		int currentValidIndex = lastMessageIdx;
		
		while (ownLineCnt>=0 && currentValidIndex>=0)	{ // if there is still space, or there are still some valid message not displayed
			ChatMessage item = (ChatMessage)msgContainer.elementAt(currentValidIndex);
			// A message taller than the remaining rows still draws its upper lines at negative y,
			// where they are clipped.
			for (int i=item.getTextLines().size()-1; i>=0; i--)	{ // display the message from the last line upwards
				String message = (String)item.getTextLines().elementAt(i);
				g.drawString(message, 0, (ownLineCnt)*(textFont.getHeight()+INTERVAL), 0);
				ownLineCnt--;
			}
			currentValidIndex--;
		}
		
		// Example: rows 0 to 2 and two-line messages 4 and 5. Message 5 takes rows 2 and 1, and
		// message 4 takes row 0 and row -1. That leaves index 3 with the count below -1, so
		// firstMessageIdx becomes 4, the partly shown message. A message ending exactly at row 0
		// leaves the count at -1: it fit.
		firstMessageIdx = currentValidIndex;
		if (ownLineCnt<-1) firstMessageIdx++; // the last message did not fit completely

		// draw the scroll arrows.
		int y1 = 10;
		// Arrows are drawn only on pointer devices. With a label, the down arrow moves up by one
		// text row.
		if ((getInteractionModes() & POINTER_PRESS) != 0)	{
			if (canScrollUp() == true)	{
				g.drawImage(PictureCache.get("up"), getPreferredWidth()/2-PictureCache.get("up").getWidth()/2, y1,
						Graphics.TOP | Graphics.LEFT);
			}
			if (canScrollDown() == true)	{
				if (getLabel().length() > 0) {
					y1 += textFont.getHeight()+INTERVAL;
			}
			g.drawImage(PictureCache.get("down"), getPreferredWidth()/2-PictureCache.get("down").getWidth()/2, getPreferredHeight()-y1-PictureCache.get("down").getHeight(),
					Graphics.TOP | Graphics.LEFT);
			}
			}
		
		
		g=null;
	}
	
	/**
	 * Example: preferred height 100 with a 12-pixel font gives 100 / 14 = 7 rows, or 6 with a
	 * label. Below one row this is 0 or -1, and paint then draws no text.
	 */
	public int getMaxTextLinesOnScreen()	{
		int maxLines = getPreferredHeight()/(textFont.getHeight()+INTERVAL);
		if (this.getLabel().length()>0) maxLines--;
		return maxLines;
	}
	
	/**
	 * Top third scrolls up, bottom third scrolls down, and the middle is ignored. Example: at
	 * height 90, y up to 30 scrolls up and y from 60 scrolls down.
	 */
	protected void pointerPressed(int x, int y) {
		int limit = getLimit();
		if (y <= limit) {
			scrollUp();
		} else if (y >= getPreferredHeight() - limit) {
			scrollDown();
		}
	}
	
	private int getLimit(){
		return getPreferredHeight() /3;
	}
	
	/**
	 * Up or 2 shows older messages, and down or 8 shows newer ones. Other keys do nothing.
	 */
	protected void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				scrollUp();				
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				scrollDown();
				break;
			default:
				switch  (keyCode)	{// fall back to the raw key codes
									
					case Canvas.KEY_NUM2:
							scrollUp();
							break;
					case Canvas.KEY_NUM8: 
							scrollDown();
							break;
				}
		}
	}
	
	/**
	 * Reaching the newest message clears scrolled, so new messages snap the view to the bottom
	 * again.
	 */
	private void scrollDown() {
		if ( lastMessageIdx < (msgContainer.size()-1) ) {
			lastMessageIdx++; // move towards newer messages
			if (lastMessageIdx==(msgContainer.size()-1)) scrolled = false;
			repaint();
		}
	}
		
	private void scrollUp() {
		if ( firstMessageIdx >=0 ) {
			lastMessageIdx--; // move towards older messages
			// While scrolled, incoming messages do not move the view.
			scrolled = true;
			repaint();
		}
	}
	
	private boolean canScrollUp() {
		boolean returnValue = false;
		if ( (firstMessageIdx >=0) ) {
			returnValue = true;
		} 
		return returnValue;
	}
	
	private boolean canScrollDown() {
		boolean returnValue=false;
		if (lastMessageIdx < (msgContainer.size()-1) ) {
			returnValue=true;
		}
		return returnValue;
	}

	
	/**
	 * When scrolled, the same message stays at the bottom by finding it in the new vector. If it
	 * is gone, as in another friend's chat, the view falls back to the newest and is no longer
	 * scrolled. A null container keeps the current list but still rewraps it.
	 */
	public void elementsChanged(Vector container) {
		if (container!=null)	{
			// try to restore the position of list.
			if(scrolled!=true) {
				lastMessageIdx = container.size()-1;
			} else {
				ChatMessage message = (ChatMessage) msgContainer.elementAt(lastMessageIdx); // get the element we should show (whatever deleted or not)
				lastMessageIdx = container.indexOf(message);
				if (lastMessageIdx==-1) { // the element is deleted
					lastMessageIdx = container.size()-1; // try to show the latest one
					scrolled = false;
				}
			}
			msgContainer = container;
		}
		
		recalculate();
	}
	
	/**
	 * The message is not appended here. It is only wrapped to the current width and repainted.
	 */
	public void elementsAdded(Object element) {
		if (element instanceof ChatMessage) {
			ChatMessage message = (ChatMessage) element;
			message.messageFormat(textFont, getPreferredWidth());
			if (scrolled!=true) lastMessageIdx = msgContainer.size()-1; 
			repaint();
		}
	}
	
	public void refresh() {
		repaint();
	}
	
	protected void sizeChanged(int w, int h) {
		recalculate();
		super.sizeChanged(w, h);
	}
	
	public void setPreferredSize(int width, int height) {
		super.setPreferredSize(width, height);
		recalculate();	
	}

	/**
	 * paint relies on each message's prewrapped text lines, so every message is rewrapped whenever
	 * the width can change.
	 */
	public void recalculate() {
		for (int i=0; i<msgContainer.size(); i++)	{
			ChatMessage message = (ChatMessage) msgContainer.elementAt(i);
			message.messageFormat(textFont, getPreferredWidth());
		} 
		repaint();
	}
	
	public Font textFont() {
		return textFont;
	}
	
	public long getReceiverID () {
		return this.receiverID;
	}
	
	/**
	 * @param	id is the id of the chat partner
	 */
	public void setReceiverID(long id)	{
		this.receiverID = id;
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.ItemCommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Item)
	 */
	public void commandAction(Command cmd, Item item)
	{
		// Asks for up to 10 older messages, anchored at the oldest held message's time, or at the
		// current time when the list is empty.
		if (cmd == backCommandHistory) {
			long currentTimeStamp = System.currentTimeMillis();
			if (msgContainer.size()>0)	{
				ChatMessage mItem = (ChatMessage) msgContainer.elementAt(0);
				currentTimeStamp = mItem.getTime();
			}
			Controller.getInstance().getFriendsController().getMessageHistory(Controller.getInstance().getDataController().getUserID(), receiverID, HISTORY_LIMIT, currentTimeStamp);
		}
	}
}
