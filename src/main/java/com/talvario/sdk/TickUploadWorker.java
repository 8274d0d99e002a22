/*
 * WorkManager worker that runs one upload sync and waits for it. It initializes the SDK, fails
 * without an authenticated user, and asks for a retry while a drive is being recorded. Otherwise
 * it starts TickUploader.sync and blocks until the callback fires or ten minutes pass. The
 * callback's reschedule flag chooses retry or success, and a timeout or interrupt gives failure.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TickUploadWorker extends Worker {

    private static final String TAG = "TickUploadWorker";

    Context context;

    public TickUploadWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @Override
    public Result doWork() {
        // Initialization comes before any other SDK call in this worker.
        Sdk.init(context, TAG);

        CLog.i(TAG, "doWork for Worker " + getId());

        if (!UserManager.get(context).isAuthenticated()) {
            CLog.w(TAG, "doWork NOAUTH");
            return Result.failure();
        }
        // is it already detecting trip?
        if (CmtService.isInDrive()) {
            CLog.i(TAG, "doWork, but rescheduling because currently in drive");
            return Result.retry();
        }

        // The callback may run on another thread, so the flag is atomic; it is set before
        // countDown, so a successful await sees the value.
        final AtomicBoolean rescheduleFlag = new AtomicBoolean(false);

        final CountDownLatch latch = new CountDownLatch(1);
        TickUploadCallback cb = new TickUploadCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i(TAG, "doWork id=" + id + " needsReschedule=" + needsReschedule);
                rescheduleFlag.set(needsReschedule);
                latch.countDown();
            }
        };

        TickUploader.get(context).sync(cb);
        CLog.i(TAG, "doWork id=" + cb.id);
        try {
            // Returns false after ten minutes without a callback, which falls through to the
            // failure return.
            if (latch.await(10, TimeUnit.MINUTES)) {
                // success or retry
                if (rescheduleFlag.get()) {
                    return Result.retry();
                }
                return Result.success();
            }
        } catch (InterruptedException e) {
            // An interrupt also ends in the failure path and logs the lifespan message.
            CLog.e(TAG, "Interrupted");
        }
        CLog.w(TAG, "Exceeded max worker lifespan");
        return Result.failure();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        CLog.w(TAG, "onStopped for Worker: " + getId());
    }
}
