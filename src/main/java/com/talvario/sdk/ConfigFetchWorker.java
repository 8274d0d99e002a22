/*
 * WorkManager job that fetches the remote SDK configuration: it initializes the SDK, loads the app
 * configuration, runs ConfigFetcher and maps the fetch result onto WorkManager's retry or success
 * outcome.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ConfigFetchWorker extends Worker {
    Context context;
    public ConfigFetchWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Missing input counts as a one-shot run; the flag only changes what is logged and passed
        // to Sdk.init.
        boolean isRepeating = getInputData().getBoolean("CONFIG_FETCH_IS_REPEATING_KEY", false);
        Sdk.init(context, "ConfigFetchWorker", "singleShot=" + !isRepeating);
        CLog.i("ConfigFetchWorker", "doWork singleshot = " + !isRepeating + " with Work id = " + getId());

        AppConfiguration.getConfiguration(context);

        ConfigFetchResult result = ConfigFetcher.getInstance(context).fetchConfig();
        CLog.i("ConfigFetchWorker", "Config fetch result: " + result.toString());

        // retry() asks WorkManager to run this work again under its backoff policy.
        if (result.needsReschedule) {
            return ListenableWorker.Result.retry();
        } else {
            return ListenableWorker.Result.success();
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
        CLog.i("ConfigFetchWorker", "stopped Worker with id = " + getId());
    }
}
