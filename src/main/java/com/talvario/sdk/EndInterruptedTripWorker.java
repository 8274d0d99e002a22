/*
 * Runs as a WorkManager job that ends a drive left open after an interruption, given its id in the
 * input data. It first checks that the drive is still the newest visible open drive. It also
 * checks that it is not both the current recording drive and reported as in a drive by CmtService.
 * If neither check stops it, it pushes an interrupted-stop tuple to the filter engine, tells
 * TickUploader, and sets the drive's end_ts. Missing ids and drives that no longer need ending
 * give failure, exceptions give retry, and an ended drive gives success.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class EndInterruptedTripWorker extends Worker {
    Context context;

    public EndInterruptedTripWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * Joins the class name and method with a hyphen. For example, "doWork" gives
     * "EndInterruptedTripWorker-doWork".
     */
    static String logTag(final String method)
    {
        return String.format("%1$s-%2$s", "EndInterruptedTripWorker", method);
    }

    @Override
    public Result doWork() {

        // Initialises the SDK first, since the worker may run in a process where nothing else has
        // done so.
        Sdk.init(context, "EndInterruptedTripWorker");
        String driveId = getInputData().getString("DRIVE_ID_DATA_KEY");

        try {
            CLog.i("EndInterruptedTripWorker", "doWork driveId=" + driveId + " Worker id: " + getId());

            if(driveId == null || driveId.isEmpty()){
                CLog.e("EndInterruptedTripWorker", "Invalid driveId: " + driveId);
                return Result.failure();
            }

            // the drive may already have been restarted or ended, nothing to stop then
            RecordingDrive interruptedDrive = DriveDb.get(context).getInterruptedDrive();
            // getInterruptedDrive only returns the single newest visible open drive, so any other
            // drive id also ends here.
            if (interruptedDrive == null || !interruptedDrive.driveId.equals(driveId)) {
                CLog.i("EndInterruptedTripWorker", "driveId=" + driveId + " no longer marked as interrupted");
                return Result.failure();
            }


            TripSummary drive = DriveDb.get(context).getRecordingDriveSummary();

            // Both conditions are needed to treat the drive as resumed: it is the open drive in
            // the database and the service reports a drive in progress.
            if (drive != null && drive.driveId.equals(driveId) && CmtService.isInDrive()) {
                CLog.i("EndInterruptedTripWorker", "doWork driveId=" + driveId + " was resumed");
                return Result.failure();
            } else {
                // End drive if status cannot be confirmed
                CLog.i("EndInterruptedTripWorker", "doWork driveId=" + driveId + " was not resumed, so ending now");
                FilterEngineIF eventEngine = FilterEngineManager.getOrCreateEngine(context);
                StartStopTuple tuple = StartStopTuple.getInterruptedStop(driveId);
                // The TypeToken makes Gson serialise using the declared StartStopTuple type.
                Type type = new TypeToken<StartStopTuple>() {}.getType();
                String json = GsonHelper.getGson().toJson(tuple, type);
                eventEngine.pushJSON("start_stop", json);

                TickUploader.get(context).sendInterruptedTrip(driveId);

                // mark it as stopped
                ContentValues values = new ContentValues();
                values.put("end_ts", Clock.now());
                CLog.d("EndInterruptedTripWorker", "updating ");
                // The end_ts = 0 condition leaves an end time alone if another path has already
                // set one.
                DriveDb.get(context).getDb().update("pending_drives", values, "end_ts = 0 and drive_id = ?", new String[]{driveId});
            }
        } catch (Exception e) {
            // Errors are logged and the work is retried.
            CLog.e("EndInterruptedTripWorker", "doWork driveId=" + driveId,e);
            return Result.retry();
        }
        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        CLog.w("EndInterruptedTripWorker", "onStopped Worker id: " + getId());
    }
}
