package fi.weldania.mopsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

import fi.weldania.mopsi.ui.screens.MainMenuListScreen;

public class StartupTest {

	@Test
	public void startsToTheMainMenu() {
		AppHarness.start();
		List menu = (List) AppHarness.waitForScreen(MainMenuListScreen.class, 15000);
		assertEquals("MobSE 2.4.1", menu.getTitle());
		StringBuffer rows = new StringBuffer();
		for (int i = 0; i < menu.size(); i++) {
			rows.append(menu.getString(i)).append('|');
		}
		String labels = rows.toString();
		assertTrue(labels, labels.indexOf("MOPSI Services") >= 0);
		assertTrue(labels, labels.indexOf("Data Collection") >= 0);
		assertTrue(labels, labels.indexOf("Settings") >= 0);
		assertTrue(labels, labels.indexOf("About") >= 0);
		assertTrue(labels, labels.indexOf("Login") >= 0);
	}
}
