/*
 * Collects power-management diagnostics for the running app: process importance, standby bucket,
 * doze, battery-optimization exemption, power-save mode, app inactivity and background
 * restriction. Each getter that takes a Context first compares Build.VERSION.SDK_INT with the
 * level its platform call needs and returns null below it. It then asks the matching system
 * service and, if anything throws, logs the error and returns null as well. isInDozeMode and
 * isInPowerSave wrap two of these nullable getters for callers that need a plain boolean. No state
 * is kept between calls.
 */
package com.talvario.sdk.util;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppImportance;

/**
 * Utility class for battery optimization metrics diagnostic. Methods return null when the API
 * level does not support the metric.
 */
public class BatteryOptimizationUtils {
    private static final String TAG = "BatteryOptimizationUtils";

    // Making API calls in the APK to fetch the current battery metrics
    public static AppImportance getAppImportance() {
        // getMyMemoryState fills the passed object in place with the calling process's state, so
        // no Context or system service lookup is needed.
        ActivityManager.RunningAppProcessInfo aprocessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(aprocessInfo);
        CLog.v(TAG, "getAppImportance " + aprocessInfo);

        // Turning the raw importance code into an AppImportance value is left entirely to
        // AppImportance.getAppImportance.
        return AppImportance.getAppImportance(aprocessInfo.importance);
    }

    public static String getAppStandbyBucket(Context context) {
        // UsageStatsManager.getAppStandbyBucket exists only from API 28 (P), so older devices
        // report null rather than a bucket name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return null;

        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            int appStandbyBucket = usageStatsManager.getAppStandbyBucket();
            // The bucket constant becomes a short label; any bucket not listed here, including
            // buckets added in later API levels, yields "unknown" rather than null.
            switch (appStandbyBucket) {
                case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                    return "active";
                case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                    return "workingSet";
                case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                    return "frequent";
                case UsageStatsManager.STANDBY_BUCKET_RARE:
                    return "rare";
                default:
                    return "unknown";
            }
        } catch (Exception ex) {
            // A null service or any exception thrown by the platform call ends up here; the method
            // then falls through to return null, the same result as on an unsupported API level.
            CLog.e(TAG, "getAppStandbyBucket", ex);
        }
        return null;
    }

    public static Boolean getIsDozeMode(Context context) {
        // PowerManager.isDeviceIdleMode and isIgnoringBatteryOptimizations both need API 23 (M).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return null;

        try {
            PowerManager myPM = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return myPM.isDeviceIdleMode();
        } catch (Exception ex) {
            CLog.e(TAG, "getIsDozeMode", ex);
        }
        return null;
    }

    public static Boolean getIsIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return null;

        try {
            PowerManager myPM = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Asks about this app's own package, so the answer describes the calling app rather
            // than the device.
            return myPM.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Exception ex) {
            CLog.e(TAG, "getIsIgnoringBatteryOptimizations", ex);
        }
        return null;
    }

    public static Boolean getIsPowerSaveMode(Context context) {
        // PowerManager.isPowerSaveMode is available from API 21 (Lollipop), which is lower than
        // the other checks here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;

        try {
            PowerManager myPM = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return myPM.isPowerSaveMode();
        } catch (Exception ex) {
            CLog.e(TAG, "getIsPowerSaveMode", ex);
        }
        return null;
    }

    public static Boolean isAppInactive(Context context) {
        // UsageStatsManager.isAppInactive needs API 23 (M).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return null;

        try {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            return usageStatsManager.isAppInactive(context.getPackageName());
        } catch (Exception ex) {
            CLog.e(TAG, "isAppInactive", ex);
        }
        return null;
    }

    public static Boolean isBackgroundRestricted(Context context) {
        // ActivityManager.isBackgroundRestricted needs API 28 (P).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return null;

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return activityManager.isBackgroundRestricted();
        } catch (Exception ex) {
            CLog.e(TAG, "isBackgroundRestricted", ex);
        }
        return null;
    }

    /**
     * A null from getIsDozeMode, whether from an old API level or a failed call, counts as not
     * idle. Callers that must tell "unknown" apart from "false" should call getIsDozeMode
     * directly.
     */
    public static boolean isInDozeMode(Context context) {
        Boolean isIdle = getIsDozeMode(context);
        if (isIdle == null)
            return false;
        else
            return isIdle;
    }

    /**
     * Same null-to-false rule as isInDozeMode, applied to getIsPowerSaveMode.
     */
    public static boolean isInPowerSave(Context context) {
        Boolean isSaving = getIsPowerSaveMode(context);
        if (isSaving == null)
            return false;
        else
            return isSaving;
    }
}
