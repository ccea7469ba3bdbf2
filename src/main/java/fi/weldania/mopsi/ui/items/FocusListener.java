/*
 * Callbacks for a CustomItem gaining or losing focus.
 */
package fi.weldania.mopsi.ui.items;

import javax.microedition.lcdui.CustomItem;

public interface FocusListener {

	public void focusIn(CustomItem item);
	
	public void focusOut(CustomItem item);

}
