/*
 * WorkManager task that marks the StillnessDetector as still and then checks the result. If the
 * detector still reports not still, the work returns retry so WorkManager runs it again; otherwise
 * the scheduled flag is cleared and the work succeeds.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PhoneIsIdleWorker extends Worker {

    Context context;

    /**
     * @param appContext   The application {@link Context}
     * @param workerParams Parameters to setup the internal state of this worker
     */
    public PhoneIsIdleWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.context = appContext;
    }

    @NonNull
    @Override
    public Result doWork() {
        // The SDK is initialised first because WorkManager can run this work without the app's own
        // startup code having run.
        Sdk.init(context, "PhoneIsIdleWorker");
        StillnessDetector sd = StillnessDetector.get(context);
        sd.setStill();
        boolean amStill = sd.isStill();
        CLog.i("PhoneIsIdleWorker", "doWork: isStill=" + amStill + " Work id: " + this.getId());
        if (!amStill) {
            // wasn't completed - reschedule execution
            return Result.retry();
        } else {
            // The flag is cleared only on success, so a retried run keeps the work marked as
            // scheduled.
            sd.setScheduled(false);
            return Result.success();
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        CLog.w("PhoneIsIdleWorker", "onStopped Work id: " + this.getId());
    }
}
