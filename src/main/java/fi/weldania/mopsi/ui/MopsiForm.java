/*
 * Base form whose instances all show one shared ticker, so setTickerString changes the scrolling
 * text on every such form at once.
 */
package fi.weldania.mopsi.ui;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;

public abstract class MopsiForm extends Form implements MopsiScreen {
	protected static Ticker ticker = new Ticker("");
	public MopsiForm(String title){
		super(title);
		setTicker(ticker);
	}
	public static void setTickerString(String str){
		ticker.setString(str);
	}
	public static Ticker getGameTicker(){
		return ticker;
	}
	public abstract void screenActivated();
	public abstract void screenDeActivated();
}
