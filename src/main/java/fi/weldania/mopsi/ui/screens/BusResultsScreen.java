/*
 * Singleton form that shows bus search results from SearchController, one MopsiStringItemBus per
 * line at its nearest station. Activation rebuilds the list only when the controller flags new
 * results and then clears that flag. A "Navigate" item command stores the selected line and opens
 * the map in bus search mode. Back always returns to the services screen.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.SearchController;
import fi.weldania.mopsi.data.BusLine;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.items.MopsiStringItemBus;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class BusResultsScreen extends MopsiForm implements MopsiScreen,
		CommandListener, ItemCommandListener {
	private static final String TITLE = "Buses";
	private static BusResultsScreen instance = null;

	private Command backCommand;

	public static BusResultsScreen getInstance() {
		if (instance == null) {
			instance = new BusResultsScreen();
		}
		return instance;
	}

	private BusResultsScreen() {
		super(TITLE);
		addCommand(getBackCommand());
		setCommandListener(this);
	}

	public void screenActivated() {

		// Clearing the flag after the rebuild means that returning from the map keeps the existing
		// items instead of rebuilding them.
		if (SearchController.getInstance().isNewResults()) {
			deleteAll();

			for (int i = 0; i < SearchController.getInstance()
					.getBusResultsSize(); ++i) {
				addBusResult(SearchController.getInstance().getBusResultAt(i));

			}
			SearchController.getInstance().setNewResults(false);
		}

	}

	public void screenDeActivated() {

	}

	public void commandAction(Command c, Displayable d) {
		// Back command
		if (c == backCommand) {
			// Back goes to a fixed screen rather than to the previous displayable.
			ScreenFactory.getInstance().switchDisplayable(null,
					MopsiServicesScreen.getInstance());
		}
	}

	private Command getBackCommand() {
		if (backCommand == null) {
			backCommand = new Command("Back", Command.BACK, 1);
		}
		return backCommand;
	}

	public void commandAction(Command c, Item item) {
		if (item instanceof MopsiStringItemBus) {

			// The command is matched by its label text, so any other item command is ignored.
			if (c.getLabel().equals("Navigate")) {
				MopsiStringItemBus busItem = (MopsiStringItemBus) item;
				SearchController.getInstance().setSelectedBusResult(
						busItem.getBusLine());
				MapScreen.getInstance().setBusSearchMode();
				ScreenFactory.getInstance().switchToDisplayable(
						MapScreen.getInstance());
			}
		}

	}

	public void addBusResult(BusLine bl) {
		// Results are only appended while this form is the current screen; otherwise the line is
		// dropped.
		if (ScreenFactory.getInstance().getCurrentScreen() != this) {
			return;
		}

		if (bl != null) {
			MopsiStringItemBus busItem = new MopsiStringItemBus(bl, bl
					.getNearestStation().getName(), bl.getNearestStation()
					.getLatitude(), bl.getNearestStation().getLongitude(),
					ScreenFactory.getInstance().getDisplay(), this);

			busItem.setItemCommandListener(this);
			append(busItem);

		}
	}

}
