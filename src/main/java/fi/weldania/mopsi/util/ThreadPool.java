/*
 * Runs MopsiRunnable tasks on one shared pool of eight threads that start when the class loads.
 * addTask puts each task into a MinHeap and wakes the threads waiting on monitor. Each
 * PooledThread takes the smallest task, runs it, and then either queues it again after a failure
 * that may be retried or lets it go. Counters for critical data, image upload and address tasks
 * rise in addTask and fall only when a finished task leaves the pool, so they count tasks that are
 * queued, running or waiting to retry. close and join both clear isRunning, and join also wakes
 * idle threads and waits for all of them to end.
 */
package fi.weldania.mopsi.util;

import fi.weldania.mopsi.connection.MopsiRunnable;
import fi.weldania.mopsi.connection.threads.AbstractMopsiThread;
import fi.weldania.mopsi.connection.threads.RetrieveCurrentAddressThread;
import fi.weldania.mopsi.connection.threads.UploadImageThread;

import java.util.Vector;

/**
 * Runs queued tasks on a fixed set of pre-started, pooled threads instead of
 * creating a new thread for every task.
 */
public class ThreadPool {

    private static int DEFAULT_SIZE = 8;

    /**
     * Idle pooled threads wait on this lock, and addTask and join notify it; the pool's own lock,
     * which guards the counters, is separate from it.
     */
    private Object monitor = new Object();
    private int numThreads;
    /**
     * Holds the started PooledThreads in start order so that join can wait on each one.
     */
    private Vector threadQueue;
    private MinHeap taskQueue;
    private boolean isRunning;
    /**
     * Next number for a thread name, increased as each pooled thread is built, which gives the
     * names PooledThread-0 through PooledThread-7.
     */
    private int threadID; // thread identifier
    /**
     * Created along with the other static fields, so the eight threads start as soon as the class
     * is first used.
     */
    private static ThreadPool instance = new ThreadPool(DEFAULT_SIZE);

    private int critDataTasks = 0;
    private int imageTasks = 0;

    private int retrAddressTasks = 0;


    public static ThreadPool getInstance() {
        return instance;
    }

    private ThreadPool(int size) {
        // A negative size is treated as zero, which makes a pool that starts no threads and so
        // never runs queued tasks.
        if (size <= 0) {
            size = 0;
        }

        isRunning = true;
        numThreads = size;
        threadQueue = new Vector();
        taskQueue = new MinHeap();
        for (int i = 0; i < size; i++) {
            Thread thread = new PooledThread(this);
            threadQueue.addElement(thread);
            thread.start();
        }
    }

    /**
     * Number of critical data tasks added and not yet finished, counting those queued again for a
     * retry.
     */
    public synchronized int getCritialDataTasksSize() {
        return critDataTasks;
    }

    // close the threads
    public void close() {
        // Only clears the flag: busy threads end after their current task, but threads waiting on
        // monitor keep waiting until something notifies it.
        isRunning = false;
    }

    // stop the pool and wait for its threads to finish
    public void join() {
        isRunning = false;
        synchronized (monitor) {
            try {
                monitor.notifyAll();
            } catch (IllegalMonitorStateException e) {
                ExceptionHandler.handleException(e, "ThreadPool::join()1");
            }
        }

        // numThreads matches the size of threadQueue, because the constructor adds one thread for
        // each count.
        for (int i = 0; i < numThreads; i++) {
            Thread thread = (Thread) threadQueue.elementAt(i);
            try {
                thread.join();
            } catch (InterruptedException e) {
                ExceptionHandler.handleException(e, "ThreadPool::join()2");
            }
        }
    }

    // add task into pool
    public void addTask(MopsiRunnable task) {
        if (task != null) {
            taskQueue.addElement(task);
            if (task instanceof AbstractMopsiThread) {
                AbstractMopsiThread mopsiTask = (AbstractMopsiThread) task;
                // task type 0 is counted as a critical data task
                if (mopsiTask.getTaskType() == AbstractMopsiThread.CRITICAL_DATA_TASK) {
                    synchronized (this) {
                        if (task instanceof UploadImageThread) {
                            imageTasks++;
                        }
                        critDataTasks++;
                    }
                }

                // Counted whatever the task type is, so an address task can be counted both here
                // and as critical data.
                synchronized (this) {
                    if (task instanceof RetrieveCurrentAddressThread) {
                        retrAddressTasks++;
                    }
                }
            }
            
            // notifyAll wakes every idle thread, and any that find no task left loop back to
            // waiting.
            synchronized (monitor) {
                try {
                    monitor.notifyAll();
                } catch (IllegalMonitorStateException e) {
                    ExceptionHandler.handleException(e, "ThreadPool::addTask()");
                }
            }
        }
    }

    // get task
    private MopsiRunnable getTask() {
        MopsiRunnable task = null;
        // The run loop treats a null result as an empty queue.
        task = (MopsiRunnable) taskQueue.removeMinElement();
        return task;
    }

    // inner class: for pooled thread running
    private static class PooledThread extends Thread {

        final ThreadPool threadPool;

        public PooledThread(ThreadPool pool) {
            super(nextThreadName(pool));
            threadPool = pool;
        }

        private static String nextThreadName(ThreadPool pool) {
            StringBuffer tname = new StringBuffer("PooledThread-");
            tname.append(pool.threadID++);
            return tname.toString();
        }

        public void run() {
            MopsiRunnable task = null;
            // Each pass takes one task, waits while none is available, runs it, and then either
            // requeues it or removes it from the counts.
            while (threadPool.isRunning) {
                task = threadPool.getTask();
                while (threadPool.isRunning && task == null) {
                    synchronized (threadPool.monitor) {
                        try {
                            // Looked at again under the monitor that addTask and join notify on,
                            // so a task or stop coming after the look above is not missed.
                            if (threadPool.isRunning && threadPool.taskQueue.isEmpty()) {
                                threadPool.monitor.wait();
                            }
                        } catch (InterruptedException e) {
                            ExceptionHandler.handleException(e, "PooledThread::run()1");
                        } catch (IllegalMonitorStateException e) {
                            ExceptionHandler.handleException(e, "PooledThread::run()2");
                        }
                    }
                    task = threadPool.getTask();
                }
                try {
                    if (task != null) {
                        task.run();
                    }
                    // A task that is not an AbstractMopsiThread is run once and is never requeued
                    // or counted.
                    if (task instanceof AbstractMopsiThread) {
                        AbstractMopsiThread mopsiTask = (AbstractMopsiThread) task;
                        // If the task is re-try, push the task to taskQueue again
                        if (mopsiTask.getStatus() == AbstractMopsiThread.RETURN_FAILURE && (mopsiTask.isRetry() || (!mopsiTask.isRetry() && mopsiTask.getRunningTimes() > 0))) {
                            threadPool.taskQueue.addElement(task);
                            continue;
                        }

                        if (mopsiTask.getTaskType() == AbstractMopsiThread.CRITICAL_DATA_TASK) {
                            synchronized (threadPool) {
                                if (task instanceof UploadImageThread) {
                                    threadPool.imageTasks--;
                                }
                                threadPool.critDataTasks--;
                            }
                        }

                        synchronized (threadPool) {
                            if (task instanceof RetrieveCurrentAddressThread) {
                                threadPool.retrAddressTasks--;
                            }
                        }
                    }
                    task = null;
                } catch (Exception e) {
                    ExceptionHandler.handleException(e, "PooledThread::run()3");
                }
            }
        }
    }
    
    /**
     * Number of upload image tasks that are counted as critical data and not yet finished.
     */
    public synchronized int getImageTask(){
        return this.imageTasks;
    }
}
