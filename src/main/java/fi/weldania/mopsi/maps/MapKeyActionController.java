/*
 * Turns a raw key code into actions on a MapKeyListener. The first switch either calls the
 * listener directly, for centering, the debug toggle or a refresh, or picks a pan or zoom code.
 * The second switch carries out that code as a single pan step or zoom call and then resets it to
 * IDLE. Every code the first switch can pick is handled in the second, so the returned pending
 * action is always IDLE. Arrow keys and joystick codes only pan when the listener reports
 * isUseJoystick as true.
 */
package fi.weldania.mopsi.maps;

import javax.microedition.lcdui.Canvas;

public class MapKeyActionController {

	public static int getAction(int keyCode, MapKeyListener controller) {
		int action = Actions.IDLE;
		
		// KEY MAPPING
		switch (keyCode) {
			case Canvas.KEY_POUND: // center to waypoint
				controller.centerOnCoordinate();
				controller.forceRefresh();
				break;
				
			case Canvas.KEY_NUM3: // zooming via keyboard
				action = Actions.ZOOM_OUT;
				break;
			case Canvas.KEY_NUM1:
				action = Actions.ZOOM_IN;
				break;
				
			case Canvas.KEY_STAR:
				controller.switchShowDebugInfo();
				controller.forceRefresh();
				break;
						
			case Canvas.KEY_NUM2:
				action = Actions.PAN_UP;
				break;
			case Canvas.KEY_NUM4:
				action = Actions.PAN_LEFT;
				break;
			case Canvas.KEY_NUM6:
				action = Actions.PAN_RIGHT;
				break;
			case Canvas.KEY_NUM8:
				action = Actions.PAN_DOWN;
				break;
						
			// Negative codes are device joystick keys. They pan only in joystick mode; otherwise
			// the action stays IDLE.
			case -1: // joystick up
				if (controller.isUseJoystick()) {
					action = Actions.PAN_UP;
				}
				break;
			case -2: // joystick down
				if (controller.isUseJoystick()) {
					action = Actions.PAN_DOWN;
				}
				break;
			case -3: // joystick left
				if (controller.isUseJoystick()) {
					action = Actions.PAN_LEFT;
				}
				break;
			case -4: // joystick right
				if (controller.isUseJoystick()) {
					action = Actions.PAN_RIGHT;
				}
				break;
				
			// Game action codes
			case Canvas.UP:
				if (controller.isUseJoystick()) {
					action = Actions.PAN_UP;
				}				
				break;
			case Canvas.DOWN:
				if (controller.isUseJoystick()) {
					action = Actions.PAN_DOWN;
				}				
				break;
			case Canvas.LEFT:
				if (controller.isUseJoystick()) {
					action = Actions.PAN_LEFT;
				}				
				break;
			case Canvas.RIGHT:
				if (controller.isUseJoystick()) {
					action = Actions.PAN_RIGHT;
				}				
				break;
			// Select only asks for a redraw and sets no action.
			case -5: // joystick select
				controller.forceRefresh();
				break;
		}
		
		// Continuous action of the keys
		switch (action) {
			// Each press pans one step. Left sends dx = 1 and up sends dy = 1, so the offsets have
			// the opposite sign to the key's direction on screen.
			case Actions.PAN_LEFT:
				controller.directPan(1, 0);
				action = Actions.IDLE;
				break;
			case Actions.PAN_RIGHT:
				controller.directPan(-1, 0);
				action = Actions.IDLE;
				break;
			case Actions.PAN_UP:
				controller.directPan(0, 1);
				action = Actions.IDLE;
				break;
			case Actions.PAN_DOWN:
				controller.directPan(0, -1);
				action = Actions.IDLE;
				break;
			
			case Actions.ZOOM_IN:
				controller.zoomIn();
				action = Actions.IDLE;
				break;			
			case Actions.ZOOM_OUT:
				controller.zoomOut();
				action = Actions.IDLE;
				break;
		}
		
		// Return pending action
		return action;
	}

}
