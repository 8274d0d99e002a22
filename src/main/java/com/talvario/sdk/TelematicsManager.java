/*
 * Runs the telematics service's event loop: system and in-process broadcasts, platform start
 * commands, authentication changes and timed self-messages all become work on one dedicated
 * handler thread, so trip state, recording level and timers are changed from a single thread. The
 * static create method builds the collaborators, and the constructor starts the thread and
 * registers the receivers. ServiceHandler does its real initialization on its first message, then
 * dispatches by message code and, for intents, by action. A start/stop intent drives the main
 * path: it is vetted, recorded, switches the recording level and location tracking, and schedules
 * pings, while a repeating background timeout decides when the service may stop itself. Listener
 * state is computed on the worker thread and applied on the main thread, and teardown runs at most
 * once.
 */
package com.talvario.sdk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;
import android.util.Printer;

import com.talvario.FilterEngine.EngineEventListener;
import com.talvario.sdk.internal.types.CrashDetectorSimultaneousCrashesPolicy;
import com.talvario.sdk.internal.types.PhoneImpactData;
import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.RawModeTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.tuple.UITuple;
import com.talvario.sdk.tuple.UserActivity;
import com.talvario.sdk.types.BtAutoEvent;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.ServiceState;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.RootUtil;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Core message loop of the telematics service: receives broadcasts and start commands
 * and handles them on a dedicated handler thread.
 */
class TelematicsManager {
    static final String TAG = "TelematicsManager";

    /**
     * Half-minute spacing used for the repeated background timeout, for the heartbeat after a
     * start or stop, and as the grace window after the last start command in the background
     * timeout check.
     */
    static final long HALF_MINUTE_MILLIS = TimeUnit.SECONDS.toMillis(30);
    /**
     * One-minute spacing for the regular heartbeat, for the first background timeout after
     * start-up and for the active trip ping.
     */
    static final long ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Installed as the worker looper's message printer. It collects the names passed to logEvent
     * during each dispatch and warns when a single dispatch runs longer than a second.
     */
    private final MessageLogger messageLogger;

    private final CoreEnv coreEnv;

    private final CmtServiceListener serviceListener;

    private final ServiceWatchdog watchdog;

    /**
     * Elapsed-realtime stamp taken in the constructor; destroy subtracts it from the current time
     * to log how long the manager ran.
     */
    private long createdAtMillis = 0;

    /**
     * Elapsed-realtime stamp of the last start command that had an action. It stays 0 until one
     * arrives, and in that case the background timeout measures from boot, so the 30 second grace
     * is almost always already past.
     */
    private long lastStartCommandMillis = 0;

    /**
     * Guards unregisterReceivers so that a second shutdown does not unregister again, which the
     * platform rejects with an exception.
     */
    private boolean receiversRegistered = false;

    /**
     * Last percentage reported by memorySummary. The starting value of -1 cannot match a real
     * reading, so the first summary is always produced.
     */
    private int lastMemoryPercent = -1;
    /**
     * Last trim level handled. The starting value of -1 makes sure the first callback is always
     * logged.
     */
    private int lastTrimLevel = -1;

    private final AppAnalyticsManager analyticsManager;
    private final TagController tagController;
    private final DriveDb driveDb;
    private final CurrentTripRecorder tripRecorder;
    private final DistractionMonitor tripSession;
    private final DistractionBtMonitor driveStatsTracker;
    private final PhoneOnlyStartDetector syncTrigger;
    private final PhoneOnlyStopDetector driveDetector;
    private final CmtLocationManager locationManager;
    private final FleetScheduleManager fleetSchedule;
    private final ImpactManager impactSource;
    private final ImpactManagerObservable impactDetector;
    private final AnomalyChecker anomalyChecker;
    private final Syncher syncher;
    private final StillnessDetector stillnessDetector;
    private final StandbyModeManager standbyManager;
    private final BatteryMonitor batteryMonitor;
    private final BtScanBootstraper btScanBootstrapper;
    private final TickUploader tickUploader;
    private final LiveTracker liveTracker;
    private final SensorMonitor primarySensorMonitor;
    private final SensorMonitor secondarySensorMonitor;
    private final ServiceManager tagSensorHub;
    private final NonStartManager nonStartManager;
    /**
     * Owns the worker thread's message queue; every message code and every intent is handled
     * through it.
     */
    private final ServiceHandler serviceHandler;

    /**
     * Posts to the main thread, where listener state changes and redisplays are applied.
     */
    private final Handler mainHandler;

    /**
     * Stores the injected collaborators, then starts the worker. The order matters: the message
     * printer must exist before it is installed on the looper, and the handler must exist before
     * the receivers are registered, because system broadcasts are delivered on it. The receiver
     * fields are field initializers, so they are already set when registerReceivers runs. No
     * start-up work runs on the worker here; ServiceHandler defers it to its first message.
     */
    TelematicsManager(final CoreEnv coreEnv, final CmtServiceListener serviceListener,
                      final ServiceWatchdog watchdog,
                      final AppAnalyticsManager analyticsManager,
                      final TagController tagController,
                      final DriveDb driveDb,
                      final CurrentTripRecorder tripRecorder,
                      final DistractionMonitor tripSession,
                      final DistractionBtMonitor driveStatsTracker,
                      final PhoneOnlyStartDetector syncTrigger,
                      final PhoneOnlyStopDetector driveDetector,
                      final CmtLocationManager locationManager,
                      final FleetScheduleManager fleetSchedule,
                      final ImpactManager impactSource,
                      final ImpactManagerObservable impactDetector,
                      final AnomalyChecker anomalyChecker,
                      final Syncher syncher,
                      final StillnessDetector stillnessDetector,
                      final StandbyModeManager standbyManager,
                      final BatteryMonitor batteryMonitor,
                      final BtScanBootstraper btScanBootstrapper,
                      final TickUploader tickUploader,
                      final LiveTracker liveTracker,
                      final SensorMonitor primarySensorMonitor,
                      final SensorMonitor secondarySensorMonitor,
                      final ServiceManager tagSensorHub,
                      final NonStartManager nonStartManager) {
        this.coreEnv = coreEnv;
        this.serviceListener = serviceListener;
        this.watchdog = watchdog;
        this.analyticsManager = analyticsManager;
        this.tagController = tagController;
        this.driveDb = driveDb;
        this.tripRecorder = tripRecorder;
        this.tripSession = tripSession;
        this.driveStatsTracker = driveStatsTracker;
        this.syncTrigger = syncTrigger;
        this.driveDetector = driveDetector;
        this.locationManager = locationManager;
        this.fleetSchedule = fleetSchedule;
        this.impactSource = impactSource;
        this.impactDetector = impactDetector;
        this.anomalyChecker = anomalyChecker;
        this.syncher = syncher;
        this.stillnessDetector = stillnessDetector;
        this.standbyManager = standbyManager;
        this.batteryMonitor = batteryMonitor;
        this.btScanBootstrapper = btScanBootstrapper;
        this.tickUploader = tickUploader;
        this.liveTracker = liveTracker;
        this.primarySensorMonitor = primarySensorMonitor;
        this.secondarySensorMonitor = secondarySensorMonitor;
        this.tagSensorHub = tagSensorHub;
        this.nonStartManager = nonStartManager;
        mainHandler = new Handler(Looper.getMainLooper());

        CLog.v(TAG, "onCreate");

        createdAtMillis = Clock.elapsedRealtime();

        // Start up the thread running the service.
        HandlerThread thread = new HandlerThread("CmtServiceThread");
        // Nothing here stops this thread later; shutdown quits its looper, and after that the
        // manager cannot be reused.
        thread.start();

        messageLogger = new MessageLogger();

        serviceHandler = new ServiceHandler(thread.getLooper());
        // With the printer installed, the looper reports the start and end of every dispatch to
        // MessageLogger, which times them.
        serviceHandler.getLooper().setMessageLogging(messageLogger);
        registerReceivers();
    }

    /**
     * Builds the production object graph from a context. A single ImpactManagerObservable instance
     * is both handed to the ImpactManager and stored as impactDetector, and registerReceivers
     * later links the two with setManager. The phone-only stop detector is assembled from the
     * start detector, the BT auto manager, the battery monitor, the connection manager, location
     * utilities and a loaded detector config.
     */
    static TelematicsManager create(final Context mContext, final CmtServiceListener serviceListener) {
        final CoreEnv coreEnv = new DefaultCoreEnv(mContext);
        final TagServices tagServices = new TagServices(mContext);

        final AppAnalyticsManager analyticsManager = new AppAnalyticsManager(mContext);
        final TagController tagController = TagController.get(mContext);
        final DriveDb driveDb = DriveDb.get(mContext);
        final CurrentTripRecorder tripRecorder = CurrentTripRecorder.getInstance(mContext);
        final DistractionMonitor tripSession = DistractionMonitor.getInstance(mContext);
        final PhoneOnlyStartDetector syncTrigger = PhoneOnlyStartDetector.getInstance(mContext);
        final Syncher syncher = Syncher.get(mContext);
        final StillnessDetector stillnessDetector = StillnessDetector.get(mContext);
        final StandbyModeManager standbyManager = StandbyModeManager.get(mContext);
        final BatteryMonitor batteryMonitor = BatteryMonitor.get(mContext);
        final CmtLocationManager locationManager = CmtLocationManager.get(coreEnv);
        final FleetScheduleManager fleetSchedule = FleetScheduleManager.get(mContext);
        final AnomalyChecker anomalyChecker = AnomalyChecker.get(mContext);
        final ImpactManager impactSource = new ImpactManager(coreEnv, driveDb, locationManager, anomalyChecker, ImpactManagerObservable.getInstance());
        final BtScanBootstraper btScanBootstrapper = BtScanBootstraper.get(coreEnv, tagServices);

        final TickUploader tickUploader = TickUploader.get(mContext);
        final LiveTracker liveTracker = LiveTracker.get(coreEnv);

        // Two monitors share the events manager, one on the accelerometer and one on the
        // gyroscope. Both are reset at trip start, refreshed by the in-drive heartbeat and told
        // when the trip stops.
        final SensorMonitor primarySensorMonitor = new SensorMonitor(mContext, Sensor.TYPE_ACCELEROMETER, coreEnv.getEventsManager());

        final SensorMonitor secondarySensorMonitor = new SensorMonitor(mContext, Sensor.TYPE_GYROSCOPE, coreEnv.getEventsManager());

        final BtAutoManager btAutoManager = BtAutoManager.getInstance(coreEnv, tagServices);
        final PhoneOnlyStopDetector driveDetector = new PhoneOnlyStopDetector(
                syncTrigger, btAutoManager, batteryMonitor, coreEnv.getConnectionManager(),
                LocationUtils.getInstance(mContext), coreEnv.getLocalBroadcastManager(),
                coreEnv.getEventsManager(), DriveDetectorConfig.load(mContext));

        return new TelematicsManager(coreEnv,
                serviceListener,
                ServiceWatchdog.getInstance(mContext),
                analyticsManager,
                tagController,
                driveDb,
                tripRecorder,
                tripSession,
                DistractionBtMonitor.getInstance(coreEnv),
                syncTrigger,
                driveDetector,
                locationManager,
                fleetSchedule,
                impactSource,
                ImpactManagerObservable.getInstance(),
                anomalyChecker,
                syncher,
                stillnessDetector,
                standbyManager,
                batteryMonitor,
                btScanBootstrapper,
                tickUploader,
                liveTracker,
                primarySensorMonitor,
                secondarySensorMonitor,
                ServiceManager.getInstance(coreEnv),
                NonStartManager.get(coreEnv));
    }

    /**
     * System actions go to globalEventReceiver through the context. In-process actions go through
     * the local broadcast manager and are re-posted to the worker as messages. The impact manager
     * is also attached to the observable here, and unregisterReceivers undoes that.
     */
    private void registerReceivers() {
        final IntentFilter globalFilter = new IntentFilter();
        globalFilter.addAction(Intent.ACTION_SCREEN_ON);
        globalFilter.addAction(Intent.ACTION_SCREEN_OFF);
        globalFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        globalFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        globalFilter.addAction(Intent.ACTION_SHUTDOWN);
        globalFilter.addAction(Intent.ACTION_USER_PRESENT);

        final IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY");
        localFilter.addAction("com.talvario.action.ACTION_TRIP_START_DETECTED");
        localFilter.addAction("action.ACTION_BATTERY_STATUS");
        localFilter.addAction("com.talvario.action.CONFIGURATION_CHANGED");
        localFilter.addAction("com.talvario.action.ACTION_UI_SETTING_CHANGED");
        localFilter.addAction("com.talvario.action.CURRENT_DRIVE_LABELED");
        localFilter.addAction("com.talvario.action.APP_FOREGROUND");
        localFilter.addAction("com.talvario.action.LOG_USER_ACTION");
        localFilter.addAction("com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED");
        localFilter.addAction("com.talvario.action.START_STOP_CHANGE");
        localFilter.addAction("com.talvario.action.ACTION_LOCATION_RECEIVED");
        localFilter.addAction("com.talvario.action.ACTION_NOTIFY_LISTENER");
        localFilter.addAction("com.talvario.action.ACTION_STOP_SERVICE");
        localFilter.addAction("com.talvario.action.ACTION_BT_AUTO");
        localFilter.addAction("com.talvario.action.TAG_CONNECTED");

        // Passing serviceHandler as the scheduler makes the platform call onReceive on the worker
        // looper instead of the main thread.
        coreEnv.getContext().registerReceiver(globalEventReceiver, globalFilter, null, serviceHandler);
        coreEnv.getLocalBroadcastManager().registerReceiver(localEventReceiver, localFilter);
        impactDetector.setManager(impactSource);
        receiversRegistered = true;
    }

    private void unregisterReceivers() {
        // The flag makes the body run at most once per registration, so shutdown can be called
        // more than once.
        if (receiversRegistered) {
            coreEnv.getLocalBroadcastManager().unregisterReceiver(localEventReceiver);
            coreEnv.getContext().unregisterReceiver(globalEventReceiver);
            impactDetector.clearManager();
            receiversRegistered = false;
        }
    }

    /**
     * Disposes of resources. The worker thread cannot be restarted afterwards.
     */
    void shutdown() {
        // Unregisters first so no new intents arrive. destroy then sets the aborting flag and
        // releases resources on the calling thread. Removing all callbacks and messages empties
        // this handler's queue, and quitSafely lets the looper finish before it stops; any message
        // dispatched after aborting is set is dropped by handleMessage.
        unregisterReceivers();
        serviceHandler.destroy();
        serviceHandler.removeCallbacksAndMessages(null);
        serviceHandler.getLooper().quitSafely();
    }

    /**
     * Local broadcasts are wrapped in message 9006 (ON_INTENT_RECEIVED). They are then handled on
     * the worker in arrival order, after handleMessage's abort check and first-message
     * initialization.
     */
    private final BroadcastReceiver localEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CLog.v(TAG, "local onReceive: " + intent);
            Message m = Message.obtain();
            m.what = 9006;
            m.obj = intent;
            serviceHandler.sendMessage(m);
        }
    };

    private final BroadcastReceiver globalEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This callback already runs on the worker because of the scheduler handler, so the
            // intent is handled directly. Unlike local intents, this path goes straight to
            // onReceiveIntent without handleMessage's abort check or first-message initialization.
            CLog.v(TAG, "global onReceive: " + intent);

            // global intents are delivered on the service handler's thread, so handle them directly
            serviceHandler.onReceiveIntent(intent);
        }
    };

    /**
     * Provide a summary of the system's overall memory health.
     * @return Memory summary string if the available memory percentage changed, null otherwise (duplicate event)
     */
    private String memorySummary() {
        // Reads system memory through ActivityManager and reports sizes in MiB (bytes divided by
        // 1048576) together with the available share as a whole percentage. A reading with the
        // same percentage as the previous one returns null. Any exception returns the exception's
        // message instead, so callers may log a null.
        String memSummary = null;

        try {
            ActivityManager activityManager = (ActivityManager) coreEnv.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);

            // The percentage is truncated, not rounded. For example, 3000 MiB free of 8000 MiB
            // gives 37.5, which becomes 37; a later reading of 37.9 then counts as unchanged and
            // returns null.
            int percentage = (int) ((float) memoryInfo.availMem / memoryInfo.totalMem * 100);
            if (percentage == lastMemoryPercent) {
                memSummary = null;
            }
            else {
                lastMemoryPercent = percentage;
                memSummary = "avail=" + memoryInfo.availMem / 1048576L +
                        " lowMemory=" + memoryInfo.lowMemory +
                        " threshold=" + memoryInfo.threshold / 1048576L +
                        " totalMem=" + memoryInfo.totalMem / 1048576L + " pct=" + percentage;
            }
        }
        catch (Exception e) {
            CLog.e(TAG, "getMemorySummary", e);
            memSummary = e.getMessage();
        }
        return memSummary;
    }

    /**
     * Callback from Android when the memory status of the system changes.
     * @param level One of the TRIM_MEMORY_... values. Not all values are represented.
     */
    void handleTrimMemory(final int level) {
        // Only consecutive repeats are dropped. A level that returns after a different one is
        // logged again: RUNNING_LOW, RUNNING_LOW, UI_HIDDEN, RUNNING_LOW produces three log lines.
        if (level == lastTrimLevel) {
            // spurious event; do nothing
        }
        else {
            lastTrimLevel = level;
            // The summary is taken for every new level, including unknown ones, so it always
            // advances lastMemoryPercent. When the percentage has not moved it is null, and the
            // log line then shows null.
            String memSummary = memorySummary();
            switch (level) {
                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                    CLog.i(TAG, "onTrimMemory TRIM_MEMORY_RUNNING_MODERATE " + memSummary);
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                    CLog.i(TAG, "onTrimMemory TRIM_MEMORY_UI_HIDDEN " + memSummary);
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                    CLog.i(TAG, "onTrimMemory TRIM_MEMORY_RUNNING_LOW " + memSummary);
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                    CLog.i(TAG, "onTrimMemory TRIM_MEMORY_RUNNING_CRITICAL " + memSummary);
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                    // Background trimming is logged at verbose level; every other known level is
                    // logged at info.
                    CLog.v(TAG, "onTrimMemory TRIM_MEMORY_BACKGROUND " + memSummary);
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                    CLog.i(TAG, "onTrimMemory TRIM_MEMORY_COMPLETE " + memSummary);
                    break;

                case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                    CLog.i(TAG, "onTrimMemory TRIM_MEMORY_MODERATE " + memSummary);
                    break;

                default:
                    // For levels not listed above only the raw level is logged; the summary
                    // computed for them is discarded.
                    CLog.w(TAG, "onTrimMemory unknown level=" + level);
                    break;
            }
        }
    }

    /**
     * Handles service start command intents from the platform.
     */
    void handleStartCommand(final Intent startIntent, int flags, int startId) {
        CLog.d(TAG, "onStartCommand startIntent=" + startIntent);

        // A start command without an intent or an action is only logged. It neither refreshes
        // lastStartCommandMillis nor posts anything to the worker, so it cannot trigger the
        // handler's first-message initialization.
        if (startIntent == null || startIntent.getAction() == null) {
            CLog.w(TAG, "onStartCommand: " + startIntent);
        }
        else {
            // Read by the background timeout, which keeps the service alive for 30 seconds after
            // the latest start command.
            lastStartCommandMillis = Clock.elapsedRealtime();

            Message m = Message.obtain();
            // Posted as 9005 (ON_START_COMMAND) so the intent is handled on the worker, in order
            // with the other messages.
            m.what = 9005;
            m.obj = startIntent;
            serviceHandler.sendMessage(m);
        }
    }

    /**
     * This class receives all Handler messages for the wrapping class.
     * It is used as a "tripwire" to detect long-running events in the service.
     */
    private class MessageLogger implements Printer {
        /**
         * Start time of the current dispatch, taken from Clock.uptimeMillis when the dispatch line
         * arrives.
         */
        private long messageStartTime;

        /**
         * Event names added by logEvent during the current dispatch. The list is cleared when the
         * next dispatch begins, so the long-running warning lists only the slow message's events.
         */
        private final List<String> messageLog = new ArrayList<String>();

        void add(String m) {
            messageLog.add(m);
        }

        @Override
        public void println(String x) {
            long now = Clock.uptimeMillis();

            // The looper prints a line beginning with >>> before each dispatch and one beginning
            // with <<< after it; any other line is logged as an error.
            if (x.startsWith(">>>")) {
                // about to dispatch the message
                messageLog.clear();
                messageStartTime = Clock.uptimeMillis();
                CLog.d(TAG, x + " now=" + now);
            }
            else if (x.startsWith("<<<")) {
                // finished
                long delay = now - messageStartTime;
                CLog.d(TAG, x + "delay=" + delay + " now=" + now);
                // A dispatch is flagged when it takes more than 1000 ms. For example, a start at
                // 5000 and a finish at 6200 give a delay of 1200 and a warning that lists the
                // logged event names.
                final long expectedMillis = 1000; // 1 second
                if (delay > expectedMillis) {
                    CLog.w(TAG, "Long running event: " + delay + " ms: " + messageLog);
                }
            }
            else {
                CLog.e(TAG, "Unexpected msg: " + x);
            }
        }
    }

    // Handler that receives messages from the thread
    class ServiceHandler extends Handler {
        /**
         * Set after onLooperPrepared has run inside the first handled message, so start-up happens
         * on the worker before that message's own case runs.
         */
        private boolean initialized = false;
        /**
         * Set once by destroy and read by handleMessage, both under the TelematicsManager monitor.
         * Once it is true, every later message is dropped.
         */
        private boolean aborting = false;
        /**
         * Seeded from the user manager, then changed only on the worker by messages 9007 and 9008.
         * It gates every intent action except notify-listener and stop-service, and
         * computeServiceState reports NO_AUTH while it is false.
         */
        private boolean authenticated = false;
        /**
         * True when a non-empty api_key is stored; it is read only by the start-up log line.
         */
        private boolean passcoded = false;

        /**
         * Last valid-country result seen by the heartbeat. It starts true and is reset to true
         * after every processed start or stop, so the next heartbeat compares against a fresh
         * baseline.
         */
        private boolean validCountry = true;
        /**
         * Current recording level. It changes only inside the synchronized activateHighRecording
         * and activateLowRecording, which use it to make repeated calls do nothing.
         */
        boolean recordingHigh;

        /**
         * Set by a UI setting change so that the next background timeout skips the 30 second
         * start-command grace. It is cleared whenever that timeout keeps the service alive.
         */
        private boolean userRequestedForeground = false;

        /**
         * Reasons sent with the last state notification. applyServiceState reads and writes it on
         * the main thread to detect changed reasons while SUSPENDED.
         */
        private List<NonStartReasons> lastNonStartReasons = null;

        /**
         * Partial wake lock that is not reference counted, so one release drops it however many
         * times it was acquired, and each timed acquire sets a new expiry.
         */
        private final PowerManager.WakeLock wakeLock;
        private final DriveManager driveTracker;
        private final EngineEventListener engineListener;

        /**
         * Runs on the thread that builds the manager, not on the worker. It creates the wake lock
         * and the drive manager and subscribes to user id updates. The subscriber only posts 9007
         * or 9008 when the new reading differs from the current flag; the flag itself changes when
         * the worker handles that message.
         */
        ServiceHandler(Looper looper) {
            super(looper);
            final PowerManager powerManager = (PowerManager) coreEnv.getContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":SERVICE");
            wakeLock.setReferenceCounted(false);
            authenticated = coreEnv.getUserManager().isAuthenticated();
            driveTracker = new DriveManager(coreEnv, tripRecorder, driveDb, InterruptedTripManager.getInstance(coreEnv.getContext()));
            coreEnv.getUserManager().subscribe(new OnNextObserver<Long>() {
                @Override
                public void onNext(Long value) {
                    // A user id above zero counts as authenticated. For example, a value of 0
                    // while authenticated posts 9008, which also deregisters the device.
                    boolean nowAuthenticated = value > 0;
                    if (nowAuthenticated != authenticated) {
                        CLog.v(TAG, "LocalServiceHandler auth " + authenticated + "->" + nowAuthenticated);
                        serviceHandler.sendEmptyMessage(nowAuthenticated ? 9007 : 9008);
                    }
                }
            });

            engineListener = new EngineListener();
        }

        private void onLooperPrepared() { // real initialization goes here!
            // Start-up steps in order: the engine listeners are registered before the engine reads
            // its configuration, then the network environment is checked and the passcode is read.
            // After that the drive detector choice is applied, the first heartbeat is queued a
            // minute out, the device is marked not still, and the syncer is poked.
            coreEnv.getFilterEngine().setListeners(ServiceHandler::isDuplicateEngine, engineListener);
            coreEnv.getFilterEngineWrapper().readConfiguration(false);

            anomalyChecker.checkNetworkEnvironmentNow(false);
            CLog.v(TAG, "onLooperPrepared start");

            checkPasscode();

            // Register to receive updates from the phone-only drive detector
            reinitializeDriveDetector();

            // schedule the periodic heartbeat
            serviceHandler.sendEmptyMessageDelayed(9001, ONE_MINUTE_MILLIS);

            stillnessDetector.setNotStill(StillnessDetector.Trigger.SERVICE_LAUNCH);

            syncher.poke(new SyncCallback() {
                @Override
                void finished(boolean needsReschedule) {
                    CLog.i(TAG, "syncher finished needsReschedule=" + needsReschedule);
                }
            });

            CLog.i(TAG, "onLooperPrepared app_version=" + coreEnv.getConfiguration().getAppVersion() + " sdk_version=" + coreEnv.getConfiguration().getSdkVersion() + " userid=" + coreEnv.getUserManager().getUserID() + " deviceid=" + StringUtils.getShortenedString(coreEnv.getConfiguration().getDeviceID())
                    + " isPasscoded=" + passcoded + " standby=" + standbyManager.isInStandby() + " still=" + stillnessDetector.isStill() + " " + (authenticated ? "AUTH" : "NOAUTH"));

            // The first background timeout is one minute out; after that it repeats every 30
            // seconds unless the service stops.
            scheduleServiceShutdown(true);

            // ensure the bgtrip detector is bootstrapped
            BgTripReceiver.poke(TAG, coreEnv.getContext());

            // catch any queued-up anomalies
            anomalyChecker.checkNow("looper");

            // Active recording and searching states are left as they are; any other state is
            // recomputed and posted now.
            ServiceState srvState = serviceListener.getServiceState();
            if (srvState != ServiceState.ACTIVE_RECORDING && srvState != ServiceState.ACTIVE_SEARCHING)
                notifyCurrentState();

            broadcastServiceRunning(true);

            btScanBootstrapper.ping();
            tagSensorHub.recordAppForegrounded();

            // notify the watchdog after a short delay
            sendEmptyMessageDelayed(9009, 15000);
            CLog.v(TAG, "onLooperPrepared end");
        }

        /**
         * Given to the engine as its duplicate-thread callback; it logs the event and always
         * returns true.
         */
        private static boolean isDuplicateEngine() {
            Log.e(TAG, "Duplicate engine thread detected.. aborting");
            return true;
        }

        /**
         * Runs on the main thread through postRedisplay. It re-sends the listener's current state
         * even when it has not changed, without the change check in applyServiceState. Nothing is
         * sent if no state was ever set.
         */
        private void redisplayState() {
            final ServiceState serviceState = serviceListener.getServiceState();
            if (serviceState != null) {
                CLog.i(TAG, "notifyListener: redisplay " + serviceState);
                serviceListener.onStateChanged(serviceState);
            }
            else {
                CLog.w(TAG, "notifyListener: redisplay failure because no prior state");
            }
        }

        private void notifyCurrentState() {
            // The state and the non-start reasons are captured here on the worker and applied
            // later on the main thread.
            postServiceState(computeServiceState(), nonStartManager.getNonStartReasons());
        }

        /**
         * Tears the service down at most once. It may run on the thread that calls shutdown, or on
         * the worker through stopService.
         */
        private void destroy() {
            // guard against duplicate calls to destroy()
            synchronized (TelematicsManager.this) {
                // The check and the set share the monitor used by handleMessage's abort check, so
                // only the first caller proceeds and later messages are dropped.
                if (aborting) {
                    return;
                }
                else {
                    aborting = true;
                }
            }

            long lifespanMs = Clock.elapsedRealtime() - createdAtMillis;

            CLog.i(TAG, "onDestroy start, ran for " + lifespanMs);

            // Lowering the level first matters: if recording was high, activateLowRecording takes
            // a one-minute wake lock, and the next step releases it.
            activateLowRecording();
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            // An open drive is closed directly instead of through requestStop, because a posted
            // stop would be dropped once aborting is set. With the drive flag cleared, the level
            // change takes the LOW branch and stops location tracking with FORCED.
            if (CmtService.isInDrive()) {
                CmtService.stopDrive();
                activateRecordingLevelChange(DriveStartStopMethod.FORCED);
            }

            locationManager.onServiceStop();
            broadcastServiceRunning(false);
            ServiceUtils.scheduleBackgroundJobs(TAG, coreEnv.getContext());
            TagController.shutdown();
            // Clearing the engine listeners undoes the registration made in onLooperPrepared.
            coreEnv.getFilterEngine().setListeners(null, null);

            DebugUtils.toast(coreEnv.getContext(), TAG, "Stopped Driving Monitor", false);
            CLog.i(TAG, "onDestroy finished");
        }

        private void postRedisplay() {
            mainHandler.post(this::redisplayState);
        }

        private void reinitializeDriveDetector() {
            // Activates at most one detector. TAG or EXTERNAL_WITH_TAG turns on the tag
            // controller, PHONE_ONLY turns on the phone-only detector, and any other value, or
            // detection being off, turns both off.
            DriveDetectorType detector = coreEnv.getConfiguration().getActiveDriveDetector();
            boolean isDetectionActive = coreEnv.getUserManager().isDriveDetectionActive();
            CLog.i(TAG, "reinitializeDrivingDetector detector=" + detector + " isDetectionActive=" + isDetectionActive + " inDrive=" + CmtService.isInDrive() + " " + (authenticated ? "AUTH" : "NOAUTH"));
            if (isDetectionActive) {
                if (detector == DriveDetectorType.TAG || detector == DriveDetectorType.EXTERNAL_WITH_TAG) {
                    driveDetector.setActive(false);
                    tagController.setActivated(true);
                }
                else if (detector == DriveDetectorType.PHONE_ONLY) {
                    driveDetector.setActive(true);
                    tagController.setActivated(false);
                }
                else { // any other detector, including none
                    driveDetector.setActive(false);
                    tagController.setActivated(false);
                }
            }
            else {
                // With detection off, an open drive is recorded as interrupted and a FORCED stop
                // is posted. The stop is processed after this method returns, so the drive is
                // still open while the detectors are switched off.
                if (CmtService.isInDrive()) {
                    CLog.i(TAG, "Stopping active trip");
                    coreEnv.getEventsManager().record(DeviceEvent.TRIP_INTERRUPTED);
                    requestStop(DriveStartStopMethod.FORCED);
                }
                driveDetector.setActive(false);
                tagController.setActivated(false);
            }
        }

        private synchronized void activateHighRecording() {
            // Synchronized on the handler and guarded by recordingHigh, so repeated calls change
            // nothing. The first call holds the wake lock for four minutes and sets the engine
            // rate to 1 only when phone telematics logging is enabled, otherwise to 0.
            if (!recordingHigh) {
                CLog.v(TAG, "Setting recordingLevel to HIGH");
                wakeLock.acquire(4 * 60000L);
                final boolean ratePhoneRecordingTuples = AppConfiguration.isPhoneTelematicsLoggingEnabled();
                coreEnv.getFilterEngine().setRate(ratePhoneRecordingTuples ? 1 : 0);
                recordingHigh = true;
            }
            else {
                CLog.v(TAG, "recordingLevel already HIGH");
            }
        }

        private synchronized void activateLowRecording() {
            // Counterpart of activateHighRecording: when leaving HIGH it keeps the wake lock for
            // one more minute and sets the engine rate to 0.
            if (recordingHigh) {
                CLog.v(TAG, "Setting recordingLevel to LOW");
                wakeLock.acquire(1 * 60000L);
                coreEnv.getFilterEngine().setRate(0);
                recordingHigh = false;
            }
            else {
                CLog.v(TAG, "recordingLevel already LOW");
            }
        }

        private void checkPasscode() {
            // Only a non-empty stored key sets passcoded; an empty or missing key leaves the flag
            // as it was.
            String codes = Sp.get().getString("api_key", "");

            if (!codes.equals("")) {
                passcoded = true;
                CLog.d(TAG, "app has been passcoded");
            }
            else {
                CLog.d(TAG, "app has not been passcoded");
            }
        }

        /**
         * Root dispatcher for this class. Handles all interprocess messages as well as intra-process
         * messages.
         */
        @Override
        public void handleMessage(Message msg) {
            // Each message passes the abort check first. The first message then triggers
            // onLooperPrepared, and only then does the switch run on the code. The name logged for
            // each code feeds the slow-dispatch warning.
            CLog.v(TAG, "Received " + msg);

            synchronized (TelematicsManager.this) {
                if (aborting) {
                    CLog.i(TAG, "Dropping " + msg + " because aborting");
                    return;
                }
            }

            if (!initialized) {
                onLooperPrepared();
                initialized = true;
            }

            switch (msg.what) {
                case 9001: {
                    logEvent("HEARTBEAT");
                    // every time we get called here, we want to remove all pending heartbeats, and schedule the next one
                    removeMessages(9001);
                    sendEmptyMessageDelayed(9001, ONE_MINUTE_MILLIS);

                    final boolean newValidCountry = coreEnv.getConnectionManager().isValidCountry();
                    // Only a change in country validity acts. Leaving a valid country during a
                    // drive posts an INVALID_LOCATION stop, and every change records a
                    // VALID_COUNTRY or INVALID_COUNTRY event.
                    if (validCountry != newValidCountry) {
                        CLog.i(TAG, "isValidCountry " + validCountry + "->" + newValidCountry);
                        validCountry = newValidCountry;

                        if (CmtService.isInDrive()) {
                            CLog.i(TAG, "Stopping drive because we have left a valid country");
                            requestStop(DriveStartStopMethod.INVALID_LOCATION);
                        }

                        if (newValidCountry) {
                            coreEnv.getEventsManager().record(DeviceEvent.VALID_COUNTRY);
                        }
                        else {
                            coreEnv.getEventsManager().record(DeviceEvent.INVALID_COUNTRY);
                        }
                    }

                    // while in a trip, renew the wake lock
                    if (CmtService.isInDrive() && validCountry) {
                        // Runs every minute during a drive in a valid country. It extends location
                        // tracking by two minutes and the wake lock by four, so one missed
                        // heartbeat does not let either lapse. Right after a country change the
                        // posted stop has not run yet, but validCountry is already false, so this
                        // renewal is skipped.
                        CLog.d(TAG, "Refreshing wake lock");

                        locationManager.continueTrip(120000L);

                        wakeLock.acquire(240000L);
                        TupleWriter.writeWifiState(coreEnv.getContext(), "heartbeat");
                        primarySensorMonitor.onListenerRegistered();
                        secondarySensorMonitor.onListenerRegistered();

                        // Drives started manually skip the detector's in-drive checks.
                        if (CmtService.getStartMethod() != DriveStartStopMethod.MANUAL) {
                            driveDetector.performInDriveChecks();
                        }
                    }
                    break;
                }

                case 9002: {
                    logEvent("BACKGROUND_SERVICE_LIMIT_TIMEOUT");

                    // Time since the last start command with an action, checked against the 30
                    // second grace below.
                    final long elapsed = Clock.elapsedRealtime() - lastStartCommandMillis;

                    CLog.v(TAG, "BACKGROUND_SERVICE_LIMIT_TIMEOUT " + "******** inDrive=" + CmtService.isInDrive() + " fgMode=" + coreEnv.getConfiguration().isRunningServiceInForegroundPreferred() + " fleetOnDuty=" + (coreEnv.getConfiguration().isFleetUser() ? !fleetSchedule.isOffDuty() : false) + " impact=" + impactDetector.isBusy() + " tagConn=" + TagController.isConnected() + " elapsed=" + elapsed);

                    // The service stays up while driving, when foreground running is preferred, or
                    // within 30 seconds of the last start command unless a UI setting change
                    // waived that grace. After the grace, a busy impact detector, an on-duty fleet
                    // user or a connected or connecting tag still keeps it up; otherwise it stops
                    // and no further timeout is queued. Example: a start command at 100 s and a
                    // timeout at 120 s give 20 s, so the service is kept. The check repeats at 150
                    // s with 50 s, and the service stops if nothing is busy.
                    if (CmtService.isInDrive()) {
                        CLog.di(TAG, "bgtimeout", "in drive");
                    }
                    else if (coreEnv.getConfiguration().isRunningServiceInForegroundPreferred()) {
                        CLog.di(TAG, "bgtimeout", "isRunningServiceInForegroundPreferred");
                    }
                    else if (elapsed >= HALF_MINUTE_MILLIS || userRequestedForeground) {
                        // have been running for a good long while
                        if (impactDetector.isBusy()) {
                            CLog.di(TAG, "bgtimeout", "impact");
                        }
                        else if (coreEnv.getConfiguration().isFleetUser() && !fleetSchedule.isOffDuty()) {
                            CLog.di(TAG, "bgtimeout", "fleet");
                        }
                        else if (TagController.isConnected()) {
                            CLog.di(TAG, "bgtimeout", "tagConnected");
                        }
                        else if (TagController.isConnecting()) {
                            CLog.di(TAG, "bgtimeout", "tagConnecting");
                        }
                        else {
                            stopService("BACKGROUND_SERVICE_LIMIT_TIMEOUT");
                            break;
                        }
                    }
                    else {
                        CLog.di(TAG, "bgtimeout", "elapsed");
                    }

                    // Every outcome that keeps the service alive clears the UI waiver and checks
                    // again in 30 seconds.
                    userRequestedForeground = false;
                    scheduleServiceShutdown(false);
                    break;
                }
                case 9003: {
                    logEvent("IN_TRIP_PING");
                    // Records distraction data every 10 seconds while the drive is open; the chain
                    // ends at the first ping after the drive stops.
                    tripSession.recordAll();

                    // if we're still in the trip then keep pinging
                    if (CmtService.isInDrive()) {
                        scheduleTripPing();
                    }
                    break;
                }
                case 9004: {
                    logEvent("ACTION_TAG_SENSED_TIMEOUT");
                    // Five minutes after a tag was sensed, recording falls back to low unless a
                    // trip has started. A trip start also removes this message through
                    // activateRecordingLevelChange.
                    if (!CmtService.isInDrive()) {
                        CLog.i(TAG, "Trip not started after sensing tag; returning to low recording level for sensor data.");
                        activateLowRecording();
                    }
                    else {
                        CLog.i(TAG, "Trip was started after sensing tag, so continuing to record sensor data at a high rate");
                    }

                    break;
                }
                case 9005: {
                    logEvent("ON_START_COMMAND");
                    // Start commands and local broadcasts take the same intent path; the two codes
                    // differ only in the logged name.
                    Intent intent = (Intent) msg.obj;
                    onReceiveIntent(intent);
                    break;
                }
                case 9006: {
                    logEvent("ON_INTENT_RECEIVED");
                    Intent intent = (Intent) msg.obj;
                    onReceiveIntent(intent);
                    break;
                }
                case 9007: {
                    logEvent("ON_AUTH");
                    // The flag changes only here on the worker; the user-manager subscriber posts
                    // these messages.
                    authenticated = true;
                    break;
                }
                case 9008: {
                    logEvent("ON_NO_AUTH");
                    authenticated = false;
                    // Losing authentication also closes any open drive and recomputes the state.
                    deregisterDevice();
                    break;
                }
                case 9009: {
                    logEvent("NOTIFY_WATCHDOG");
                    watchdog.onStarted();
                    break;
                }
                case 9010: {
                    logEvent("ACTIVE_TRIP_PING");

                    // Rebroadcasts the trip's start tuple every minute until the stop path removes
                    // 9010. A new message is obtained because the looper recycles the dispatched
                    // one once this method returns.
                    final StartStopTuple tuple = (StartStopTuple) msg.obj;
                    final Intent ping = new Intent("com.talvario.action.ACTIVE_TRIP_PING").putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
                    coreEnv.getLocalBroadcastManager().sendBroadcast(ping);

                    final Message msg2 = Message.obtain();
                    msg2.what = 9010;
                    msg2.obj = msg.obj;
                    serviceHandler.sendMessageDelayed(msg2, ONE_MINUTE_MILLIS);
                    break;
                }
                default:
                    logEvent("UNKNOWN");
                    CLog.w(TAG, "received unhandled message");
            }
        }

        void scheduleTripPing() {
            // Removing first leaves one IN_TRIP_PING pending, 10 seconds out.
            removeMessages(9003);
            sendEmptyMessageDelayed(9003, 10 * 1000);
        }

        /**
         * Notify -- via broadcast -- that the service is running.
         */
        void broadcastServiceRunning(boolean running) {
            // Sent with true at the end of start-up and with false in destroy.
            Intent intent = new Intent("com.talvario.action.ACTION_SERVICE_RUNNING");
            intent.putExtra("com.talvario.extra.EXTRA_IS_SERVICE_RUNNING", running);
            coreEnv.getLocalBroadcastManager().sendBroadcast(intent);
        }

        private void logEvent(String s) {
            // Besides logging, adds the name to the tripwire list, so a slow dispatch names what
            // it handled.
            CLog.v(TAG, s);
            messageLogger.add(s);
        }

        /**
         * De-registers the device after authentication is lost. Runs on the service looper.
         */
        private void deregisterDevice() {
            // Stops the drive directly instead of posting a stop, so the state computed below
            // already shows no drive. A null method is passed to the level change and from there
            // to location stopTrip.
            CLog.i(TAG, "DeregisterDevice start");
            if (CmtService.isInDrive()) {
                CmtService.stopDrive();
                activateRecordingLevelChange(null);
                CLog.i(TAG, "Stopped drive");
            }

            reinitializeDriveDetector();

            // This runs only after losing authentication, so the posted state is NO_AUTH.
            notifyCurrentState();

            CLog.d(TAG, "DeregisterDevice end");
        }

        /**
         * Requests that the service terminates itself. If the context is a {@link android.app.Service}
         * then it calls {@link android.app.Service#stopSelf()} directly; otherwise this handler is torn down.
         * @param trigger what caused the stop, for logging
         */
        private void stopService(final String trigger) {
            // The watchdog's requestLaunch is called before either way of stopping. When the
            // context is a Service, stopSelf asks the platform to stop it; otherwise destroy runs
            // right away on this thread.
            watchdog.requestLaunch();

            final Context context = coreEnv.getContext();
            if (context instanceof Service) {
                // immediately self-terminate
                CLog.i(TAG, "stopSelf: " + trigger);
                ((Service) context).stopSelf();
            }
            else {
                CLog.w(TAG, "Cannot stopSelf because context is not a Service, trigger=" + trigger);
                destroy();
            }
        }

        /**
         * Convenience method to ask TelematicsManager to stop recording.
         */
        private void requestStop(final DriveStartStopMethod method) {
            // Posts a START_STOP_CHANGE intent with a stop tuple as message 9006, so the stop goes
            // through the same checks as a broadcast stop. Example: a FORCED or INVALID_LOCATION
            // stop is neither AUTOMATIC nor TAG, so it also ends a manually started drive.
            Message m = Message.obtain();
            m.what = 9006;

            final Intent stopTripIntent = new Intent("com.talvario.action.START_STOP_CHANGE");
            final StartStopTuple stopTuple = StartStopTuple.getStop(method);
            stopTripIntent.putExtra("com.talvario.extra.START_STOP_CHANGE", stopTuple);

            m.obj = stopTripIntent;
            serviceHandler.sendMessage(m);
        }

        /**
         * Schedules the background-limit timeout that may stop the service. The delay is
         * longer when firstTime is set.
         */
        void scheduleServiceShutdown(final boolean firstTime) {
            CLog.v(TAG, "scheduleServiceShutdown");
            // Leaves exactly one background timeout pending: 60 seconds when firstTime is true
            // (start-up, tag events, trip-start detection) and 30 seconds otherwise.
            removeMessages(9002);
            sendEmptyMessageDelayed(9002, firstTime ? ONE_MINUTE_MILLIS : HALF_MINUTE_MILLIS);
        }

        private ServiceState computeServiceState() {
            // Order matters. Without authentication the result is always NO_AUTH. During a drive,
            // low battery, standby or power save turn ACTIVE_RECORDING into the reduced-power
            // variant. When idle, the first matching check wins: GPS active, non-start reasons,
            // missing location permission, GPS off, missing activity permission, standby, power
            // save, low battery. For example, a missing activity permission while in standby gives
            // the permission state. A busy impact detector overrides every authenticated result.
            ServiceState srvState = ServiceState.NO_AUTH;

            if (authenticated) {
                if (CmtService.isInDrive()) {
                    srvState = ServiceState.ACTIVE_RECORDING;
                    if (!batteryMonitor.checkBatteryOk(false) || standbyManager.isInStandby() || BatteryOptimizationUtils.isInPowerSave(coreEnv.getContext())) {
                        srvState = ServiceState.ACTIVE_RECORDING_REDUCED_POWER;
                        CLog.v(TAG, "notifyListener: ACTIVE_RECORDING_REDUCED_POWER");
                    }
                }
                else {
                    srvState = ServiceState.ACTIVE_IDLE;
                    if (locationManager.isGpsActive()) {
                        srvState = ServiceState.ACTIVE_SEARCHING;
                    }
                    else {
                        List<NonStartReasons> reasons = nonStartManager.getNonStartReasons();
                        if (!reasons.isEmpty()) {
                            srvState = ServiceState.SUSPENDED;
                        }
                        else if (!PermissionUtils.hasFullGpsPermissions(coreEnv.getContext())) {
                            srvState = ServiceState.ACTIVE_IDLE_LOCATION_PERMISSION_MISSING;
                        }
                        else if (!PermissionUtils.isGpsEnabled(coreEnv.getContext())) {
                            srvState = ServiceState.ACTIVE_IDLE_LOCATION_DISABLED;
                        }
                        else if (!PermissionUtils.hasUserActivityPermissions(coreEnv.getContext())) { // ActivityRecognitionAPI
                            srvState = ServiceState.ACTIVE_IDLE_ACTIVITY_RECOGNITION_PERMISSION_MISSING;
                        }
                        else if (standbyManager.isInStandby()) {
                            srvState = ServiceState.ACTIVE_IDLE_TAG_MODE_STANDBY;
                        }
                        else if (BatteryOptimizationUtils.isInPowerSave(coreEnv.getContext())) {
                            srvState = ServiceState.ACTIVE_IDLE_TAG_MODE_POWER_SAVE;
                        }
                        else if (!batteryMonitor.checkBatteryOk(false)) {
                            srvState = ServiceState.ACTIVE_IDLE_TAG_MODE_LOW_BATTERY;
                        }
                    }
                }

                if (impactDetector.isBusy()) {
                    srvState = ServiceState.ACTIVE_IMPACT;
                }
            }
            return srvState;
        }

        /**
         * Handles all intents -- global or local.
         *
         * @param intent the received intent
         */
        private void onReceiveIntent(final Intent intent) {
            // Runs on the worker. Intents without an action are dropped. Notify-listener and
            // stop-service are handled whatever the authentication; every other action is handled
            // only when authenticated.
            String action = intent.getAction();
            CLog.d(TAG, "onReceiveIntent thread=" + Thread.currentThread().getName() + " action=" + action);

            if (action == null) {
                CLog.e(TAG, "onReceiveIntent: null action");
                return;
            }
            else {
                logEvent(action);
            }

            switch (action) {
                case "com.talvario.action.ACTION_NOTIFY_LISTENER": {
                    CLog.d(TAG, "Notify Listener");
                    notifyCurrentState();
                    break;
                }

                case "com.talvario.action.ACTION_STOP_SERVICE": {
                    // get the delay -- we need to stop immediately or maybe we need to delay a bit.
                    int serviceStopDelay = intent.getIntExtra("com.talvario.extra.EXTRA_STOP_SERVICE_DELAY", 0);

                    // Delay 0 runs the background timeout now, which may still keep the service
                    // alive; 1 stops the service at once; 2 queues the timeout 30 seconds out. A
                    // missing extra counts as 0, and any other value does nothing.
                    CLog.i(TAG, "Received intent to stop service, delay=" + serviceStopDelay);
                    switch (serviceStopDelay) {
                        case 0:
                            // schedule the hangup via the background timeout right away
                            serviceHandler.removeMessages(9002);
                            serviceHandler.sendEmptyMessage(9002);
                            break;
                        case 1:
                            // immediately self-terminate
                            stopService("ACTION_STOP_SERVICE");
                            break;

                        case 2:
                            // arrange to keep the service alive for a longer period of time.
                            scheduleServiceShutdown(false);
                            break;
                    }
                    break;
                }

                default: {
                    if (!authenticated) {
                        // all other intents are ignored until we're authenticated
                        CLog.di(TAG, "onReceiveIntent", "NOAUTH");
                        return;
                    }
                    else {
                        switch (action) {
                            case Intent.ACTION_SCREEN_ON: {
                                // Screen on, screen off and unlock all record the screen state;
                                // unlock also records a USER_PRESENT event.
                                CLog.v(TAG, "screen on received");
                                tripSession.recordScreenState();
                                break;
                            }
                            case Intent.ACTION_SCREEN_OFF: {
                                CLog.v(TAG, "screen off received");
                                tripSession.recordScreenState();
                                break;
                            }
                            case Intent.ACTION_USER_PRESENT: {
                                CLog.v(TAG, "screen: user present received");
                                tripSession.recordScreenState();
                                coreEnv.getEventsManager().record(DeviceEvent.USER_PRESENT);
                                break;
                            }
                            case Intent.ACTION_POWER_CONNECTED:
                            case Intent.ACTION_POWER_DISCONNECTED: {
                                // Plugging in and unplugging both just trigger a battery state
                                // report.
                                batteryMonitor.reportBatteryState();
                                break;
                            }
                            case Intent.ACTION_SHUTDOWN: { // shutdown or restart
                                // A device shutdown or restart is written as a SHUTDOWN UI tuple.
                                TupleWriter.writeUiTuple(new UITuple(UITuple.UIEvent.SHUTDOWN));
                                break;
                            }
                            case "com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED":
                            case "com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED": {
                                // Fleet schedule changes only redisplay the current state on the
                                // main thread.
                                CLog.d(TAG, "Fleet recording schedule changed or ended");
                                postRedisplay();
                                break;
                            }
                            case "action.ACTION_BATTERY_STATUS": {
                                // The extra is only logged; the state is recomputed either way.
                                boolean ok = intent.getExtras().getBoolean("extra.EXTRA_IS_RECORDING_ACTIVE");
                                CLog.v(TAG, "Battery level change: ok=" + ok);
                                notifyCurrentState();
                                break;
                            }
                            case "com.talvario.action.CONFIGURATION_CHANGED": {
                                // Applies the detector choice before the connection manager
                                // rereads its configuration, then bootstraps the background trip
                                // receiver again, checks for anomalies and posts the state.
                                reinitializeDriveDetector();
                                coreEnv.getConnectionManager().readConfiguration();
                                BgTripReceiver.bootstrap(TAG, coreEnv.getContext());
                                anomalyChecker.checkNow("config_change");
                                notifyCurrentState();
                                break;
                            }
                            case "com.talvario.action.ACTION_UI_SETTING_CHANGED": {
                                // Redisplays the current state. When the user prefers background
                                // running, it also runs the background timeout at once, with the
                                // 30 second grace waived.
                                postRedisplay();

                                // lets the next background timeout skip the elapsed-time check
                                userRequestedForeground = true;

                                if (!coreEnv.getConfiguration().isUserPreferenceServiceForeground()) {
                                    // background preferred: run the background timeout now
                                    serviceHandler.removeMessages(9002);
                                    serviceHandler.sendEmptyMessage(9002);
                                }
                                break;
                            }
                            case "com.talvario.action.APP_FOREGROUND": {
                                // Only a switch to foreground acts, by clearing stillness and
                                // reporting the battery; going to background is only logged.
                                boolean fgNow = intent.getExtras().getBoolean("com.talvario.extra.APP_FOREGROUND");
                                CLog.v(TAG, "App is foreground=" + fgNow);
                                if (fgNow) {
                                    // notify the stillness detector that we may not be still
                                    stillnessDetector.setNotStill(StillnessDetector.Trigger.APP_FG);

                                    batteryMonitor.reportBatteryState();
                                }
                                break;
                            }
                            case "com.talvario.action.LOG_USER_ACTION": {
                                final String type = intent.getExtras().getString("com.talvario.extra.LOG_USER_ACTION");
                                // QUOTE_REQUESTED is the only recognized type; any other type is
                                // logged as unknown.
                                if ("QUOTE_REQUESTED".equals(type)) {
                                    coreEnv.getEventsManager().record(DeviceEvent.QUOTE_REQUESTED);
                                    CLog.i(TAG, "QUOTE_REQUESTED");
                                }
                                else {
                                    CLog.w(TAG, "Log user action unknown=" + type);
                                }
                                break;
                            }
                            case "com.talvario.action.CURRENT_DRIVE_LABELED": {
                                final String label = intent.getExtras().getString("com.talvario.extra.CURRENT_DRIVE_LABEL");
                                // The label is stored as a USER_LABEL_WHILE_RECORDING device
                                // event.
                                coreEnv.getEventsManager().record(new DeviceEventTuple(DeviceEvent.USER_LABEL_WHILE_RECORDING, "label", label));
                                CLog.i(TAG, "Current drive labelled=" + label);
                                break;
                            }

                            case "com.talvario.action.ACTION_BT_AUTO": {
                                final BtAutoEvent event = BtAutoEvent.fromIntent(intent);
                                // Events that BtAutoEvent cannot read from the intent are ignored.
                                if (event != null) {
                                    CLog.i(TAG, "BtAuto " + event);
                                    tripSession.recordAll();
                                }
                                break;
                            }

                            // Main trip path. A tuple must pass three checks before anything
                            // changes: non-manual starts are rejected while non-start reasons
                            // exist, an automatic or tag stop cannot end a manual drive, and a
                            // tuple that matches the current drive state is ignored. An early
                            // return also skips the heartbeat reschedule and the forwarding at the
                            // end.
                            case "com.talvario.action.START_STOP_CHANGE": {
                                // process the trip
                                StartStopTuple tuple = intent.getParcelableExtra("com.talvario.extra.START_STOP_CHANGE");

                                // get TagStatus object from start intent, if available
                                TagStatus tagStatus = null;
                                if (intent.hasExtra("com.talvario.extra.TAG_STATUS")) {
                                    String serializedTagStatus = intent.getStringExtra("com.talvario.extra.TAG_STATUS");
                                    // Tag status arrives as JSON in a string extra and is decoded
                                    // with the shared Gson instance.
                                    tagStatus = GsonHelper.getGson().fromJson(serializedTagStatus, new TypeToken<TagStatus>() {
                                    }.getType());
                                }
                                // A HIGH tag start is expected to carry tag status; without it the
                                // start still goes ahead, and an error is logged.
                                if (tuple.method == DriveStartStopMethod.TAG && tagStatus == null && tuple.level == RecordingLevel.HIGH) {
                                    CLog.e(TAG, "OOOPS! No tag status was available at trip start!");
                                }
                                // The start detector is reset for every start/stop tuple, before
                                // any check can reject it.
                                syncTrigger.reset(TAG, "START_STOP");

                                CLog.v(TAG, "START_STOP_CHANGE " + tuple);

                                // Example: a HIGH AUTOMATIC tuple with one non-start reason only
                                // raises a debug toast and returns, while a HIGH MANUAL tuple
                                // skips this check entirely.
                                if (tuple.level == RecordingLevel.HIGH && tuple.method != DriveStartStopMethod.MANUAL) {
                                    // check legal before starting
                                    List<NonStartReasons> nonStartReasons = nonStartManager.getNonStartReasons();
                                    if (!nonStartReasons.isEmpty()) {
                                        DebugUtils.toast(coreEnv.getContext(), TAG, "start trip rejected: " + StringUtils.getString(nonStartReasons), false);
                                        return;
                                    }
                                }

                                // manage possible conflict between manual and automatic modes:
                                // do not allow the stop of a MANUAL trip by an AUTOMATIC stop
                                boolean isAutomaticSource = (tuple.method == DriveStartStopMethod.AUTOMATIC || tuple.method == DriveStartStopMethod.TAG);

                                // Example: LOW AUTOMATIC while the drive was started MANUAL is
                                // ignored; LOW FORCED in the same situation goes through.
                                if (tuple.level == RecordingLevel.LOW && isAutomaticSource && CmtService.getStartMethod() == DriveStartStopMethod.MANUAL) {
                                    CLog.i(TAG, "last start was manual so not stopping");
                                    return;
                                }

                                boolean alreadyInTrip = (tuple.level == RecordingLevel.HIGH);
                                // The comparison drops a HIGH tuple while a drive is open and a
                                // LOW tuple while none is.
                                if (alreadyInTrip == CmtService.isInDrive()) {
                                    CLog.w(TAG, "Received " + tuple.level + " when already " + tuple.level);
                                    return;
                                }

                                anomalyChecker.checkNow("start_stop " + tuple.level);

                                // A start attaches the current battery drain rate to the tuple; a
                                // stop discards the battery point instead.
                                if (tuple.level == RecordingLevel.HIGH) {
                                    tuple.batteryDrainRate = batteryMonitor.getBatteryDrainRate();
                                }
                                else {
                                    batteryMonitor.discardBatteryPoint();
                                }

                                // The drive manager records the change and returns the drive id
                                // that the rest of this path uses for analytics, tuples and
                                // toasts.
                                tuple.driveId = driveTracker.recordStartStop(tuple, tagStatus);

                                RawModeTuple rawModeTuple = null;
                                if (tuple.level == RecordingLevel.HIGH) {
                                    // On start only, the trip is counted and the engine is
                                    // reconfigured with the raw mode built for this drive id.
                                    driveDb.incrementTripCount();

                                    rawModeTuple = driveTracker.buildRawModeTuple(tuple.driveId);
                                    coreEnv.getFilterEngineWrapper().readConfiguration(rawModeTuple.rawMode);
                                }

                                if (tuple.level == RecordingLevel.HIGH) {
                                    // The drive flag must change before
                                    // activateRecordingLevelChange, which picks HIGH or LOW from
                                    // it. Analytics receives the id without hyphens, so a-b-c
                                    // becomes abc.
                                    CmtService.startDrive(tuple.method);
                                    analyticsManager.startDriveEvent(tuple.driveId.replaceAll("-", ""));
                                }
                                else {
                                    CmtService.stopDrive();
                                    analyticsManager.stopDriveEvent(tuple.driveId.replaceAll("-", ""));
                                }

                                // The start/stop tuple is written before the raw mode tuple.
                                activateRecordingLevelChange(tuple.method);
                                TupleWriter.writeStartStop(coreEnv.getContext(), tuple);
                                if (rawModeTuple != null) {
                                    TupleWriter.writeRawModeTuple(rawModeTuple);
                                }

                                if (tagStatus != null) {
                                    final String serializedTagStatus = GsonHelper.getGson().toJson(tagStatus);
                                    // The decoded tag status is serialized again and pushed to the
                                    // engine under tag_status.
                                    coreEnv.getFilterEngine().pushJSON("tag_status", serializedTagStatus);
                                    CLog.i(TAG, "Tag Status JSON: " + serializedTagStatus);
                                }

                                DebugUtils.toast(coreEnv.getContext(), TAG, (tuple.level == RecordingLevel.HIGH ? "Starting " : "Stopping ") + tuple.method + " trip! driveid=" + StringUtils.getShortenedString(tuple.driveId) + (tuple.cannedTripIdentifier != null ? " can=" + tuple.cannedTripIdentifier + " " : "") + (tuple.trigger != null ? " " + tuple.trigger : ""), false);

                                // Posted after the drive flag has changed, so the listener sees
                                // the recording or idle state.
                                notifyCurrentState();

                                final Intent recordingStateIntent = new Intent("com.talvario.action.RECORDING_STATE_CHANGE");
                                // Built now but sent at different times: right away on start, and
                                // on stop only once the tick upload has finished.
                                recordingStateIntent.putExtra("com.talvario.extra.RECORDING_STATE_CHANGE_DATA", (Parcelable) tuple.level);

                                if (tagStatus != null) {
                                    recordingStateIntent.putExtra("com.talvario.extra.EXTRA_RECORDING_TAG_MAC_ADDRESS", tagStatus.tagMacAddress);
                                    recordingStateIntent.putExtra("com.talvario.extra.EXTRA_RECORDING_TAG_TRIP_NUMBER", tagStatus.getTripCount());
                                }

                                CLog.d(TAG, "sent ACTION_RECORDING_STATE_CHANGE broadcast mode=" + tuple.level);

                                tripSession.reset(tuple.level == RecordingLevel.HIGH);

                                if (tuple.level == RecordingLevel.HIGH) {
                                    // Start-only setup: rotate the tick log, clear the last
                                    // battery tuple and record fresh battery and distraction data,
                                    // record a rooted device, start 10 second pings, reset the
                                    // sensor monitors, and start stats recording and live
                                    // tracking.
                                    coreEnv.getFilterEngineWrapper().logClockTime();
                                    tickUploader.rotateAtTripStart();
                                    TupleWriter.clearLastBatteryTuple();

                                    batteryMonitor.reportBatteryState();
                                    tripSession.recordAll();

                                    if (RootUtil.isDeviceRooted()) {
                                        coreEnv.getEventsManager().record(DeviceEvent.DEVICE_IS_JAILBROKEN);
                                    }

                                    scheduleTripPing();

                                    primarySensorMonitor.reset();
                                    secondarySensorMonitor.reset();

                                    driveStatsTracker.startRecording();
                                    liveTracker.onTripStart(tuple, tagStatus);

                                    coreEnv.getLocalBroadcastManager().sendBroadcast(recordingStateIntent);

                                    // 9010 carries the tuple, so each active trip ping can
                                    // rebroadcast it.
                                    final Message msg2 = Message.obtain();
                                    msg2.what = 9010;
                                    msg2.obj = tuple;
                                    serviceHandler.sendMessageDelayed(msg2, ONE_MINUTE_MILLIS);
                                }
                                else {
                                    // The callback runs once the trip's ticks are finished. It
                                    // broadcasts the recording state and a trip list change, then
                                    // either broadcasts a stop-service request or, when
                                    // needsReschedule is true, queues the background timeout
                                    // again.
                                    tickUploader.finishTrip(tuple, new TickUploadCallback() {
                                        @Override
                                        void finished(boolean needsReschedule) {
                                            coreEnv.getLocalBroadcastManager().sendBroadcast(recordingStateIntent);

                                            // notify that the local trip list changed
                                            Intent i = new Intent("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
                                            coreEnv.getLocalBroadcastManager().sendBroadcast(i);
                                            if (!needsReschedule) {
                                                // send another top-level message
                                                Intent stopServiceMsg = new Intent("com.talvario.action.ACTION_STOP_SERVICE");
                                                int stopDelay = 0; // 0 ==> runs the background timeout right away
                                                // External detectors request delay 2, which only
                                                // pushes the background timeout 30 seconds out; the
                                                // others request 0, which runs it at once.
                                                if (coreEnv.getConfiguration().getActiveDriveDetector() == DriveDetectorType.EXTERNAL_ONLY || coreEnv.getConfiguration().getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG) {
                                                    stopDelay = 2;
                                                }
                                                stopServiceMsg.putExtra("com.talvario.extra.EXTRA_STOP_SERVICE_DELAY", stopDelay);
                                                coreEnv.getLocalBroadcastManager().sendBroadcast(stopServiceMsg);
                                            }
                                            else {
                                                scheduleServiceShutdown(false);
                                            }
                                        }
                                    });


                                    // The stop-side steps below run right away, without waiting
                                    // for the upload callback.
                                    primarySensorMonitor.onTripStop();
                                    secondarySensorMonitor.onTripStop();
                                    driveStatsTracker.stopRecording();
                                    liveTracker.onTripEnd(tuple, tagStatus);
                                    // Ends the active trip ping chain started at trip start.
                                    serviceHandler.removeMessages(9010);
                                }

                                // Resets the country baseline, so the next heartbeat compares
                                // against a valid country.
                                validCountry = true;

                                // this will run the heartbeat -- again in half a minute
                                serviceHandler.removeMessages(9001);
                                // After any processed start or stop, the heartbeat is moved to 30
                                // seconds from now.
                                serviceHandler.sendEmptyMessageDelayed(9001, HALF_MINUTE_MILLIS);

                                // forward the start/stop change to the bgtrip receiver
                                Intent bootstrapTripDetector = intent;
                                // The received intent itself is made explicit for BgTripReceiver
                                // and sent as a system broadcast, so it carries the same tuple and
                                // extras.
                                bootstrapTripDetector.setClass(coreEnv.getContext(), BgTripReceiver.class);
                                coreEnv.getContext().sendBroadcast(bootstrapTripDetector);
                                break;
                            }

                            case "com.talvario.bgtripdetector.action.ACTION_USER_ACTIVITY": {
                                CLog.v(TAG, "Received ACTION_USER_ACTIVITY_DATA");
                                // Only intents that carry an activity recognition result are
                                // passed to the phone-only detector.
                                if (ActivityRecognitionResult.hasResult(intent)) {
                                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                                    UserActivity newActivity = UserActivity.create(result);
                                    driveDetector.addUserActivity(newActivity);
                                }
                                break;
                            }

                            case "com.talvario.action.ACTION_TRIP_START_DETECTED": {
                                // A missing belief counts as 1. Belief 2 does nothing, belief 1
                                // holds the wake lock for a minute and requests a GPS burst, and
                                // belief 0 asks the phone-only detector to start a trip.
                                int belief = intent.getIntExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 1);

                                CLog.i(TAG, "Received ACTION_TRIP_START_DETECTED, belief=" + belief);
                                switch (belief) {
                                    case 2:
                                        break;

                                    case 1:
                                        wakeLock.acquire(60000L);
                                        locationManager.requestGpsBurst();
                                        break;

                                    case 0: {
                                        // no trip in progress; let's request a trip start
                                        if (CmtService.isInDrive()) {
                                            // we're already in a trip -- so we can ignore this call to request a start
                                            return;
                                        }

                                        // Belief 0 returns early, skipping the timeout reschedule,
                                        // when a drive is already open or trip recording is
                                        // disabled. The start reason stays UNKNOWN when the extra
                                        // is absent.
                                        PhoneOnlyStartReason startReason = PhoneOnlyStartReason.UNKNOWN;

                                        if (intent.hasExtra("com.talvario.EXTRA_TRIP_START_DETECTED_START_REASON")) {
                                            startReason = (PhoneOnlyStartReason) intent.getSerializableExtra("com.talvario.EXTRA_TRIP_START_DETECTED_START_REASON");
                                        }

                                        if (!nonStartManager.isTripRecordingEnabled()) {
                                            CLog.w(TAG, "notifyAutoStart: trip recording disabled " + startReason);
                                            return;
                                        }
                                        else {
                                            driveDetector.notifyAutoStart(startReason);
                                        }
                                        break;
                                    }
                                    default:
                                        CLog.e(TAG, "Received ACTION_TRIP_START_DETECTED, unexpected belief=" + belief);
                                        break;
                                }

                                // Every handled belief value, and an unexpected one, extends the
                                // background timeout to 60 seconds.
                                scheduleServiceShutdown(true);
                                break;
                            }

                            case "com.talvario.action.TAG_SENSED": {
                                CLog.d(TAG, "ACTION_TAG_SENSED");

                                // Raises the recording rate only outside a drive, and arms the
                                // five minute (300000 ms) fallback to low; sensing the tag again
                                // restarts those five minutes.
                                if (!CmtService.isInDrive()) {
                                    // record sensor data at a high rate
                                    activateHighRecording();
                                }

                                // fall back to low recording if no trip starts within 5 minutes
                                serviceHandler.removeMessages(9004);
                                serviceHandler.sendEmptyMessageDelayed(9004, 5*60*1000);

                                scheduleServiceShutdown(true);
                                break;
                            }

                            case "com.talvario.action.TAG_CONNECTED": {
                                CLog.d(TAG, "ACTION_TAG_CONNECTED");
                                // A tag connection only extends the background timeout to 60
                                // seconds.
                                scheduleServiceShutdown(true);
                                break;
                            }

                            case "com.talvario.action.ACTION_LOCATION_RECEIVED": {
                                // GPS fixes update the current drive and the phone-only detector;
                                // other fixes go to the connection manager as network locations.
                                // Intents without a location are ignored.
                                final Location loc = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
                                if (loc != null) {
                                    final com.talvario.sdk.tuple.Location l2 = new com.talvario.sdk.tuple.Location(loc);
                                    CLog.v(TAG, "ACTION_LOCATION_RECEIVED " + l2);
                                    if (l2.gps) {
                                        // drive-detector makes use of the location
                                        driveTracker.updateCurrentDriveLocation(l2);
                                        driveDetector.addLocation(l2);
                                    }
                                    else {
                                        coreEnv.getConnectionManager().addNetLocation(l2);
                                    }
                                }
                                break;
                            }

                            default:
                                // Actions not listed above are only warned about.
                                CLog.w(TAG, "received unknown action=" + action);
                                break;
                        }
                    }
                    break;
                }
            }
        }

        private void applyServiceState(ServiceState serviceState, List<NonStartReasons> nonStartReasons) {

            // Runs on the main thread. The listener is told about any state change, and also while
            // SUSPENDED when the reasons differ from the last ones sent. For example, SUSPENDED
            // with one reason followed by SUSPENDED with two notifies again, while an unchanged
            // ACTIVE_IDLE does not. lastNonStartReasons is updated only when a notification is
            // sent.
            final ServiceState oldState = serviceListener.getServiceState();

            // notify on any change in state, or on changed non-start reasons while suspended
            if (oldState != serviceState || (serviceState == ServiceState.SUSPENDED && nonStartReasons != null && !NonStartReasons.equalLists(nonStartReasons, lastNonStartReasons))) {
                CLog.i(TAG, "notifyListener: " + oldState + " (" + lastNonStartReasons + ")->" + serviceState + " (" + nonStartReasons + ")");
                lastNonStartReasons = nonStartReasons;
                serviceListener.onStateChanged(serviceState);
            }
            else {
                CLog.v(TAG, "notifyListener: " + serviceState + " (unchanged)");
            }
        }

        /**
         * Switches the recording level between high and low to match whether a drive is in progress.
         */
        private void activateRecordingLevelChange(DriveStartStopMethod startStopMethod) {
            // The level comes from the current drive flag, not from the method, so callers must
            // change the flag first. HIGH cancels the tag-sensed fallback, raises recording and
            // starts location tracking for two minutes. LOW lowers recording and stops location
            // tracking with the given method, which may be null.
            final boolean isInDrive = CmtService.isInDrive();
            final RecordingLevel level = (isInDrive ? RecordingLevel.HIGH : RecordingLevel.LOW);

            if (level == RecordingLevel.HIGH) {
                serviceHandler.removeMessages(9004);
                activateHighRecording();
                locationManager.startTrip(120_000L);
            }
            else {
                activateLowRecording();
                locationManager.stopTrip(startStopMethod);
            }

            anomalyChecker.checkNow("start_stop");

            CLog.i(TAG, "activateRecordingLevelChange level=" + level + " importance=" + BatteryOptimizationUtils.getAppImportance() + " method=" + startStopMethod);
        }

        /**
         * Posts a new state to the UI thread, where it is applied to the listener.
         * <p>
         *     The service state is passed in at the calling point so that it is not
         *     re-captured on the UI thread.
         * </p>
         * @param serviceState new service state
         * @param nonStartReasons current non-start reasons
         */
        private void postServiceState(final ServiceState serviceState, final List<NonStartReasons> nonStartReasons) {
            // The values were captured on the worker; the lambda only applies them on the main
            // thread.
            mainHandler.post(() -> {
                applyServiceState(serviceState, nonStartReasons);
            });
        }
    }

    /**
     * Receives the filter engine's callbacks. It is registered in onLooperPrepared and cleared in
     * destroy, and each callback returns 0.
     */
    class EngineListener implements EngineEventListener {
        EngineListener() {
        }

        @Override // from EngineEventListener
        public int onEngineEvent(int event, int param) {
            // Logs every engine event; code 7 also gets an info-level line as a phone-only impact.
            Log.v(TAG, "Engine event type: " + event + " value:" + param + " received.");

            if (event == 7) {
                CLog.i(TAG, "phone-only impact event" + " " + param);
            }
            return 0;
        }

        @Override // from EngineEventListener
        public int onPhoneImpactEvent(String value) {
            // this is from a phone-only crash.
            if (!coreEnv.getInternalConfiguration().isPhoneImpactReportingEnabled()) {
                CLog.i(TAG, "Received phone-only impact event, not sending data to server");
            }
            else {
                // Phone impacts are dropped when reporting is disabled, or for tag users (TAG or
                // EXTERNAL_WITH_TAG) under the suppress_phone_impacts policy. Otherwise the JSON
                // is parsed into PhoneImpactData and passed to the impact observable.
                boolean isTagUser = (coreEnv.getConfiguration().getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG || coreEnv.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG);

                final CrashDetectorSimultaneousCrashesPolicy policy = coreEnv.getInternalConfiguration().getCrashDetectorSimultaneousCrashesPolicy();
                if (isTagUser && policy == CrashDetectorSimultaneousCrashesPolicy.suppress_phone_impacts) {
                    // ignore the phone-only crash
                    CLog.i(TAG, "Received phone-only impact event but muting because tag user with policy " + policy);
                } else {
                    try {
                        PhoneImpactData theCrash = GsonHelper.getGson().fromJson(value, new TypeToken<PhoneImpactData>() {}.getType());
                        CLog.i(TAG, "Received phone-only impact data: " + theCrash.toString());

                        impactDetector.onReceivePhoneOnlyImpact(theCrash);
                    }
                    catch (Exception e) {
                        // Parse failures are logged and swallowed, so the engine still receives 0.
                        CLog.e(TAG, "Received phone-only impact but failed to parse phone-only impact data", e);
                    }
                }
            }

            return 0;
        }

        @Override // from EngineEventListener
        public int onTagImpactEvent(String value) {
            // Tag impacts reported by the engine are only logged here.
            CLog.i(TAG, "onTagImpactEvent****");
            return 0;
        }
    }
}
