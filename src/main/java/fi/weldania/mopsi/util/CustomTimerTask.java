package fi.weldania.mopsi.util;

import fi.weldania.mopsi.data.ICompare;

import java.util.TimerTask;

/**
 * Tasks are ordered by run time, which defaults to the moment of construction. The defaults are
 * delay 0 and period 1000 ms.
 */
public abstract class CustomTimerTask extends TimerTask implements ICompare {

    /* Execution delay */
    private long delay = 0;

    /* Execution period */
    private long period = 1000;

    /* Runtime in milliseconds */
    private long time = System.currentTimeMillis();

    /* If just executed once */
    private boolean runOnce = true;

    /**
     * Constructs a new object of this class
     */
    public CustomTimerTask() {
        super();
    }

    /**
     * Sets the execution delay.
     *
     * @param delay the execution delay
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * Returns the execution delay.
     *
     * @return the execution delay
     */
    public long getDelay() {
        return delay;
    }

    /**
     * Sets the execution period.
     *
     * @param period the execution period
     */
    public void setPeriod(long period) {
        this.period = period;
    }

    /**
     * Returns the execution period.
     *
     * @return the execution period
     */
    public long getPeriod() {
        return period;
    }

    /**
     * Returns the task's runtime in milliseconds.
     *
     * @return the runtime in milliseconds
     */
    public long getRunTime() {
        return time;
    }

    /**
     * Sets the task's runtime in milliseconds.
     *
     * @param time the runtime in milliseconds
     */
    public void setRuntime(long time) {
        this.time = time;
    }

    /**
     * Sets the task's execution runOnce attribute.
     *
     * @param runOnce the runOnce to set
     */
    public void setRunOnce(boolean runOnce) {
        this.runOnce = runOnce;
    }

    /**
     * Returns if the task is executed just once.
     *
     * @return true if just executed once
     */
    public boolean runOnce() {
        return runOnce;
    }

    /**
     * Method for comparing two objects of this class.
     * Objects are CustomTimerTask objects only.
     *
     * @param o the CustomTimerTask to compare with this
     * @return -1 = o is later than this, 0 = o is equal to this, 1 = o is
     * before this
     * @throws java.lang.IllegalArgumentException
     */
    public int compare(Object o) {
        // Any other type, including null, throws IllegalArgumentException, because instanceof is
        // false for null.
        if (!(o instanceof CustomTimerTask)) {
            throw new IllegalArgumentException(
                    "cannot pass parameter except CustomTimerTask");
        }
        CustomTimerTask task = (CustomTimerTask) o;
        // An earlier run time sorts first. A run time of 1000 compared with 2000 gives -1, and
        // equal times give 0.
        if (this.getRunTime() > task.getRunTime()) {
            return 1;
        } else if (this.getRunTime() < task.getRunTime()) {
            return -1;
        }
        return 0;
    }
}
