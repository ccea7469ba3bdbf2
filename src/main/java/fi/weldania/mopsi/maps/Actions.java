/*
 * Integer codes for map actions: IDLE for no action, pan and zoom codes driven by keys, and move
 * codes for motion on the map, with a test for the pan group.
 */
package fi.weldania.mopsi.maps;

public class Actions {

	/**
	 * Means no action is pending; MapKeyActionController returns it once a key has been handled.
	 */
	public final static int IDLE=-1;

	// Keyboard actions
	public final static int PAN_LEFT = 1;
	public final static int PAN_RIGHT = 2;
	public final static int PAN_UP = 3;
	public final static int PAN_DOWN = 4;
	public final static int ZOOM_IN = 5;
	public final static int ZOOM_OUT = 6;
	
	// Moving on the map
	public final static int MOVE_LEFT=7;
	public final static int MOVE_RIGHT=8;
	public final static int MOVE_UP=9;
	public final static int MOVE_DOWN=10;
	public final static int FORWARD = 11;
	public final static int FAST_LEFT=12;
	public final static int FAST_RIGHT=13;
	public final static int FAST_UP=14;
	public final static int FAST_DOWN=15;
	
	/**
	 * Only the four PAN codes count as scrolling; the MOVE and FAST codes give false.
	 */
	public static boolean isScroll(int code) {
		return (code==PAN_LEFT) || (code==PAN_RIGHT) || (code==PAN_UP) || (code==PAN_DOWN);
	}
}
