/*
 * Decides in the background whether the phone has started a drive. It combines geofence
 * transitions, activity-recognition updates and transitions, network and passive GPS fixes, WiFi,
 * Bluetooth car connections and car-dock events. enqueueEvent wraps each incoming Intent in a
 * TripEvent, which snapshots configuration, auth state and a SharedPreferences editor, and queues
 * it on a HandlerThread. process then gates the event on feature flags, login, manual-only mode,
 * geofence errors and netloc availability, and picks a location before calling dispatchEvent.
 * dispatchEvent keeps the parked and user geofences and the request rates current, then evaluates
 * drive-start signals and may call launchMainService to broadcast a trip-start intent carrying a
 * belief value. Each Play services call is awaited for up to 10 seconds with a CountDownLatch, and
 * the editor is applied once per event.
 */
package com.talvario.sdk;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.talvario.sdk.internal.types.LatLngFence;
import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlySuppressReason;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.tuple.UserActivity;
import com.talvario.sdk.tuple.UserActivityTransition;
import com.talvario.sdk.tuple.UserActivityTransitionType;
import com.talvario.sdk.types.BtAutoEvent;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A single instance per process comes from getInstance. Its mutable fields carry detector state
 * from one event to the next. They are written on the handler thread and inside Play services
 * completion listeners, which that thread waits on through latches.
 */
class BgTripDetector {
    /**
     * Wraps a geofencing intent. An intent carrying the IS_TEST_GEOFENCE extra has no underlying
     * GeofencingEvent and is shaped as one parked-fence exit with no error. Every accessor below
     * falls back to that shape when event is null.
     */
    class GeofenceEvent {
        private final GeofencingEvent event;
        private final boolean parkedFence;
        private final int fenceCount;

        GeofenceEvent(Intent intent) {
            if (intent.hasExtra("com.talvario.bgtripdetector.extra.IS_TEST_GEOFENCE")) {
                event = null;
                parkedFence = true;
                fenceCount = 1;
            } else {
                // When no GeofencingEvent can be built from the intent, the null branch below
                // leaves the event with no fences, so checkGeofenceSuccess rejects it.
                event = GeofencingEvent.fromIntent(intent);
                if (event != null) {
                    List<Geofence> fences = event.getTriggeringGeofences();
                    boolean isParked = false;
                    if (fences != null) {
                        // The loop does not break, but it only ever sets the flag to true. Any
                        // triggering fence with the PARKED_FENCE request id therefore marks the
                        // whole event as a parked-fence event.
                        for (Geofence f : fences) {
                            if (PARKED_FENCE.equals(f.getRequestId())) {
                                isParked = true;
                            }
                        }
                    }
                    parkedFence = isParked;
                    // A fence count of zero is treated by checkGeofenceSuccess as a failure even
                    // when hasError() is false.
                    fenceCount = fences != null ? fences.size() : 0;
                } else {
                    parkedFence = false;
                    fenceCount = 0;
                }
            }
        }

        /**
         * Returns the request ids in trigger order, which actionName uses to build names such as
         * geo_exit_parked. For a test event it returns just PARKED_FENCE, matching the parkedFence
         * flag set in the constructor.
         */
        List<String> getTriggeringFenceIds() {
            List<String> ret = new ArrayList<>();
            if (event != null) {
                for (Geofence fence : event.getTriggeringGeofences()) {
                    ret.add(fence.getRequestId());
                }
            } else {
                ret.add(PARKED_FENCE);
            }
            return ret;
        }

        boolean hasError() {
            if (event != null) {
                return event.hasError();
            } else {
                return false;
            }
        }

        boolean isParkedFence() {
            return parkedFence;
        }

        int getErrorCode() {
            if (event != null) {
                return event.getErrorCode();
            } else {
                return 0;
            }
        }

        int getGeofenceTransition() {
            if (event != null) {
                return event.getGeofenceTransition();
            } else {
                // A test event reports an exit, so flipParkedGeofence re-arms the parked fence for
                // an enter transition.
                return Geofence.GEOFENCE_TRANSITION_EXIT;
            }
        }
    }

    /**
     * Snapshot of one incoming intent, taken on the caller's thread when it is queued. The handler
     * therefore works with the time, detector mode, login and config values as they were at
     * receipt, not at processing. The location is the only field that changes afterwards. Its
     * accessors are synchronized because the getLastLocation listener in process sets it from
     * another thread.
     */
    class TripEvent {
        final String tag;
        final Intent intent;
        final SequencedCommand callback;
        final boolean alreadyRunning;
        final int action;
        final long timestampMs;
        final long elapsedRealtimeMs;
        final boolean reducedWakeup;
        final boolean manualOnly;
        final GeofenceEvent geofenceEvent;
        final boolean authenticated;
        final boolean svrEnabled;
        final SharedPreferences.Editor editor;
        final boolean bootstrap;
        final boolean restart;
        private Location location = null;

        TripEvent(final Intent intent, SequencedCommand origin) {
            DriveDetectorType detector = env.getConfiguration().getActiveDriveDetector();
            // The per-sequence tag lets all log lines of one event be matched, including those
            // from async listeners.
            this.tag = "BgTripDetector-" + origin.sequence;
            this.intent = intent;
            this.callback = origin;
            this.alreadyRunning = CmtService.isRunning();
            this.action = actionFromIntent(intent);
            // timestampMs is wall-clock time from Clock and drives every throttle in this class,
            // such as the 2-minute geoexit window and the 5-minute activity-request throttle.
            // elapsedRealtimeMs is only stored as the receipt time in preferences.
            this.timestampMs = Clock.now();
            this.elapsedRealtimeMs = SystemClock.elapsedRealtime();
            // In reduced-wakeup mode, launchMainService promotes belief 0 to 1 and skips every
            // launch except BT_AUTO. dispatchEvent also pings the BT scanner.
            this.reducedWakeup =
                    detector == DriveDetectorType.TAG ||
                            detector == DriveDetectorType.EXTERNAL_WITH_TAG;
            // In manual-only mode, process drops the event after optional cleanup, so no automatic
            // start is attempted.
            this.manualOnly = detector == DriveDetectorType.EXTERNAL_ONLY;
            // The geofence wrapper exists only for geofence actions. Later code tests it for null
            // to tell geofence events apart.
            this.geofenceEvent = (action == ACTION_GEOFENCE) ? new GeofenceEvent(intent) : null;
            this.authenticated = env.getUserManager().isAuthenticated();
            this.svrEnabled = env.getConfiguration().isSvrEnabled();
            // All preference writes for this event go into this editor, and TripHandler applies it
            // once after process returns. Values read back through env.getSp() during the same
            // event still show the state from before this event's edits.
            this.editor = env.getSp().edit();
            // bootstrapPending starts true, so the first event queued after the process starts is
            // treated as a bootstrap whatever its action. The flag is then cleared. The lock stops
            // two events queued at the same time from both claiming it.
            synchronized (BgTripDetector.this) {
                this.bootstrap = (action == ACTION_BOOTSTRAP ||
                        BgTripDetector.this.bootstrapPending);
                BgTripDetector.this.bootstrapPending = false;
                this.restart = (action == ACTION_RESTART);
            }
        }

        synchronized Location getLocation() {
            return location;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || TripEvent.class != o.getClass()) return false;

            TripEvent trip = (TripEvent) o;

            if (intent == null && trip.intent == null) {
                return true;
            } else if (intent != null && trip.intent != null) {
                if (intent.getAction() != null) {
                    return intent.getAction().equals(trip.intent.getAction());
                } else if (trip.intent.getAction() != null) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return (intent != null ? intent.hashCode() : 0);
        }

        @Override
        public String toString() {
            if (intent == null) {
                return "no_intent (" + action + ")";
            } else if (intent.getAction() == null) {
                return "no_action (" + action + ")";
            } else {
                return intent.getAction() + " (" + action + ")";
            }
        }

        synchronized void setLocation(Location loc) {
            this.location = loc;
        }
    }

    /**
     * Runs one TripEvent per message on the detector's HandlerThread. Events are therefore
     * processed strictly one after another, and blocking latch waits inside process never overlap.
     */
    private class TripHandler extends Handler {
        TripHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            TripEvent event = (TripEvent) msg.obj;
            // The order matters. The pending edits are applied only after processing finishes, and
            // the caller's callback runs last, so whoever waits on it sees the event's preference
            // changes in memory.
            process(event);
            event.editor.apply();
            event.callback.execute();
        }
    }

    private final CoreEnv env;
    private final Context context;
    private final FeatureFlags driveSettings;
    private final ConnectionManager connections;
    /**
     * Holds the belief logic. Its detectDriveStart, detectDriveStartOnGeoexit and addSpeedSample
     * results decide whether launchMainService is called and with which belief.
     */
    private final PhoneOnlyStartDetector beliefs;
    private final AnomalyChecker anomalies;
    private final StillnessDetector stillness;
    private final BtScanBootstraper btScanner;
    private final InterruptedTripManager burstScheduler;
    private final NotificationDispatcher notifier;
    private final IntentHandler tripStartBroadcaster;
    private final Syncher syncher;

    private static BgTripDetector instance = null;
    /**
     * Holds only the most recent ENTER transition. setLastTransition stores null for any other
     * type, which is what isEnterTransitionActive relies on.
     */
    private UserActivityTransition lastTransition = null;
    /**
     * Used both as the radius of every registered geofence circle and as the inside/outside
     * threshold in updateUserGeofence and recreateParkedGeofence.
     */
    private static float fenceRadiusMeters = 125f;

    private TripHandler handler;
    private Location lastLocation; // location at the last WiFi event
    private boolean bootstrapPending = true;
    private long lastBurstStartTs = 0; // epoch when [re]starting burst. 0 if no burst.
    private long gpsBurstEndTs = 0;  // epoch when current GPS burst ends
    /**
     * Reset to false before each geofence add and set to true only in the success listener. If the
     * 10-second wait times out, the add is counted as failed.
     */
    private boolean geofenceAdded = false;
    /**
     * checkPreconditions blocks geofence work only on an explicit false, so the unknown state
     * still lets fences be created.
     */
    private Boolean geofencingEnabled = null; // null means unknown
    /**
     * In-memory copy of the persisted PARKED_FENCE. Several paths reload it from preferences, and
     * it is cleared when the user is not logged in.
     */
    private LatLngFence parkedFence = null;

    /**
     * Activity-recognition interval currently registered. -1 means removed or not permitted, 0
     * means a request or removal failed, and a positive value is the requested milliseconds. Any
     * value that differs from the desired interval makes updateUserActivityRequests call Play
     * services again.
     */
    private long userActivityIntervalMs = 0;
    /**
     * Wall-clock time of the last interval change. It drives the 5-minute throttle on non-driving
     * updates.
     */
    private long userActivityRequestTs = 0;
    private long lastNetLocFixTs = 0; // 0 means no update is scheduled/active
    /**
     * Time of the last netloc request or removal. It is only used to compute the seconds shown
     * when netloc is reported unavailable.
     */
    private long netLocRequestTs = 0;
    /**
     * Compared with each new activity result so that repeated results are neither recorded nor
     * evaluated twice.
     */
    private UserActivity lastUserActivity = null;
    /**
     * Time of the last accepted geofence exit. It limits exit handling to once per 2 minutes and
     * defines the recent-geoexit window checked for user-activity events.
     */
    private long lastGeoExitTs = 0;
    /**
     * Makes sure the background-restricted notification is shown once while restricted and
     * cancelled once when that ends.
     */
    private boolean backgroundRestrictedNotified = false;
    private Map<String, String> lastStates = new HashMap<>(); // for logOnce

    private static final String TAG = "BgTripDetector";

    /**
     * Serves both as the Play services geofence request id and as the SharedPreferences key under
     * which the fence is saved, so createGeofence can store a fence under fence.name.
     */
    private static final String PARKED_FENCE = "PARKED_FENCE";
    private static final String USER_FENCE = "USER_FENCE";

    private static final String INTENT_ACTION_GEOFENCE =
            "com.talvario.bgtripdetector.action.ACTION_GEOFENCE";
    private static final String INTENT_ACTION_WIFI =
            "com.talvario.bgtripdetector.action.ACTION_WIFI";
    private static final String INTENT_ACTION_USER_ACTIVITY =
            "com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY";
    private static final String INTENT_ACTION_USER_ACTIVITY_TRANSITION =
            "com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY_TRANSITION";
    private static final String INTENT_ACTION_NETLOC =
            "com.talvario.bgtripdetector.action.ACTION_NETLOC";
    private static final String INTENT_ACTION_BT_AUTO =
            "com.talvario.action.ACTION_BT_AUTO";
    private static final String ACTION_LOCATION_RECEIVED =
            "com.talvario.action.ACTION_LOCATION_RECEIVED";
    private static final String ACTION_LOCATION_PERMISSION_CHANGED =
            "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED";
    private static final String ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED =
            "com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED";
    private static final String ACTION_START_STOP_CHANGE =
            "com.talvario.action.START_STOP_CHANGE";
    private static final String ACTION_TRIP_START_DETECTED =
            "com.talvario.action.ACTION_TRIP_START_DETECTED";

    private static final String EXTRA_TRIP_START_DETECTED_BELIEF =
            "com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF";
    private static final String EXTRA_TRIP_START_DETECTED_START_REASON =
            "com.talvario.EXTRA_TRIP_START_DETECTED_START_REASON";
    private static final String EXTRA_START_STOP_CHANGE =
            "com.talvario.extra.START_STOP_CHANGE";
    private static final String EXTRA_ACTIVITY_TRANSITION_RESULT =
            "com.talvario.sdk.EXTRA_ACTIVITY_TRANSITION_RESULT";
    private static final String EXTRA_LOCATION = "location";

    /**
     * Both received-millis keys hold elapsedRealtime values and are reset to 0 on restart.
     */
    private static final String SP_BG_TRIP_UA_RECEIVED_MILLIS = "BG_TRIP_UA_RECEIVED_MILLIS";
    private static final String SP_BG_TRIP_LOCATION_RECEIVED_MILLIS = "BG_TRIP_LOCATION_RECEIVED_MILLIS";
    /**
     * Holds the last logged non-start reasons string so that checkDriveStart only warns when the
     * reasons change.
     */
    private static final String SP_BG_TRIP_FAIL_START_CHECKS = "BG_TRIP_DETECTOR_FAIL_START_CHECKS_KEY";

    /**
     * These codes are also used as Message.what, which is how enqueueEvent finds a pending message
     * of the same kind. ACTION_BOOTSTRAP is also the fallback for intents with no action or an
     * unknown one.
     */
    private static final int ACTION_BOOTSTRAP = 1000;
    private static final int ACTION_RESTART = 1001;
    private static final int ACTION_GEOFENCE = 1003;
    private static final int ACTION_USER_ACTIVITY = 1004;
    private static final int ACTION_USER_ACTIVITY_TRANSITION = 1005;
    private static final int ACTION_EXTERNAL_LOCATION = 1006;
    private static final int ACTION_NETLOC = 1007;
    private static final int ACTION_ACTIVITY = 1008;
    private static final int ACTION_WIFI = 1009;
    private static final int ACTION_BT_AUTO = 1010;
    private static final int ACTION_DOCK_AUTO = 1011;

    /**
     * Keeps the collaborators and registers a local broadcast receiver for location-received and
     * permission-change broadcasts. The two permission actions have no case in actionFromIntent,
     * so they arrive as ACTION_BOOTSTRAP and re-run the bootstrap setup.
     */
    BgTripDetector(CoreEnv env,
                   FeatureFlags featuresEnabled,
                   ConnectionManager connections,
                   PhoneOnlyStartDetector beliefs,
                   AnomalyChecker anomalies,
                   StillnessDetector stillness,
                   BtScanBootstraper btScanner,
                   InterruptedTripManager burstScheduler,
                   NotificationDispatcher notifier,
                   IntentHandler tripStartBroadcaster,
                   Syncher syncher) {
        this.env = env;
        this.context = env.getContext();
        this.driveSettings = featuresEnabled;
        this.connections = connections;
        this.beliefs = beliefs;
        this.anomalies = anomalies;
        this.stillness = stillness;
        this.btScanner = btScanner;
        this.burstScheduler = burstScheduler;
        this.notifier = notifier;
        this.tripStartBroadcaster = tripStartBroadcaster;
        this.syncher = syncher;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LOCATION_RECEIVED);
        filter.addAction(ACTION_LOCATION_PERMISSION_CHANGED);
        filter.addAction(ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED);
        BroadcastReceiver bgLocationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The flag is read through FeatureFlags.getInstance at receive time, so broadcasts
                // are dropped while the feature is off even though the receiver stays registered.
                if (!FeatureFlags.getInstance(BgTripDetector.this.context).isEnabled()) {
                    CLog.v(TAG, "onReceive: dropping " + intent.getAction());
                    return;
                }

                CLog.v(TAG, "Received " + intent.getAction());
                // This callback only logs completion. It is run either by TripHandler after
                // processing or by enqueueEvent when the event is dropped as a duplicate.
                SequencedCommand callback = new SequencedCommand() {
                    @Override
                    public void execute() {
                        CLog.d(TAG, "finished id=" + sequence);
                    }
                };
                enqueueEvent(intent, callback);
            }
        };
        env.getLocalBroadcastManager().registerReceiver(bgLocationReceiver, filter);
    }

    // helper methods

    private boolean hasParkedFence(TripEvent trip) {
        LatLngFence fence = Sp.load(PARKED_FENCE, LatLngFence.class, trip.tag);
        return fence != null && fence.isCreated();
    }

    /**
     * Returns the Location parcel under the location extra, whatever the action, as long as
     * passive location is enabled. process checks this first, so such a location takes priority
     * over every other source. Any exception, such as an extra of another type, is logged and
     * treated as no location.
     */
    private android.location.Location extractPassiveLocation(TripEvent trip) {
        if (!driveSettings.isPassiveLocationEnabled()) {
            return null;
        }
        try {
            Bundle b = trip.intent.getExtras();
            if (b != null && b.containsKey(EXTRA_LOCATION)) {
                android.location.Location loc = (android.location.Location) b.get(EXTRA_LOCATION);
                if (loc != null) {
                    CLog.v(TAG, "extractPassiveLocation loc=" + loc);
                    return loc;
                }
                CLog.v(TAG, "extractPassiveLocation: null location");
            } else {
                CLog.v(TAG, "extractPassiveLocation: action_location, but no contents");
            }
        } catch (Exception e) {
            CLog.e(TAG, "extractPassiveLocation", e);
        }
        return null;
    }

    /**
     * Re-registers the parked fence so it fires on the opposite transition. An exit re-arms it for
     * an enter when the user comes back, and an enter re-arms it for the next exit. It acts only
     * on events whose triggering fences include the parked one.
     */
    private void flipParkedGeofence(TripEvent trip) {
        if (trip.geofenceEvent == null) {
            return;
        }
        try {
            if (!trip.geofenceEvent.isParkedFence()) {
                return;
            }
            int actualTransition = trip.geofenceEvent.getGeofenceTransition();
            // notify us on the opposite transition
            int transition = (actualTransition == Geofence.GEOFENCE_TRANSITION_ENTER) ?
                    Geofence.GEOFENCE_TRANSITION_EXIT :
                    Geofence.GEOFENCE_TRANSITION_ENTER;
            DebugUtils.toast(context, trip.tag, "parked geofence " +
                            ((actualTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
                                    ? "enter"
                                    : "exit"),
                    true);
            // The fence is reloaded from committed preferences, overwriting the in-memory copy.
            // The re-add below also marks it created again.
            parkedFence = Sp.load(PARKED_FENCE, LatLngFence.class, trip.tag);
            if (parkedFence == null) {
                return;
            }
            createGeofence(trip, parkedFence, transition, "FLIP");
        } catch (Exception e) {
            CLog.e(trip.tag, "flipParkedGeofence", e);
        }
    }

    /**
     * Returns the distance in metres between the location saved at the last WiFi event and the
     * current one. It returns -1 when either location is missing or when a BSSID is present again,
     * meaning WiFi reconnected. The result feeds detectDriveStartOnGeoexit.
     */
    private float getWifiLossDistance(TripEvent trip) {
        if (lastLocation == null) {
            CLog.di(trip.tag, "getDistanceFromWiFiLoss", "no prior location");
            return -1f;
        } else if (ConnectionManager.get(context).getWiFiBssid() != null) {
            CLog.di(trip.tag, "getDistanceFromWiFiLoss", "reconnected to WiFi");
            return -1f;
        }
        Location currentLocation = trip.getLocation();
        if (currentLocation == null) {
            CLog.di(trip.tag, "getDistanceFromWiFiLoss", "no current location");
            return -1f;
        } else {
            float distance = lastLocation.distanceTo(currentLocation);
            CLog.di(trip.tag, "getDistanceFromWiFiLoss", "distance=" + distance);
            return distance;
        }
    }

    /**
     * Builds the short name used in logs and passed as the reason to clearPhantomState. Geofence
     * events fall to the default branch and become, for example, geo_exit_parked for a
     * parked-fence exit. Unknown fence ids are appended as they are, and any parse error yields
     * plain geo.
     */
    private String actionName(TripEvent trip) {
        switch (trip.action) {
            case ACTION_BOOTSTRAP:
                return "bootstrap";
            case ACTION_RESTART:
                return "restart";
            case ACTION_USER_ACTIVITY:
                return "ua";
            case ACTION_EXTERNAL_LOCATION:
                return "ext_loc";
            case ACTION_NETLOC:
                return "netloc";
            case ACTION_ACTIVITY:
                return "start_stop";
            case ACTION_USER_ACTIVITY_TRANSITION:
                return "ua_transition";
            case ACTION_WIFI:
                return "wifi";
            case ACTION_BT_AUTO:
                return "bt_auto";
            default:
                if (trip.geofenceEvent == null) {
                    CLog.w(trip.tag, "unexpected action " + trip.action);
                    return "unknown";
                }
                try {
                    StringBuilder desc = new StringBuilder("geo");
                    int transition = trip.geofenceEvent.getGeofenceTransition();
                    if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        desc.append("_enter");
                    } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        desc.append("_exit");
                    } else if (transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                        desc.append("_dwell");
                    }
                    for (String id : trip.geofenceEvent.getTriggeringFenceIds()) {
                        if (PARKED_FENCE.equals(id)) {
                            desc.append("_parked");
                        } else if (USER_FENCE.equals(id)) {
                            desc.append("_user");
                        } else {
                            desc.append("_" + id);
                        }
                    }
                    return desc.toString();
                } catch (Exception e) {
                    CLog.e(trip.tag, "Failed to parse geo event", e);
                    return "geo";
                }
        }
    }

    /**
     * True when the event's kind is switched off by its feature flag. Bootstrap, restart,
     * start/stop and dock events have no case here, so they always pass this gate.
     */
    private boolean isActionDisabled(TripEvent trip) {
        if (trip.action == ACTION_USER_ACTIVITY && !driveSettings.isUserActivityEnabled()) {
            CLog.d(TAG, "ACTION_USER_ACTIVITY disabled");
        } else if (trip.action == ACTION_USER_ACTIVITY_TRANSITION && !driveSettings.isUserActivityTransitionEnabled()) {
            CLog.d(TAG, "ACTION_USER_ACTIVITY_TRANSITION disabled");
        } else if (trip.action == ACTION_NETLOC && !driveSettings.isNetLocEnabled()) {
            CLog.d(TAG, "ACTION_NETLOC disabled");
        } else if (trip.action == ACTION_GEOFENCE && !driveSettings.isGeofenceEnabled()) {
            CLog.v(trip.tag, "ACTION_GEOFENCE disabled");
        } else if (trip.action == ACTION_BT_AUTO && !driveSettings.isBtAutoEnabled()) {
            CLog.v(trip.tag, "ACTION_BT_AUTO disabled");
        } else if (trip.action == ACTION_EXTERNAL_LOCATION && !driveSettings.isPassiveLocationEnabled()) {
            CLog.v(trip.tag, "ACTION_GPS disabled");
        } else if (trip.action == ACTION_WIFI && !driveSettings.isWifiEnabled()) {
            CLog.v(trip.tag, "ACTION_WIFI disabled");
        } else {
            return false;
        }
        return true;
    }

    /**
     * Forwards the original intent on the local broadcast manager so that other local receivers
     * also see these events. Location intents are not forwarded, and ACTION_LOCATION_RECEIVED is
     * one of the actions this class's own receiver listens for.
     */
    private void rebroadcastAction(TripEvent trip) {
        if (trip.intent != null) {
            switch (trip.action) {
                case ACTION_USER_ACTIVITY:
                case ACTION_USER_ACTIVITY_TRANSITION:
                case ACTION_BT_AUTO:
                case ACTION_DOCK_AUTO:
                case ACTION_GEOFENCE:
                    CLog.d(trip.tag, "re-broadcasting " + trip.intent.getAction());
                    env.getLocalBroadcastManager().sendBroadcast(trip.intent);
                    break;
                default:
                    CLog.d(trip.tag, "not broadcasting " + trip.intent.getAction());
                    break;
            }
        }
    }

    /**
     * Works in stages. It normalises the location, handles actions that cannot start a drive,
     * maintains fences and request rates, and returns early when a drive is active. Only after
     * that does it evaluate the drive-start signals, and only if checkDriveStart passes.
     */
    private void dispatchEvent(final TripEvent trip) {
        if (trip.getLocation() != null) {
            // update the last location, fill in missing data etc
            Location raw = trip.getLocation();
            // LocationUtils may return a different object with filled-in or corrected values. That
            // result replaces the trip's location for every later step, including geofence
            // distances.
            Location loc = LocationUtils.getInstance(context).updateCurrentLocation(trip.editor, raw);
            if (!loc.equals(raw)) {
                int distance = Math.abs((int) (loc.acc - raw.acc));
                long interval = Math.abs(loc.epoch - raw.epoch);
                // The change is logged at info level when accuracy moved by more than 50 m or the
                // epoch by more than 2 minutes. For example, a raw accuracy of 30 m becoming 100 m
                // gives 70, which is over 50, so it is logged at info.
                if (distance > 50 || interval > TimeUnit.MINUTES.toMillis(2)) {
                    CLog.i(trip.tag, "updateCurrentLocation " + raw + "->" + loc);
                } else {
                    CLog.d(trip.tag, "updateCurrentLocation " + raw + "->" + loc);
                }
            }
            trip.setLocation(loc);
        }

        String name = actionName(trip);
        String depthMsg = name + " id=" + trip.callback.sequence;
        UserActivity ua = null;

        // actions that do not start drives are completely processed here
        // actions that may trigger drive start run through below down to "DRIVE-START"

        if (trip.action == ACTION_USER_ACTIVITY) {
            // Runs before any early return, so each user-activity result is checked for duplicates
            // and recorded even when no drive can start. A null result means duplicate or empty.
            ua = saveUserActivity(trip);
        }

        if (trip.action == ACTION_NETLOC && !driveSettings.isNetLocEnabled()) {
            return;
        }

        // Captured once so that the request-rate update and the drive-start early return below
        // agree, even if the service changes state meanwhile.
        boolean driveActive = CmtService.isInDrive();
        // During a drive, restart or bootstrap, the activity rate is forced to the drive rate.
        // Otherwise it falls back to idle unless an enter transition is active.
        updateUserActivityRequests(trip, driveActive || trip.restart || trip.bootstrap);
        CLog.d(trip.tag, depthMsg);

        // Start/stop changes only update the parked geofence and skip all drive-start logic.
        if (trip.action == ACTION_ACTIVITY) {
            setParkedGeofence(trip);
            return;
        }

        // Re-registers the parked fence on restart or bootstrap, and whenever the stored fence is
        // missing or not marked created. The source string is used only in logs and toasts.
        if (trip.restart || trip.bootstrap || !hasParkedFence(trip)) {
            recreateParkedGeofence(trip,
                    (trip.restart || trip.bootstrap) ?
                            "RESTART/BOOTSTRAP" :
                            "NO_PARKED_FENCE");
        }
        // These checks run once per restart or bootstrap, not on every event.
        if (trip.restart || trip.bootstrap) {
            burstScheduler.checkInterruptedTrip();
            checkBackgroundRestrictions(trip);
        }
        rebroadcastAction(trip);

        // In SVR or reduced-wakeup mode every event except an external location pings the BT
        // scanner.
        if (trip.svrEnabled || trip.reducedWakeup) {
            if (trip.action != ACTION_EXTERNAL_LOCATION) {
                btScanner.ping();
            }
        }
        UserActivityTransition transition = null;
        // A transition arrives either as a Play services result, which may hold several events, or
        // as JSON in a private extra. From the result, only the transition with the highest uptime
        // is kept. Events that UserActivityTransition.create cannot map are skipped.
        if (trip.action == ACTION_USER_ACTIVITY_TRANSITION) {
            UserActivityTransition prev = getLastTransition();
            if (ActivityTransitionResult.hasResult(trip.intent)) {
                ActivityTransitionResult result = ActivityTransitionResult.extractResult(trip.intent);
                if (result == null) {
                    CLog.w(trip.tag, "Received Google UAT with null result");
                    return;
                } else {
                    for (ActivityTransitionEvent transitionEvent : result.getTransitionEvents()) {
                        UserActivityTransition t = UserActivityTransition.create(transitionEvent);
                        if (t == null) {
                            continue;
                        } else if (transition == null || transition.uptime < t.uptime) {
                            // keep only the newest transition
                            if (transition != null) {
                                CLog.v(TAG, transition + "->" + t);
                            }
                            transition = t;
                        } else {
                            CLog.w(TAG, "Ignoring older transition " + t);
                            continue;
                        }
                    }
                }
            } else if (trip.intent.hasExtra(EXTRA_ACTIVITY_TRANSITION_RESULT)) {
                transition = GsonHelper.getGson().fromJson(trip.intent.getStringExtra(EXTRA_ACTIVITY_TRANSITION_RESULT), new TypeToken<UserActivityTransition>() {
                }.getType());
            } else {
                // unexpected
                CLog.w(trip.tag, "Received UAT without result");
                return;
            }
            if (transition == null) {
                CLog.w(trip.tag, "Could not extract transition from UAT");
                return;
            }
            // A repeat of the last stored transition is ignored while that one is under 600
            // seconds old. Because only ENTER transitions are stored, repeats of other types
            // always pass.
            if (transition.equals(prev) && prev.getAgeInSeconds() < 600) {
                CLog.i(trip.tag, "Ignoring duplicate UAT " + transition);
                return;
            }
            CLog.i(trip.tag, "Received UAT " + transition);
            TupleWriter.writeTransition(transition);

            // The last transition is updated before stillness and beliefs are told, so
            // isEnterTransitionActive already reflects it when request rates are next computed.
            setLastTransition(transition);
            stillness.onUserActivityTransition(transition);
            beliefs.setLastTransition(transition);
            stillness.setNotStill(StillnessDetector.Trigger.USER_ACTIVITY);
        }

        // DRIVE-START
        // now handle drive-start signals, including geoexit

        if (driveActive) {
            CLog.d(trip.tag, "drive already active");
            return;
        }

        // The order matters. The user fence is updated and the parked fence flipped before netloc
        // updates are checked, and all of this happens before any start decision.
        updateUserGeofence(trip);
        flipParkedGeofence(trip);
        startNetworkLocationUpdates(trip);

        if (trip.action == ACTION_GEOFENCE) {
            beliefs.clearPhantomState("GEOEXIT");
        }

        // On restart the received-millis markers are zeroed and the config restart flag is
        // cleared. Background jobs are scheduled again through ServiceUtils.
        if (trip.restart) {
            trip.editor.putLong(SP_BG_TRIP_UA_RECEIVED_MILLIS, 0);
            trip.editor.putLong(SP_BG_TRIP_LOCATION_RECEIVED_MILLIS, 0);
            ConfigFetcher.getInstance(context).clearRestartFlag();
            ServiceUtils.scheduleBackgroundJobs(trip.tag, context);
        }

        // The sync service is poked only for the event whose callback sequence is 0.
        if (trip.callback.sequence == 0) {
            syncher.poke(new SyncCallback() {
                @Override
                public void finished(boolean warning) {
                    CLog.i(TAG, "poked syncher, success=" + !warning);
                }
            });
        }

        // After a restart or bootstrap, when the service was not running, it is started with
        // belief 2 and no reason if the config prefers a foreground service or the fleet user is
        // on duty. No drive-start check is applied to this broadcast.
        if ((trip.restart || trip.bootstrap) && !trip.alreadyRunning) {
            if (env.getConfiguration().isRunningServiceInForegroundPreferred() ||
                    (env.getConfiguration().isFleetUser() &&
                            !FleetScheduleManager.get(context).isOffDuty())) {
                Intent pushIntent = new Intent(ACTION_TRIP_START_DETECTED);
                pushIntent.putExtra(EXTRA_TRIP_START_DETECTED_BELIEF, 2);
                tripStartBroadcaster.handleIntent(pushIntent);
            }
        }

        // All start signals below are evaluated only when the environment reports no non-start
        // reasons.
        if (checkDriveStart(trip)) {
            if (stillness.isStill()) {
                PowerStateChecker ps = new PowerStateChecker(context);
                if (ps.isDeviceActive()) {
                    stillness.setNotStill(StillnessDetector.Trigger.SCREEN_ON);
                }
            }
            if (trip.action == ACTION_GEOFENCE) {
                stillness.setNotStill(StillnessDetector.Trigger.GEOFENCE);
            }

            // a geofence exit is handled at most once every 2 minutes
            GeofenceEvent ge = trip.geofenceEvent;
            // Example: an exit at 10:00:00 sets lastGeoExitTs. Another exit at 10:01:30 is 90 s
            // later, not over 120 s, so it is logged as did not geoExit and triggers nothing.
            if (ge != null &&
                    ge.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT &&
                    (trip.timestampMs - lastGeoExitTs) > TimeUnit.MINUTES.toMillis(2)) {
                lastGeoExitTs = trip.timestampMs;
                CLog.i(trip.tag, "geoExit " + name);
                beliefs.clearPhantomState(name);
                updateUserActivityRequests(trip, true);

                // An ENTER transition younger than 600 seconds makes the exit start a trip
                // directly with belief 0. Otherwise the beliefs are asked, using the WiFi-loss
                // distance, and only a result of 1 starts a GPS burst.
                UserActivityTransition lastEnter = getLastTransition();
                if (lastEnter != null &&
                        lastEnter.transitionType == UserActivityTransitionType.ENTER &&
                        lastEnter.getAgeInSeconds() < 600) {
                    launchMainService(trip,
                            0,
                            PhoneOnlyStartReason.GEOFENCE);
                } else {
                    int b = beliefs.detectDriveStartOnGeoexit(trip.tag, getWifiLossDistance(trip));
                    if (b == 1) {
                        launchMainService(trip,
                                1,
                                PhoneOnlyStartReason.GEOFENCE);
                    }
                }
            } else {
                CLog.v(trip.tag, "did not geoExit");
            }

            // Suppression is checked first. Belief 0, logged as driving, and belief 1, logged as
            // amb, launch the service. Any other belief launches a burst only within 2 minutes
            // after a geoexit.
            if (trip.action == ACTION_USER_ACTIVITY) {
                if (ua == null) {
                    return;
                }
                int b = beliefs.detectDriveStart(trip.tag, ua);
                PhoneOnlySuppressReason sr = beliefs.shouldSuppress();
                if (sr != null) {
                    CLog.i(trip.tag, "UA: suppress " + sr + " " + ua);
                } else if (b == 0 || b == 1) {
                    CLog.d(trip.tag, "UA: " + (b == 0 ?
                            "driving" : "amb") + " " + ua);
                    launchMainService(trip, b, PhoneOnlyStartReason.USER_ACTIVITY);
                } else {
                    long timeSinceGeoexit = trip.timestampMs - lastGeoExitTs;
                    if (timeSinceGeoexit <= TimeUnit.MINUTES.toMillis(2)) {
                        int bg = beliefs.detectDriveStartOnGeoexit(trip.tag, getWifiLossDistance(trip));
                        if (bg == 1) {
                            // The burst is skipped when the speed sample window is already full
                            // and the speeds alone give 2.
                            if (beliefs.isSampleWindowFull() &&
                                    beliefs.decideFromSpeeds(trip.tag) == 2) {
                                CLog.i(trip.tag, "UA: skipped GPS burst due to existing speed info");
                            } else {
                                int belief = 1;
                                launchMainService(trip, belief, PhoneOnlyStartReason.GEOFENCE);
                            }
                        } else {
                            CLog.d(trip.tag, "UA: recent geoexit, but poor UA " + ua);
                        }
                    } else {
                        CLog.d(trip.tag, "UA: no recent geoexit");
                    }
                }
            }
            // A transition under 600 seconds old either starts a trip, for ENTER unless
            // suppressed, or only raises the activity rate. Older ones are only logged.
            if (transition != null) {
                if (transition.getAgeInSeconds() < 600) {
                    if (transition.transitionType == UserActivityTransitionType.ENTER) {
                        PhoneOnlySuppressReason sr = beliefs.shouldSuppress();
                        if (sr != null) {
                            CLog.i(trip.tag, "UAT: suppress " + sr + " " + transition);
                        } else {
                            launchMainService(trip,
                                    0,
                                    PhoneOnlyStartReason.UA_TRANSITION);
                        }
                    } else {
                        updateUserActivityRequests(trip, true);
                    }
                } else {
                    CLog.i(trip.tag, "Received UAT " + transition + " (stale)");
                }
            }
            // A connected Bluetooth car with the internal option enabled starts with belief 0.
            // BT_AUTO is the only reason that still launches in reduced-wakeup mode.
            if (trip.action == ACTION_BT_AUTO) {
                BtAutoEvent ev = BtAutoEvent.fromIntent(trip.intent);
                if (ev != null && ev.isConnected) {
                    if (env.getInternalConfiguration().isBtAutoEnabled()) {
                        CLog.i(trip.tag, "BtAuto: connected " + ev.mac);
                        launchMainService(trip, 0, PhoneOnlyStartReason.BT_AUTO);
                    } else {
                        CLog.i(trip.tag, "BtAuto: connected " + ev.mac + " (skipped)");
                    }
                }
            }
            if (trip.action == ACTION_DOCK_AUTO) {
                // A missing extra gives -1, which counts as docked but not as a car dock, so
                // nothing starts. Only a car dock with docked-auto enabled and reduced wakeup off
                // starts with belief 0.
                int dockState = trip.intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
                boolean isDocked = dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED;
                boolean isCar = dockState == Intent.EXTRA_DOCK_STATE_CAR;
                boolean isEnabled = !trip.reducedWakeup && env.getInternalConfiguration().isDockedAutoEnabled();
                CLog.i(trip.tag, "DockedAuto: isDocked=" + isDocked + " isCar=" + isCar + " isEnabled=" + isEnabled);
                if (isEnabled && isDocked && isCar) {
                    launchMainService(trip, 0, PhoneOnlyStartReason.DOCKED_AUTO);
                }
            }
            if (trip.action == ACTION_EXTERNAL_LOCATION) {
                Location loc = trip.getLocation();
                // Only GPS-sourced fixes with a valid speed feed the speed window. Belief 0 starts
                // a trip. Belief 1 only clears phantom state and raises the activity rate, without
                // launching.
                if (loc != null && loc.source == LocationSource.GPS && loc.sp != Location.INVALID_SPEED) {
                    int b = beliefs.addSpeedSample(trip.tag, loc);
                    CLog.v(trip.tag, "Received GPS. Speed=" + loc.sp + ", belief=" + b);
                    if (b == 0) {
                        launchMainService(trip, 0, PhoneOnlyStartReason.PASSIVE_GPS);
                    } else if (b == 1) {
                        beliefs.clearPhantomState(name);
                        updateUserActivityRequests(trip, true);
                    }
                } else {
                    CLog.d(trip.tag, "MSG_EXT_LOCATION but ignoring location " + loc);
                }
            }
            // The location at this WiFi event becomes the reference that getWifiLossDistance
            // measures from on a later geofence exit.
            if (trip.action == ACTION_WIFI) {
                CLog.i(trip.tag, "WiFi, starting UA burst");
                lastLocation = trip.getLocation();
                beliefs.clearPhantomState(name);
                updateUserActivityRequests(trip, true);
            }
        }
    }

    /**
     * Passes only when the environment lists no non-start reasons. The logged value is the joined
     * reasons or the string OK, never null, so logChange stores OK after the checks pass.
     */
    private boolean checkDriveStart(TripEvent trip) {
        List<NonStartReasons> reasons = env.getNonStartReasons();
        logChange(trip, "passDriveStartChecks",
                SP_BG_TRIP_FAIL_START_CHECKS,
                reasons.size() > 0 ? StringUtils.getString(reasons) : "OK");
        return reasons.isEmpty();
    }

    /**
     * Runs the anomaly check, then tries the gates in order; the first one that matches decides
     * what happens to the event. Disabled actions do nothing. Logged-out users have all requests
     * and fences torn down. Manual-only mode does only cleanup. Geofence errors and unavailable
     * netloc stop the event. Otherwise a location is chosen and dispatchEvent runs.
     */
    private void process(TripEvent trip) {
        anomalies.checkNow("bgtrip");
        if (isActionDisabled(trip)) {
            // nothing
        } else if (!trip.authenticated) {
            // The in-memory parked fence is dropped and all requests and fences are removed.
            // checkDriveStart still runs so that the logged-out reason is logged and stored.
            parkedFence = null; // may not stay valid
            stopNetworkLocationUpdates(trip);
            removeUserActivityRequests(trip, "NOAUTH");
            clearGeofences(trip);
            checkDriveStart(trip); // log the NOAUTH
        } else if (trip.manualOnly) {
            CLog.di(TAG, "process", "Dropping all manual only requests");
            // In manual-only mode the cleanup runs only for bootstrap events. Restart events only
            // restart the BT scanner when in SVR or reduced-wakeup mode.
            if (trip.bootstrap) {
                stopNetworkLocationUpdates(trip);
                removeUserActivityRequests(trip, "EXTERNAL");
                clearGeofences(trip);
            }
            if ((trip.bootstrap || trip.restart) && (trip.svrEnabled || trip.reducedWakeup)) {
                btScanner.restartIfElapsed();
            }
        } else if (!checkGeofenceSuccess(trip)) {
            // geofence error, nothing
        } else if (!checkNetworkLocationAvailability(trip)) {
            // netloc not available, nothing
        } else {
            // Location precedence is as follows. The passive extra comes first. Next is the netloc
            // result already set by checkNetworkLocationAvailability. Then comes the geofence
            // triggering location. The fused provider's last known location is used last, waited
            // on for at most 10 seconds. Without permission, the event is dispatched with no
            // location.
            android.location.Location loc = extractPassiveLocation(trip);
            if (loc != null) {
                trip.setLocation(new Location(loc));
                dispatchEvent(trip);
            } else {
                switch (trip.action) {
                    case ACTION_NETLOC:
                        // A netloc event without a fix is only an availability change, so it is
                        // not dispatched.
                        if (trip.getLocation() != null) {
                            dispatchEvent(trip);
                        }
                        break;
                    case ACTION_GEOFENCE:
                        if (trip.geofenceEvent != null && trip.geofenceEvent.event != null) {
                            if (trip.geofenceEvent.event.getTriggeringLocation() != null) {
                                android.location.Location location = trip.geofenceEvent.event.getTriggeringLocation();
                                if (location != null) {
                                    Location netloc = new Location(location, LocationSource.NETLOC);
                                    TupleWriter.writeLocation(netloc);
                                    trip.setLocation(netloc);
                                    dispatchEvent(trip);
                                }
                                // The break is reached only when a triggering location exists.
                                // Geofence events without one fall through to the
                                // last-known-location lookup.
                                break;
                            }
                        }
                        // fall through
                    default:
                        if (PermissionUtils.hasMinimalNetLocPermission(context)) {
                            try {
                                final CountDownLatch latch = new CountDownLatch(1);
                                FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
                                Task<android.location.Location> result = client.getLastLocation();
                                result.addOnCompleteListener(new OnCompleteListener<android.location.Location>() {
                                    @Override
                                    public void onComplete(@NonNull Task<android.location.Location> task) {
                                        try {
                                            if (task.isSuccessful()) {
                                                android.location.Location loc = task.getResult();
                                                if (loc != null) {
                                                    CLog.v(trip.tag, "onComplete location=" + loc);
                                                    trip.setLocation(new Location(loc, LocationSource.NETLOC));
                                                } else {
                                                    CLog.w(trip.tag, "onComplete: null location");
                                                }
                                            } else {
                                                CLog.e(trip.tag, "process failed to get location", task.getException());
                                            }
                                        } catch (Exception e) {
                                            CLog.e(TAG, "getLastLocation", e);
                                        } finally {
                                            latch.countDown();
                                        }
                                    }
                                });
                                // The await result is ignored, so after 10 seconds the event is
                                // dispatched with whatever location the listener has set by then,
                                // possibly none.
                                latch.await(10, TimeUnit.SECONDS);
                                dispatchEvent(trip);
                            } catch (Exception e) {
                                CLog.e(trip.tag, "process", e);
                            }
                        } else {
                            dispatchEvent(trip);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns the parsed activity, or null for a result that repeats the last one or an intent
     * without a result. Accepted results are written as tuples and become the new reference for
     * duplicate checks.
     */
    private UserActivity saveUserActivity(TripEvent trip) {
        if (ActivityRecognitionResult.hasResult(trip.intent)) {
            UserActivity activity = UserActivity.create(ActivityRecognitionResult.extractResult(trip.intent));
            if (activity.isDuplicate(lastUserActivity)) {
                CLog.d(trip.tag, "saveUserActivity: duplicate " + activity);
                return null;
            }
            saveUserActivityRecord(activity);
            // A still confidence under 95 ends stillness. For example, 80 clears it, while 97
            // leaves it as it is.
            if (activity.isStillConfidence < 95) {
                if (stillness.isStill()) {
                    stillness.setNotStill(StillnessDetector.Trigger.USER_ACTIVITY);
                }
            }
            CLog.d(trip.tag, "saveUserActivity ua=" + activity + " previous=" + lastUserActivity);
            lastUserActivity = activity;

            // record that a UA event was received
            trip.editor.putLong(SP_BG_TRIP_UA_RECEIVED_MILLIS, trip.elapsedRealtimeMs);
            return activity;
        }
        CLog.w(trip.tag, "saveUserActivity: no content");
        return null;
    }

    /**
     * Runs only for start/stop changes. A HIGH recording level is a trip start and changes
     * nothing. At a normal trip end, the parked fence moves to the end location and is armed for
     * exit. At a phantom trip end, only a user fence is set, and only when a parked fence exists
     * at least 500 m away.
     */
    private void setParkedGeofence(TripEvent trip) {
        if (!checkPreconditions(trip, "setParkedGeofence")) {
            return;
        }
        Parcelable p = trip.intent.getParcelableExtra(EXTRA_START_STOP_CHANGE);
        StartStopTuple tuple = (StartStopTuple) p;
        if (tuple.level == RecordingLevel.HIGH) {
            CLog.d(trip.tag, "setParkedGeofence: trip start");
        } else {
            Location loc = trip.getLocation();
            if (loc == null) {
                CLog.w(trip.tag, "setParkedGeofence: trip end, but no location");
            } else if (tuple.phantom) {
                // at the end of a phantom trip, a user geofence is created only
                // if it is at least 500m away from the parked geofence
                if (parkedFence == null || parkedFence.distanceTo(loc) < 500f) {
                    CLog.i(trip.tag, "setParkedGeofence: skipping user geofence at end of phantom trip");
                } else {
                    CLog.i(trip.tag, "setParkedGeofence: setting user geofence at end of phantom trip");
                    createUserGeofence(trip, loc, "TRIP_STOP");
                }
            } else {
                parkedFence = new LatLngFence(loc.lat, loc.lon, loc.acc, PARKED_FENCE);
                createGeofence(trip, parkedFence, Geofence.GEOFENCE_TRANSITION_EXIT, "TRIP_STOP");
            }
        }
    }

    /**
     * Re-requests netloc updates only when no request has succeeded and no fix has arrived in the
     * last hour. A value of 0 makes the gap huge and forces a request. For example, a fix 20
     * minutes ago skips the call.
     */
    private void startNetworkLocationUpdates(TripEvent trip) {
        if ((trip.timestampMs - lastNetLocFixTs) < 3600 * 1000) {
            CLog.v(trip.tag, "startNetworkLocationUpdates: received location " +
                    (trip.timestampMs - lastNetLocFixTs) / 1000 + "s ago");
        } else {
            CLog.v(trip.tag, "startNetworkLocationUpdates");
            requestOrRemoveLocationUpdates(trip, true);
        }
    }

    private void stopNetworkLocationUpdates(TripEvent trip) {
        CLog.v(trip.tag, "stopNetworkLocationUpdates");
        requestOrRemoveLocationUpdates(trip, false);
    }

    /**
     * Keeps a user geofence around the latest location. It does nothing within 500 m of the parked
     * fence. It creates a fence when none is stored or on restart, and resets it after any
     * non-parked geofence event. Otherwise it compares the distance from the stored centre against
     * the fence radius.
     */
    private void updateUserGeofence(TripEvent trip) {
        final Location loc = trip.getLocation();
        if (loc == null) {
            CLog.di(trip.tag, "updateUserGeofence", "no location or not enabled");
        } else if (checkPreconditions(trip, "updateUserGeofence")) {
            if (parkedFence != null && parkedFence.distanceTo(loc) < 500f) {
                CLog.di(trip.tag, "updateUserGeofence", "Too close to parked geofence");
            } else {
                final LatLngFence lastFence = Sp.load(USER_FENCE, LatLngFence.class, trip.tag);
                if (lastFence == null || trip.restart) {
                    CLog.d(trip.tag, "updateUserGeofence: no existing geofence or restart");
                    createUserGeofence(trip, loc, "NEW");
                } else {
                    if ((trip.geofenceEvent != null) &&
                            !trip.geofenceEvent.hasError() &&
                            !trip.geofenceEvent.isParkedFence()) {
                        // always reset the user geofence after its exit
                        CLog.di(trip.tag, "updateUserGeofence", "Reset after exit");
                        createUserGeofence(trip, loc, "EXIT");
                    } else {
                        CLog.d(trip.tag, "updateUserGeofence" + loc);
                        final float[] results = new float[1];
                        android.location.Location.distanceBetween(loc.lat, loc.lon, lastFence.lat, lastFence.lon, results);
                        final float distance = results[0];
                        // Inside the radius, a fix more than 1 m more accurate replaces the fence.
                        // Otherwise a fresh LatLngFence with the same centre and accuracy is
                        // saved, which the log calls updating the clock.
                        if (distance < fenceRadiusMeters) {
                            CLog.d(trip.tag, "updateUserGeofence inside " + distance + "<" + fenceRadiusMeters);
                            if (trip.getLocation().acc < lastFence.accuracy - 1) {
                                // more accurate location, replace geofence
                                CLog.di(trip.tag, "updateUserGeofence", "replacing existing geofence " + lastFence + " with " + loc);
                                createUserGeofence(trip, loc, "UPDATE");
                            } else {
                                CLog.di(trip.tag, "updateUserGeofence", "update clock existing geofence");
                                Sp.save(trip.editor, USER_FENCE, new LatLngFence(lastFence.lat, lastFence.lon, lastFence.accuracy, USER_FENCE), LatLngFence.class, trip.tag);
                            }
                        } else {
                            // an inaccurate location next to a recent or accurate fence is ignored
                            if (loc.acc > 250 && lastFence.accuracy < 150 &&
                                    (Clock.now() - lastFence.ts < 30 * 60 * 1000 || distance < loc.acc)) {
                                CLog.di(trip.tag, "updateUserGeofence", "ignoring " + loc + " with fence " + lastFence);
                            } else {
                                CLog.di(trip.tag, "updateUserGeofence", "exit: lastFence=" + lastFence + " distance=" + distance + " acc=" + loc.acc);
                                // Outside the radius, the fence is moved to the new fix and
                                // phantom state is cleared, since the phone has moved away.
                                createUserGeofence(trip, loc, "EXIT");
                                beliefs.clearPhantomState("LOCATION");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes every fence registered through the shared geofence PendingIntent. Both stored fences
     * are deleted only if the removal succeeds. The handler thread waits up to 10 seconds for the
     * result.
     */
    private void clearGeofences(final TripEvent trip) {
        final CountDownLatch latch = new CountDownLatch(1);
        final GeofencingClient client = LocationServices.getGeofencingClient(context);
        client.removeGeofences(geofencePendingIntent(context)).
                addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            CLog.i(trip.tag, "clearGeofences success");
                            Sp.deleteSharedPreference(trip.editor, USER_FENCE, trip.tag);
                            Sp.deleteSharedPreference(trip.editor, PARKED_FENCE, trip.tag);
                        } else {
                            CLog.e(trip.tag, "clearGeofences", task.getException());
                        }
                        latch.countDown();
                    }
                });
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(trip.tag, "clearGeofences", e);
        }
    }

    /**
     * Computes the desired interval. It is 60 s when driving or an enter transition is active, 10
     * s during a drive, and -1 otherwise or when the feature is off. Play services is called only
     * when that differs from the current interval.
     */
    private void updateUserActivityRequests(TripEvent trip, boolean driving) {
        boolean userActivityEnabled = driveSettings.isUserActivityEnabled();
        CLog.v(trip.tag, "updateUserActivityRequests: isDriveRateDesired=" +
                driving + " recent=" + (trip.timestampMs - userActivityRequestTs < TimeUnit.MINUTES.toMillis(5))
        + " action=" + (trip.action != ACTION_ACTIVITY));

        // Example: an interval change at 12:00 makes a non-driving update at 12:03 return here.
        // One at 12:06 proceeds. Start/stop events and a disabled feature bypass the throttle so
        // that requests can still be removed.
        if (!driving && (trip.timestampMs - userActivityRequestTs < TimeUnit.MINUTES.toMillis(5)) &&
                trip.action != ACTION_ACTIVITY && userActivityEnabled) {
            CLog.d(trip.tag, "updateUserActivityRequests: recently changed");
            return;
        }

        boolean p = PermissionUtils.hasUserActivityPermissions(context);
        CLog.di(TAG, "updateUserActivityRequests", "hasUserActivityPermissions=" + p);
        // Without permission nothing is requested. The interval is marked -1 and the time
        // recorded, so the throttle applies from now.
        if (!p) {
            userActivityIntervalMs = -1;
            userActivityRequestTs = trip.timestampMs;
            return;
        }

        long updateInterval = -1;
        if (driving || isEnterTransitionActive()) {
            updateInterval = 60000;
        }

        // The checks override in order. An active drive beats the 60-second rate, and a disabled
        // feature beats both.
        if (CmtService.isInDrive()) {
            updateInterval = 10000;
        }

        if (!userActivityEnabled) {
            updateInterval = -1;
        }

        // Example: current 60000 with a drive now active gives 10000, which differs, so a new
        // request is made. A desired value equal to the current one only logs unchanged.
        if (updateInterval != userActivityIntervalMs) {
            userActivityRequestTs = trip.timestampMs;
            if (updateInterval > 0) {
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same receiver
                // intent. It is mutable so that the system can attach the recognition result
                // extras.
                final PendingIntent priv = PendingIntent.getBroadcast(context, 0,
                        buildReceiverIntent(context, INTENT_ACTION_USER_ACTIVITY),
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

                final CountDownLatch latch = new CountDownLatch(1);
                final long requestedMs = updateInterval;

                ActivityRecognitionClient arc = ActivityRecognition.getClient(context);
                arc.requestActivityUpdates(updateInterval, priv)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    CLog.i(trip.tag, "updateUserActivityRequests: " +
                                            userActivityIntervalMs + "->" + requestedMs);
                                    userActivityIntervalMs = requestedMs;
                                } else {
                                    CLog.e(trip.tag, "updateUserActivityRequests: " +
                                                    userActivityIntervalMs + "->" + requestedMs,
                                            task.getException());
                                    userActivityIntervalMs = 0; // retry once more next time
                                }
                                latch.countDown();
                            }
                        });
                try {
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    CLog.e(trip.tag, "updateUserActivityRequests", e);
                }
            } else {
                removeUserActivityRequests(trip, "idle");
            }
        } else {
            CLog.v(trip.tag, "updateUserActivityRequests: unchanged " + userActivityIntervalMs);
        }
    }

    /**
     * Both adding and removing fences use this same intent and request code, so a removal targets
     * exactly the fences added through it. FLAG_UPDATE_CURRENT keeps an already registered
     * PendingIntent valid.
     */
    private PendingIntent geofencePendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0,
                buildReceiverIntent(context, INTENT_ACTION_GEOFENCE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Arms the stored parked fence for ENTER when the current fix lies beyond the fence radius,
     * and for EXIT otherwise, including when there is no fix. For example, a fix 400 m away is
     * over 125, so ENTER is used. With no stored fence, a new one is made at the current fix, if
     * any.
     */
    private void recreateParkedGeofence(TripEvent trip, String source) {
        if (!checkPreconditions(trip, "recreateParkedGeofence")) {
            return;
        }

        if (parkedFence == null) {
            parkedFence = Sp.load(PARKED_FENCE, LatLngFence.class, trip.tag);
        }
        int transition;
        Location loc = trip.getLocation();
        if (parkedFence != null) {
            if (loc != null && parkedFence.distanceTo(loc) > fenceRadiusMeters) {
                transition = Geofence.GEOFENCE_TRANSITION_ENTER;
            } else {
                transition = Geofence.GEOFENCE_TRANSITION_EXIT;
            }
            CLog.d(trip.tag, "recreateParkedGeofence: transition " +
                    (transition == Geofence.GEOFENCE_TRANSITION_EXIT ? "exit" : "enter"));
            createGeofence(trip, parkedFence, transition, source);
        } else {
            CLog.d(trip.tag, "recreateParkedGeofence: none found");
            if (loc != null) {
                parkedFence = new LatLngFence(loc.lat, loc.lon, loc.acc, PARKED_FENCE);
                createGeofence(trip, parkedFence, Geofence.GEOFENCE_TRANSITION_EXIT, "INIT");
            }
        }
    }

    // package scope

    static synchronized BgTripDetector getInstance(Context context) {
        if (instance == null) {
            CoreEnv env = new DefaultCoreEnv(context.getApplicationContext());
            instance = new BgTripDetector(env,
                    FeatureFlags.getInstance(context),
                    ConnectionManager.get(context),
                    PhoneOnlyStartDetector.getInstance(context),
                    AnomalyChecker.get(context),
                    StillnessDetector.get(context),
                    BtScanBootstraper.get(context),
                    InterruptedTripManager.getInstance(context),
                    NotificationDispatcher.getInstance(context),
                    ServiceManager.getInstance(context),
                    Syncher.get(context));
        }
        return instance;
    }

    /**
     * Builds the snapshot on the caller's thread, then queues it. The handler thread is started on
     * first use. If a message of the same action code is still waiting, the new event is dropped
     * and its callback runs at once, so callers never wait on a dropped event.
     */
    void enqueueEvent(Intent intent, SequencedCommand callback) {
        TripEvent trip = new TripEvent(intent, callback);
        CLog.d(TAG, "update start id=" + callback.sequence);
        synchronized (this) {
            if (handler == null) {
                HandlerThread thread = new HandlerThread(TAG);
                thread.start();
                handler = new TripHandler(thread.getLooper());
            }
            if (handler.hasMessages(trip.action)) {
                CLog.w(TAG, "Dropping duplicate " + trip);
                callback.execute();
            } else {
                Message msg = Message.obtain();
                msg.what = trip.action;
                msg.obj = trip;
                CLog.d(TAG, "Update " + trip);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Background location permission is checked only from Android 10 (Q) onwards. Earlier versions
     * need only the netloc permission.
     */
    boolean hasNetLocAndBackgroundPermission() {
        return PermissionUtils.canNetLocBeUsed(context) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                        ContextCompat.checkSelfPermission(context,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    // returns false means DON'T dispatch
    private boolean checkGeofenceSuccess(TripEvent trip) {
        boolean ok = true;
        if (trip.geofenceEvent != null) {
            if (trip.geofenceEvent.hasError()) {
                CLog.i(trip.tag, "checkGeofenceSuccess", "geofence, error code=" + trip.geofenceEvent.getErrorCode());
                ok = false;
            } else {
                if (trip.geofenceEvent.fenceCount == 0) {
                    CLog.w(trip.tag, "checkGeofenceSuccess: received geofence event containing no fences and no error");
                    ok = false;
                } else {
                    CLog.i(trip.tag, "checkGeofenceSuccess", "received geofence without error");
                }
            }
        }

        // if no good, log and disable geofencing
        if (!ok) {
            Sp.deleteSharedPreference(trip.editor, USER_FENCE, trip.tag);
            parkedFence = Sp.load(PARKED_FENCE, LatLngFence.class, trip.tag);
            if (parkedFence != null) {
                CLog.v(trip.tag, "checkGeofenceSuccess: updating parked geofence " + parkedFence);
                // Marking the fence not created makes hasParkedFence false, so the next dispatched
                // event recreates the parked fence.
                parkedFence.setCreated(false);
                Sp.save(trip.editor, parkedFence.name, parkedFence, LatLngFence.class, trip.tag);
            } else {
                CLog.v(trip.tag, "checkGeofenceSuccess: no parked geofence found");
            }
            onGeofencingEnabledChange(trip, false);
        }
        return ok;
    }

    /**
     * Belief 0 starts a trip and belief 1 starts a short GPS burst. A burst is refused inside the
     * cool-off window after the previous burst ends. Beliefs are reset before the trip-start
     * intent goes to the broadcaster.
     */
    private void launchMainService(TripEvent trip,
                                   int beliefUpdate,
                                   PhoneOnlyStartReason reason) {
        if (trip.reducedWakeup) {
            btScanner.restartIfElapsed();
            if (beliefUpdate == 0) {
                beliefUpdate = 1;
            }
        }

        if (trip.reducedWakeup && !reason.equals(PhoneOnlyStartReason.BT_AUTO)) {
            CLog.di(trip.tag, "launchMainService",
                    "(skipped in reduced wakeup + tag mode), already running=" +
                            trip.alreadyRunning);
        } else {
            updateUserActivityRequests(trip, true);
            long coolOffInterval = env.getInternalConfiguration().getGpsBurstCoolOffMillis();
            long gpsBurstSampleInterval = env.getInternalConfiguration().getGpsBurstSampleIntervalMillis();
            // Example, taking a configured 5-minute cool-off: with the burst ending at 10:00, an
            // event at 10:03 is rejected. One at 10:06 starts a new burst and records its start.
            // One before 10:00 extends the running burst. Any accepted burst sets its end to one
            // minute after this event.
            if (beliefUpdate == 1) {
                long coolOffStart = gpsBurstEndTs;
                long coolOffEnd = coolOffStart + coolOffInterval;
                CLog.v(TAG, "Check gpsBurstEndtTs=" + StringUtils.formatDateTime(gpsBurstEndTs) +
                        " coolOffStart=" + StringUtils.formatDateTime(coolOffStart) +
                        " coolOffEnd=" + StringUtils.formatDateTime(coolOffEnd) +
                        " epoch=" + StringUtils.formatDateTime(trip.timestampMs));
                if (trip.timestampMs >= coolOffStart && trip.timestampMs <= coolOffEnd) {
                    CLog.i(trip.tag, "launchMainService", "rejecting GPS burst because we did one too recently");
                    return;
                } else if (trip.timestampMs > coolOffEnd) {
                    CLog.di(TAG, "launchMainService", "GPS burst, already running=" + trip.alreadyRunning);
                    lastBurstStartTs = trip.timestampMs;
                    beliefs.addGpsBurst();
                } else {
                    CLog.di(TAG, "launchMainService", "extending GPS burst, already running=" + trip.alreadyRunning);
                }
                gpsBurstEndTs = trip.timestampMs + TimeUnit.MINUTES.toMillis(1);
                CLog.v(TAG, "Set gpsBurstEndtTs=" + StringUtils.formatDateTime(gpsBurstEndTs));
            } else {
                lastBurstStartTs = 0;
                gpsBurstEndTs = 0;
                CLog.di(trip.tag, "launchMainService", "trip, already running=" + trip.alreadyRunning);
            }
            // A passive GPS start within the sample interval since the burst began is relabelled
            // GPS_BURST.
            if (reason == PhoneOnlyStartReason.PASSIVE_GPS &&
                    (trip.timestampMs - lastBurstStartTs) < gpsBurstSampleInterval) {
                reason = PhoneOnlyStartReason.GPS_BURST;
            }
            beliefs.reset(trip.tag, "launch");
            Intent mainService = new Intent(ACTION_TRIP_START_DETECTED);
            mainService.putExtra(EXTRA_TRIP_START_DETECTED_BELIEF, beliefUpdate);
            if (reason != null) {
                mainService.putExtra(EXTRA_TRIP_START_DETECTED_START_REASON, reason);
            }
            tripStartBroadcaster.handleIntent(mainService);
        }
    }

    /**
     * Without permission, the fix time is zeroed so that a later start tries again. A disabled
     * online config turns a start into a removal. A start requests balanced-power updates every 15
     * minutes, at most once a minute and only after 150 m of movement.
     */
    private void requestOrRemoveLocationUpdates(final TripEvent trip, boolean start) {
        if (!PermissionUtils.canNetLocBeUsed(context)) {
            logOnce(trip, "requestOrRemoveLocationUpdates", "not enabled or missing required permissions");
            lastNetLocFixTs = 0;
            return;
        }
        if (!driveSettings.isNetLocEnabled() && start) {
            logOnce(trip, "requestOrRemoveLocationUpdates", "Disabled via online config");
            start = false;
        }

        PendingIntent priv = PendingIntent.getBroadcast(context, 0,
                buildReceiverIntent(context, INTENT_ACTION_NETLOC),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        // The request time is recorded before the outcome is known. It is only used in the
        // unavailability log.
        netLocRequestTs = trip.timestampMs;
        final CountDownLatch latch = new CountDownLatch(1);
        if (start) {
            LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setFastestInterval(TimeUnit.MINUTES.toMillis(1))
                    .setSmallestDisplacement(150)
                    .setInterval(TimeUnit.MINUTES.toMillis(15));
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
            client.requestLocationUpdates(request, priv).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        // A successful request counts as a fix, so startNetworkLocationUpdates
                        // will not request again for an hour.
                        lastNetLocFixTs = trip.timestampMs;
                        logOnce(trip, "requestOrRemoveLocationUpdates", "started");
                    } else {
                        CLog.e(trip.tag, "requestOrRemoveLocationUpdates", task.getException());
                    }
                    latch.countDown();
                }
            });
        } else {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
            client.removeLocationUpdates(priv).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        logOnce(trip, "requestOrRemoveLocationUpdates", "stopped");
                        lastNetLocFixTs = 0;
                    } else {
                        CLog.e(trip.tag, "requestOrRemoveLocationUpdates: stop failed", task.getException());
                    }
                    latch.countDown();
                }
            });
        }
        try {
            latch.await(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(trip.tag, "requestOrRemoveLocationUpdates", e);
        }
    }

    /**
     * Uses the same receiver intent as the request, so the registered updates are the ones
     * removed. On success the interval is marked -1 and the time recorded. On failure it is set to
     * 0, so the next update sees a difference and tries again.
     */
    private void removeUserActivityRequests(TripEvent trip, final String reason) {
        if (!PermissionUtils.hasUserActivityPermissions(context)) {
            CLog.v(TAG, "removeUserActivityRequests: no permission");
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        PendingIntent priv = PendingIntent.getBroadcast(context, 0,
                buildReceiverIntent(context, INTENT_ACTION_USER_ACTIVITY),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        ActivityRecognitionClient arc = ActivityRecognition.getClient(context);
        arc.removeActivityUpdates(priv).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    CLog.i(trip.tag, "removeUserActivityRequests: removed because " + reason);
                    userActivityIntervalMs = -1;
                    userActivityRequestTs = trip.timestampMs;
                } else {
                    CLog.e(trip.tag, "removeUserActivityRequests", task.getException());
                    userActivityIntervalMs = 0;
                }
                latch.countDown();
            }
        });
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(trip.tag, "removeUserActivityRequests", e);
        }
    }

    /**
     * For netloc events, any delivered fix is recorded as received, written as a tuple and set as
     * the trip location. A report saying location is unavailable fails the check, so the event is
     * not dispatched. If netloc is still unavailable more than 10 s after the last request, the
     * activity rate is raised instead.
     */
    private boolean checkNetworkLocationAvailability(TripEvent trip) {
        boolean ok = true;
        if (trip.action == ACTION_NETLOC) {
            LocationAvailability la = LocationAvailability.extractLocationAvailability(trip.intent);
            LocationResult result = LocationResult.extractResult(trip.intent);
            android.location.Location loc = null;
            if (result != null) {
                loc = result.getLastLocation();
            }
            if (loc != null) {
                // news from network location update
                CLog.d(trip.tag, "checkNetworkLocationAvailability: netloc received");
                trip.editor.putLong(SP_BG_TRIP_LOCATION_RECEIVED_MILLIS, trip.elapsedRealtimeMs);
                lastNetLocFixTs = trip.timestampMs;
                Location netloc = new Location(loc, LocationSource.NETLOC);
                TupleWriter.writeLocation(netloc);
                trip.setLocation(netloc);
            } else {
                if (la != null && !la.isLocationAvailable()) {
                    ok = false;
                }
            }
        }

        boolean enabled = PermissionUtils.isNetLocEnabled(context);
        if (!ok) {
            // When no request was ever made, -1 is used, so the over-10-seconds rule cannot fire.
            long seconds = (netLocRequestTs > 0) ? (trip.timestampMs - netLocRequestTs) / 1000 : -1;
            CLog.i(trip.tag, "checkNetworkLocationAvailability: unavailable. requested/removed " + seconds + "s ago, isEnabled=" + enabled);
            if (seconds > 10 && enabled) {
                updateUserActivityRequests(trip, true);
            }
        }
        if (!enabled) {
            lastNetLocFixTs = 0;
            CLog.i(trip.tag, "checkNetworkLocationAvailability", "netloc not enabled");
        } else {
            // On bootstrap with netloc enabled, the geofencing state is reset from the
            // permissions. This can set it back to true after an earlier failure.
            if (trip.bootstrap) {
                onGeofencingEnabledChange(trip, hasNetLocAndBackgroundPermission());
            }
        }
        return ok;
    }

    /**
     * Because setLastTransition stores only ENTER transitions, this is true exactly when a stored
     * transition exists.
     */
    synchronized boolean isEnterTransitionActive() {
        if (lastTransition == null) {
            return false;
        } else {
            return (lastTransition.transitionType == UserActivityTransitionType.ENTER);
        }
    }

    /**
     * User fences always fire on exit. The same fix is also handed to the connection manager.
     */
    private void createUserGeofence(TripEvent trip, Location loc, String source) {
        createGeofence(trip, new LatLngFence(loc.lat, loc.lon, loc.acc, USER_FENCE), Geofence.GEOFENCE_TRANSITION_EXIT, source);
        connections.addNetLocation(loc);
    }

    /**
     * Requires location to be enabled. It registers one never-expiring circle with the fence name
     * as the request id, so re-adding a name replaces the earlier fence. The fence is saved as
     * created only on success. The outcome, with a timeout counting as failure, updates the
     * geofencing enabled state.
     */
    private void createGeofence(final TripEvent trip, final LatLngFence fence,
                                int transition, String source) {
        if (!PermissionUtils.isLocationEnabled(context)) {
            logOnce(trip, "createGeofence", "location not enabled");
            return;
        }
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        float dist = -1f;
        if (trip.getLocation() != null) {
            dist = fence.distanceTo(trip.getLocation());
        }
        String markup = "createGeofence " + source + " geofence " + fence + " distance=" + dist;
        CLog.i(trip.tag, markup);
        DebugUtils.toast(context, trip.tag, markup, false);
        Geofence.Builder geofenceBuilder = new Geofence.Builder()
                .setRequestId(fence.name)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setCircularRegion(fence.lat, fence.lon, fenceRadiusMeters);
        geofenceBuilder.setTransitionTypes(transition);
        geofenceBuilder.setNotificationResponsiveness((int) TimeUnit.MINUTES.toMillis(5));
        builder.addGeofence(geofenceBuilder.build());
        GeofencingRequest request = builder.build();
        builder.setInitialTrigger(transition != Geofence.GEOFENCE_TRANSITION_EXIT ?
                GeofencingRequest.INITIAL_TRIGGER_ENTER :
                GeofencingRequest.INITIAL_TRIGGER_EXIT
        );
        final CountDownLatch latch = new CountDownLatch(1);
        geofenceAdded = false;
        LocationServices.getGeofencingClient(context).addGeofences(request, geofencePendingIntent(context))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            CLog.v(trip.tag, "createGeofence success " + String.valueOf(fence));
                            fence.setCreated(true);
                            Sp.save(trip.editor, fence.name, fence, LatLngFence.class, trip.tag);
                            geofenceAdded = true;
                        } else {
                            Exception e = task.getException();
                            if (e != null && e instanceof ApiException) {
                                int statusCode = ((ApiException) e).getStatusCode();
                                // Only these three API status codes are logged, as warnings. Other
                                // ApiException codes are not logged, while other exceptions are
                                // logged as errors.
                                if (statusCode == 1000 || statusCode == 1001 || statusCode == 1002) {
                                    CLog.w(trip.tag, "createGeofence: failure code=" + statusCode);
                                }
                            } else {
                                CLog.e(trip.tag, "createGeofence", e);
                            }
                        }
                        latch.countDown();
                    }
                });
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(trip.tag, "createGeofence " + e.getMessage());
        }
        onGeofencingEnabledChange(trip, geofenceAdded);
    }

    /**
     * A device event is recorded only on the first report and on each change, so repeated failures
     * do not flood the events log.
     */
    private void onGeofencingEnabledChange(TripEvent trip, boolean isEnabled) {
        if (geofencingEnabled == null || isEnabled != geofencingEnabled) {
            CLog.i(trip.tag, "onGeofencingEnabledChange", geofencingEnabled + "->" + isEnabled);
            env.getEventsManager().record(isEnabled?DeviceEvent.GEOFENCING_ENABLED:DeviceEvent.GEOFENCING_DISABLED);
            geofencingEnabled = isEnabled;
        } else {
            CLog.v(trip.tag, "onGeofencingEnabledChange: already " + isEnabled);
        }
    }

    /**
     * Guards fence work behind the online flag, the netloc and background permissions, and a
     * geofencing state that is not known to be disabled.
     */
    private boolean checkPreconditions(TripEvent trip, String tag) {
        if (!driveSettings.isGeofenceEnabled()) {
            CLog.di(trip.tag, tag, "disabled via online config");
            return false;
        } else if (!hasNetLocAndBackgroundPermission()) {
            CLog.di(trip.tag, tag,"netloc not enabled or missing required permissions");
            return false;
        } else if (geofencingEnabled != null && !geofencingEnabled) {
            CLog.di(trip.tag, tag, "geofence not enabled");
            return false;
        }
        return true;
    }

    /**
     * A null result means unknown and changes nothing. While restricted and not in power-save
     * mode, the notification is shown once. When that no longer holds, a notification shown
     * earlier is cancelled.
     */
    private void checkBackgroundRestrictions(TripEvent trip) {
        Boolean isRestricted = BatteryOptimizationUtils.isBackgroundRestricted(context);
        CLog.d(trip.tag, "checkBackgroundRestrictions isBackgroundRestricted=" + isRestricted);
        if (isRestricted == null) {
            return;
        } else if (isRestricted && !BatteryOptimizationUtils.isInPowerSave(context)) {
            if (!backgroundRestrictedNotified) {
                CLog.i(trip.tag, "Notifying user background restricted");
                notifier.displayNotification(ServiceNotificationType.BACKGROUND_RESTRICTED, -1);
                backgroundRestrictedNotified = true;
            }
        } else if (backgroundRestrictedNotified) {
            notifier.cancelNotificationIfShown(ServiceNotificationType.BACKGROUND_RESTRICTED);
            backgroundRestrictedNotified = false;
        }
    }

    private void saveUserActivityRecord(UserActivity ua) {
        if (ua != null) {
            TupleWriter.writeUserActivity(ua);
        }
    }

    /**
     * Stores the latest value under the key. It warns only when the value is new or changed, or
     * always on restart, so a persistent condition is logged once per change.
     */
    private void logChange(TripEvent trip, String sender, String tag, String val) {
        CLog.d(trip.tag, "logChange: " + sender + " " + val);
        String lastValue = env.getSp().getString(tag, null);
        if (val == null) {
            if (lastValue != null || trip.restart) {
                CLog.i(trip.tag, sender + " " + lastValue + "->OK");
                trip.editor.remove(tag);
            }
        } else {
            // log a new or changed value, and always after a restart
            if (lastValue == null || !val.equals(lastValue) || trip.restart) {
                CLog.w(trip.tag, sender + " " + ((lastValue == null) ? "OK" : lastValue) + "->" + val);
                trip.editor.putString(tag, val);
            }
        }
    }

    /**
     * Tracks state in memory per sender. A message is logged at info level only when it differs
     * from the sender's last one, and repeats go to verbose.
     */
    private void logOnce(TripEvent trip, String sender, String msg) {
        String lastValue = lastStates.get(sender);
        if (msg.equals(lastValue)) {
            CLog.v(trip.tag, sender + ": " + msg);
        } else {
            lastStates.put(sender, msg);
            CLog.i(trip.tag, sender + ": " + msg);
        }
    }

    /**
     * Every PendingIntent here uses request code 0 with this explicit receiver intent, so the
     * action string alone keeps the geofence, activity and netloc registrations apart.
     */
    private Intent buildReceiverIntent(Context ctx, final String action) {
        Intent intent = new Intent(ctx, BgTripReceiver.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * A null intent or an unknown action maps to ACTION_BOOTSTRAP. Boot completion maps to
     * ACTION_RESTART, which is how a reboot re-registers fences and requests.
     */
    private int actionFromIntent(final Intent intent) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case INTENT_ACTION_GEOFENCE:
                    return ACTION_GEOFENCE;
                case INTENT_ACTION_USER_ACTIVITY:
                    return ACTION_USER_ACTIVITY;
                case INTENT_ACTION_USER_ACTIVITY_TRANSITION:
                    return ACTION_USER_ACTIVITY_TRANSITION;
                case ACTION_LOCATION_RECEIVED:
                    return ACTION_EXTERNAL_LOCATION;
                case INTENT_ACTION_NETLOC:
                    return ACTION_NETLOC;
                case ACTION_START_STOP_CHANGE:
                    return ACTION_ACTIVITY;
                case INTENT_ACTION_WIFI:
                    return ACTION_WIFI;
                case INTENT_ACTION_BT_AUTO:
                    return ACTION_BT_AUTO;
                case Intent.ACTION_BOOT_COMPLETED:
                    return ACTION_RESTART;
                case Intent.ACTION_DOCK_EVENT:
                    return ACTION_DOCK_AUTO;
            }
        }
        return ACTION_BOOTSTRAP;
    }

    /**
     * Ignores a transition whose uptime is older than the stored one. A null or non-ENTER
     * transition clears the stored value, and an ENTER replaces it.
     */
    synchronized void setLastTransition(UserActivityTransition transition) {
        CLog.v(TAG, "setLastTransition " + transition);
        if (lastTransition != null && transition != null &&
                lastTransition.uptime > transition.uptime) {
            CLog.w(TAG, "setLastTransition: ignoring transition " + transition + " " +
                    "because it is older than " + lastTransition);
        } else if (transition == null ||
                transition.transitionType != UserActivityTransitionType.ENTER) {
            lastTransition = null;
        } else {
            CLog.v(TAG, "setLastTransition: set " + transition);
            lastTransition = transition;
        }
    }

    synchronized UserActivityTransition getLastTransition() {
        return lastTransition;
    }
}
