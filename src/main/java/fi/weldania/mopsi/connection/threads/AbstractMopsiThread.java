/*
 * Base for background jobs. run() marks the job RUNNING, lowers its run counter and calls the
 * subclass's execute(). A false result or any thrown Exception becomes RETURN_FAILURE; otherwise
 * the status is RETURN_SUCCESS. run() then passes that status, with the title and error strings,
 * to the wait screen listener if one exists. compare() orders jobs by priority number, smaller
 * first, and then by creation time, earlier first.
 */
package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiRunnable;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.WaitScreenListener;
import fi.weldania.mopsi.util.ExceptionHandler;

public abstract class AbstractMopsiThread extends MopsiRunnable {
	/**
	 * Smaller numbers sort first in compare(), so HIGHEST_PRIORITY (10) comes before
	 * LOWEST_PRIORITY (150), which is the default.
	 */
	public static final int HIGHEST_PRIORITY = 10;
	public static final int HIGHER_PRIORITY = 20;
	public static final int HIGH_PRIORITY = 30;
	public static final int MEDIUM_PRIORITY = 50;
	public static final int LOW_PRIORITY = 90;
	public static final int LOWER_PRIORITY = 100;
	public static final int LOWEST_PRIORITY = 150;
	public static final int UNSTARTED = 0;
	public static final int RUNNING = 1;
	public static final int RETURN_SUCCESS = 2;
	public static final int RETURN_FAILURE = 3;
	public static final int CRITICAL_DATA_TASK = 0;
	public static final int NONCRITICAL_DATA_TASK = 1;
	
	/**
	 * Written and read only inside blocks synchronized on this object, so getStatus() called from
	 * another thread sees the latest value.
	 */
	private int status;
	private int taskType = NONCRITICAL_DATA_TASK;
	/**
	 * Set once when the object is built; compare() uses it to break priority ties.
	 */
	private long startTime = System.currentTimeMillis();
	private boolean retry = false;
	/**
	 * run() subtracts one on every call, so a job set to 3 reads 2 after its first run and 0 after
	 * its third.
	 */
	private int runningTimes = 1;
	private int priority = LOWEST_PRIORITY;
	
	private String titleString;
	private String errorString;
	
	public AbstractMopsiThread() {
		status=UNSTARTED;
		retry = false;
		runningTimes = 1;
	}

	public void run()
	{
		boolean isSuccess = true;
	
		//set running status
		synchronized(this) {
			status = RUNNING;
		}
		
		runningTimes--;
		try {
			//execute the job
			isSuccess = execute();
		} catch (Exception e) {
	    	// Any Exception from execute() is logged here and counts as failure, so run() does not
	    	// pass it on.
	    	ExceptionHandler.handleException(e, "AbstractThread::run()");
			isSuccess = false;
		}
		
		//determine return status
		if (isSuccess)
		{
			synchronized(this) {
				status = RETURN_SUCCESS;
			}
		} else {
			synchronized(this) {
				status = RETURN_FAILURE;
			}
		}
		
		WaitScreenListener wscreen = ScreenFactory.getInstance().getWaitScreenListener();
		// titleString and errorString are passed as they are, and are null if their setters were
		// never called.
		if (wscreen != null) wscreen.notifyResult(status, titleString, errorString);
		
	}
	
	public abstract boolean execute();
	
	public boolean isRetry()
	{
		return this.retry;
	}
	
	public void setRetry(boolean retry)
	{
		this.retry = retry;
	}
	
	public void setPriority(int priority)
	{
		this.priority = priority;
	}
	
	public int getPriority()
	{
		return this.priority;
	}
	
	public int getRunningTimes()
	{
		return this.runningTimes;
	}
	
	public void setRunningTimes(int runningTimes)
	{
		this.runningTimes = runningTimes;
	}
	
	public synchronized int getStatus()
	{
		return status;
	}

	/**
	 * Example: priorities 10 and 50 give -1; equal priorities with start times 1000 and 2000 give
	 * -1; equal on both give 0. Anything that is not an AbstractMopsiThread, null included, raises
	 * IllegalArgumentException.
	 */
	public int compare(Object other) {
		if (!(other instanceof AbstractMopsiThread)) 
		{
			throw new IllegalArgumentException("AbstractMopsiThread::Compare");
		} else {
			AbstractMopsiThread temp = (AbstractMopsiThread)other;
			
			if (this.getPriority()<temp.getPriority()) 
			{
				return -1;
			}
			else if (this.getPriority()>temp.getPriority())
			{
				return 1;
			}
			else if (this.getStartTime() < temp.getStartTime())
			{
				return -1;
			}
			else if (this.getStartTime() > temp.getStartTime())
			{
				return 1;
			}
			else return 0;
		}
	}

	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public void setTitleString(String titleString) {
		this.titleString = titleString;
	}

	public long getStartTime() {
		return startTime;
	}
}
