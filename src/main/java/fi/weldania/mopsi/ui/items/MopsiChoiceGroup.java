/*
 * ChoiceGroup that keeps a reference to the MopsiScreen it was built for and returns it from
 * getParentScreen.
 */
package fi.weldania.mopsi.ui.items;

import fi.weldania.mopsi.ui.MopsiScreen;

import javax.microedition.lcdui.ChoiceGroup;

public class MopsiChoiceGroup extends ChoiceGroup implements MopsiItem {

	private MopsiScreen parentScreen;
	public MopsiChoiceGroup(String label, int choice,
			MopsiScreen parentScreen) {
		super(label, choice);
		this.parentScreen = parentScreen;
	}
	
	public MopsiScreen getParentScreen(){
		return parentScreen;
	}	
}
