/*
 * Turns beacon tag sightings into SVR events and queues their uploads. handleTag ignores a MAC
 * seen within suppressPeriod, classifies the beacon, and calls startSvr. startSvr pushes the
 * beacon to the filter engine, requests high-accuracy location updates and sets an exact timeout
 * alarm, both delivered as broadcasts to SvrReceiver that carry mac, ts and beacon extras. endSvr
 * reads those extras, checks the last known location, and calls scheduleUpload on a good fix or on
 * timeout. scheduleUpload stops the updates, cancels the alarm and enqueues a network-bound
 * SvrUploadWorker. lastEndedTs is shared by endSvr and scheduleUpload to drop repeat endings.
 */
package com.talvario.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.SvrBeaconType;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class SvrTagHandler implements TagListener {

    private static SvrTagHandler instance;
    private final Context context;
    /**
     * Read once in the constructor from preferences; both defaults given there are 900000 ms.
     */
    private final long suppressPeriod;
    private final long locationTimeout;
    /**
     * Holds the wall-clock time at which each MAC last started an SVR. It is updated only on a
     * start, so the window runs from the start, not from the latest sighting. Example: a start at
     * 0, a sighting at 600000 is ignored, and a sighting at 960000 starts a new SVR.
     */
    private final Map<String,Long> /*mac->ts*/ pendingTags = new HashMap<>();
    /**
     * The ts of the most recent SVR passed to scheduleUpload; 0 until the first upload.
     */
    private long lastEndedTs = 0;

    synchronized static SvrTagHandler getInstance(Context context) {
        if (instance == null) {
            instance = new SvrTagHandler(context);
        }
        return instance;
    }

    private SvrTagHandler(Context context) {
        suppressPeriod = Sp.getPreferenceAsLong(Sp.get(context),
                900000L,
                "svr_suppress_period", "900000");

        locationTimeout = Sp.getPreferenceAsLong(Sp.get(context),
                2 * 60 * 1000L,
                "svr_location_timeout", "120000");
        this.context = context.getApplicationContext();
    }

    @Override
    public void handleTag(BeaconTag tag) {
        long now = Clock.now();

        // MAX_VALUE makes an unseen MAC always exceed suppressPeriod.
        long lastTimestamp = Long.MAX_VALUE; // result when MAC previously unseen
        if (pendingTags.containsKey(tag.mac)) {
            long lastTagTs = pendingTags.get(tag.mac);
            // result when MAC has been seen before
            lastTimestamp = now - lastTagTs;
        }

        SvrBeaconType beaconType;
        // tag.data must hold at least three bytes. Two byte values select PARKED and INACTIVE, and
        // any other value means ACTIVE.
        switch (tag.data[2]) {
            case -62:
                beaconType = SvrBeaconType.PARKED;
                break;
            case -61:
                beaconType = SvrBeaconType.INACTIVE;
                break;
            default:
                beaconType = SvrBeaconType.ACTIVE;
                break;
        }

        // if this SVR is for a tag we haven't heard of in the last period, start it
        if (lastTimestamp > suppressPeriod) {
            if (lastTimestamp == Long.MAX_VALUE) {
                CLog.i("SvrTagHandler", "New tag " + tag.mac);
            } else if (lastTimestamp > suppressPeriod) {
                CLog.i("SvrTagHandler", "Existing tag " + tag.mac + " but after period " + lastTimestamp + " > " + suppressPeriod);
            }

            // The start time is recorded before startSvr, and it also becomes the SVR's ts, which
            // identifies it in every PendingIntent and work name.
            pendingTags.put(tag.mac, now);
            startSvr(now, tag.mac, beaconType);
        }
    }

    void clear() {
        pendingTags.clear();
    }

    private void startSvr(long ts, String mac, SvrBeaconType beaconType) {
        CLog.v("SvrTagHandler", "startNewSvr ts=" + ts + " mac=" + mac + " beaconType=" + beaconType);
        int beaconInt = SvrBeaconType.getBeaconTypeAsInt(beaconType);
        FilterEngineManager fem = FilterEngineManager.getInstance(context);
        // The beacon JSON carries the timestamp in seconds, while ts stays in milliseconds
        // everywhere else.
        fem.getEngine().pushJSON("beacon", SvrBeaconType.getJson(mac, TimeUnit.MILLISECONDS.toSeconds(ts), beaconType));

        if (PermissionUtils.hasMinimalGpsPermission(context)) {
            FusedLocationProviderClient locClient = LocationServices.getFusedLocationProviderClient(context);
            // Updates arrive every 5 s and expire after locationTimeout, which matches the timeout
            // alarm below.
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setExpirationDuration(locationTimeout)
                    .setInterval(5 * 1000);
            locClient.requestLocationUpdates(
                    locationRequest,
                    buildPendingIntent("com.talvario.svr.action.ACTION_LOCATION", ts, mac, beaconInt)
            );

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pending = buildPendingIntent("com.talvario.svr.action.ACTION_TIMEOUT", ts, mac, beaconInt);

            // reset the timer in case one is already set for this SVR
            am.cancel(pending);
            // On API 19 and later, set() may be deferred, so setExact is used. With the 120000
            // default, the alarm fires at elapsedRealtime plus 120000.
            if (Build.VERSION.SDK_INT >= 19) {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + locationTimeout, pending);
            } else {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + locationTimeout, pending);
            }
        } else {
            CLog.w("SvrTagHandler", "startNewSvr ts=" + ts + " mac=" + mac + " beaconType=" + beaconType + ": no location permission");
            // Without location permission, no updates or alarm are set up, and the upload is
            // queued at once without a location.
            scheduleUpload(ts, mac, null, beaconType);
        }

        // The SVR alert is shown in both branches, after location tracking or the immediate upload
        // has been arranged.
        NotificationDispatcher.getInstance(context).displayNotification(ServiceNotificationType.SVR_ALERT, 0);
    }

    void endSvr(Intent intent) {
        // Expects the extras that buildPendingIntent puts on the intent; the result is undefined
        // if the intent has no extras.
        String mac = intent.getExtras().getString("mac");
        long ts = intent.getExtras().getLong("ts");
        SvrBeaconType beaconType = SvrBeaconType.getBeaconType(intent.getExtras().getInt("beacon"));
        final String action = intent.getAction();

        CLog.v("SvrTagHandler", "endSvr action=" + action + " ts=" + ts + " mac=" + mac + " beaconType=" + beaconType);

        // on a timeout, accept whatever location is available;
        // otherwise, be more picky about location accuracy
        final boolean isTimeout = "com.talvario.svr.action.ACTION_TIMEOUT".equals(action);
        // An early exit that skips the location query. scheduleUpload repeats the check because
        // the callback completes later.
        if (ts == lastEndedTs) {
            CLog.i("SvrTagHandler", "endSvr: dropping duplicate: action=" + action + " ts=" + ts + " mac=" + mac + " beaconType=" + beaconType);
            return;
        }

        if (PermissionUtils.hasMinimalGpsPermission(context)) {
            final FusedLocationProviderClient locClient = LocationServices.getFusedLocationProviderClient(context);
            locClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            if (task.isSuccessful()) {
                                Location loc = task.getResult();
                                if (loc != null) {
                                    CLog.v("SvrTagHandler", "loc " + loc);
                                    // Example: accuracy 30 m with a fix 90 s old passes; accuracy
                                    // 60 m fails. A failing fix on a non-timeout intent uploads
                                    // nothing and waits for later location broadcasts or the
                                    // alarm.
                                    long timeDelta = Math.abs(loc.getTime() - System.currentTimeMillis());
                                    if (isTimeout || (loc.getAccuracy() < 50 && timeDelta < 2 * 60 * 1000)) {
                                        // on timeout, just take whatever we got
                                        scheduleUpload(ts, mac, new com.talvario.sdk.tuple.Location(loc, null), beaconType);
                                    }
                                } else {
                                    CLog.v("SvrTagHandler", "onComplete null location");
                                    // A null location or a failed task uploads only on timeout,
                                    // and the upload then carries no location.
                                    if (isTimeout) {
                                        scheduleUpload(ts, mac, null, beaconType);
                                    }
                                }
                            } else {
                                CLog.v("SvrTagHandler", "onComplete " + task.getException());
                                if (isTimeout) {
                                    scheduleUpload(ts, mac, null, beaconType);
                                }
                            }
                        }
                    });
        } else {
            scheduleUpload(ts, mac, null, beaconType);
        }

    }

    EnqueuedWorkRequest scheduleUpload(long ts, String mac, com.talvario.sdk.tuple.Location loc, SvrBeaconType beaconType) {
        // Compares only ts. It returns null when this ts was already uploaded, which happens when
        // several location callbacks or the alarm finish after the first upload.
        if (ts == lastEndedTs) {
            CLog.i("SvrTagHandler", "endSvr: dropping duplicate: ts=" + ts + " mac=" + mac + " beaconType=" + beaconType);
            return null;
        }
        // Set before the cleanup, so any later intent for this SVR is dropped.
        lastEndedTs = ts;
        int beaconInt = SvrBeaconType.getBeaconTypeAsInt(beaconType);

        // attempt to stop providing location updates
        if (PermissionUtils.hasMinimalGpsPermission(context)) {
            FusedLocationProviderClient locClient = LocationServices.getFusedLocationProviderClient(context);
            // Rebuilt from the same action, mac and ts so the request code matches the one used in
            // startSvr.
            locClient.removeLocationUpdates(buildPendingIntent("com.talvario.svr.action.ACTION_LOCATION", ts, mac, beaconInt));
        }

        // cancel pending timeout alarm
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(buildPendingIntent("com.talvario.svr.action.ACTION_TIMEOUT", ts, mac, beaconInt));

        Data.Builder inputData = new Data.Builder();
        inputData.putString("mac", mac);
        inputData.putLong("ts", ts);
        inputData.putInt("beacon", beaconInt);
        if (loc != null) {
            // Data holds only primitives and strings, so the location is stored as a Gson JSON
            // string.
            inputData.putString("location", GsonHelper.getGson().toJson(loc, new TypeToken<com.talvario.sdk.tuple.Location>() {}.getType()));
        }

        Data input = inputData.build();

        CLog.i("SvrTagHandler", "scheduling ts=" + ts + " mac=" + mac + " loc=" + loc + " beaconType=" + beaconType);
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(SvrUploadWorker.class);
        builder.setInputData(input);
        Constraints.Builder consBuilder = new Constraints.Builder();
        consBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        builder.setConstraints(consBuilder.build());

        // try, retry with exponential backoff: 30 seconds, then 60, then 120, 240, etc
        builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS);

        String uniqueName = uniqueWorkName(mac, ts);
        WorkManager wm = WorkManager.getInstance(context);
        OneTimeWorkRequest workRequest = builder.build();
        // The unique name comes from mac and ts, so enqueuing the same SVR again replaces its
        // still-pending work.
        Operation op = wm.enqueueUniqueWork(uniqueName, ExistingWorkPolicy.REPLACE, workRequest);

        // Returns the work id and the enqueue Operation so callers can track the request.
        return new EnqueuedWorkRequest(workRequest.getId(), op);
    }

    /**
     * Example: mac "M" and timestamp 1000 give "SvrTagHandlersvr-M-1000".
     */
    static String uniqueWorkName(String mac, long timestamp) {
        return "SvrTagHandlersvr-" + mac + "-" + timestamp;
    }

    /**
     * Intents that differ only in extras count as equal, so the request code is derived from mac
     * and ts to give each SVR its own PendingIntent per action. FLAG_CANCEL_CURRENT cancels an
     * earlier one for the same SVR and replaces its extras.
     */
    private PendingIntent buildPendingIntent(String action, long ts, String mac, int beaconType) {
        Intent intent = new Intent(context, SvrReceiver.class)
                .setAction(action)
                .putExtra("mac", mac)
                .putExtra("ts", ts)
                .putExtra("beacon", beaconType);
        // FLAG_MUTABLE lets the system add data to the fired intent, such as the location results
        // from the fused provider.
        return PendingIntent.getBroadcast(context, (mac + "-" + ts).hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
