/*
 * Draws a wrapped text block, with an optional right-aligned thumbnail, on a coloured background
 * as a custom form item. setText and setInfo wrap the text into rows to fit the display width and
 * update the preferred size. paint then fills the background, draws the image and draws the rows
 * one line-height apart, through an off-screen image when doubleBuffer is on. Focus set by
 * traverse switches the background to focusColor and notifies an optional FocusListener.
 */
package fi.weldania.mopsi.ui.items;

import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ImageUtil;
import fi.weldania.mopsi.util.StringUtil;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * StringItem for displaying text
 */
public class StringItemCustom extends CustomItem {

	protected static final int TEXT_PADDING = 10;

	protected String text = "";

	protected Display display;

	protected int textColor = 0xFFFFFF;

	protected int focusColor = 0xD2D2D2;

	/**
	 * A negative value takes the display's highlighted foreground colour; 0xFFFFFFFE is painted
	 * black.
	 */
	protected int backColor = 0x000000;

	protected Font textFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * Text wrapped to the available width; rebuilt only when the text changes.
	 */
	protected String[] textRows;

	protected int interline = 4;

	/**
	 * Extra pixels added to the preferred height.
	 */
	protected int offset = 0;

	protected boolean doubleBuffer = true;

	protected Image image = null;

	protected boolean focused = false;

	private FocusListener focusListener;

	public StringItemCustom(String label, String text, Display display) {
		super(label);
		this.display = display;
		setText(text);
	}

	public void showNotify() {
	}

	public void hideNotify() {
	}

	public void paint(Graphics g, int w, int h) {
		try {
			long start = System.currentTimeMillis();

			// Update the preferred height after resize
			setPreferredSize(getPrefContentWidth(0), getPrefContentHeight(0));

			// repositioning the double buffer
			Image img = null;
			Graphics bg = g;
			if (doubleBuffer) {
				img = Image.createImage(w, h);
				bg = img.getGraphics();
			}

			// drawing background
			if (backColor < 0) { // use display color
				bg.setColor(display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND));
			} else {
				if (isFocused()) {
					bg.setColor(focusColor);
				} else {
					bg.setColor(backColor); // background color
				}
			}
			// 0xFFFFFFFE is negative, so the branch above first picked the display colour; here it
			// is overridden with black.
			if (backColor == 0xFFFFFFFE) {
				bg.setColor(0x00000000);
				bg.fillRect(0, 0, w, h);
			} else if (backColor != 0xFFFFFFFE) {
				bg.fillRect(0, 0, w, h);
			}

			// drawing image
			if (image != null) {
				bg.drawImage(image, getPreferredWidth() - image.getWidth(), 0,
						Graphics.TOP | Graphics.LEFT);
			}

			// drawing text
			if (textColor == 0xFFFFFFFF) {
				bg.setColor(display.getColor(Display.COLOR_BACKGROUND));
			} else {
				bg.setColor(textColor); // text color
			}

			bg.setFont(textFont);

			if (textRows != null) {
				for (int i = 0; i < textRows.length; i++) {
					// Row i starts at y = i * (font height + interline), e.g. 16 + 4 gives rows at
					// 0, 20, 40.
					bg.drawString(textRows[i], 0, i
							* (textFont.getHeight() + interline),
							Graphics.LEFT | Graphics.TOP);
				}
			}

			if (doubleBuffer && (img != null)) {
				g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

			bg = null;
			img = null;

		} catch (Exception e) {
			Debugger.log("StringItemCustom repaint: " + e.toString());
		}
	}

	public int getMinContentWidth() {
		return textFont.getHeight();
	}

	public int getMinContentHeight() {
		return textFont.getHeight();
	}

	public int getPrefContentWidth(int height) {
		// Assumes a current Displayable on the display to take the width from.
		return display.getCurrent().getWidth();
	}

	public int getPrefContentHeight(int width) {
		int length = 1;
		if (textRows != null) {
			length = textRows.length;
		}
		// A non-empty label takes one extra row of height.
		if (getLabel().length() != 0) {
			length++;
		}
		// E.g. two rows with a label, font height 16, interline 4, offset 0: 4 + 0 + 20 * 3 = 64.
		return interline + offset + (textFont.getHeight() + interline) * length;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		// Null is ignored, so the text field is never null.
		if (text == null) {
			return;
		}

		if (this.text.compareTo(text) != 0) {
			// wrap string to rows
			int imageWidth = 2 * StringItemCustom.TEXT_PADDING;
			if (image != null) {
				imageWidth += image.getWidth();
			}

			textRows = StringUtil.getTextRowsByNext(text, textFont,
					getPrefContentWidth(0)
							- 2 * StringItemCustom.TEXT_PADDING - imageWidth);
			this.text = text;

			// Update the preferred height after text update
			setPreferredSize(getPrefContentWidth(0), getPrefContentHeight(0));

			repaint();
		}
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int red, int green, int blue) {
		// Packs the channels as 0xRRGGBB, e.g. 255, 0, 0 gives 0xFF0000.
		int color = red * 65536 + green * 256 + blue;
		if (color != textColor) {
			textColor = color;
			repaint();
		}
	}

	public void setTextColor(int color) {
		if (textColor != color) {
			textColor = color;
			repaint();
		}
	}

	public int getBackColor() {
		return backColor;
	}

	public void setBackColor(int color) {
		if (backColor != color) {
			backColor = color;
			repaint();
		}
	}

	public void setBackColor(int red, int green, int blue) {
		int color = red * 65536 + green * 256 + blue;
		setBackColor(color);
	}

	public void setInfo(String text, String label, int backRed, int backGreen,
			int backBlue, int txtRed, int txtGreen, int txtBlue) {
		// Collects text, background and text colour changes so they cost a single repaint at the
		// end.
		boolean repaint = false;
		if (this.text.compareTo(text) != 0) {
			repaint = true;
			int imageWidth = 2 * StringItemCustom.TEXT_PADDING;
			if (image != null) {
				imageWidth += image.getWidth();
			}

			textRows = StringUtil.getTextRowsByNext(text, textFont,
					getPrefContentWidth(0)
							- 2 * StringItemCustom.TEXT_PADDING - imageWidth);
			this.text = text;
			// Update the preferred height after text update
			setPreferredSize(getPrefContentWidth(0), getPrefContentHeight(0));
		}
		int color = backRed * 65536 + backGreen * 256 + backBlue;
		if (backColor != color) {
			repaint = true;
			backColor = color;
		}
		color = txtRed * 65536 + txtGreen * 256 + txtBlue;
		if (color != textColor) {
			repaint = true;
			textColor = color;
		}

		// The label is set only when it differs.
		if (getLabel().compareTo(label) != 0) {
			setLabel(label);
		}

		if (repaint) {
			repaint();
		}
	}

	public void addImage(Image image) {
		// The thumbnail is sized to the font height in both directions; rows already wrapped are
		// not re-wrapped for it.
		this.image = ImageUtil.createThumbnail(image, textFont.getHeight(),
				textFont.getHeight());
		// Clearing the image does not repaint here; the next repaint draws without it.
		if (this.image != null) {
			repaint();
		}
	}

	/**
	 * Changing the font does not re-wrap the current rows or update the preferred size.
	 */
	public void setFont(Font font) {
		this.textFont = font;
		repaint();
	}

	public void setOffset(int i) {
		offset = i;
	}

	protected boolean traverse(int dir, int viewportWidth, int viewportHeight,
			int[] visRect_inout) { // active
		focused = true;
		repaint();

		if (focusListener != null) {
			focusListener.focusIn(this);
		}

		// Returning false tells the form there is no internal traversal, so focus moves on at the
		// next key press.
		return false;
	}

	protected void traverseOut() {
		focused = false;

		if (focusListener != null) {
			focusListener.focusOut(this);
		}

		repaint();
	}

	public void setFocusListener(FocusListener listener) {
		this.focusListener = listener;
	}

	public boolean isFocused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
		repaint();
	}

}
