/*
 * Callbacks for filling a result list and for signalling that results were appended.
 */
package fi.weldania.mopsi.ui;

public interface ResultListener {
    public void populateList();
    
    public void resultsAppended();
}
