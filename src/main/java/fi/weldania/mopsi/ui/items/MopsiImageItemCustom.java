package fi.weldania.mopsi.ui.items;

import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.StringUtil;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;

public class MopsiImageItemCustom extends CustomItem {

	private Image image;
	private String label = "";
	private Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private int textColor = 0xffffffff;
	private Command defaultTouchableCommand;
	private ItemCommandListener itemCommandListener;
	private String [] textRows;
	private int interline = 4;
	private boolean doubleBuffer = false;

	public MopsiImageItemCustom(String label, Image image) {
		super("");
		// The image is set first, so setLabel counts its height.
		this.image = image;
		setLabel(label);
	}

	protected void paint(Graphics g, int w, int h) {
		try {
			int x;
			int y;
			Image newImage = null;
			Graphics newGraphics = g;
			if(doubleBuffer) {
				newImage = Image.createImage(w, h);
				newGraphics = newImage.getGraphics();
			}
			if(textColor == 0xffffffff){
				newGraphics.setColor(ScreenFactory.getInstance().getDisplayColor(Display.COLOR_HIGHLIGHTED_BACKGROUND));
			} else {
				newGraphics.setColor(textColor);
			}
			newGraphics.setFont(textFont);
			if(textRows != null) {
				int i;
				newGraphics.drawString(textRows[0], textFont.stringWidth(textRows[0]) / 2, interline, Graphics.TOP | Graphics.HCENTER);
				for(i = 1; i < textRows.length - 1; i++) {
					newGraphics.drawString(textRows[i], 0, i * (textFont.getHeight() + interline), Graphics.TOP | Graphics.LEFT);
				}
				if(i < textRows.length) {
					newGraphics.drawString(textRows[i], textFont.stringWidth(textRows[i]) / 2, i * (textFont.getHeight() + interline), Graphics.TOP | Graphics.HCENTER);
				}
			}
			if(image != null) {
				x = (w - image.getWidth()) / 2; 
				y = (h - image.getHeight()) / 2;
				x = (x < 0) ? 0 : x;
				y = textFont.getHeight();
				newGraphics.drawImage(image, x, textRows.length * (textFont.getHeight() + interline), Graphics.TOP | Graphics.LEFT);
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

	void setImage(Image image) {
		this.image = image;
		repaint();
	}

	public void setDefaultCommand(Command cmd) {
		super.setDefaultCommand(cmd);
		defaultTouchableCommand = cmd;
	}

	public void setItemCommandListener(ItemCommandListener l) {
		super.setItemCommandListener(l);
		itemCommandListener = l;
	}

	protected void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		if(defaultTouchableCommand != null && itemCommandListener != null) {
			itemCommandListener.commandAction(defaultTouchableCommand, this);
		}		
	}

	public int getMinContentWidth() {
		return textFont.getHeight();
	}

	public int getMinContentHeight() {
		if(image != null) {
			return textFont.getHeight() + image.getHeight();
		} else {
			return textFont.getHeight();
		}
	}

	public int getPrefContentWidth(int h) {
		return ScreenFactory.getInstance().getCurrentScreen().getWidth();
	}

	public int getPrefContentHeight(int width) {
		int length = 1;
		if(textRows != null) {
			length = textRows.length;
		}
		int height = (textFont.getHeight() + interline) * length;
		if(image != null) {
			height += image.getHeight();
		}		 
		return height;
	}

	public void setLabel(String text) {
		textRows = StringUtil.getTextRows(text, textFont, getPrefContentWidth(0));
		label = text;
		setPreferredSize(-1, (textFont.getHeight() + interline) * (textRows.length + 1) + (image == null ? 0 : image.getHeight()));	
		repaint();
	}
	
	public int getTextColor() {
		return textColor;
	}	
	
	public void setTextColor(int red, int green, int blue) {
		int color = red * 65536 + green * 256 + blue;
		if(color != textColor) {
			textColor = color;
			repaint();
		}
	}	
	
	public void setTextColor(int textColor) {
		if(this.textColor != textColor) {
			this.textColor = textColor;
			repaint();
		}
	}
}
