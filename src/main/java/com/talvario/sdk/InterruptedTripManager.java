/*
 * Decides, once per process, what happens to a drive that the drive database reports as
 * interrupted. checkInterruptedTrip records a TRIP_INTERRUPTED device event. It then either stores
 * the drive as restartable and schedules EndInterruptedTripWorker through scheduleEndWorker, or
 * clears the restartable slot and writes an interrupted stop tuple at once. Scheduling uses unique
 * WorkManager work named by EndInterruptedTripWorker.logTag(driveId), so cancelEndWorker cancels
 * the same job by drive id. The singleton holds the application context and the checked flag
 * shared by all callers.
 */
package com.talvario.sdk;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;

import java.util.concurrent.TimeUnit;

/**
 * Handles a trip that was interrupted while recording. A restartable trip gets an
 * EndInterruptedTripWorker scheduled to end it later; any other interrupted trip is
 * closed right away with an interrupted stop tuple.
 *
 * Synchronization across multiple requests to checkInterruptedTrip() is performed with a simple
 * boolean check in the singleton: only the first call does any work.
 */
class InterruptedTripManager {
    private static final String LOG_TAG = "InterruptedTripManager";

    private final Context context;
    /**
     * Set under the instance lock on the first checkInterruptedTrip call and never cleared, so
     * later calls in the same process return without touching the database.
     */
    private boolean checked = false;
    private static InterruptedTripManager instance;

    private InterruptedTripManager(Context context) {
        this.context = context;
    }

    static synchronized InterruptedTripManager getInstance(Context context) {
        if (instance == null) {
            CLog.d(LOG_TAG,  "get");
            // Keeps the application context, so the singleton does not hold on to whatever Context
            // the first caller passed.
            instance = new InterruptedTripManager(context.getApplicationContext());
        }
        return instance;
    }

    void checkInterruptedTrip() {
        // Only the test-and-set is locked; the database work runs outside the lock because checked
        // lets just one thread past this block.
        synchronized (this) {
            if (checked) {
                CLog.v(LOG_TAG, "already checked");
                return;
            }
            checked = true;
        }

        RecordingDrive recordingDrive;

        DriveDb driveDb = DriveDb.get(context);
        recordingDrive = driveDb.getInterruptedDrive();
        if (recordingDrive != null) {
            DeviceEventsManager.getInstance(context).record(DeviceEvent.TRIP_INTERRUPTED);
            if (recordingDrive.isRestartable()) {
                // The value is treated as minutes and multiplied by 60 below; for example 10
                // becomes 600 seconds, which scheduleEndWorker then raises to its 900-second
                // floor.
                int delaySeconds = Sp.getPreferenceAsPositiveInteger(Sp.get(), 10, "is_restartable_max_minutes", "10");
                CLog.d(LOG_TAG, "Found restartable trip " + StringUtils.getShortenedString(recordingDrive.driveId) + " waiting " + delaySeconds + "m");
                // The non-restartable branch clears this same slot with null, so the slot only
                // ever names a drive that has an end worker scheduled from here.
                driveDb.setRestartableDrive(recordingDrive);

                scheduleEndWorker(recordingDrive.driveId, delaySeconds * 60); // in seconds
            } else {
                driveDb.setRestartableDrive(null);
                TupleWriter.writeStartStop(context, StartStopTuple.getInterruptedStop(recordingDrive.driveId));
            }

        } else {
            CLog.i(LOG_TAG, "No restartable trip found");
        }
    }

    // returns the enqueued work request
    synchronized EnqueuedWorkRequest scheduleEndWorker(String driveId, int delaySeconds) {
        CLog.i(LOG_TAG, "schedule " + driveId + " delay=" + delaySeconds);
        // Enforces a floor of 900 seconds (15 minutes); a request for 600 becomes 900, while 1200
        // passes unchanged.
        if (delaySeconds < 900) {
            CLog.w(LOG_TAG, "Interrupted trip minimum delay violated.  Clamping to 15 minutes");
            delaySeconds = 900;
        }
        String tag = EndInterruptedTripWorker.logTag(driveId);

        WorkManager workManager = WorkManager.getInstance(context);
        // Cancels, then enqueues with REPLACE under the same unique name, so at most one end
        // worker per drive id stays queued.
        workManager.cancelUniqueWork(tag);

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(EndInterruptedTripWorker.class);
        builder.setInitialDelay(delaySeconds, TimeUnit.SECONDS);
        // A failed worker run is retried with exponential backoff starting at 30 seconds.
        builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS);
        builder.setInputData(
                new Data.Builder()
                        .putString("DRIVE_ID_DATA_KEY", driveId)
                        .build());

        OneTimeWorkRequest workRequest = builder.build();
        Operation operation = workManager.enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, workRequest);

        // Returns the request id together with the enqueue Operation, so callers can track the
        // worker or wait for the enqueue to finish.
        return new EnqueuedWorkRequest(workRequest.getId(), operation);
    }

    synchronized void cancelEndWorker(Context context, String driveId) {
        WorkManager workManager = WorkManager.getInstance(context);
        // Uses the same unique name as scheduleEndWorker and the Context passed in rather than the
        // stored one.
        workManager.cancelUniqueWork(EndInterruptedTripWorker.logTag(driveId));
    }

}
