/*
 * Posts the phone's or a tag's location to the app server during and after drives. At trip start
 * it either starts a repeating ping on a timing thread, which hands each post to a network thread,
 * or it queues one delayed start-location post. At trip end it stops both and queues a WorkManager
 * upload. Push requests run a countdown on the timing thread that ends in that same upload.
 * getLiveTracking builds the payload from the newest pending drive row and the current location,
 * and postLiveTracking tells its caller whether to retry.
 */
package com.talvario.sdk;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.LiveTracking;
import com.talvario.sdk.internal.types.LiveTrackingLocation;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.DriveStartStopMethod;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

class LiveTracker implements WorkEnqueuer {

    private static final String TAG = "LiveTracker";

    /**
     * Process-wide instance, created lazily by get.
     */
    private static LiveTracker instance;

    private final CoreEnv env;
    private final DriveDb driveDb;
    private final LastLocationProvider locationProvider;
    private final CmtLocationManager locationManager;

    /**
     * Most recent reliable upload handed to WorkManager, returned by getLastWorkRequest.
     */
    private EnqueuedWorkRequest lastWorkRequest;
    private TimingHandler timingHandler;
    private NetworkHandler networkHandler;
    /**
     * Counts posts that had tracking data to send; postLiveTracking increments it under the
     * instance lock.
     */
    private int postCount;

    LiveTracker(CoreEnv env, DriveDb driveDb, LastLocationProvider locationProvider, CmtLocationManager locationManager) {
        this.env = env;
        this.driveDb = driveDb;
        this.locationProvider = locationProvider;
        this.locationManager = locationManager;
    }

    /**
     * Synchronized on the class, so only one instance is built; a later call with a different env
     * still gets the instance built from the first env.
     */
    protected static synchronized LiveTracker get(CoreEnv env) {
        if (instance == null) {
            DriveDb driveDb = DriveDb.get(env.getContext());
            instance = new LiveTracker(env,
                    driveDb,
                    LastLocationProvider.getInstance(env.getContext()),
                    CmtLocationManager.get(env));
        }
        return instance;
    }

    /**
     * Queues a post for this address that runs only with a network connection. WorkManager retries
     * it with a linear 60-second backoff when postLiveTracking reports that a reschedule is
     * needed. The TAG tag lets KillNow cancel every such request at once.
     */
    void scheduleReliableUpload(String normalizedTagMacAddress) {
        CLog.v(TAG, "scheduleReliableUpload tagMacAddress=" + normalizedTagMacAddress);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LiveTrackingUploadWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 60, TimeUnit.SECONDS)
                .addTag(TAG)
                .setInputData(new Data.Builder()
                        .putString("LIVE_TRACKER_WORK_TAG_MAC_ADDRESS_KEY", normalizedTagMacAddress)
                        .build())
                .build();
        // REPLACE keeps one pending upload per tag address, so a newer request for the same
        // address drops an older one still waiting.
        Operation op = WorkManager.getInstance(env.getContext()).enqueueUniqueWork(TAG + "_" + normalizedTagMacAddress, ExistingWorkPolicy.REPLACE, request); // first queue it, then update our record
        // Records the request id and enqueue operation only after the work has been handed to
        // WorkManager.
        lastWorkRequest = new EnqueuedWorkRequest(request.getId(), op);
    }


    @Override
    public EnqueuedWorkRequest getLastWorkRequest() {
        return lastWorkRequest;
    }

    /**
     * Lower-cases a tag MAC address. A null address, or "driver" in any case, becomes "driver",
     * which stands for the phone itself.
     *
     * @param tagMacAddress the address to normalize, may be null
     * @return the normalized address
     */
    static String normalizeMacAddress(String tagMacAddress) {
        if (tagMacAddress == null || "driver".equals(tagMacAddress.toLowerCase(Locale.US))) {
            return "driver";
        }
        return tagMacAddress.toLowerCase(Locale.US);
    }

    /**
     * Starts live tracking updates for a trip that has begun.
     *
     * @param startStopTuple
     * @param tagStatus (can be null)
     */
    synchronized void onTripStart(StartStopTuple startStopTuple, TagStatus tagStatus) {
        String normalizedTagMacAddress = normalizeMacAddress(tagStatus != null ? tagStatus.tagMacAddress : null);
        // A TAG-started drive needs a real tag address; "driver" here means tagStatus or its
        // address was null.
        if (startStopTuple.method == DriveStartStopMethod.TAG && normalizedTagMacAddress.equals("driver")) {
            CLog.e(TAG, "onTripStart: start method is TAG but tagMacAddress is null");
            return;
        }
        // Handlers are created on first use; this method holds the instance lock while it does so.
        ensureHandlers();
        if (env.getInternalConfiguration().areAutomaticLocationUpdatesEnabled()) {
            long interval = env.getInternalConfiguration().getAutomaticLocationPostDelayPeriod();
            // The interval travels in Message.arg1, which is an int, so values that would not fit,
            // and non-positive values, fall back to 10,000 ms.
            if (interval <= 0 || interval >= Integer.MAX_VALUE) {
                final int defaultInterval = 10_000;
                interval = defaultInterval;
            }
            CLog.i(TAG, "onTripStart: Starting automatic location updates");
            // Clears any ping chain left from an earlier trip so that only one chain runs.
            timingHandler.removeCallbacksAndMessages(null);
            Message message = Message.obtain();
            message.what = 1003; // IntraTripPing
            message.obj = normalizedTagMacAddress;
            message.arg1 = (int) interval;

            final int delay = 10_000;
            // The first ping comes 10 seconds after start; each ping then reschedules itself every
            // interval ms.
            timingHandler.sendMessageDelayed(message, delay);

        } else if ((startStopTuple.method == DriveStartStopMethod.AUTOMATIC
                && env.getInternalConfiguration().isPhoneOnlyLiveTrackingEnabled()) ||
                (startStopTuple.method == DriveStartStopMethod.TAG && env.getInternalConfiguration().isTagLiveTrackingEnabled())) {
            // Without automatic updates, only one start-location post is made, and only if live
            // tracking is enabled for the way this drive started.
            CLog.i(TAG, "onTripStart: posting start location");
            Message message = Message.obtain();
            message.what = 1001; // IntraTripPostStartLocation
            message.obj = normalizedTagMacAddress;
            int delay = 10_000;
            networkHandler.sendMessageDelayed(message, delay);
        } else {
            CLog.d(TAG, "onTripStart: location updates not enabled");
        }
    }

    /**
     * Stops the periodic updates and schedules the upload of the end location.
     *
     * @param startStopTuple
     * @param tagStatus (can be null)
     */
    synchronized void onTripEnd(StartStopTuple startStopTuple, TagStatus tagStatus) {
        String normalizedTagMacAddress = normalizeMacAddress(tagStatus != null ? tagStatus.tagMacAddress : null);
        if (startStopTuple.method == DriveStartStopMethod.TAG && normalizedTagMacAddress.equals("driver")) {
            CLog.e(TAG, "onTripEnd: start method is TAG but tagMacAddress is null");
            return;
        }
        // The handlers must exist before their queues can be cleared, even if no trip start
        // created them.
        ensureHandlers();
        // Stops the ping chain and any start-location post still waiting, so nothing intra-trip is
        // posted after the end.
        timingHandler.removeMessages(1003);  // IntraTripPing
        networkHandler.removeMessages(1001);  // IntraTripPostStartLocation
        if (env.getInternalConfiguration().isTagLiveTrackingEnabled() ||
                env.getInternalConfiguration().isPhoneOnlyLiveTrackingEnabled() ||
                env.getInternalConfiguration().areAutomaticLocationUpdatesEnabled()) {
            CLog.i(TAG, "onTripEnd: posting end location");
            // The end location goes through WorkManager, so it survives a lack of network and is
            // retried on server errors.
            scheduleReliableUpload(normalizedTagMacAddress);
        } else {
            CLog.d(TAG, "onTripEnd: location updates not enabled");
        }
    }


    /**
     * Builds the live tracking data from the latest pending drive, or from the current
     * location if there is no pending drive.
     *
     * @param normalizedTagMacAddress
     * @return null if there is neither a trip nor a location, or on error
     */
    LiveTracking getLiveTracking(String normalizedTagMacAddress) {
        CLog.v(TAG, "getLocationRequest mac="+normalizedTagMacAddress);
        Cursor cursor = null;
        try {
            Location location = locationManager.getLastGpsLocation();
            if (location == null) {
                location = locationProvider.getCurrentLocation(); // fall back to the last known location
            }
            // For "driver", the query has no address filter and picks the newest pending drive of
            // any tag; otherwise only rows for this tag match.
            boolean isDriver = "driver".equals(normalizeMacAddress(normalizedTagMacAddress));
            // several pending drives may exist; take the most recent one

            String orderBy = "start_ts desc";
            String limit = "1";
            cursor = driveDb.getDb().query("pending_drives",
                    new String[] {
                    "drive_id",
                    "end_lat",
                    "end_lon",
                    "last_update_ts",
                    "tag_trip_number",
                    "tag_connection_count"},
                    isDriver ? null : "tag_mac_address=?",
                    isDriver ? null : new String[] {normalizedTagMacAddress},
                    null /* groupby */, null /* having */, orderBy, limit);

            // With no pending drive, a location-only result is returned with a null drive id; a
            // tag result carries a connection count of -1.
            if (cursor.getCount() == 0) {
                CLog.w(TAG, "no trip found: tagMacAddress="+normalizedTagMacAddress);
                if (location != null) {
                    LiveTrackingLocation liveTrackingLocation = new LiveTrackingLocation(location);
                    if (isDriver) {
                        return new LiveTracking(null, liveTrackingLocation, false);
                    } else {
                        return new LiveTracking(null, liveTrackingLocation, normalizedTagMacAddress, -1, false);
                    }
                } else {
                    CLog.w(TAG, "No location available to respond to LiveTracking request for " + normalizedTagMacAddress);
                    return null;
                }
            }
            // The query has a limit of 1, so this moves to its single row, the one with the newest
            // start_ts.
            cursor.moveToNext();
            String driveId = cursor.getString(0);

            float endLat = (float)cursor.getDouble(1);
            float endLon = (float)cursor.getDouble(2);
            long ts = cursor.getLong(3);
            cursor.getInt(4);
            int connectionCount = cursor.getInt(5);
            CLog.v(TAG, "end lat=" + endLat + " lon=" + endLon);
            LiveTrackingLocation liveTrackingLocation;
            // The same in-drive flag picks the location source and is reported in the result.
            boolean tripStarted = CmtService.isInDrive();
            // Outside a drive, the stored end point is preferred unless it is (0, 0), which is
            // taken as no stored point. In a drive, the live location is used, with the stored row
            // as the fallback when none is available.
            if ((!tripStarted) && (endLat != 0 || endLon != 0) ) {
                CLog.v(TAG, "using db location");
                liveTrackingLocation = new LiveTrackingLocation(endLat, endLon, ts);
            } else {
                if (location != null) {
                    CLog.v(TAG, "using inDrive/best location");
                    liveTrackingLocation = new LiveTrackingLocation(location);
                } else {
                    CLog.v(TAG, "using db location");
                    liveTrackingLocation = new LiveTrackingLocation(endLat, endLon, ts);
                }
            }

            if (isDriver) {
                return new LiveTracking(driveId, liveTrackingLocation, tripStarted);
            } else {
                return new LiveTracking(driveId, liveTrackingLocation, normalizedTagMacAddress,
                        connectionCount, tripStarted);
            }
        } catch (Exception e) {
            CLog.e(TAG, "getLocationRequest", e);
            return null;
        } finally {
            // The cursor is closed on every path, including the early returns above.
            if ( cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Handles a live tracking push request. While in a drive, posts every frequency seconds
     * for the given duration; otherwise schedules a single upload.
     *
     * @param frequency seconds between posts
     * @param duration how long to post for, in the same unit as frequency
     * @param normalizedTagMacAddress
     */
    synchronized void onPushMessage(int frequency, int duration, String normalizedTagMacAddress) {
        boolean inDrive = CmtService.isInDrive();
        String tagMacAddress = normalizeMacAddress(normalizedTagMacAddress);
        int count = 1;
        if (frequency > 0) {
            // Example: frequency 5 and duration 30 give 6 messages. Five of them post immediately,
            // 5 seconds apart, and the sixth becomes a reliable upload. A frequency of 0 or less
            // leaves count at 1.
            count = duration / frequency;
        }
        CLog.i(TAG, "onPushMessage inDrive="+inDrive
                +" mac="+tagMacAddress
                +" frequency="+frequency
                +" msgRemaining="+count);

        ensureHandlers();
        Message message = Message.obtain();
        message.what = 1004; // PushMessageSequence
        message.obj = tagMacAddress;
        message.arg1 = (frequency * 1000);
        if (count < 1) {
            count = 1;
        }
        // Outside a drive, the sequence collapses to one message, which becomes a single reliable
        // upload right away.
        if (!inDrive) {
            count = 1;
        }
        message.arg2 = count;

        // A sequence waits one period before its first post; a single message is handled at once
        // and goes straight to scheduleReliableUpload.
        if (count > 1) {
            timingHandler.sendMessageDelayed(message, frequency * 1000L);
        } else {
            timingHandler.sendMessage(message);
        }
    }


    /**
     * Creates each handler thread once. It also subscribes to the user manager, and any value of
     * zero or less sends KillNow (1000) to that handler.
     */
    void ensureHandlers() {
        if (timingHandler == null) {
            CLog.v(TAG, "creating timing handler");
            HandlerThread timingThread = new HandlerThread("LiveTracker-timing");
            timingThread.start();
            timingHandler = new TimingHandler(timingThread.getLooper());
            env.getUserManager().subscribe(new OnNextObserver<Long>() {
                @Override
                public void onNext(final Long time) {
                    CLog.v(TAG, "onNext auth " + (time > 0));
                    if (time <= 0) {
                        timingHandler.sendEmptyMessage(1000);
                    }
                }
            });
        }
        if (networkHandler == null) {
            CLog.v(TAG, "creating network handler");
            HandlerThread networkThread = new HandlerThread("LiveTracker-network");
            networkThread.start();
            networkHandler = new NetworkHandler(networkThread.getLooper());
            env.getUserManager().subscribe(new OnNextObserver<Long>() {
                @Override
                public void onNext(final Long time) {
                    CLog.v(TAG, "onNext auth " + (time > 0));
                    if (time <= 0) {
                        networkHandler.sendEmptyMessage(1000);
                    }
                }
            });
        }
    }

    class TimingHandler extends Handler {

        TimingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000: // KillNow
                    // Drops every queued ping and push-sequence message, ending both chains.
                    removeCallbacksAndMessages(null);
                    break;

                case 1003: // IntraTripPing
                {
                    CLog.d(TAG, "Handling IntraTripPing mac="+msg.obj+" frequency="+msg.arg1);

                    // Removes any other queued ping so that two chains never run side by side.
                    removeMessages(1003);  // IntraTripPing

                    // queue up network request
                    Message message = Message.obtain();
                    message.what = 1001; // IntraTripPostStartLocation
                    message.obj = msg.obj;
                    networkHandler.sendMessage(message);

                    // queue up the next ping
                    message = Message.obtain();
                    message.what = 1003; // IntraTripPing
                    message.obj = msg.obj;
                    message.arg1 = msg.arg1;
                    // Re-queues itself with the same obj and arg1, so pings repeat every arg1 ms
                    // until onTripEnd or KillNow removes them.
                    timingHandler.sendMessageDelayed(message, msg.arg1);
                }
                break;

                case 1004: // PushMessageSequence
                    CLog.d(TAG, "Handling PushMessagPing mac="+msg.obj+" frequency="+msg.arg1+" msgRemaining="+msg.arg2);
                    removeMessages(1004);  // PushMessageSequence
                    // arg2 counts the messages left. Each step above 1 posts right away and
                    // re-queues with arg2 reduced by one, arg1 ms later.
                    if (msg.arg2 > 1) {
                        // queue up network request (if more messages are remaining)
                        Message message = Message.obtain();
                        message.what = 1002; // IntraTripPostNow
                        message.obj = msg.obj;
                        networkHandler.sendMessage(message);

                        // queue up the next ping
                        message = Message.obtain();
                        message.what = 1004; // PushMessageSequence
                        message.obj = msg.obj;
                        message.arg1 = msg.arg1;
                        message.arg2 = (msg.arg2 - 1);
                        timingHandler.sendMessageDelayed(message, msg.arg1);
                    } else {
                        // the last one goes through the reliable upload queue
                        scheduleReliableUpload((String)msg.obj);
                    }
                    break;
            }
        }
    }

    class NetworkHandler extends Handler {

        NetworkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000: // KillNow
                    removeCallbacksAndMessages(null);
                    // Besides clearing queued posts, this cancels every pending reliable upload
                    // tagged by scheduleReliableUpload.
                    WorkManager.getInstance(env.getContext()).cancelAllWorkByTag(TAG);
                    break;

                case 1001: // PostStartLocation
                    // Only one post runs per burst: later queued duplicates are dropped, while
                    // this message itself is handled.
                    removeMessages(1001); // always drop any in-waiting call
                    postLiveTracking((String)msg.obj);
                    break;

                case 1002: // PostNow
                    removeMessages(1002); // always drop any in-waiting call
                    postLiveTracking((String)msg.obj);
                    break;

            }
        }
    }

    /**
     * Posts the current live tracking data. Called from the network handler and the upload worker.
     *
     * @param normalizedTagMacAddress
     * @return true to reschedule (failed post)
     */
    boolean postLiveTracking(String normalizedTagMacAddress) {
        LiveTracking tracking = getLiveTracking(normalizedTagMacAddress);
        if (tracking == null) {
            // Having nothing to send is not a failure, so no retry is asked for.
            return false;
        }
        synchronized (this) {
            postCount++;
        }
        CLog.v(TAG, "posting " + tracking);
        AppServerTask task = new AppServerLiveTrackingTask(env, tracking);

        NetworkResultStatus status = task.makeRequest();
        if (status == NetworkResultStatus.SUCCESS) {
            CLog.v(TAG, "posted OK");
            return false;
        } else {
            boolean needsReschedule;
            // A 4xx response, such as 404, means the server rejected the post, so retrying would
            // not help. Any other failure, such as 503 or no response code, asks for a retry.
            if (task.getCode() >= 400 && task.getCode() < 500) {
                CLog.w(TAG, "post rejected");
                needsReschedule = false;
            } else {
                CLog.v(TAG, "post failed code=" + task.getCode());
                needsReschedule = true;
            }
            return needsReschedule;
        }
    }
}
