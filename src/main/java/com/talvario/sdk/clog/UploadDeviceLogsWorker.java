/*
 * WorkManager worker that initializes the SDK under its own name and then uploads the pending
 * device logs once per run.
 */
package com.talvario.sdk.clog;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.sdk.Sdk;

/**
 * Uploads the device logs that CLog rotated for shipping.
 */
public class UploadDeviceLogsWorker extends Worker {
    public UploadDeviceLogsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Sdk.init(getApplicationContext(), "UploadDeviceLogsWorker");
        // retry asks WorkManager to run the work again later; the unsent files stay in place for
        // that run.
        return new CLogUploader(getApplicationContext()).upload() ? Result.success() : Result.retry();
    }
}
