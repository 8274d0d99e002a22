/*
 * Base JobService that runs a bus subscriber and a Model supplied by subclasses for the life of
 * one job. onStartJob registers the subscriber, creates and starts the model, and returns true so
 * the job keeps running. stopWork stops the model, unregisters the subscriber and calls
 * jobFinished; onStopJob calls it too.
 */
package com.talvario.sdk;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.util.Sp;

public abstract class PushSync extends JobService {

    /**
     * True only while the subscriber is registered, so stopWork unregisters it once even when it
     * is called more than once.
     */
    boolean started;
    Model model;
    JobParameters jobParams;
    private Object subscriber;

    abstract Object createSubscriber();

    abstract Model createModel();

    void stopWork() {
        if (model != null) {
            model.onStop();
            model = null;
        }
        if (started) {
            BusProvider.getInstance().unregister(subscriber);
            started = false;
        }
        jobFinished(jobParams, false); // don't reschedule
    }

    /**
     * Called by the Android system when it's time to run the job.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        CLog.i("PushSync", "on start job: " + jobParameters.getJobId());
        Sp.get(this);
        jobParams = jobParameters;
        subscriber = createSubscriber();
        BusProvider.getInstance().register(subscriber);
        model = createModel();
        started = true;
        model.onStart();
        // Returning true tells the system the work goes on asynchronously until jobFinished is
        // called from stopWork.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CLog.i("PushSync", "on stop job: " + jobParameters.getJobId());
        stopWork();
        // For onStopJob, returning true asks the system to reschedule the job.
        return true;
    }

}
