package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.atomic.AtomicBoolean;

/*
Perform all drivewell related syncing work.

This worker runs either as a one-time work request or as a recurring one.
The input data contains "IS_RECURRING" for the latter; the former is assumed otherwise.

If the run comes from the recurring request, it also schedules the trip uploader
and never asks for a retry.
*/
public class SyncWorker extends Worker
{
    private final AnomalyChecker anomalyChecker;
    private final Syncher syncher;
    private final TickUploader tickUploader;
    private final ConfigTupleManager recordStore;
    private final CoreEnv env;

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
        // The application context is used for Sdk.init and the singletons, which outlive this
        // worker.
        context = context.getApplicationContext();

        // Initialization must come before the singletons below are fetched.
        Sdk.init(context, "SyncWorker");

        env = new DefaultCoreEnv(context);
        anomalyChecker = AnomalyChecker.get(context);
        recordStore = ConfigTupleManager.getInstance(env);
        syncher = Syncher.get(env.getContext());
        tickUploader = TickUploader.get(env.getContext());
    }

    @NonNull
    @Override
    public Result doWork()
    {
        Data inputData = getInputData();
        boolean isRecurring = inputData.getBoolean("IS_RECURRING", false);

        CLog.i("SyncWorker", "doWork isRecurring=" + isRecurring);

        // The anomaly check and config log run even when the user is not signed in.
        anomalyChecker.checkNow("SyncWorker");

        recordStore.logConfig("SyncWorker");

        if (!env.getUserManager().isAuthenticated())
        {
            CLog.v("SyncWorker", "NOAUTH");
            // Failure here stops a one-time request. No upload is scheduled.
            return Result.failure();
        }

        // This stays false, meaning success, unless a one-time run's callback reports true before
        // it is read below.
        final AtomicBoolean result = new AtomicBoolean(false);
        SyncCallback callback = new SyncCallback()
        {
            @Override
            public void finished(boolean isDone)
            {
                CLog.v("SyncWorker", "SyncCallback start");
                if (isRecurring)
                {
                    result.set(false); // recurring runs never ask for a retry
                }
                else
                {
                    result.set(isDone);
                }
                CLog.v("SyncWorker", "SyncCallback end");
            }
        };
        syncher.process(callback);

        if (isRecurring)
        {
            // recurring runs also schedule the trip upload
            CLog.scheduleUpload(this.env.getContext());
            tickUploader.scheduleTripUpload(true);
        }

        // A true result asks WorkManager to run the sync again later.
        if (result.get())
        {
            CLog.i("SyncWorker", "Sync done: will retry. isRecurring=" + isRecurring);
            return Result.retry();
        }
        else
        {
            CLog.i("SyncWorker", "Sync done: success. isRecurring=" + isRecurring);
            return Result.success();
        }
    }
}
