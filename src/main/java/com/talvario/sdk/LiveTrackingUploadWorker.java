/*
 * Runs one queued live-tracking upload for WorkManager. It reads the tag address from the input
 * data, passes it to the shared LiveTracker, and turns the tracker's reschedule flag into retry or
 * success. Without an authenticated user it returns failure, so WorkManager does not retry the
 * work.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class LiveTrackingUploadWorker extends Worker {
    private final CoreEnv env;
    private final LiveTracker tracker;

    private final String logTag;

    private static int instanceCounter;

    public LiveTrackingUploadWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);

        env = new DefaultCoreEnv(context);
        // LiveTracker.get returns the existing instance if there is one, so this env reaches the
        // tracker only when the worker is the first to ask for it.
        tracker = LiveTracker.get(env);

        int n;
        // The class lock keeps suffixes distinct across workers built at the same time. They run 0
        // to 256 and then start again at 0.
        synchronized(LiveTrackingUploadWorker.class) {
            n = instanceCounter++;
            if (instanceCounter > 256) {
                instanceCounter = 0;
            }
        }
        logTag = "LiveTrackingUploadWorker-"+n;
        CLog.v("LiveTrackingUploadWorker", "ctor");
    }

    @Override
    public ListenableWorker.Result doWork() {
        CLog.v(logTag, "doWork");

        if (!env.getUserManager().isAuthenticated()) {
            CLog.w(logTag, "startWork NOAUTH");
            return ListenableWorker.Result.failure();
        }

        final String tagMacAddress = getInputData().getString("LIVE_TRACKER_WORK_TAG_MAC_ADDRESS_KEY");
        boolean needsReschedule = tracker.postLiveTracking(tagMacAddress);
        CLog.i(logTag, "reliable upload: tagMacAddress=" + tagMacAddress + " needsReschedule=" + needsReschedule);
        // Retry here uses the linear 60-second backoff set in scheduleReliableUpload.
        return needsReschedule ? ListenableWorker.Result.retry() : ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        CLog.w(logTag, "onStopped");
    }
}
