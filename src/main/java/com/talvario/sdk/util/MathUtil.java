package com.talvario.sdk.util;

import com.talvario.sdk.CLog;

import java.util.Random;

public class MathUtil {

    private static final String TAG = "MathUtil";
    private static boolean DEBUG = false;
    private static Random sRandom = null;

    /**
     *
     * @param values : values passed for calc
     * @param count : number of values passed
     * @return the population standard deviation of the values
     */
    public static double calculateStddev(double [] values, int count) {
        // find the sum of all the x values
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += values[i];
        }
        // get the mean
        double mean = sum / count;

        // now work out each diff between the mean and the actual value, square it, then add it to the total
        double sqrDiff = 0;
        for (int i = 0; i < count; i++) {
            sqrDiff += Math.pow((values[i] - mean), 2);
        }
        // get the variance
        double variance = sqrDiff / count;
        // sqrt to find the standard dev
        double stddev = Math.sqrt(variance);
        // DEBUG is false and is never set elsewhere in this class, so this log runs only if the
        // field is changed.
        if (DEBUG) {
            StringBuilder sb = new StringBuilder();
            sb.append("sum="); sb.append(sum);
            sb.append(" mean="); sb.append(mean);
            sb.append(" var="); sb.append(variance);
            sb.append(" stddev="); sb.append(stddev);
            sb.append(" ");
            for (double d: values) {
                sb.append(d); sb.append(",");
            }

            CLog.d(TAG, sb.toString());
        }
        return stddev;

    }

    /**
     * Lazily creates one shared Random. The method is synchronized so concurrent first calls
     * cannot create two instances.
     */
    public static synchronized Random getRandom() {
        if (sRandom == null) {
            sRandom = new Random();
        }
        return sRandom;
    }
}
