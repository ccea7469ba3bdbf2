/*
 * A text field that keeps the screen it belongs to, so the menu system can read that screen back
 * through getParentScreen.
 */
package fi.weldania.mopsi.ui.items;

import fi.weldania.mopsi.ui.MopsiScreen;

import javax.microedition.lcdui.TextField;

/**
 * Textfield with addition to the menu system.
 */
public class MopsiTextField extends TextField implements MopsiItem {

	private MopsiScreen parentScreen;

	public MopsiTextField(String label, String text, int maxSize,
			int constrains, MopsiScreen parentScreen) {
		super(label, text, maxSize, constrains);
		this.parentScreen = parentScreen;
	}

	public MopsiScreen getParentScreen() {
		return parentScreen;
	}
}
