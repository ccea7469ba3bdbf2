/*
 * Logs sample output of StringUtil's speed, time and distance formatting through Debugger, from
 * the method named mains.
 */
package fi.weldania.mopsi.util;

import java.util.Random;

public class StringUtilTester {

    /**
     * Test class for StringUtil
     */
    public static void mains(String args[]) {

        Random r = new Random();

        for (int i = 0; i < 10; i++) {
            // Speeds from 0 to 10 km/h
            double val = r.nextDouble();
            // Squaring the random fraction keeps the range 0 to 10 but favours small values.
            val = val * 10.0 * val;
            Debugger.log("SPEED, km/h= " + val
                    + ": " + StringUtil.formatSpeed(val));
        }

        for (int i = 0; i < 10; i++) {
            // Scans 37secs from 0 to 333 secs
            int val = (i * 37);
            // Values 0 to 333 in steps of 37 reach both the seconds branch (below 60) and the
            // minutes branch.
            Debugger.log("TIME, secs= " + val
                    + ": " + StringUtil.formatTime(val));
        }

        for (int i = 0; i < 10; i++) {
            // Distances from 0 to 10 meters
            double val = r.nextDouble();
            val = val * 10.0 * val;
            Debugger.log("DISTANCE, meters "
                    + val + " = "
                    + StringUtil.formatDistance(val));
        }
    }
}
