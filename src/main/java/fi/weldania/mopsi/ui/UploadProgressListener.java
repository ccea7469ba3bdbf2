/*
 * Contract for a screen listing upload progress entries: it exposes its Displayable and adds or
 * removes IProgress items.
 */
package fi.weldania.mopsi.ui;

import fi.weldania.mopsi.connection.IProgress;

import javax.microedition.lcdui.Displayable;

public interface UploadProgressListener {

	public Displayable getDisplayable();
	
	public void delete(IProgress item);

	public void addProgressItem(IProgress progress);

}
