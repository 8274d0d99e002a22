/*
 * Runs sync passes against the app server: each pass posts the profile, fetches vehicles and tags
 * when a tag-based drive detector is active, posts device settings with pending device events, and
 * fetches config when due. poke, sync and sendDeviceSettings only post messages to one lazily
 * created HandlerThread, so passes run one after another off the caller's thread. A clean pass
 * stores a randomized timestamp in shared preferences, and later pokes before that time are
 * skipped. scheduleWork enqueues SyncWorker through WorkManager and keeps the last request for
 * getLastWorkRequest. Every callback receives a flag that is true when the work should be retried.
 */
package com.talvario.sdk;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.talvario.sdk.clog.CLogUploader;
import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.NotificationPermissionState;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.DeviceTuple;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.DeviceSettingsRequest;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.MathUtil;
import com.talvario.sdk.util.PermissionUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Syncs the profile, vehicles, tags and device settings with the app server.
 */
class Syncher implements WorkEnqueuer {
    private static final String TAG = "Syncher";

    /**
     * Shared-preferences key holding the epoch millisecond before which a POKE message is skipped;
     * process writes it and SyncHandler reads it.
     */
    static String allowPokeTsKey = "syncher_allow_poke_ts";

    /* Message values */
    private final static int SYNC = 1000;
    /**
     * POKE falls through to the SYNC handling in SyncHandler unless the poke window check stops
     * it; SEND_DEVICE_SETTINGS_POKE posts only device settings.
     */
    private final static int POKE = 1001;
    private final static int SEND_DEVICE_SETTINGS_POKE = 1002;

    /**
     * 3,600,000 ms, which fits in an int and serves as both the base and the random range of the
     * poke window.
     */
    final static int ONE_HOUR_MILLIS = (int) TimeUnit.HOURS.toMillis(1);
    /**
     * Null until the first poke, sync or sendDeviceSettings call, which creates it through
     * ensureHandler while holding handlerLock.
     */
    private SyncHandler handler;
    private final Object handlerLock = new Object();
    /**
     * Overwritten by every scheduleWork call, whether recurring or one-time, and null before the
     * first one.
     */
    private EnqueuedWorkRequest lastWorkRequest = null;

    private final ServiceManager userSessionManager;
    private final CoreEnv env;
    private final DriveDb driveDb;
    private final ConfigTupleManager deviceIdentityProvider;
    private final CLogUploader logUploader;
    private final NonStartManager nonStartManager;
    private final ConfigFetcher configManager;

    private static Syncher instance;

    /**
     * Builds a 4-hour periodic SyncWorker request that needs a connected network, uses linear
     * 30-second backoff and carries IS_RECURRING=true. The REPLACE policy under the unique name
     * "Syncher-recurring" means a repeated call swaps out the existing schedule instead of adding
     * a second one.
     */
    private EnqueuedWorkRequest scheduleRecurring() {
        CLog.i(TAG, "scheduleRecurring");


        WorkManager workManager = WorkManager.getInstance(env.getContext());

        PeriodicWorkRequest.Builder periodicBuilder = new PeriodicWorkRequest.Builder(SyncWorker.class, 4,
                TimeUnit.HOURS);
        periodicBuilder.addTag("Syncher-recurring")
                .setBackoffCriteria(BackoffPolicy.LINEAR,
                        30L,
                        TimeUnit.SECONDS
                );

        Constraints.Builder constraintsBuilder = new Constraints.Builder().
                setRequiredNetworkType(NetworkType.CONNECTED);


        periodicBuilder.setConstraints(constraintsBuilder.build());

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putBoolean("IS_RECURRING", true);
        periodicBuilder.setInputData(dataBuilder.build());

        PeriodicWorkRequest workRequest = periodicBuilder.build();

        Operation enqueueOperation = workManager.enqueueUniquePeriodicWork("Syncher-recurring",
                ExistingPeriodicWorkPolicy.REPLACE,
                workRequest);
        lastWorkRequest = new EnqueuedWorkRequest(workRequest.getId(), enqueueOperation);
        return lastWorkRequest;
    }

    Syncher(CoreEnv env,
            ConfigFetcher config,
            CLogUploader logUploader, DriveDb driveDb, ServiceManager userSessionManager, NonStartManager nonStartManager,
            ConfigTupleManager deviceIdentityProvider) {
        this.env = env;
        this.configManager = config;
        this.logUploader = logUploader;
        this.driveDb = driveDb;
        this.userSessionManager = userSessionManager;
        this.nonStartManager = nonStartManager;
        this.deviceIdentityProvider = deviceIdentityProvider;
    }

    /**
     * Lazy singleton whose collaborators are all built from the first Context passed in; any later
     * ctx argument is ignored once the instance exists.
     */
    public static synchronized Syncher get(Context ctx) {
        if (instance == null) {
            DefaultCoreEnv env = new DefaultCoreEnv(ctx);
            instance = new Syncher(env,
                    ConfigFetcher.getInstance(ctx),
                    new CLogUploader(ctx),
                    DriveDb.get(ctx),
                    ServiceManager.getInstance(env),
                    NonStartManager.get(env),
                    ConfigTupleManager.getInstance(env));
        }
        return instance;
    }

    /**
     * Runs one full pass on the calling thread, normally the handler thread, and reports through
     * the callback whether to retry. Each server step uses "!loggedIn ||", so a signed-out user
     * makes no requests and every step counts as passed. The config fetch runs regardless of
     * login, and its outcome is not part of the result.
     */
    synchronized void process(final SyncCallback callback) {


        CLog.v(TAG, "process " + callback);

        boolean loggedIn = env.getUserManager().isAuthenticated();

        if (loggedIn) {
            userSessionManager.backstopServiceWakeup();
        }

        boolean postedProfileOk = !loggedIn || runTask(new AppServerProfileTask(env));
        boolean postedVehiclesOk = true;
        boolean postedTagsOk = true;


        // vehicles and tags are only fetched when a tag-based drive detector is active
        if (env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG ||
                env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG) {
            postedVehiclesOk = !loggedIn || runTask(new AppServerGetVehiclesTask(env.getContext()));
            postedTagsOk = !loggedIn || runTask(new AppServerGetTagsTask(env.getContext()));
        }
        // Runs even when earlier steps failed, because the steps do not depend on each other.
        boolean postedSettingsOk = !loggedIn || postDeviceSettings();


        boolean fetchDue = configManager.isFetchDue();
        if (fetchDue) {
            CLog.i(TAG, "fetching config");
            configManager.fetchConfig();
        } else {
            CLog.v(TAG, "already fetched config");
        }

        // runTask also returns true for a 4xx rejection, so only network failures and other
        // non-4xx codes leave processed false.
        boolean processed = postedProfileOk && postedVehiclesOk && postedTagsOk && postedSettingsOk;

        if (processed) {
            long now = Clock.now();
            // The next poke is allowed 30 to 90 minutes from now. For example, with now =
            // 10,000,000 and a random draw of 600,000, allowPokeTs = 10,000,000 + 1,800,000 +
            // 600,000 = 12,400,000.
            long allowPokeTs = now + ONE_HOUR_MILLIS / 2 + MathUtil.getRandom().nextInt(ONE_HOUR_MILLIS);
            CLog.v(TAG, "Setting allowPokeTs=" + allowPokeTs);
            env.getSp().edit().putLong(allowPokeTsKey, allowPokeTs).apply();
        }

        boolean needsRescheduling = !processed;

        callback.finished(needsRescheduling);
    }


    @Override
    public EnqueuedWorkRequest getLastWorkRequest() {
        return lastWorkRequest;
    }

    /**
     * Returns at once; the handler thread decides whether the poke is inside the throttle window.
     */
    public void poke(SyncCallback callback) {
        CLog.v(TAG, "poke: start");

        ensureHandler();

        Message msg = Message.obtain();
        msg.what = POKE;
        msg.obj = callback;

        handler.sendMessage(msg);
    }

    /**
     * The network check runs on the caller's thread. With no network, or while roaming, the
     * callback gets true (retry) at once and no handler is created.
     */
    public void sendDeviceSettings(SyncCallback callback) {
        CLog.v(TAG, "sendDeviceSettings: start");

        boolean hasNetwork = env.getConnectionManager().isAnyNetworkAvailable() &&
                !env.getConnectionManager().isRoaming();
        if (!hasNetwork) {
            CLog.v(TAG, "sendDeviceSettings: no network");
            callback.finished(true);
        } else {
            ensureHandler();

            Message msg = Message.obtain();
            msg.what = SEND_DEVICE_SETTINGS_POKE;
            msg.obj = callback;

            handler.sendMessage(msg);
        }
    }

    /**
     * Unlike poke, a sync is never throttled.
     */
    public void sync(SyncCallback callback) {
        CLog.v(TAG, "sync: start");

        ensureHandler();

        Message msg = Message.obtain();
        msg.what = SYNC;
        msg.obj = callback;

        handler.sendMessage(msg);
    }

    /**
     * handlerLock stops two callers from each starting a thread. The thread is started before
     * getLooper, which waits until the looper is ready.
     */
    void ensureHandler() {
        synchronized (handlerLock) {
            if (handler == null) {
                CLog.v(TAG, "creating handler");
                HandlerThread t = new HandlerThread(TAG);
                t.start();
                handler = new SyncHandler(t.getLooper());
            }
        }
    }

    /**
     * Handles messages one at a time on the HandlerThread, so process and finishSettingsPoke never
     * overlap through this path.
     */
    class SyncHandler extends Handler {
        SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            SyncCallback callback = (SyncCallback) msg.obj;

            switch (msg.what) {

                case POKE: {
                    long now = Clock.now();

                    // When the key is missing the default is now, and now < now is false, so the
                    // first poke always syncs.
                    long allowed = env.getSp().getLong(allowPokeTsKey, now);
                    // The poke is skipped only if allowed is in the future and no more than one
                    // day away. For example, allowed = now + 40 minutes skips the pass, while
                    // allowed = now + 2 days is ignored and the pass runs.
                    if (now < allowed && Math.abs(now - allowed) <= TimeUnit.DAYS.toMillis(1)) {
                        CLog.i(TAG, "Poke, skipped because done recently");
                        // A skipped poke is not a failure, so no retry is requested.
                        callback.finished(false);
                        break;
                    }
                }// fall thru!
                case SYNC: {
                    process(callback);
                    break;
                }
                // Settings-only messages bypass the poke window.
                case SEND_DEVICE_SETTINGS_POKE: {
                    finishSettingsPoke(callback);
                    break;
                }
            }
        }
    }

    /**
     * Counts SUCCESS, and any 4xx code, as done, so a request the server rejected is not retried.
     * Any other code returns false. For example, code 404 gives true and code 503 gives false.
     */
    private boolean runTask(AppServerTask task) {
        NetworkResultStatus result = task.makeRequest();
        if (result == NetworkResultStatus.SUCCESS) {
            CLog.v(TAG, task.getTag() + " OK");
            return true;
        } else if (task.getCode() >= 400 && task.getCode() < 500) {
            CLog.w(TAG, task.getTag() + " post rejected code=" + task.getCode());
            return true;
        } else {
            CLog.v(TAG, task.getTag() + " post failed code=" + task.getCode());
            return false;
        }
    }

    /**
     * A signed-out user posts nothing and gets false, meaning no retry; otherwise a retry is
     * requested when the post failed.
     */
    private void finishSettingsPoke(SyncCallback callback) {
        boolean loggedIn = env.getUserManager().isAuthenticated();
        if (!loggedIn) {
            callback.finished(false);
            return;
        }

        boolean postedSettingsOk = postDeviceSettings();

        callback.finished(!postedSettingsOk);
    }

    /**
     * Assembles the device-settings body from shared preferences (the push token may be null, push
     * flags default to true), permission states, pending upload counts, non-start reasons, the
     * config tuple and the given events, which may be null.
     */
    DeviceSettingsRequest buildDeviceSettingsRequest(List<DeviceEventTuple> events) {
        String push_token_local = env.getSp().getString("push_token_local", null);

        boolean pref_push_new_results = env.getSp().getBoolean("pref_push_new_results", true);
        boolean pref_push_friend_requests = env.getSp().getBoolean("pref_push_friend_requests", true);
        boolean pref_push_friend_messages = env.getSp().getBoolean("pref_push_friend_messages", true);
        boolean pref_push_new_badge = env.getSp().getBoolean("pref_push_new_badge", true);
        NotificationPermissionState notificationPermissionState = PermissionUtils.getNotificationPermissionState(env.getContext());
        boolean pref_has_gyroscope = env.getSp().getBoolean("pref_has_gyroscope", DeviceSettingsConstants.PREF_HAS_GYROSCOPE_DEFAULT);

        // Counts only summaries still in WAITING_FOR_UPLOAD. For example, 3 pending summaries of
        // which 2 are waiting give 2.
        int numberOfPendingUploads = 0;
        List<TripSummary> pendingDriveSummaries = driveDb.getPendingDriveSummaries();
        for (TripSummary summary : pendingDriveSummaries) {
            if (summary.tripState == TripState.WAITING_FOR_UPLOAD) {
                numberOfPendingUploads++;
            }
        }

        int numPendingCLogUploads = logUploader.getPendingFileCount();
        DeviceTuple deviceTuple = new DeviceTuple();
        String packageName = env.getContext().getPackageName();
        Device.LocationPermissionState locationPermissionState = PermissionUtils.getGpsPermissionState(env.getContext());
        LocationManager locationManager = (LocationManager) env.getContext().getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager, or location switched off system-wide, overrides whatever app
        // permission state was read.
        if (locationManager == null) {
            locationPermissionState = Device.LocationPermissionState.SYSTEM_DISABLED;
        } else if (!PermissionUtils.isLocationEnabled(env.getContext())) {
            locationPermissionState = Device.LocationPermissionState.SYSTEM_DISABLED;
        }
        CLog.v(TAG, "locationPermissionState=" + locationPermissionState.toString());
        DeviceSettingsRequest req = new DeviceSettingsRequest(push_token_local,
                pref_push_new_results, pref_push_friend_requests, pref_push_friend_messages, pref_push_new_badge,
                notificationPermissionState, env.getConfiguration().isUploadOnWifiOnly(), pref_has_gyroscope,
                packageName, numberOfPendingUploads, numPendingCLogUploads, deviceTuple, nonStartManager.getNonStartReasons(),
                locationPermissionState, deviceIdentityProvider.buildConfigTuple(), events);
        CLog.d(TAG, "sending " + req);
        return req;
    }

    /**
     * Synchronized on the same monitor as process, which calls it, so the reentrant lock lets it
     * run inside a pass. It also keeps it from overlapping with finishSettingsPoke.
     */
    private synchronized boolean postDeviceSettings() {
        List<DeviceEventTuple> events = env.getEventsManager().getPendingEvents();
        // A null event list is sent as given and logged as 0 events.
        int numEvents = (events == null) ? 0 : events.size();
        CLog.i(TAG, "Sending update_device_settings with " + numEvents + " device events");
        AppServerSendDeviceSettingsTask t = new AppServerSendDeviceSettingsTask(env, buildDeviceSettingsRequest(events));
        boolean success = runTask(t);
        CLog.v(TAG, "postDeviceSettings, success=" + success);

        // Only the events captured in this snapshot are cleared, and only when the task itself
        // reports success. This is separate from the returned value, which also counts a 4xx as
        // done.
        if (t.isSuccess()) {
            env.getEventsManager().clearEvents(events);
            CLog.d(TAG, "Success: sent update_device_settings with " + numEvents + " device events");
        } else {
            CLog.w(TAG, "Failed: update_device_settings received code " + t.getCode() + " for upload with " +
                    numEvents + " device events");
        }

        return success;
    }

    /**
     * With recurring set, delegates to scheduleRecurring. Otherwise builds a one-time request
     * under the unique name "Syncher" with exponential backoff starting at 30 seconds, a
     * connected-network constraint and IS_RECURRING=false.
     */
    EnqueuedWorkRequest scheduleWork(boolean recurring) {
        if (recurring) {
            return scheduleRecurring();
        } else {
            CLog.i(TAG, "schedule");


            WorkManager workManager = WorkManager.getInstance(env.getContext());

            OneTimeWorkRequest.Builder oneTimeBuilder = new OneTimeWorkRequest.Builder(SyncWorker.class);
            oneTimeBuilder.addTag("Syncher")
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                            30L,
                            TimeUnit.SECONDS
                    );

            Constraints.Builder constraintsBuilder = new Constraints.Builder().
                    setRequiredNetworkType(NetworkType.CONNECTED);

            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putBoolean("IS_RECURRING", false);
            oneTimeBuilder.setInputData(dataBuilder.build());

            oneTimeBuilder.setConstraints(constraintsBuilder.build());

            OneTimeWorkRequest workRequest = oneTimeBuilder.build();

            // With KEEP, an already pending "Syncher" request stays in place and this new request
            // is not added.
            Operation enqueueOperation = workManager.enqueueUniqueWork("Syncher",
                    ExistingWorkPolicy.KEEP,
                    workRequest);

            lastWorkRequest = new EnqueuedWorkRequest(workRequest.getId(), enqueueOperation);
            return lastWorkRequest;
        }
    }

}
