/*
 * Keeps a passive location listener and an activity-transition registration running for the whole
 * process, and re-checks them whenever permissions, app visibility or charging state change. All
 * decisions run on one worker HandlerThread through PassiveMessageHandler, so its flags and the
 * listener's counters are read and written by that single thread. Local broadcasts (permission
 * changes, app foreground/background) and the system power-connected broadcast are turned back
 * into worker messages. LocationManager and ProcessLifecycleOwner calls are posted to the main
 * thread, while location fixes are delivered on the worker looper. The constructor queues the
 * startup messages in an order the later steps rely on.
 */
package com.talvario.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.util.PermissionUtils;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class PassiveManager {

    /**
     * Period of the foreground permission poll: ON_ENTER_FOREGROUND re-posts itself after this
     * delay, so with 15 s permissions are re-read every 15 s while the app is visible.
     */
    private static long foregroundCheckIntervalMs = TimeUnit.SECONDS.toMillis(15);

    private static final String TAG = "PassiveManager";
    /**
     * Process-wide singleton, created lazily under the class lock in getInstance.
     */
    private static PassiveManager instance;

    private final Context context;
    private final Configuration configuration;

    private final LocalBroadcastManager broadcastManager;

    private final Handler mainHandler;
    /**
     * Owns every piece of mutable state except lifecycleObserver; messages sent here are handled
     * one at a time, in send order, on the worker thread.
     */
    private final PassiveMessageHandler workerHandler;

    /**
     * Shared between the worker messages and the location callbacks; ON_POWER_CONNECTED reads and
     * resets its sampleCount.
     */
    private final LocationSampleListener locationListener = new LocationSampleListener();

    /**
     * Message codes dispatched by PassiveMessageHandler.handleMessage; a code not listed there is
     * ignored.
     */
    private static final int PING_LOCATION = 1000;

    private static final int PING_UAT = 1001;

    private static final int SET_LOCATION_ENABLED = 1002;

    private static final int ON_ENTER_FOREGROUND = 1003;

    private static final int ON_ENTER_BACKGROUND = 1004;

    private static final int ON_POWER_CONNECTED = 1005;

    private static final int ADD_LIFECYCLE_OBSERVER = 1006;

    private static final int REMOVE_LIFECYCLE_OBSERVER = 1007;

    private static final int REGISTER_BROADCAST_RECEIVERS = 1008;

    private static final int UNREGISTER_BROADCAST_RECEIVERS = 1009;

    /**
     * Minimum gap, measured in location fix time, between two per-provider sample summaries in the
     * log (300000 ms).
     */
    private final long summaryIntervalMs = TimeUnit.MINUTES.toMillis(5);

    /**
     * Only the first call builds the instance, always from the application context; later calls
     * ignore the context argument.
     */
    static synchronized PassiveManager getInstance(Context context) {
        if (instance == null) {
            Context c = context.getApplicationContext();
            instance = new PassiveManager(c, LocalBroadcastManager.getInstance(c), AppConfiguration.getConfiguration(c));
        }
        return instance;
    }

    /**
     * Runs on the worker looper; each receiver and observer field is null until registered, so
     * repeated register/add messages do nothing extra.
     */
    class PassiveMessageHandler extends Handler {

        AppLifecycleObserver lifecycleObserver = null;
        BroadcastReceiver lifecycleReceiver = null;

        BroadcastReceiver powerReceiver = null;

        /**
         * These flags mean a request has been issued, not that it succeeded: they are set before,
         * or regardless of, the result of the underlying request.
         */
        boolean userActivityActive = false;
        boolean locationActive = false;

        /**
         * Start as null, so the first permission check reports a change unless the state read is
         * itself null; states are compared with != rather than equals.
         */
        Device.LocationPermissionState lastLocationPermission = null;
        Device.ActivityRecognitionPermissionState lastActivityPermission = null;

        PassiveMessageHandler(Looper looper) {
            super(looper);
        }

        /**
         * Posted to the main thread by ADD_LIFECYCLE_OBSERVER, so lifecycleObserver is only
         * touched there; the null check stops a second observer being added.
         */
        private void addLifecycleObserver() {
            if (lifecycleObserver == null) {
                lifecycleObserver = new AppLifecycleObserver(broadcastManager);
                ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
            }
        }

        private void removeLifecycleObserver() {
            if (lifecycleObserver != null) {
                ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
                lifecycleObserver = null;
            }
        }

        /**
         * Reads the current state, stores it and returns true only when it differs from the stored
         * one, so a second call with no change in between returns false.
         */
        boolean checkLocationPermissionChanged() {
            Device.LocationPermissionState permissionState = PermissionUtils.getGpsPermissionState(context);
            if (permissionState != lastLocationPermission) {
                CLog.i(TAG, "locationPermissionState " + lastLocationPermission + "->" + permissionState);
                lastLocationPermission = permissionState;
                return true;
            }
            return false;
        }

        /**
         * Same contract as checkLocationPermissionChanged, for the activity recognition
         * permission.
         */
        boolean checkActivityPermissionChanged() {
            Device.ActivityRecognitionPermissionState permissionState = PermissionUtils.getActivityRecognitionPermissionState(context);
            if (permissionState != lastActivityPermission) {
                CLog.i(TAG, "activityRecognitionPermissionState " + lastActivityPermission + "->" + permissionState);
                lastActivityPermission = permissionState;
                return true;
            }
            return false;
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes not handled below fall through the switch and are dropped silently.
            switch (msg.what) {
                case REGISTER_BROADCAST_RECEIVERS: {
                    // The lifecycle receiver listens on the local broadcast manager and maps each
                    // of its four actions to one worker message; the permission actions are also
                    // what ON_ENTER_FOREGROUND sends when it sees a change.
                    if (lifecycleReceiver == null) {
                        lifecycleReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                switch (intent.getAction()) {
                                    case "com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED":
                                        CLog.v(TAG, "Received ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                                        workerHandler.sendEmptyMessage(PING_UAT);
                                        break;
                                    case "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED":
                                        CLog.v(TAG, "Received ACTION_LOCATION_PERMISSION_CHANGED");
                                        workerHandler.sendEmptyMessage(PING_LOCATION);
                                        break;
                                    case "com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND":
                                        CLog.v(TAG, "Received ACTION_APP_LIFECYCLE_FOREGROUND");
                                        workerHandler.sendEmptyMessage(ON_ENTER_FOREGROUND);
                                        break;
                                    case "com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND":
                                        CLog.v(TAG, "Received ACTION_APP_LIFECYCLE_BACKGROUND");
                                        workerHandler.sendEmptyMessage(ON_ENTER_BACKGROUND);
                                        break;
                                }
                            }
                        };
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                        intentFilter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
                        intentFilter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND");
                        intentFilter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND");
                        broadcastManager.registerReceiver(lifecycleReceiver, intentFilter);
                    }

                    // Power-connected is a system broadcast, so this receiver is registered on the
                    // application context instead of the local broadcast manager.
                    if (powerReceiver == null) {
                        powerReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // A switch on a null String throws NullPointerException, so
                                // intents without an action are skipped first.
                                if (intent.getAction() == null) {
                                    return;
                                }
                                switch (intent.getAction()) {
                                    case Intent.ACTION_POWER_CONNECTED:
                                        CLog.v(TAG, "Received ACTION_POWER_CONNECTED");
                                        workerHandler.sendEmptyMessage(ON_POWER_CONNECTED);
                                        break;
                                }
                            }
                        };
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
                        context.registerReceiver(powerReceiver, intentFilter);
                    }
                    break;
                }
                // Nulling each field after unregistering lets a later REGISTER_BROADCAST_RECEIVERS
                // create fresh receivers.
                case UNREGISTER_BROADCAST_RECEIVERS: {
                    if (lifecycleReceiver != null) {
                        broadcastManager.unregisterReceiver(lifecycleReceiver);
                        lifecycleReceiver = null;
                    }
                    if (powerReceiver != null) {
                        context.unregisterReceiver(powerReceiver);
                        powerReceiver = null;
                    }
                    break;
                }
                // The permission check refreshes the stored state and its return value is ignored;
                // location is requested only when both GPS and network-location permission are
                // present.
                case PING_LOCATION:
                    CLog.v(TAG, "PING_LOCATION");
                    checkLocationPermissionChanged();
                    if (PermissionUtils.hasMinimalGpsPermission(context) && PermissionUtils.hasMinimalNetLocPermission(context)) {
                        if (!locationActive) {
                            // The request is posted to the main thread, but fixes are delivered on
                            // the worker looper; the passive provider with 1000 ms and 0 m only
                            // receives fixes that other requests produce.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 0, locationListener, workerHandler.getLooper());
                                        CLog.i(TAG, "Location requested");
                                    } catch (Exception ex) {
                                        CLog.e(TAG, "Failed to request location", ex);
                                    }
                                }
                            });

                            // Set at once, before the posted request runs, so a second ping queued
                            // meanwhile does not post a duplicate request; it stays true even if
                            // the request throws.
                            locationActive = true;
                        } else {
                            CLog.v(TAG, "Location request already active");
                        }
                    } else {
                        if (locationActive) {
                            CLog.w(TAG, "Location request became inactive due to permissions change");
                        } else {
                            CLog.v(TAG, "Location request not active due to lack of permissions");
                        }
                        // Losing permission only clears the flag without removing updates, so the
                        // next ping that finds permission posts a new request.
                        locationActive = false;
                    }
                    break;
                // arg1 == 1 enables; any other value disables.
                case SET_LOCATION_ENABLED:
                    CLog.v(TAG, "setLocationEnabled " + msg.arg1);
                    boolean enabled = (msg.arg1 == 1);
                    if (enabled) {
                        // Enabling goes through PING_LOCATION so the permission check and the
                        // locationActive guard still apply.
                        sendEmptyMessage(PING_LOCATION);
                    } else {
                        if (locationActive) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                        locationManager.removeUpdates(locationListener);
                                    } catch (Exception ex) {
                                        CLog.e(TAG, "Failed to remove location requests", ex);
                                    }
                                }
                            });
                            CLog.i(TAG, "Location requests removed");
                        }
                        // Cleared even when no request was active, so the next PING_LOCATION
                        // always posts a request if permitted.
                        locationActive = false;
                    }
                    break;
                // Same pattern as PING_LOCATION; requestActivityTransitions can block this worker
                // thread for up to 10 s while it waits for the result.
                case PING_UAT:
                    CLog.v(TAG, "PING_UAT");
                    checkActivityPermissionChanged();
                    if (PermissionUtils.hasUserActivityPermissions(context)) {
                        if (!userActivityActive) {
                            requestActivityTransitions();
                            userActivityActive = true;
                        } else {
                            CLog.v(TAG, "UAT request already active");
                        }
                    } else {
                        if (userActivityActive) {
                            CLog.w(TAG, "UAT request became inactive due to permissions change");
                        } else {
                            CLog.v(TAG, "UAT request not active due to lack of permissions");
                        }
                        userActivityActive = false;
                    }
                    break;
                case ON_ENTER_FOREGROUND:
                    CLog.v(TAG, "onEnterForeground");

                    // Removing both pending codes before re-posting keeps at most one foreground
                    // poll queued, however many foreground broadcasts arrive.
                    removeMessages(ON_ENTER_FOREGROUND);
                    removeMessages(ON_ENTER_BACKGROUND);

                    // A detected change is re-broadcast locally; the lifecycle receiver turns it
                    // into PING_LOCATION or PING_UAT, so a permission granted in settings starts
                    // the request on return to the app.
                    if (checkLocationPermissionChanged()) {
                        CLog.i(TAG, "broadcasting ACTION_LOCATION_PERMISSION_CHANGED");
                        broadcastManager.sendBroadcast(new Intent("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED"));
                    }
                    if (checkActivityPermissionChanged()) {
                        CLog.i(TAG, "broadcasting ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                        broadcastManager.sendBroadcast(new Intent("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED"));
                    }

                    sendEmptyMessageDelayed(ON_ENTER_FOREGROUND, foregroundCheckIntervalMs);
                    break;
                case ON_ENTER_BACKGROUND:
                    // Stops the self-repeating foreground poll; a foreground message still queued
                    // but not yet handled is also dropped.
                    CLog.v(TAG, "onEnterBackground");
                    removeMessages(ON_ENTER_BACKGROUND);
                    removeMessages(ON_ENTER_FOREGROUND);
                    break;
                case ON_POWER_CONNECTED:
                    CLog.v(TAG, "onPowerConnected");
                    // A count of 0 means no accepted fix since the previous power-connected event
                    // or since start, e.g. two charger plug-ins with no fix in between restart the
                    // listener.
                    if (locationListener.sampleCount == 0) {
                        CLog.w(TAG, "No locations received since last power connected event. Restarting passive location listener.");
                        Message disable = Message.obtain();
                        disable.what = SET_LOCATION_ENABLED;
                        disable.arg1 = 0;
                        // The disable message is queued now and the ping 5000 ms later, so
                        // removeUpdates is posted before the new request.
                        sendMessage(disable);
                        sendEmptyMessageDelayed(PING_LOCATION, 5000);
                    }
                    // Reset on every power event, so each check covers only the time since the
                    // previous plug-in.
                    locationListener.sampleCount = 0;
                    break;
                case ADD_LIFECYCLE_OBSERVER:
                    CLog.v(TAG, "addLifecycleObserver");
                    // ProcessLifecycleOwner's lifecycle must be changed on the main thread, so
                    // adding and removing the observer are posted there.
                    mainHandler.post(PassiveMessageHandler.this::addLifecycleObserver);
                    break;
                case REMOVE_LIFECYCLE_OBSERVER:
                    CLog.v(TAG, "removeLifecycleObserver");
                    mainHandler.post(PassiveMessageHandler.this::removeLifecycleObserver);
                    break;
            }
        }
    }

    /**
     * Its callbacks run on the worker looper because that looper is passed to
     * requestLocationUpdates.
     */
    class LocationSampleListener implements LocationListener {

        /**
         * Accepted fixes per provider since the last logged summary; cleared each time a summary
         * is written.
         */
        private final Map<String, Integer> nSamplesPerProviderInWindow = new HashMap<>();

        /**
         * Holds the fix time of the last logged summary; starting at 0 makes the first fix with a
         * real epoch time trigger a summary.
         */
        private long nextSummaryPointMs = 0;

        // the number of samples received since the last power connected check
        int sampleCount = 0;

        /**
         * Null means no provider callback yet; transitions are logged only when the value actually
         * changes.
         */
        public Boolean providerEnabled = null;

        /**
         * -1 matches no provider status, so the first status report is always recorded.
         */
        private int lastStatus = -1;

        /**
         * Filters, counts and rebroadcasts each passive fix; it runs on the worker thread, the
         * same thread that resets sampleCount.
         */
        public void onLocationChanged(Location location) {

            // check for bogus points
            if (location.getLatitude() == 0 && location.getLongitude() == 0) {
                // A fix at exactly 0,0 is returned early, so it is neither counted nor broadcast.
                CLog.i(TAG, "Dropping questionable location sample " + location);
                return;
            }

            String provider = location.getProvider();
            CLog.v(TAG, "onLocationChanged " + provider + " " + location);

            sampleCount++;

            // The current fix is counted before the summary check, so it is included in the
            // summary it triggers.
            int n = 0;
            if (nSamplesPerProviderInWindow.containsKey(provider)) {
                n = nSamplesPerProviderInWindow.get(provider);
            }
            n++;
            nSamplesPerProviderInWindow.put(provider, n);

            // log a per-provider sample summary at most once per summary interval
            long tms = location.getTime();
            // With 300000 ms: a summary logged at fix time T leaves the next one waiting for the
            // first fix later than T + 300000; the check uses fix time, not the device clock.
            if (tms - nextSummaryPointMs > summaryIntervalMs) {

                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, Integer> e : nSamplesPerProviderInWindow.entrySet()) {
                    sb.append("[").append(e.getKey()).append("->").append(e.getValue()).append("]");
                }
                CLog.i(TAG, sb.toString());

                nextSummaryPointMs = tms;
                nSamplesPerProviderInWindow.clear();
            }

            // Every accepted fix is rebroadcast locally with the Location under the "location"
            // extra.
            Intent locationIntent = new Intent("com.talvario.action.ACTION_LOCATION_RECEIVED");
            locationIntent.putExtra("location", location);
            broadcastManager.sendBroadcast(locationIntent);
        }

        /**
         * Logs only a change to disabled; the provider name is not used.
         */
        public void onProviderDisabled(String provider) {
            if (providerEnabled == null || providerEnabled) {
                CLog.i(TAG, "onProviderDisabled");
                providerEnabled = false;
            }
        }

        public void onProviderEnabled(String provider) {
            if (providerEnabled == null || !providerEnabled) {
                CLog.i(TAG, "onProviderEnabled");
                providerEnabled = true;
            }
        }

        /**
         * Any new status value is stored, but only the three known LocationProvider values are
         * logged.
         */
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (status != lastStatus) {
                lastStatus = status;
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    CLog.w(TAG, "OUT_OF_SERVICE");
                } else if (status == LocationProvider.AVAILABLE) {
                    CLog.i(TAG, "AVAILABLE");
                } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                    CLog.w(TAG, "TEMPORARILY_UNAVAILABLE");
                }
            }
        }

    }

    /**
     * Static so it holds only the broadcast manager; the ProcessLifecycleOwner ON_START and
     * ON_STOP events become local broadcasts that the worker's lifecycle receiver maps to
     * ON_ENTER_FOREGROUND and ON_ENTER_BACKGROUND.
     */
    private static class AppLifecycleObserver implements LifecycleObserver {

        private final LocalBroadcastManager broadcastManager;

        AppLifecycleObserver(LocalBroadcastManager broadcastManager) {
            this.broadcastManager = broadcastManager;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onEnterBackground() {
            broadcastManager.sendBroadcast(new Intent("com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND"));
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onEnterForeground() {
            broadcastManager.sendBroadcast(new Intent("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND"));
        }

    }

    /**
     * Permission is checked again because this runs later than the caller's check; request code 0
     * with FLAG_UPDATE_CURRENT reuses one PendingIntent to BgTripReceiver across calls, and
     * FLAG_MUTABLE lets activity recognition add its result to the intent.
     */
    private void requestActivityTransitions() {
        if (!PermissionUtils.hasUserActivityPermissions(context)) {
            CLog.v(TAG, "createUserActivityTransitions: no permission");
            return;
        }
        Intent receiverIntent = new Intent(context, BgTripReceiver.class);
        receiverIntent.setAction("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY_TRANSITION");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, flags);
        // Released by the completion listener so the worker thread waits for the request to
        // succeed or fail before handling further messages.
        final CountDownLatch mLatch = new CountDownLatch(1);

        ActivityRecognition.getClient(context).requestActivityTransitionUpdates(
                new ActivityTransitionRequest(buildActivityTransitionList()), pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    CLog.i(TAG, "createUserActivityTransitions OK");
                } else {
                    CLog.w(TAG, "createUserActivityTransitions failed");
                }
                mLatch.countDown();
            }
        });
        CLog.i(TAG, "createUserActivityTransitions: requested");
        try {
            // The await result is ignored, so after 10 s without completion the method returns as
            // if it had finished, and the caller still marks the request active.
            mLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            CLog.e(TAG, "createUserActivityTransitions", ex);
        }

    }

    /**
     * Vehicle enter and exit are always requested; bicycle enter and exit are added only when
     * bicycle trips are configured, giving 2 or 4 transitions.
     */
    private List<ActivityTransition> buildActivityTransitionList() {
        List<ActivityTransition> activityTransitions = new ArrayList<>();
        activityTransitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
        activityTransitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        if (configuration.isRecordBicycleTrips()) {
            activityTransitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.ON_BICYCLE)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
            activityTransitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.ON_BICYCLE)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        }
        return activityTransitions;
    }

    PassiveManager(Context context, LocalBroadcastManager broadcastManager, Configuration configuration) {
        this.context = context;
        this.broadcastManager = broadcastManager;
        this.configuration = configuration;

        // mainHandler runs LocationManager and lifecycle calls; the worker thread named TAG runs
        // all message handling.
        this.mainHandler = new Handler(Looper.getMainLooper());
        HandlerThread workerThread = new HandlerThread(TAG);
        workerThread.start();
        this.workerHandler = new PassiveMessageHandler(workerThread.getLooper());

        // Receivers are registered first: adding the lifecycle observer replays the current
        // lifecycle state, which can send the foreground broadcast at once, and the receiver must
        // exist to turn it into ON_ENTER_FOREGROUND.
        workerHandler.sendEmptyMessage(REGISTER_BROADCAST_RECEIVERS);

        workerHandler.sendEmptyMessage(ADD_LIFECYCLE_OBSERVER);

        // The initial pings start location and activity transition requests if permissions are
        // already granted; later permission broadcasts repeat them.
        workerHandler.sendEmptyMessage(PING_LOCATION);

        workerHandler.sendEmptyMessage(PING_UAT);
    }

}
