/*
 * Shows upload progress as a non-interactive gauge whose label carries the percentage sent. The
 * caller calls init with the number of steps, advances with nextStep or incrementByStep, and ends
 * with finish, which marks the gauge finished and deletes it from its parent listener if one was
 * set.
 */
package fi.weldania.mopsi.ui.items;

import fi.weldania.mopsi.connection.IProgress;
import fi.weldania.mopsi.ui.UploadProgressListener;

import javax.microedition.lcdui.Gauge;

public class ProgressGauge extends Gauge implements IProgress {

    private static final int DEFAULT_MAX = 10;
	/**
	 * Stays -1 until setID is called.
	 */
	public int ID = -1; // -1 is the default, no ID
	/**
	 * Base label; each status update rebuilds the shown label from it.
	 */
	private String label;

	private int maxValue = DEFAULT_MAX;
	private int currentValue = 0;

	private boolean finished = false;

	private UploadProgressListener parentForm = null;

	public ProgressGauge(String label) {
		super(label, false, DEFAULT_MAX, 0);
		this.label = label;
		currentValue = 0;
	}

    public void init(int step){
        currentValue = 0;
        // A zero step count becomes DEFAULT_MAX, so the percentage division never divides by zero.
        if(step == 0){
            step = DEFAULT_MAX;
        }
        setValue(currentValue);
        setMaxValue(step);
        maxValue = step;
        setLabel(label + ": waiting for connection...");
    }
    
	public void nextStep() {
		currentValue++;
		setValue(currentValue);
		// Percent uses integer division, e.g. 3 of 10 steps gives 30.
		setLabel(label + ": " + (currentValue * 100 / maxValue) + "% sent");
	}

	public void incrementByStep(int step) {
		currentValue += step;
		// Clamped to maxValue, so the label never passes 100%.
		if (currentValue > maxValue) {
			currentValue = maxValue;
		}
		setValue(currentValue);
		setLabel(label + ": " + (currentValue * 100 / maxValue) + "% sent");
	}

	public void finish() {
		setValue(maxValue);
		setLabel(label + ": Completed");

		// Set under the gauge's own lock, the same one isFinished uses, so other threads see the
		// finished state.
		synchronized (this) {
			finished = true;
		}

		if (parentForm != null) {
			// Deletes under the parent's lock so the removal does not interleave with other code
			// locking that parent.
			synchronized (parentForm) {
				parentForm.delete(this);
			}
		}
	}

	public void setID(int id) {
		ID = id;
	}

	public int getID() {
		return ID;
	}

	public synchronized boolean isFinished() {
		return finished;
	}

	public boolean setStatusString(String status) {
		setLabel(label + ": " + status);
		return false;
	}

	public void setParent(UploadProgressListener parent) {
		this.parentForm = parent;
	}

}
