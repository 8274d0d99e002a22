/*
 * Fetches the server's list of new trips in a WorkManager one-time job and records it locally.
 * scheduleFetch enqueues one unique request that needs a network connection. doWork, run later by
 * WorkManager, starts the SDK, requires an authenticated user and calls the drive-list endpoint
 * with the stored processing sequence. It then passes the drives and the returned sequence to the
 * trip manager, geocodes pending trips and fetches AWS tokens when none are held. Each outcome
 * becomes success, failure or retry.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.TripListResponse;
import com.talvario.sdk.util.AppServerUtil;
import com.google.gson.reflect.TypeToken;

import java.util.concurrent.TimeUnit;

/**
 * Schedules a request to AppServer to get new trips & processes the response
 */
public class FetchNewResultsWorker extends Worker {
    private static final String TAG = "FetchNewResultsWorker";
    Context context;

    public FetchNewResultsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
    }

    static EnqueuedWorkRequest scheduleFetch(Context context) {
        CLog.i(TAG, "schedule");

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(
                FetchNewResultsWorker.class);

        builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS);
        builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());

        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest workRequest = builder.build();
        // REPLACE under the unique name TAG cancels any pending or running fetch and keeps only
        // the newest. Retries back off exponentially from 30 seconds.
        Operation op = workManager.enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, workRequest); // lets only have one
        EnqueuedWorkRequest req = new EnqueuedWorkRequest(workRequest.getId(),
                op);
        return req;
    }

    /**
     * handleResult accepts any parsed response without reading it, and doWork reads it afterwards
     * through getResponse. Network errors are left to the status check in doWork.
     */
    private static class GetDriveListTask extends AppServerTask<Void, TripListResponse> {

        public GetDriveListTask(Context context) {
            super(context, null, null, new TypeToken<TripListResponse>() {
                    }.getType(), TAG);
            // The stored drive-list sequence number is sent as processing_sequence; the sequence
            // the server returns is passed to recordDriveList.
            String v = "" + AppServerUtil.getSequenceNumber(
                    "com.talvario.drivewell.DRIVE_LIST_SEQUENCE");
            addParameter("processing_sequence", v);
        }

        @Override
        public NetworkResultStatus handleResult(TripListResponse response) {
            return NetworkResultStatus.SUCCESS;
        }

        @Override
        public void handleNetworkError(NetworkException e) {
            // no-op
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public String getPath() {
            return "/mobile/v3/get_drive_list";
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        CLog.i(TAG, "doWork with Worker: " + getId());
        Sdk.init(context, TAG);
        FetchNewResultsModel model = new FetchNewResultsModel(context);
        // Runs without an authenticated user end as failure, so WorkManager does not retry them.
        if (!UserManager.get(context).isAuthenticated()) {
            CLog.w(TAG, "onStartJob NOAUTH");
            return Result.failure();
        }

        GetDriveListTask task = new GetDriveListTask(context);
        NetworkResultStatus result = task.makeRequest();
        if (result != NetworkResultStatus.SUCCESS) {
            Result workResult;
            // For example, a 404 fails with no retry, while a 500 or any other code outside
            // 400–499 is retried with backoff.
            if (task.getCode() >= 400 && task.getCode() < 500) { // 4XX codes:
                CLog.w(TAG, "server rejected code=" + task.getCode() + " for Worker id: " + getId());
                workResult = Result.failure(); // server rejected us; don't retry
            } else {
                CLog.w(TAG, "server error code=" + task.getCode() + " for Worker id: " + getId());
                workResult = Result.retry(); // server error; try again
            }
            return workResult;
        }

        model.getTripManager().recordDriveList(
                task.getResponse().drives,
                task.getResponse().processingSequence, TAG);
        model.getTripManager().getGeocodeManager().geocodePendingTrips();

        // Get new AWS tokens
        AppServerAwsTokensTask tokensTask = new AppServerAwsTokensTask(context);

        // If AWS tokens are not set make new request to get new AWS tokens.
        if (AwsTokens.get() == null) {
            // Tokens are fetched only when none are held. A failed fetch retries the whole job, so
            // the drive list is requested again on the next run.
            if (tokensTask.makeRequest() != NetworkResultStatus.SUCCESS) {
                CLog.w(TAG, "Failed to refresh AWS tokens");
                return Result.retry();
            }
        }

        // Ensure this is written to the log
        CLog.i(TAG, "Downloaded new results response: " + model.getTripManager().getSummary());

        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        CLog.i(TAG, "Work stopped for Worker: " + getId());
    }
}
