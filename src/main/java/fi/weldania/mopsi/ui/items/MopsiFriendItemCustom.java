package fi.weldania.mopsi.ui.items;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.controllers.GpsController;
import fi.weldania.mopsi.coordinates.BasicCoordinates;
import fi.weldania.mopsi.coordinates.PositionPacket;
import fi.weldania.mopsi.data.UserInfo;
import fi.weldania.mopsi.data.UserInfoChangedListener;
import fi.weldania.mopsi.data.UserPositionInfo;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.StringUtil;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;

public class MopsiFriendItemCustom extends CustomItem implements UserInfoChangedListener {	
	
	public void loginStatusChanged() {}
	public void userLocationChanged() {}
	
	private static final int UNKOWN_STATUS = 0;
	private static final int IN_A_MINUTE = 1;
	private static final int MINUTES = 2;
	private static final int HOURS = 3;
	private static final int DAYS = 4;
	
	private Font addressFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private Font boldAddressFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private Font boldTimeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private Font boldTitleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private Command defaultCommand = new Command("Chat", Command.OK, 1);
	private boolean doubleBuffer = false;
	private boolean focused = false;
	private int interline = 2;
	private ItemCommandListener itemCommandListener;
	private String lastAddress = "Unknown Address";
	private double lastDistance = Double.NaN;
	private long lastTime = 0;
	private boolean shortMode = false;
	private int textColor = -1;
	private Vector textRows = new Vector();
	private Font timeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private int timeStatus = 0;	
	private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	private UserInfo userInfo;
	private FocusListener focusListener;
	
	public MopsiFriendItemCustom() {
		super("");
		userInfo = Controller.getInstance().getDataController().getUserInfo();		
	}
	
	public MopsiFriendItemCustom(UserInfo userInfo) {
		super("");
		this.userInfo = userInfo;
		super.setDefaultCommand(defaultCommand);
	}
	
	public void addCommand(Command cmd) {
		super.setDefaultCommand(cmd);
		defaultCommand = cmd;
	}
	
	private void calculateShortTextLines() {		
		GpsController controller = Controller.getInstance().getGpsController();
		StringBuffer buff = new StringBuffer();
		controller.getCurrentCoordinates();
		
		textRows.removeAllElements();
		buff.append(userInfo.getUsername() + " ");
		buff.append(userInfo.getUserPositionInfo().getAddress());		
		
		String[] rows = StringUtil.getTextRowsByNext(buff.toString(), titleFont, getPrefContentWidth(0) - 50);
		if(rows != null) {
			for(int i = 0; i < rows.length; i++) {				
				textRows.addElement(rows[i]);
			}
		}
		resize();
	}
	
	private boolean calculateTextLines() {	
		boolean needRepaint = true;
		GpsController controller = Controller.getInstance().getGpsController();
		StringBuffer buff = new StringBuffer();
		PositionPacket position = controller.getCurrentCoordinates();
		double dist;
		if(!Double.isNaN(position.getLatitude()) &&
				!Double.isNaN(position.getLongitude()) 
				) {
			dist = 1000 * BasicCoordinates.getDistance(position.getLatitude(), position.getLongitude(),
					userInfo.getUserPositionInfo().getLatitude(), userInfo.getUserPositionInfo().getLongitude());
			if(dist != lastDistance) {
				lastDistance = dist;				
				needRepaint = true;		
			}			
		} else if(!Double.isNaN(lastDistance)) {
			needRepaint = true;
			lastDistance = Double.NaN;
		}
				
		long mins;
		long hours;
		long days;
		long time = getTime();
		
		mins = time / (1000 * 60);
		hours = time / (1000 * 60 * 60);
		days = time / (1000 * 60 * 60 * 24);
		
		if(time > 1000 * 60) {
			if(time < 1000 * 60 * 60){
				if(timeStatus != MINUTES || lastTime != mins) {
					timeStatus = MINUTES;
					lastTime = mins;
					needRepaint = true;
				}
			} else if(time < 1000 * 60 * 60 * 24) {
				if(timeStatus != HOURS || lastTime != mins) {
					timeStatus = HOURS;
					lastTime = mins;
					needRepaint = true;
				}
			} else {
				if(timeStatus != DAYS || lastTime != hours) {
					timeStatus = DAYS;
					lastTime = hours;
					needRepaint = true;
				}
			}
		} else {
			if(timeStatus != IN_A_MINUTE) {
				timeStatus = IN_A_MINUTE;
				needRepaint = true;
			}
		}
		mins = mins % 60;
		hours = hours % 24;
		
		if(lastAddress.compareTo(userInfo.getUserPositionInfo().getAddress()) != 0) {
			lastAddress = userInfo.getUserPositionInfo().getAddress();
			needRepaint = true;
		}
		
		if(needRepaint) {		
			textRows.removeAllElements();
			buff.append(userInfo.getUsername() + "\n");
			if(!Double.isNaN(lastDistance)) {
				buff.append(StringUtil.formatDistance(lastDistance) + ", ");
			}
			switch(timeStatus) {
				case IN_A_MINUTE:
					buff.append("1 min\n");
					break;
				case MINUTES:
					if(mins == 1) {
						buff.append(mins + " min\n");
					} else {
						buff.append(mins + " mins\n");
					}
					break;
				case HOURS:
					if(mins == 1) {
						buff.append(hours + "h " + mins + " min\n");
					} else {
						buff.append(hours + "h " + mins + " mins\n");
					}
					break;
				case DAYS:
					if(days == 1) {
						buff.append(days + " day " + hours + "h\n");
					} else {
						buff.append(days + " days " + hours + "h\n");
					}
					break;				
			}
			String [] rows = StringUtil.getTextRowsByNext(buff.toString(), titleFont, getPrefContentWidth(0) - 50);
			if(rows != null) {
				for(int i = 0; i < rows.length; i++) {				
					textRows.addElement(rows[i]);
				}		
				rows = StringUtil.getTextRows(lastAddress, titleFont, getPrefContentWidth(0) - interline);
				for(int i = 0; i < rows.length; i++) {				
					textRows.addElement(rows[i]);
				}
			}
		}
		resize();		
		return needRepaint;
	}
	
	public Command getDefaultCommand() {
		return defaultCommand;
	}
	
	/**
	 * @return time in milliseconds that passed since the mobile phone login
	 */
	public long getLoginTime() {
		return System.currentTimeMillis() - userInfo.getUserPositionInfo().getLoginTime() * 1000L;
	}	
	
	public int getMinContentHeight() {
		if(shortMode) {
			return interline + titleFont.getHeight();
		} else {
			return getOffset();	
		}
	}

	public int getMinContentWidth() {
		return titleFont.getHeight();
	}
	
	private int getOffset() {
		int offset = userInfo.getUserOfflineImage().getWidth();
		if(offset < 2 * titleFont.getHeight() + interline) {
			offset = 2 * titleFont.getHeight() + interline;
		}
		return offset;
	}	
	
	public int getPrefContentHeight(int width) {
		int length = 1;
		if(textRows.size() > 0) {
			length = textRows.size();
		}
		
		if(shortMode) {
			return (titleFont.getHeight() + interline) * length;
		} else {
			return getOffset() + (titleFont.getHeight() + interline) * (length - 1);
		}
	}
	
	public int getPrefContentWidth(int h) {
		return ScreenFactory.getInstance().getCurrentScreen().getWidth();
	}
	
	public int getTextColor() {
		return textColor;
	}
	
	/**
	 * @return time that passed after last location of mobile phone was received
	 */
	public long getTime() {
		return System.currentTimeMillis() - userInfo.getUserPositionInfo().getLocationTime() * 1000L;
	}
	
	public UserInfo getUserInfo() {
		return userInfo;
	}
	
	public void onlineStatusChanged(boolean arg) {
		refresh();
	}
	
	protected void paint(Graphics g, int w, int h) {
		if(shortMode) {
			calculateShortTextLines();
		} else {
			calculateTextLines();
		}
		try {
			long mins;
			long hours;
			long days;
			Image newImage = null;
			Graphics newGraphics = g;
			if(doubleBuffer) {
				newImage = Image.createImage(w, h);
				newGraphics = newImage.getGraphics();
			}
			
			userInfo.updateOnlineStatus();
			
			if(focused) {
				newGraphics.setColor(210, 210, 210);
			} else {
				if(userInfo.isOnline()) {
					newGraphics.setColor(79, 208, 239);
				} else {
					newGraphics.setColor(0xffffff);					
				}
			}			
			newGraphics.fillRect(0, 0, w, h);
			newGraphics.setColor(0, 0, 0);
			
			mins = getTime() / (1000 * 60);
			hours = mins / 60;
			days = hours / 24;

			if(hours == 0) {
				newGraphics.setFont(boldTitleFont);
			} else {
				newGraphics.setFont(titleFont);
			}
			
			if(textRows != null) {
				if(shortMode) {
					if(days == 0) {
						newGraphics.setColor(255, 0, 0);
					} else if(days <= 7){				
						newGraphics.setColor(255, 128, 0);
					} else if(days <= 30){
						newGraphics.setColor(0, 128, 0);
					} else if(days <= 365){
						newGraphics.setColor(0, 0, 255);
					} else 
					{
						newGraphics.setColor(128, 128, 128);
					}
					for(int i = 0; i < textRows.size(); i++) {
						newGraphics.drawString((String)textRows.elementAt(i), interline, i * (titleFont.getHeight() + interline), Graphics.TOP | Graphics.LEFT);
					}
				} else {
					newGraphics.drawString((String)textRows.elementAt(0), userInfo.getUserOfflineImage().getWidth() + interline, interline, Graphics.TOP | Graphics.LEFT);					

					if(days == 0) {
						newGraphics.setColor(255, 0, 0);
					} else if(days <= 7){				
						newGraphics.setColor(255, 128, 0);
					} else if(days <= 30){
						newGraphics.setColor(0, 128, 0);
					} else if(days <= 365){
						newGraphics.setColor(0, 0, 255);
					} else 
					{
						newGraphics.setColor(128, 128, 128);
					}

					if(hours == 0) {
						newGraphics.setFont(boldTimeFont);
					} else {
						newGraphics.setFont(timeFont);
					}
					newGraphics.drawString((String)textRows.elementAt(1), userInfo.getUserOfflineImage().getWidth() + interline, titleFont.getHeight() + interline, Graphics.TOP | Graphics.LEFT);

					if(hours == 0) {
						newGraphics.setFont(boldAddressFont);
					} else {
						newGraphics.setFont(addressFont);
					}
					newGraphics.setColor(0, 0, 0);

					for(int i = 2; i < textRows.size(); i++) {
						newGraphics.drawString((String)textRows.elementAt(i), interline, getOffset() + (i - 2) * (titleFont.getHeight() + interline), Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			if(!shortMode) {
				if(userInfo.isOnline()) {
					if(userInfo.getUserOnlineImage() != null) {
						newGraphics.drawImage(userInfo.getUserOnlineImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					if(userInfo.getUserOfflineImage() != null) {
						newGraphics.drawImage(userInfo.getUserOfflineImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
					}
				}

				String countStr = String.valueOf(userInfo.getMsgContainer().getUnReadSize());
				int countWidth = titleFont.stringWidth(countStr);
				int oldColor = newGraphics.getColor();
				newGraphics.setColor(0);
				if(userInfo.getMsgContainer().getUnReadSize() > 0) {			
					newGraphics.drawString(countStr, w - countWidth - 10, 0, Graphics.TOP | Graphics.LEFT);
				}
				newGraphics.setColor(oldColor);
			}
			if(doubleBuffer && newImage != null) {
				g.drawImage(newImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			newGraphics = null;
			newImage = null;
		} catch (Exception e) {			
			Debugger.log("StringItemCustom repaint: " + e.toString());
		}
	}
	
	protected void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		if(defaultCommand != null && itemCommandListener != null) {
			itemCommandListener.commandAction(defaultCommand, this);
		}		
	}
	
	public void refresh() {
		repaint();
	}
	public void refresh(int x, int y, int width, int height) {
		repaint(x, y, width, height);
	}
		
	public void refreshOnUserDataChanged(UserPositionInfo position) {
		if(calculateTextLines()) {
			int width = ScreenFactory.getInstance().getCurrentScreen().getWidth();
			int height = ScreenFactory.getInstance().getCurrentScreen().getHeight();
			refresh(0, 0, width, height);
		}
	}	
	
	public void refreshOnUserIconReceived(Image image) {
		refresh(0, 0, image.getWidth(), image.getHeight());
	}	
	
	private void resize() {
		int height;
		if(this.getLabel().trim().compareTo("") != 0) {
			if(!shortMode) {
				height = getOffset() + (titleFont.getHeight() + interline) * (textRows.size() - 1);
			} else {
				height = (titleFont.getHeight() + interline) * (textRows.size() + 1);
			}			
			if(this.getPreferredHeight() != height) {
				setPreferredSize(-1, height);
			}
		} else {
			if(!shortMode) {
				height = getOffset() + (titleFont.getHeight() + interline) * (textRows.size() - 2) + 5;
			} else {
				height = (titleFont.getHeight() + interline) * (textRows.size()) + 5;
			}			
			if(this.getPreferredHeight() != height) {
				setPreferredSize(-1, height);
			}
		}
	}		
	
	public void setDefaultCommand(Command cmd) {
		this.removeCommand(defaultCommand);
		super.setDefaultCommand(cmd);
		defaultCommand = cmd;
	}
	
	public void setItemCommandListener(ItemCommandListener l) {
		super.setItemCommandListener(l);
		itemCommandListener = l;
	}
	
	public void setLabel(String label) {
		super.setLabel(label);
		resize();
	}		
	
	public void setPreferredSize(int width, int height) {
		super.setPreferredSize(width, height);		
	}
	
	public void setShortMode(boolean shortMode) {
		this.shortMode = shortMode;
	}
	
	public void setTextColor(int textColor) {
		if(this.textColor != textColor) {
			this.textColor = textColor;
			refresh();
		}
	}	
	
	public void setTextColor(int red, int green, int blue) {
		int color = red * 65536 + green * 256 + blue;
		if(color != textColor) {
			textColor = color;
			refresh();
		}
	}	
	
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
		if(calculateTextLines()) {
			refresh();
		}
	}
	
	public void setUserPosInfo(UserPositionInfo userPosInfo) {
		if(userInfo != null) {
			userInfo.setUserPositionInfo(userPosInfo);
			if(calculateTextLines()) {
				refresh();
			}
		}
	}
	
	protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
		focused = true;
		repaint();
		if(focusListener != null) {
			focusListener.focusIn(this);
		}
		return false;
	}
	
	protected void traverseOut() {
		focused = false;		
		if(focusListener != null) {
			focusListener.focusOut(this);
		}
		repaint();
	}

	public void setFocusListener(FocusListener focusListener) {
		this.focusListener = focusListener;
	}
	
	public boolean isFocused() {
		return focused;
	}
	
	public void setFocused(boolean focused) {
		this.focused = focused;
		repaint();
	}
}
