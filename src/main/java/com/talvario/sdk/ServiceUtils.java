package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

public class ServiceUtils {
    /**
     * Tell the {@link Syncher} and {@link BatteryChargingWorker} to
     * schedule themselves to run in the background
     */
    static void scheduleBackgroundJobs(String TAG, Context context) {
        // initiate a request to refresh the config
        AppConfiguration.requestConfigurationRefresh(context, true, false);
        // get syncher into the jobScheduler
        Syncher.get(context).scheduleWork(true);
        // get BatteryChargingWorker into the jobScheduler
        BatteryChargingWorker.scheduleRecurring(context);
        // The calls above only request work; logging happens once all three have been issued.
        CLog.i(TAG, "scheduleBackgroundJobs");
    }

    /**
     * @deprecated use {@link NonStartManager#getNonStartReasons}
     */
    @Deprecated
    public static List<NonStartReasons> getNonStartReasons(Context context) {
        // Builds a fresh DefaultCoreEnv on every call.
        return NonStartManager.get(new DefaultCoreEnv(context)).getNonStartReasons();
    }
    
    /**
     * @deprecated trip recording is enabled when {@link NonStartManager#getNonStartReasons}
     * returns no reasons
     */
    @Deprecated
    public static boolean isTripRecordingEnabled(Context context) {
        List<NonStartReasons> nsrs = getNonStartReasons(context);
        // Recording counts as enabled exactly when there are no non-start reasons.
        return nsrs.isEmpty();
    }
}
