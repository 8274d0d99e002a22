/*
 * Maps the raw importance number from ActivityManager to a smaller enum so callers can switch on
 * names instead of integers. Each RunningAppProcessInfo constant maps to one value; both old and
 * new codes for "top sleeping" and "perceptible" give the same value, and any code not listed,
 * including future ones, gives UNKNOWN.
 */
package com.talvario.sdk.types;

import android.app.ActivityManager.RunningAppProcessInfo;

/**
 * The process importance reported by ActivityManager.getMyMemoryState.
 */
public enum AppImportance {
    FOREGROUND,
    FOREGROUND_SERVICE,
    TOP_SLEEPING,
    VISIBLE,
    PERCEPTIBLE,
    SERVICE,
    CACHED,
    GONE,
    UNKNOWN;

    /**
     * The older constants referenced below are deprecated, so the warning is silenced here rather
     * than at each case.
     */
    @SuppressWarnings("deprecation")
    public static AppImportance getAppImportance(int importance) {
        switch (importance) {
            case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                return FOREGROUND;
            case RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE:
                return FOREGROUND_SERVICE;
            case RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING:
            case RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING_PRE_28:
                return TOP_SLEEPING;
            case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                return VISIBLE;
            case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
            case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26:
                return PERCEPTIBLE;
            case RunningAppProcessInfo.IMPORTANCE_SERVICE:
                return SERVICE;
            case RunningAppProcessInfo.IMPORTANCE_CACHED:
                return CACHED;
            case RunningAppProcessInfo.IMPORTANCE_GONE:
                return GONE;
            default:
                return UNKNOWN;
        }
    }
}
