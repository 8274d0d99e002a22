/*
 * Downloads the recording schedule from the app server as background WorkManager work and maps the
 * outcome to success, failure or retry. Each run initializes the SDK, gives up with failure when
 * no user is authenticated, then runs the schedule request task. On success it asks the fleet
 * schedule manager to check for a schedule change. All instances share a static counter that gives
 * each one a numbered log tag.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.sdk.internal.types.NetworkResultStatus;

public class FleetScheduleWorker extends Worker {

    private final String logTag;
    private final int instanceId;
    /**
     * Shared by every instance and only changed under the class lock.
     */
    private static int instanceCounter = 0;

    public FleetScheduleWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        int ic;
        synchronized (FleetScheduleWorker.class) {
            ic = instanceCounter++;
            // Wraps after handing out 256, so ids cycle through 0 to 256 and then repeat.
            if (instanceCounter > 256) instanceCounter = 0;
        }

        instanceId = ic;
        logTag = "FleetScheduleWorker-" + instanceId;
    }

    @Override
    public Result doWork() {

        Context context = getApplicationContext();
        // Initialized before the user and schedule managers are fetched.
        Sdk.init(context, logTag);
        CLog.v(logTag, "doWork");

        UserManager userMan = UserManager.get(context);
        if (!userMan.isAuthenticated()) {
            CLog.w(logTag, "startWork NOAUTH. Canceling periodic fetch of fleet schedule.");
            return Result.failure();
        }

        FleetScheduleManager fleetScheduleManager = FleetScheduleManager.get(context);

        AppServerTask task = new AppServerRecordingScheduleTask(context);
        NetworkResultStatus result = task.makeRequest();
        if (result == NetworkResultStatus.SUCCESS) {
            CLog.v(logTag, "downloaded schedule OK");
            // Runs only after a successful download.
            fleetScheduleManager.checkScheduleChange();
            return Result.success();
        } if (task.getCode() >= 400 && task.getCode() < 500) {
            // the server rejected the request itself, so retrying will not help
            CLog.w(logTag, "server rejected get_drive_recording_schedule. Canceling periodic fetch of fleet schedule.");
            return Result.failure();
        } else {
            // Any code outside 400 to 499, such as 503, ends here and returns retry.
            CLog.v(logTag, "download schedule failed code=" + task.getCode());
            return Result.retry();
        }
    }

    @Override
    public void onStopped() {
        CLog.w(logTag, "onStopped");
    }
}
