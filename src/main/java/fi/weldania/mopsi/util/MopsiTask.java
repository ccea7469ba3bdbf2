/*
 * A timer task that prints its number when run and reports that number, plus the run time and
 * period inherited from CustomTimerTask, through getID and toString.
 */
package fi.weldania.mopsi.util;

class MopsiTask extends CustomTimerTask {
    private static int taskNum = 0;
    /**
     * Copied before the constructor increments the counter, so the first task gets 0 and the
     * second gets 1.
     */
    int num = taskNum;
   
    public MopsiTask() {
    	taskNum++;
    }
        public void run() {
            System.out.println("task " + num +" is running.");
     
        }
        public int getID()
        {
        	return num;
        	
        }
        public String toString()
        {
        	String str = "Task id:" + num + ", RunningTime:" + getRunTime() + ", Period:" + getPeriod();
        	return str;
        }
       
    }
