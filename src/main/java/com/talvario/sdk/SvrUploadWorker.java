/*
 * Runs as a WorkManager job that rebuilds an SvrAlert from its input data and sends it to the app
 * server once per attempt. The outcome sets the job result: success ends the work, a 4xx code
 * fails it for good, and any other outcome asks WorkManager to retry.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.SvrAlert;
import com.talvario.sdk.internal.types.SvrBeaconType;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

public class SvrUploadWorker extends Worker
{
    Context context;

    public SvrUploadWorker(Context appContext, WorkerParameters workerParams)
    {
        super(appContext, workerParams);
        this.context = appContext;
    }

    @NonNull
    @Override
    public Result doWork()
    {
        Sdk.init(context, "SvrUploadWorker");
        Data inputData = getInputData();
        String mac = inputData.getString("mac");
        // ts and beacon default to -1 when absent, and mac is null then.
        long ts = inputData.getLong("ts", -1);
        int beaconType = inputData.getInt("beacon", -1);

        String locStr = inputData.getString("location");
        Location loc = null;
        // The location arrives as JSON. A parse failure is logged and the alert is sent with no
        // location, rather than failing the job.
        if (locStr != null)
        {
            try
            {
                loc = GsonHelper.getGson().fromJson(locStr, new TypeToken<Location>()
                {
                }.getType());
            }
            catch (JsonSyntaxException e) {
                CLog.e("SvrUploadWorker", "Failed to parse location " + locStr, e);
            }
        }

        SvrAlert alert = new SvrAlert(ts, mac, loc, SvrBeaconType.getBeaconType(beaconType));

        CLog.i("SvrUploadWorker", "doWork ts=" + ts + " mac=" + mac + " loc=" + loc + " beaconType=" + SvrBeaconType.getBeaconType(beaconType) + " sending " + alert + ".  Worker started with id: " + getId());
        AppServerTask task = new AppServerSVRTask(this.context, alert);
        NetworkResultStatus status = task.makeRequest();
        CLog.v("SvrUploadWorker", "status=" + status + " code=" + task.getCode());

        if (status == NetworkResultStatus.SUCCESS )
        {
            return Result.success();
        }

        // Example: 404 fails the work for good, while 500 or 503 fall through to a retry.
        if (task.getCode() >= 400 && task.getCode() < 500)
        {
            CLog.w("SvrUploadWorker", "sent " + alert + " rejected, code=" + task.getCode());
            return Result.failure();
        }
        CLog.i("SvrUploadWorker", "send " + alert + " transient network error, code=" + task.getCode());
        return Result.retry();
    }

    @Override
    public void onStopped()
    {
        super.onStopped();
        CLog.w("SvrUploadWorker", "Worker stopped with id: " + getId());
    }
}
