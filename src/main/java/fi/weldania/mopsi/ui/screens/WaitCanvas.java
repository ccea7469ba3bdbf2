/*
 * Shows a looping animation, decoded once from a bundled GIF, on a black canvas with an optional
 * white message near the bottom, as the app's single wait screen. getInstance builds the one
 * instance and registers it with ScreenFactory as the wait-screen listener. screenActivated starts
 * a Timer that advances the frame every 100 ms and repaints, and screenDeActivated stops it, so
 * these two calls must alternate. Cancel, an alert dismissal or notifyResult send the user back to
 * the previous displayable, and lock/unlock detach and reattach the command listener so commands
 * can be suspended.
 */
package fi.weldania.mopsi.ui.screens;

import fi.weldania.mopsi.ui.MopsiScreen;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.WaitScreenListener;
import fi.weldania.mopsi.util.Debugger;
import fi.weldania.mopsi.util.GifDecoder;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class WaitCanvas extends Canvas implements MopsiScreen, CommandListener, ItemCommandListener, WaitScreenListener 
{
    private String WAITFILE = "/fi/weldania/mopsi/graphics/waitlogo.gif"; 
                 
    /** interval in milliseconds between frame changes */
    private int mInterval;

    /** width of the canvas, in pixels */
    private int mWidth;

    /** height of the canvas, in pixels */
    private int mHeight;
    
    /** The message shown on screen */
    private String mMessage;
    
    private Command cancelCommand;
    
    Timer timer;
    TimerTask task;
    private GifDecoder decoder;
    
    /** index of the current animation frame*/
    int ind;
    /** number of animation frames*/
    int count;
    /** animation vector, containing frames*/
    Vector frames;
        
    /** current animation frame*/
    Image frame;
        
    private static WaitCanvas instance;
    
    /**
     * Creates the instance lazily, but registers it with ScreenFactory on every call, so each
     * caller makes this screen the current wait-screen listener again.
     */
    public static WaitScreenListener getInstance() 
    {
        if( instance == null ) 
            instance = new WaitCanvas();
        
        ScreenFactory.getInstance().setWaitScreenListener( instance );
        return instance;
    }
    
    private WaitCanvas() 
    {
         super();         
         Debugger.log("WaitCanvas construct start");
         setCommandListener(this);  
         addCommand(getCancelCommand());
         // load animation frames into 'frames' vector 
         decoder = new GifDecoder();
         // All frames are decoded here once; activating the screen later only restarts the timer
         // over these cached frames.
         decoder.read(getClass().getResourceAsStream(WAITFILE));
         // add frames to vector 
         frames = new Vector();
                
         // Frames the decoder returns as null are skipped, so count can be lower than
         // getFrameCount and the animation cycles only over real images.
         for (int i = 0; i < decoder.getFrameCount(); i++)
         {    
             if (decoder.getFrame(i)!= null)
                frames.addElement(decoder.getFrame(i));                    
         }        
         count = frames.size();
         Debugger.log("WaitCanvas construct end");
    }
    
    public void sizeChanged(int w, int h) 
    {  
        repaint();
    }
    
    /**
     * Needs at least one frame in frames, since elementAt(0) throws on an empty vector. Each call
     * makes a new Timer and TimerTask and overwrites the old references, so screenDeActivated can
     * cancel only the latest pair.
     */
    private void initializeCanvas() 
    {
        ind = 0;              
        frame = (Image)frames.elementAt(ind);        
        mInterval = 100;
        mWidth = getWidth();
        mHeight = getHeight();
        
        task = new TimerTask() 
        {
            public void run() 
            {                                
                // Runs on the Timer thread: with count 4 the index goes 0, 1, 2, 3, 0, ... and
                // frame is replaced before repaint, so paint draws the new image.
                ind++;
                if (ind >= count)
                     ind = 0;
                frame = (Image)frames.elementAt(ind);
                repaint();
            }    
        };
        timer = new Timer();
        // Zero delay makes the first advance immediately, then one every 100 ms, about ten frames
        // per second.
        timer.schedule(task, 0, mInterval);  
    }
    
    private Command getCancelCommand() 
    {
        if (cancelCommand == null) 
        {
            cancelCommand = new Command("Cancel", Command.CANCEL, 0);
        }
        return cancelCommand;
    }

    /**
     * Update the message shown on screen.
     * 
     * @param s the new message to be shown.
     */
    public void setMessage(String s) 
    {
        mMessage = s;
        repaint();
    }
    
     /**
     * the paint method from Canvas
     */
    public void paint(Graphics g) 
    {
        // Size is re-read on each paint, so a size change is handled without restarting the timer.
        mWidth = getWidth();
        mHeight = getHeight();
        g.setColor(0,0,0);
        g.fillRect(0,0, mWidth,mHeight);


        // paint the frame horizontally centered, above the middle of the screen
        if (frame != null) 
        {
           // Example: a 240x320 canvas and a 64x64 frame give x = 120 - 32 = 88 and y = 3*320/8 -
           // 32 = 88; a frame larger than the canvas is clamped to the top or left edge instead of
           // a negative offset.
           int x =  mWidth/2 - frame.getWidth()/2;
           int y = 3*mHeight/8 - frame.getHeight()/2;
           x = (x < 0) ? 0 : x;
           y = (y < 0) ? 0 : y;
           g.drawImage(frame,x,y,0);
        }
        
        //Draw text
        g.setColor(255,255,255);
        
        // The anchor puts the bottom centre of the text 32 pixels above the canvas bottom, below
        // the animation.
        if( mMessage != null )
           g.drawString(mMessage, mWidth/2, mHeight - 32, Graphics.HCENTER | Graphics.BOTTOM);
    }
    
    public void screenActivated() 
    {  
        initializeCanvas();
    }
    
    public void screenDeActivated() 
    {
        // Uses the task and timer made in initializeCanvas, so this must follow screenActivated;
        // before that both fields are null.
        task.cancel();
        timer.cancel();
    }
    
    public synchronized void commandAction(Command c, Displayable d) 
    {
        if (c == cancelCommand) 
        {
            // Cancel only navigates back when this screen is on top, so a late Cancel does not pop
            // some other screen.
            if (ScreenFactory.getInstance().getCurrentScreen() == this)
            {
                ScreenFactory.getInstance().switchToPreviousDisplayable();
            }
        }
        else if (c == Alert.DISMISS_COMMAND) 
        {
            Debugger.log("WaitCanvasScreen DISMISS_COMMAND");
            // Marks this canvas current before switching back, so dismissing an alert shown over
            // the wait screen returns to the screen before the wait screen.
            ScreenFactory.getInstance().setCurrentScreen(this);
            ScreenFactory.getInstance().switchToPreviousDisplayable();
        }        
    }  
    
    public void commandAction(Command c,Item item) 
    {
        
    }
    
    public synchronized void lock() 
    {
        // With no listener, Cancel and dismiss commands are ignored until unlock restores this
        // object.
        setCommandListener(null);
    }
    
    public synchronized void unlock() 
    {
        setCommandListener(this);
    }
    
    public synchronized void notifyResult(int result, String title, String message) 
    {
        // The call only leaves the screen if it is current; an error message is then shown over
        // the screen it returns to.
        if (ScreenFactory.getInstance().getCurrentScreen() == this) {
            ScreenFactory.getInstance().switchToPreviousDisplayable();
            if (message != null)
                ScreenFactory.getInstance().showAlert(title, message, 3000);
        }
    }

    public Displayable getDisplayable() 
    {
        // Returns the singleton, which is this same object since the constructor is private.
        return instance;
    }
}
