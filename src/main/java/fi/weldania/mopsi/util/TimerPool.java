/*
 * Runs CustomTimerTask objects at their scheduled times from a single polling thread. addTask
 * stamps each task with a run time and puts it in a MinHeap. run wakes once a second, runs every
 * task at the top of the heap whose time has passed, and then either schedules it again or cancels
 * it.
 */
package fi.weldania.mopsi.util;

/**
 * This class is used to schedule the periodic tasks
 */
public class TimerPool extends Thread {

    private boolean isRunning = true;

    private MinHeap minHeap = new MinHeap();

    private static TimerPool instance = new TimerPool();

    /**
     * Poll interval in milliseconds, so a due task can run up to about this late.
     */
    public static final long MINIMUM_ACCURACY = 1000L;

    // get instance
    public static synchronized TimerPool getInstance() {
        return instance;
    }

    public int getTasksSize() {
        return minHeap.size();
    }

    // close
    public void close() {
        isRunning = false;
    }

    // add task
    public void addTask(CustomTimerTask task) {
        if (task != null) {
            long time = System.currentTimeMillis();
            // For example, at time 10000 with period 5000 and delay 2000, runTime is 17000, so
            // even the first run waits a full period after the delay.
            long runTime = time + task.getPeriod() + task.getDelay();
            task.setRuntime(runTime);

            minHeap.addElement(task);
        }
    }

    // get task
    private CustomTimerTask getTask() {
        // Peeks without removing, so a task stays in the heap until it has run.
        CustomTimerTask task = (CustomTimerTask) minHeap.getMinElement();
        return task;
    }

    public void run() {
        CustomTimerTask task = null;
        while (isRunning) {

            task = getTask();

            // run every task whose time has come
            while (task != null && task.getRunTime() <= System.currentTimeMillis()) {
                task.run();

                minHeap.removeMinElement();
                if (!task.runOnce()) {
                    // With a delay of zero, the next runTime is the time after this run plus the
                    // period.
                    task.setDelay(0);
                    addTask(task);
                } else {
                    // stop the timer of this task
                    task.cancel();
                }

                task = getTask();
            }

            try {
                this.sleep(MINIMUM_ACCURACY);
            } catch (InterruptedException e) {
            }
        }

        super.run();
    }
}
