package fi.weldania.mopsi.ui.items;

import fi.weldania.mopsi.ui.MopsiScreen;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public class MopsiImageItem extends ImageItem implements MopsiItem {
	private MopsiScreen parentScreen;
	
	public MopsiImageItem(String label, Image img, int layout, String altText, MopsiScreen parentScreen) {
		super(label, img, layout, altText);
		this.parentScreen = parentScreen;
	}

	public MopsiScreen getParentScreen() {
		return parentScreen;
	}
}
