/*
 * Takes external start and stop trip requests one at a time on a background thread and drives the
 * recording service through local broadcasts. startTrip and stopTrip check their input and add a
 * TripRequest to a static queue. The TripProcessor thread, started by the singleton constructor,
 * takes requests in FIFO order, and processRequest picks a path from the detector type and the
 * service state. Each path registers a receiver, sends a START_STOP_CHANGE broadcast or a service
 * intent, waits on a latch for up to 30 seconds, then reports through the request's callback.
 * writeTripNoteMany and writeTripNoteSingle push JSON notes to the filter engine and do not use
 * the queue.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ExternalTripCallback;
import com.talvario.sdk.types.InvalidDriveIdException;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * handles start/stop trips from external sources
 */
public class ExternalTripManager {
    private static final String TAG = "ExternalTripManager";
    private final Context context;
    private final Configuration configuration;
    /**
     * Shared by the threads that call startTrip or stopTrip and the single processor thread. The
     * queue is unbounded, so add does not wait, while take blocks the processor until a request
     * arrives.
     */
    private static final LinkedBlockingQueue<TripRequest> tripQueue = new LinkedBlockingQueue<>();
    private static ExternalTripManager instance;
    private final UserManager userManager;
    private final LocalBroadcastManager localBroadcastManager;
    /**
     * Read only when an EXTERNAL_WITH_TAG start needs the current tag status attached.
     */
    private TagStatusManager tagStatusManager;

    /**
     * Each processRequest blocks on its latch waits, so the next request is taken only after the
     * current one has finished or timed out. A stop queued behind a start therefore waits for that
     * start.
     */
    private class TripProcessor implements Runnable {

        @Override
        public void run() {

            while (true) {
                try {
                    TripRequest tripRequest = tripQueue.take();
                    processRequest(tripRequest);
                } catch (InterruptedException e) {
                    CLog.w("ExternalTripManager", "ExternalTripProcessor interrupted");
                    break;
                }
            } // while
        } // run
    } // end TripProcessor


    /**
     * Used when a trip is already recording. It sends a manual stop, waits for the recording state
     * change, then starts the new trip, so one request can block for up to 60 seconds.
     */
    private void stopTripThenStartTrip(final TripRequest request) {
        CLog.i(request.logTag, "stopTripThenStartTrip");

        final CountDownLatch latch = new CountDownLatch(1);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.RECORDING_STATE_CHANGE");
        BroadcastReceiver recordingStateChangeReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Unregistering inside onReceive makes the receiver fire at most once; the
                        // unregister after the await covers a timeout where no broadcast came.
                        localBroadcastManager.unregisterReceiver(this);

                        RecordingLevel level = intent.getParcelableExtra(
                                "com.talvario.extra.RECORDING_STATE_CHANGE_DATA");
                        // A level other than LOW is only logged. The latch is released either way
                        // and the start still follows.
                        if (level == RecordingLevel.LOW) {
                            CLog.i(request.logTag, "stopTripThenStartTrip: trip stopped");

                        } else {
                            CLog.e(request.logTag, "stopTripThenStartTrip: unexpectedly received trip started");
                        }
                        latch.countDown();
                    }
                };

        localBroadcastManager.registerReceiver(recordingStateChangeReceiver, filter);

        final StartStopTuple startStopTuple = StartStopTuple.getStop(DriveStartStopMethod.MANUAL);
        Intent requestTripIntent = new Intent("com.talvario.action.START_STOP_CHANGE");
        requestTripIntent.putExtra("com.talvario.extra.START_STOP_CHANGE", startStopTuple);

        localBroadcastManager.sendBroadcast(requestTripIntent);

        try {
            // The await result is ignored, so a 30-second timeout is handled like a confirmed stop
            // and startTripInternal still runs.
            latch.await(30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(request.logTag, "stopTripThenStartTrip", e);
        }
        localBroadcastManager.unregisterReceiver(recordingStateChangeReceiver);

        startTripInternal(request);
    }


    /**
     * Used when the service is not running. The trip-start-detected intent goes straight to
     * ServiceManager.handleIntent, not through a broadcast, and the method waits for
     * ACTION_SERVICE_RUNNING before it sends the actual external start.
     */
    private void startServiceThenStartTrip(final TripRequest request) {
        CLog.i(request.logTag, "startServiceThenStartTrip");

        final CountDownLatch latch = new CountDownLatch(1);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.ACTION_SERVICE_RUNNING");
        BroadcastReceiver serviceRunningReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        CLog.i(TAG, "startServiceThenStartTrip: service started");
                        localBroadcastManager.unregisterReceiver(this);
                        latch.countDown();
                    }
                };

        // Registered before handleIntent, so a running notice sent while the intent is handled is
        // not missed.
        localBroadcastManager.registerReceiver(serviceRunningReceiver, filter);

        // send the event via ServiceManager
        Intent intent = new Intent("com.talvario.action.ACTION_TRIP_START_DETECTED");

        intent.putExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 2);
        ServiceManager.getInstance(context).handleIntent(intent);


        try {
            latch.await(30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(request.logTag, "startServiceThenStartTrip", e);
        }
        localBroadcastManager.unregisterReceiver(serviceRunningReceiver);

        startTripInternal(request);
    }


    /**
     * Sends the external start tuple with request.driveId, which is null when the caller gave
     * none, and waits for any recording state change; the level in that broadcast is not checked.
     */
    private void startTripInternal(final TripRequest request) {
        CLog.i(request.logTag, "startTripInternal");

        final CountDownLatch latch = new CountDownLatch(1);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.RECORDING_STATE_CHANGE");
        BroadcastReceiver recordingStateChangeReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        localBroadcastManager.unregisterReceiver(this);
                        latch.countDown();
                    }
                };

        // Registered before sendBroadcast, so a state change produced while the request is
        // delivered is still caught.
        localBroadcastManager.registerReceiver(recordingStateChangeReceiver, filter);

        final StartStopTuple startStopTuple = StartStopTuple.getExternalTripStart(request.driveId);
        Intent requestTripIntent = new Intent("com.talvario.action.START_STOP_CHANGE");
        requestTripIntent.putExtra("com.talvario.extra.START_STOP_CHANGE", startStopTuple);

        // For tag-based detection the current TagStatus is turned into a JSON string with the
        // shared Gson and attached. A missing status only logs a warning, and the start goes ahead
        // without it.
        if (request.detectorType == DriveDetectorType.EXTERNAL_WITH_TAG) {
            TagStatus tagStatus = tagStatusManager.getTagStatus();
            if (tagStatus != null) {
                Gson gson = GsonHelper.getGson();
                String tagStatusExtra = gson.toJson(tagStatus);
                requestTripIntent.putExtra("com.talvario.extra.TAG_STATUS", tagStatusExtra);
            } else {
                CLog.w(TAG, "Starting EXTERNAL_WITH_TAG trip but TagStatus is not available");
            }
        }

        localBroadcastManager.sendBroadcast(requestTripIntent);

        try {
            latch.await(30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(request.logTag, "startTripInternal", e);
        }
        localBroadcastManager.unregisterReceiver(recordingStateChangeReceiver);

        CLog.i(TAG, "startTripInternal: trip started");
        // onSuccess runs after the wait whether the state change arrived or the 30 seconds ran
        // out.
        request.callback.onSuccess();
    }


    private void stopTripInternal(final TripRequest request) {
        CLog.i(request.logTag, "stopTripInternal");

        // With no trip in progress, success is reported at once and no stop broadcast is sent.
        if (!CmtService.isInDrive()) {
            CLog.w(request.logTag, "No trip is in process");
            request.callback.onSuccess();
            return;
        }

        final CountDownLatch latch = new CountDownLatch(1);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.RECORDING_STATE_CHANGE");
        BroadcastReceiver recordingStateChangeReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        localBroadcastManager.unregisterReceiver(this);

                        RecordingLevel level = intent.getParcelableExtra(
                                "com.talvario.extra.RECORDING_STATE_CHANGE_DATA");
                        if (level == RecordingLevel.LOW) {
                            CLog.i(request.logTag, "stopTripInternal: trip stopped");

                        } else {
                            CLog.e(request.logTag, "stopTripInternal: unexpectedly received trip started");
                        }
                        latch.countDown();
                    }
                };

        localBroadcastManager.registerReceiver(recordingStateChangeReceiver, filter);

        // This is the same manual stop tuple that stopTripThenStartTrip sends.
        final StartStopTuple startStopTuple = StartStopTuple.getStop(DriveStartStopMethod.MANUAL);
        Intent requestTripIntent = new Intent("com.talvario.action.START_STOP_CHANGE");
        requestTripIntent.putExtra("com.talvario.extra.START_STOP_CHANGE", startStopTuple);

        localBroadcastManager.sendBroadcast(requestTripIntent);

        try {
            latch.await(30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(request.logTag, "stopTripInternal", e);
        }
        localBroadcastManager.unregisterReceiver(recordingStateChangeReceiver);

        request.callback.onSuccess();

    }

    /**
     * Any detector type other than EXTERNAL_ONLY or EXTERNAL_WITH_TAG is rejected. A start is also
     * rejected while drive detection is inactive, but a stop is not. For a start: running and in a
     * drive goes to stopTripThenStartTrip; not running goes to startServiceThenStartTrip whatever
     * isInDrive says; running but not in a drive goes straight to startTripInternal.
     */
    private void processRequest(TripRequest request) {
        CLog.i(request.logTag, "process");
        if (request.detectorType != DriveDetectorType.EXTERNAL_ONLY &&
                request.detectorType != DriveDetectorType.EXTERNAL_WITH_TAG) {
            String message = "ExternalTripManager requires EXTERNAL type drive detector";
            reportError(request, message);
            return;
        }
        if (request.isStart) {
            if (!userManager.isDriveDetectionActive()) {
                String message = "Drive detection is not active";
                reportError(request, message);
                return;
            }

            boolean isRunning = CmtService.isRunning();
            boolean isInDrive = CmtService.isInDrive();
            CLog.i(request.logTag, "process, startTrip isServiceRunning=" + isRunning + " isInDrive=" + isInDrive);
            if (isRunning && isInDrive) {
                stopTripThenStartTrip(request);
            } else if (!isRunning) {
                startServiceThenStartTrip(request);
            } else {
                startTripInternal(request);
            }

        } else {
            stopTripInternal(request);
        }
    }

    /**
     * This is the only path that calls onError; every other path in processRequest ends with
     * onSuccess.
     */
    private void reportError(TripRequest request, String message) {
        CLog.e(request.logTag, message);
        request.callback.onError(message);
    }

    /**
     * Keeps the application context. It starts the processor thread, so the synchronized get makes
     * sure only one thread consumes the static queue.
     */
    private ExternalTripManager(Context context) {
        this.context = context.getApplicationContext();
        configuration = AppConfiguration.getConfiguration(this.context);
        userManager = UserManager.get(this.context);
        localBroadcastManager = LocalBroadcastManager.getInstance(this.context);
        tagStatusManager = TagStatusManager.get(this.context);
        new Thread(new TripProcessor(), "ExternalTripProcessor").start();
    }

    public static synchronized ExternalTripManager get(Context context) {
        if (instance == null) {
            instance = new ExternalTripManager(context);
        }
        return instance;
    }

    /**
     * A non-null driveId must pass both checks. When both fail, the invalid-ID message replaces
     * the disabled one, e.g. custom IDs off plus a bad ID throws "Passed invalid driveId …". A
     * null driveId skips the checks and null is passed on to the start tuple.
     */
    public synchronized void startTrip(String driveId, ExternalTripCallback callback)
            throws InvalidDriveIdException {
        CLog.i(TAG, "startTrip starting RecordingDrive");
        if (driveId != null) {
            String error = null;
            if (!configuration.isCustomDriveIdEnabled()) {
                error = "Custom drive ID not enabled";
            }
            if (!RecordingDrive.isValidDriveId(driveId)) {
                error = "Passed invalid driveId " + driveId;
            }
            if (error != null) {
                CLog.w(TAG, error);
                throw new InvalidDriveIdException(error);
            }
        }

        // The request is only queued here; its callback runs later on the processor thread, not on
        // the caller's thread.
        tripQueue.add(new TripRequest(true, driveId, callback));
    }

    public synchronized void stopTrip(ExternalTripCallback callback) {
        CLog.i(TAG, "stopTrip");
        tripQueue.add(new TripRequest(false, null, callback));
    }

    public void writeTripNoteMany(String supplierJson) throws JsonSyntaxException {
        writeJson("external_note_many", supplierJson);
    }

    public void writeTripNoteSingle(String supplierJson) throws JsonSyntaxException {
        writeJson("external_note_single", supplierJson);
    }

    /**
     * val is parsed first, so malformed JSON throws JsonSyntaxException before anything is pushed.
     * "{}" parses to an empty map that equals the HashMap, so it logs a warning but is still
     * pushed. Notes over 1,000,000 characters are pushed with a warning; with no filter engine the
     * note is dropped and only logged.
     */
    private void writeJson(String topic, String val) throws JsonSyntaxException {
        FilterEngineIF fe = FilterEngineManager.getOrCreateEngine(context);
        Gson g = new Gson();
        Object emptyObjectTestObject = new HashMap<>();
        Object that = g.fromJson(val, Object.class);
        if (emptyObjectTestObject.equals(that)) {
            CLog.w(TAG, "writeJson: equals empty object");
        }

        String msg = "[k=" + topic + " v=" + StringUtils.getShortenedString(val, 4) + "]";
        if (fe != null) {
            fe.pushJSONListEntry(topic, val);
            if (val.length() > 1000000) {
                CLog.w(TAG, "writeJson: " + msg + " Large note being written bytes=" + val.length());
            } else {
                CLog.i(TAG, "writeJson: " + msg);
            }
        } else {
            CLog.w(TAG, "writeJson: FE unavailable " + msg);
        }
    }

    /**
     * The callback must not be null, since the constructor reads callback.id for logTag.
     */
    private class TripRequest {
        final boolean isStart;
        final String driveId;
        final ExternalTripCallback callback;
        final DriveDetectorType detectorType;
        final String logTag;

        TripRequest(boolean isStart, String driveId,
                    ExternalTripCallback callback) {
            this.isStart = isStart;
            this.driveId = driveId;
            this.callback = callback;
            // The detector type is captured when the request is created in startTrip or stopTrip,
            // so a configuration change before processing does not change the path taken.
            this.detectorType = configuration.getActiveDriveDetector();
            this.logTag = "ExtTrip-" + callback.id;
        }
    }
}
