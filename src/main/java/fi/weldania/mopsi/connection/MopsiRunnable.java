/*
 * Abstract task that can run on a thread and also be compared with another object through
 * ICompare.
 */
package fi.weldania.mopsi.connection;

import fi.weldania.mopsi.data.ICompare;

public abstract class MopsiRunnable implements Runnable , ICompare{

    public abstract void run();

    public abstract int compare(Object b);
    
}
