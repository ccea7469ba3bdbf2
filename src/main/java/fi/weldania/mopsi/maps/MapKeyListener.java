/*
 * Callbacks through which MapKeyActionController pans, zooms, centers, toggles debug display and
 * redraws the map, and asks whether joystick keys apply.
 */
package fi.weldania.mopsi.maps;

public interface MapKeyListener {
	
	public abstract boolean isUseJoystick(); 
	public abstract void centerOnCoordinate();
	public abstract void directPan(int dx, int dy);
	
	public abstract void zoomIn();
	public abstract void zoomOut();
	public abstract void forceRefresh();
	public abstract void switchShowDebugInfo();

}
