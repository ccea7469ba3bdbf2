package fi.weldania.mopsi.util;

import fi.weldania.mopsi.ui.ScreenFactory;

public class ExceptionHandler {

  public static ScreenFactory screenFactory; 
    /**
     * Log an exception -- missing network connection, IO error, whatever
     * 
     * @param e    The throwable to log
     * @param title Tries to make sense out of the Throwable/exception
     */
    public static void handleException(Throwable e, String title) {
        // The stack trace always goes to standard error, while the text is kept only when Debugger
        // is on. e must not be null.
        Debugger.log( "ERROR: " + title + ":" + e.toString() );
        e.printStackTrace();
        Debugger.log( "ERROR: " + title + ":" + e.toString() );
    }
    
    public static void handleWarning(Exception e, String title) 
    {
        // Warnings go only to Debugger, with no stack trace.
        Debugger.log( "WARNING: " + title + ":" + e.toString() );
        
        Debugger.log( "WARNING: " + title + ":" + e.toString() );
    }
}
