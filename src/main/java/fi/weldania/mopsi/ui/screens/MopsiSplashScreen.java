/*
 * Shows a full-screen black splash with a centred picture and a caption, then moves on to the
 * first working screen. screenActivated starts a one-shot timer. The timer, any key press and any
 * screen tap all call splashTimeout, which acts only while the active flag is set. It picks the
 * next screen from the user settings and then starts the controller's init routine. One shared
 * instance is handed out through getInstance.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.Applications;
import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.ExceptionHandler;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public class MopsiSplashScreen extends GameCanvas implements MopsiScreen,
		CommandListener, ItemCommandListener {
	
	private final static String TITLE = "Mopsi";
	
	private int timeout;
    private String text;
    private Image image;
    private Image imageSplash;
    /**
     * Set by screenActivated and cleared by screenDeActivated. Once it is cleared, a timer that
     * fires late or an extra key press does nothing.
     */
    private boolean active = false;


    /**
     * Created lazily by getInstance and kept for the rest of the run.
     */
    private static MopsiSplashScreen instance = null;

    public static MopsiSplashScreen getInstance() {
        // Singleton
        if (instance == null) {
            instance = new MopsiSplashScreen();
        }
        return instance;
    }

    private MopsiSplashScreen() {
    	super(false);
        this.setTitle(TITLE);
        this.setTitle("MOPSI Project");
        this.setCommandListener(this);
        this.setFullScreenMode(true);
        // The image is loaded once here, so paint never triggers resource loading.
        setImage(getImageSplash());
        setText("MOPSI Project");
        // The delay is in milliseconds and is used by Timer.schedule, so 2000 keeps the splash up
        // for two seconds unless a key or tap cuts it short.
        setTimeout(2000);
    }
	
    private void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    private void setText(String text) {
        this.text = text;
    }
    
    private void setImage(Image image) {
        this.image = image;
    }
    
    /**
     * Caches the decoded picture. On IOException the handler is called and null is returned, and
     * because the field stays null the next call tries to load it again.
     */
    private Image getImageSplash() {
        if (imageSplash == null) {
            try {
                imageSplash = Image.createImage("/fi/weldania/mopsi/graphics/splash.png");
            } catch (IOException e) {
                ExceptionHandler.handleException(e, "getImage");
            }
        }
        return imageSplash;
    }

	public String getDefaultTitle() {
		return TITLE;
	}
	
	private static void reset() {
		instance = null;
	}

    public void commandAction(Command command, Displayable displayable) {
    }

    public void commandAction(Command command, Item item) {
    }

    public void screenActivated() {
        active=true;
        // A new Timer is made on each activation. schedule with a single delay runs the task once,
        // after timeout milliseconds.
        Timer timer = new Timer();  
        TimerTask timerTask = new TimerTask() {  
          
            public void run() {  
                splashTimeout();  
            }  
        };  
        timer.schedule(timerTask, timeout);  
    }

    public void screenDeActivated() {
        active=false;
    }
    
    public void splashTimeout(){
        if(active)
        {
        	// When start-at-default is on, the stored default application picks the screen, and
        	// any value other than the two listed ones falls back to the main menu. When it is
        	// off, the main menu is always used.
        	if (SettingsStore.getInstance().getSettingsUser().isStartDefaultApp())
        		if (SettingsStore.getInstance().getSettingsUser().getDefaultApp() == Applications.DATACOLLECTION)
            		ScreenFactory.getInstance().switchToDisplayable(DataCollectionScreen.getInstance());
        		else if (SettingsStore.getInstance().getSettingsUser().getDefaultApp() == Applications.CITYSEARCH)
        			ScreenFactory.getInstance().switchToDisplayable(MopsiServicesScreen.getInstance());
            	else 
            		ScreenFactory.getInstance().switchToDisplayable(MainMenuListScreen.getInstance());
            else 
        		ScreenFactory.getInstance().switchToDisplayable(MainMenuListScreen.getInstance());

            // Runs after the switch has been requested, and only on a call that finds the screen
            // still active.
            Controller.getInstance().initRoutine();
        }
    }

    

	public void paint(Graphics g) {
        g.setColor(0,0,0);
        g.fillRect(0,0,getWidth(),getHeight());
        // Centres the image. For example, on a 240-wide screen with a 100-wide image, x = (240 -
        // 100) / 2 = 70.
        g.drawImage(image,(getWidth()-image.getWidth())/2,
            (getHeight()-image.getHeight())/2,Graphics.TOP|Graphics.LEFT);
        g.setColor(255,255,255);
        // The BOTTOM|HCENTER anchor puts the text's bottom edge one font height above the screen's
        // bottom, centred horizontally.
        g.drawString(text,getWidth()/2,getHeight()-g.getFont().getHeight(),Graphics.BOTTOM|Graphics.HCENTER);
    }
    
    /**
     * Any key skips the remaining wait by running the same path as the timer.
     */
    protected void keyPressed(int code) {
        splashTimeout();  
    }
    
    protected void pointerPressed(int x, int y) {
        splashTimeout();  
    }

}
