/*
 * Runs a Bluetooth device search behind the locked wait screen. It drops any current connection,
 * clears the old device list, starts discovery and waits for it to finish. It then shows
 * nextScreen if devices were found, or an alert otherwise. execute() always returns true, so the
 * base run() reports success even when nothing was found.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.WaitScreenListener;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.ExceptionHandler;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

public class BluetoothSearchThread extends AbstractMopsiThread {
	private Displayable nextScreen;
	private Displayable errorScreen;

	public BluetoothSearchThread(Displayable nextScreen, Displayable errorScreen) {
		this.nextScreen = nextScreen;
		this.errorScreen = errorScreen;
	}

	public boolean execute() {
		
		boolean value = true;
		
		WaitScreenListener waitCanvas = ScreenFactory.getInstance().getWaitScreenListener();
		Controller.getInstance().getBluetoothController().disconnectBT();
		waitCanvas.lock();
		Debugger.log("Executing BT Task");
		// Clearing the old list first means the size check below counts only devices from this
		// search.
		if (Controller.getInstance().getBluetoothController().getBtUtil().getDevices() != null) {
			Controller.getInstance().getBluetoothController().getBtUtil().getDevices().removeAllElements();
		}
		try {
			Controller.getInstance().getBluetoothController().getBtUtil().doDeviceDiscovery();
		} catch (Exception e) {
			// A discovery exception is only logged; execution continues to the wait loop.
			ExceptionHandler.handleException(e, "BTTask");
		}
		// wait until the device discovery has finished
		while (!Controller.getInstance().getBluetoothController().getBtUtil().searchComplete()) {
		}
		// The empty loop above polls searchComplete() until it returns true, so the unlock and the
		// screen choice here see the finished device list.
		waitCanvas.unlock();
		if (Controller.getInstance().getBluetoothController().getBtUtil().getDevices()
				.size() > 0) {
			ScreenFactory.getInstance().switchToDisplayable(nextScreen);
		} else {
			// Leaves the wait screen first; otherwise the thread's end result would switch back
			// over the alert at once.
			ScreenFactory.getInstance().switchToPreviousDisplayable();
			ScreenFactory.getInstance()
					.showAlert("Bluetooth error", "No devices found",
							Alert.FOREVER, errorScreen);
			
		}
		return value;
	}

}
