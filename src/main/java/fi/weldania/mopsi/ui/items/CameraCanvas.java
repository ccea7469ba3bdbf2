/*
 * Abstract ModalCanvas base that starts with the platform default font and gives subclasses three
 * tables mapping indexes 0 to 2 onto the MIDP font style, size and face constants.
 */
package fi.weldania.mopsi.ui.items;

import fi.weldania.mopsi.ui.ModalCanvas;

import javax.microedition.lcdui.Font;

public abstract class CameraCanvas extends ModalCanvas {

	// Static constant mappings between Constant arrays
	protected static final int[] styles;
	protected static final int[] sizes;
	protected static final int[] faces;
	static {
		styles = new int[3];
		styles[0] = Font.STYLE_PLAIN;
		styles[1] = Font.STYLE_BOLD;
		styles[2] = Font.STYLE_ITALIC;

		sizes = new int[3];
		sizes[0] = Font.SIZE_SMALL;
		sizes[1] = Font.SIZE_MEDIUM;
		sizes[2] = Font.SIZE_LARGE;

		faces = new int[3];
		faces[0] = Font.FACE_SYSTEM;
		faces[1] = Font.FACE_MONOSPACE;
		faces[2] = Font.FACE_PROPORTIONAL;
	}

	protected Font m_font;
	
	public CameraCanvas() {
		m_font = Font.getDefaultFont();
	}

}
