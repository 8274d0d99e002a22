/*
 * Runs a WorkManager job that sends the queued event files from a background thread. After
 * initializing the SDK and checking that a user is signed in, it posts an upload pass to
 * EventUploader and blocks on a latch until that pass reports, then maps its outcome to success,
 * retry or failure.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class EventUploaderWorker extends Worker {

    /**
     * Written on the uploader's handler thread inside the callback and read after the latch opens;
     * countDown followed by await makes the write visible here.
     */
    ListenableWorker.Result result;

    public EventUploaderWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        final Context context = getApplicationContext();

        // no point continuing if we are not auth'd
        Sdk.init(context, "EventUploaderWorker");
        UserManager um = UserManager.get(context);
        // Without sign-in the job ends with failure, so WorkManager does not retry it.
        if (!um.isAuthenticated()) {
            CLog.w(getClass().getSimpleName(), "startWork NOAUTH");
            return Result.failure();
        }

        // wait synchronously for the upload to finish
        final CountDownLatch latch = new CountDownLatch(1);
        final EventUploadCallback callback = new EventUploadCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i("EventUploaderWorker", "jobFinished id="+id+" needsReschedule="+needsReschedule);

                // Retry makes WorkManager run the job again using the request's backoff settings.
                result = needsReschedule ? Result.retry() : Result.success();

                latch.countDown();
            }
        };

        CoreEnv env = new DefaultCoreEnv(context);
        // When the singleton already exists, this new env is ignored.
        EventUploader eventUploader = EventUploader.get(env);

        eventUploader.postCallback(callback, 0);

        try {
            // After 10 minutes without a callback the job asks for a retry, while the posted pass
            // may still run later.
            if (!latch.await(10, TimeUnit.MINUTES)) {
                CLog.w(getClass().getSimpleName(), "doWork timed out id=" + callback.id);
                return Result.retry();
            }
        } catch (InterruptedException e) {
            CLog.e(getClass().getSimpleName(), "doWork", e);

            // An interrupted wait ends as failure, leaving the files for a future pass.
            result = Result.failure();
        }

        CLog.d(getClass().getSimpleName(), "startWork id=" + callback.id);

        return result;
    }

    @Override
    public void onStopped() {
        // Only logs; the pass already posted to the handler thread is not cancelled.
        CLog.w(getClass().getSimpleName(), "onStopped");
    }
}
