/*
 * Progress reporter contract: it is initialised with a final value, advanced by single steps or by
 * deltas, finished, tracked by an id and an UploadProgressListener parent, and REMOVE is one
 * shared command.
 */
package fi.weldania.mopsi.connection;

import fi.weldania.mopsi.ui.UploadProgressListener;

import javax.microedition.lcdui.Command;

public interface IProgress {
    void init(int finalValue);
    void nextStep();
    void incrementByStep(int delta);
    void finish();
    boolean setStatusString(String message);
    void setID(int id);
    int getID();
    void setParent(UploadProgressListener ulp);
    boolean isFinished();
    
    public Command REMOVE = new Command("Remove",Command.OK,1);
}
