/*
 * Detects a trip-service launch that never took effect. requestLaunch arms a 25-second callback on
 * the main looper; onStarted and onStopSelf disarm it. If the callback fires while the service is
 * not running, it sets a persisted launch-required flag and asks AnomalyChecker to check
 * immediately. onStarted also clears that flag.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talvario.sdk.util.Sp;

class ServiceWatchdog {
    private static ServiceWatchdog instance;
    private final Context context;
    private final Handler handler;
    /**
     * Runs on the main thread; it only reports, and never retries the launch itself.
     */
    private final Runnable watchdogRunnable = new Runnable() {
        @Override
        public void run() {
            if (CmtService.isRunning()){
                CLog.e("ServiceWatchdog", "Launch watchdog fired but service running");
            } else {
                CLog.w("ServiceWatchdog", "Launch Failed");
                Sp.get(context).edit().putBoolean(AnomalyChecker.appLaunchRequiredKey, true).apply();
                AnomalyChecker.get(context).checkNow("ServiceWatchdog");
            }
        }
    };

    /**
     * Only decides whether onStarted and onStopSelf log.
     */
    private boolean launchRequested = false;

    private ServiceWatchdog(Context context) {
        this.context = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
    }

    synchronized static ServiceWatchdog getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceWatchdog(context);
        }
        return instance;
    }

    void requestLaunch() {
        launchRequested = true;
        CLog.i("ServiceWatchdog", "onLaunchRequested");
        long timeoutDelayMs = 25 * 1000;
        // Removing before posting makes a repeated request restart the 25-second window instead of
        // stacking callbacks.
        handler.removeCallbacks(watchdogRunnable);
        handler.postDelayed(watchdogRunnable, timeoutDelayMs);
    }

    void onStarted() {
        if (launchRequested) {
            CLog.i("ServiceWatchdog", "onStarted");
            launchRequested = false;
        }
        handler.removeCallbacks(watchdogRunnable);
        // Clears the flag even when an earlier watchdog run set it, so one successful start
        // resolves the anomaly.
        Sp.get(context).edit().remove(AnomalyChecker.appLaunchRequiredKey).apply();
    }

    void onStopSelf() {
        if (launchRequested) {
            CLog.i("ServiceWatchdog", "onStopSelf");
            launchRequested = false;
        }
        handler.removeCallbacks(watchdogRunnable);
    }
}
