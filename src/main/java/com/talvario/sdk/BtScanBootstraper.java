/*
 * A process-wide singleton decides whether Bluetooth scanning for SVR and for the tag should run,
 * and starts or stops the two registrars to match. Callers, the user-manager subscription and the
 * local broadcast receiver only post messages to ScanHandler, and every evaluation runs in
 * handleMessage on the handler's own HandlerThread, so the handler's fields change only on that
 * thread. A restart is one pass with interval-based scanning disallowed, which stops both
 * registrars, followed five seconds later by a normal pass. Flags read from several threads
 * (foreground, scan states, lazily created registrars) live on the outer object behind its
 * monitor.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

/**
 * Holds the shared scan state and turns external events into ScanHandler messages; instances come
 * from get, which keeps a single one.
 */
class BtScanBootstraper {
    private static final String TAG = "BtScanBootstraper";

    /**
     * Serialises all scan decisions on one looper, so evaluateScanState never runs twice at the
     * same time.
     */
    class ScanHandler extends Handler {

        /**
         * Message codes count up from 1000; handleMessage's default branch drops any other what
         * value.
         */
        private static final int PING = 1000;
        private static final int RESTART_IF_ELAPSED = PING + 1;
        private static final int RESTART               = PING + 2;
        private static final int RESTART_COMPLETED     = PING + 3;

        private static final int TOGGLE_OFF            = PING + 4;
        private static final int TOGGLE_ON             = PING + 5;
        private static final int BT5_FAIL              = PING + 6;

        private static final int LINKING_START         = PING + 7;
        private static final int LINKING_END           = PING + 8;

        private static final int ON_SERVICE_START      = PING + 9;


        /**
         * Minimum gap of 2 * 60 * 1000 = 120000 ms between a completed restart and a
         * RESTART_IF_ELAPSED that is honoured.
         */
        private static final int RESTART_INTERVAL_MS = 2 * 60 * 1000;

        /**
         * Pass sequence number kept in the range 0 to 255, used to match log lines with registrar
         * start and stop calls.
         */
        private int stateCounter = 0;

        /**
         * Set once the idle job has been scheduled, so plain pings don't schedule it again.
         */
        private boolean tagStartRequested = false;

        private boolean linking = false; // while this is true, we shouldn't scan or try to connect to tag or SVR

        /**
         * True between RESTART and RESTART_COMPLETED; while set, pings and further restarts are
         * dropped.
         */
        private boolean restarting = false;
        /**
         * Time from Clock.now at which the last restart completed; 0 until the first one does.
         */
        private long lastRestartTime = 0L;

        ScanHandler(Looper looper) {
            super(looper);
        }

        /**
         * Reports a failure to the tag registrar, creating it first if needed; only the BT5_FAIL
         * message calls this.
         */
        void resetTagController() {
            getTagController().reportFailure();
        }

        /**
         * Computes the desired SVR and tag scan state from authentication, configuration,
         * stillness and linking, then applies it. Passing intervalBasedBtRestart false forces
         * canBtScan false, so both registrars stop and the tag store is cleared. onServiceStart
         * lets the scan service start even when the API level and foreground checks would block
         * it.
         */
        private void evaluateScanState(boolean intervalBasedBtRestart, boolean onServiceStart) {

            // the log line and the registrars get the value from before the increment
            final int counter = stateCounter;
            stateCounter++;
            // Wraps at 256, so the pass after number 255 is numbered 0.
            if (stateCounter >= 0x100) stateCounter = 0;
            final UserManager userManager = env.getUserManager();
            final boolean isAuth = userManager.isAuthenticated();
            final boolean svrEnabled = isAuth && env.getConfiguration().isSvrEnabled();
            final boolean canBtScan = isAuth && intervalBasedBtRestart && btEnv.canScanBluetooth();
            final DriveDetectorType driveDetectorType = env.getConfiguration().getActiveDriveDetector();
            final boolean tagEnabled =
                    isAuth && (driveDetectorType == DriveDetectorType.TAG ||
                    driveDetectorType == DriveDetectorType.EXTERNAL_WITH_TAG);
            final boolean isStill = btEnv.getStillnessDetector().isStill();
            final boolean tripRecordingEnabled = env.isTripRecordingEnabled();
            final TagConnectionState tagConnectionState = btEnv.getTagController().getConnectionState();
            // Tag scanning is wanted only while the tag is DISCONNECTED, so a tag that is already
            // connecting or connected is not scanned for again.
            final boolean shouldTagScan =
                    tagEnabled && !linking && tagConnectionState == TagConnectionState.DISCONNECTED &&
                            !isStill && tripRecordingEnabled;
            // SVR scanning is held off while TagController reports a connection in progress.
            final boolean shouldSvrScan = svrEnabled && !linking && !TagController.isConnecting() && !isStill;

            // Capped at 25: a configured value of 28 still yields 25, so on API 26 and above the
            // service is started only from the foreground or on service start.
            final int bgSrvApi =
                    Math.min(env.getInternalConfiguration().getBackgroundServiceMaxApi(),        // SDK says start in BG up to this
                            25);

            final boolean bt8Only =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && env.getInternalConfiguration().isBt8Only();
            final boolean isUiInForeground = isUiInForeground();
            final String logBuilder = counter +
                    " onReceive" +
                    " isAuth=" + isAuth +
                    " tagEnabled=" + tagEnabled +
                    " shouldSvrScan=" + shouldSvrScan +
                    " svrEnabled=" + svrEnabled +
                    " allowBtScan=" + intervalBasedBtRestart +
                    " canBtScan=" + canBtScan +
                    " shouldTagScan=" + shouldTagScan +
                    " connectionState=" + tagConnectionState +
                    " isStill=" + isStill +
                    " tripRecordingEnabled=" + tripRecordingEnabled +
                    " bgSrvApi=" + bgSrvApi +
                    " bt8Only=" + bt8Only +
                    " isLinkingActive=" + linking +
                    " isUiInForeground=" + isUiInForeground +
                    " onServiceStart=" + onServiceStart;

            // Logs at info level only when either wanted scan state differs from the one stored by
            // the previous pass.
            if (shouldTagScan != isTagScaning() || shouldSvrScan != isSvrScanning()) {
                CLog.i(TAG, logBuilder);
            } else {
                CLog.d(TAG, logBuilder);
            }

            // The flags record the wanted state before the registrars act on it, so isSvrScanning
            // and isTagScaning reflect the decision even if a start call then throws.
            setSvrScanning(shouldSvrScan);
            setTagScanning(shouldTagScan);

            // Every restart and linking-start pass clears the tag store, since canBtScan is false
            // on those passes.
            if (!svrEnabled || !canBtScan) {
                btEnv.getTagStore().clear();
            }

            // Below Lollipop the registrars are never started or stopped; only the flags and the
            // service logic below apply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                try {
                    boolean hasScanPermissions = btEnv.hasScanPermissions();
                    // A registrar is stopped only if it already exists, so a pass that wants
                    // scanning off does not create one just to stop it.
                    if (shouldSvrScan && canBtScan) {
                        getSvrController().start(counter);
                    } else {
                        if (isSvrInitialized()) {
                            getSvrController().stop(counter, hasScanPermissions);
                        } else {
                            CLog.di(TAG, "startStopBtScanSvr", "SVR never initialized");
                        }
                    }

                    if (canBtScan && shouldTagScan) {
                        // We probably don't need to set this every time but better to be sure.
                        btEnv.getTagController().setActivated(true);
                        getTagController().start(counter);
                    } else {
                        // The tag controller is deactivated on every pass that does not start tag
                        // scanning, whether or not the registrar exists.
                        btEnv.getTagController().setActivated(false);
                        if (isTagInitialized()) {
                            getTagController().stop(counter, hasScanPermissions);
                        } else {
                            CLog.di(TAG, "startStopBtScanTag", "Tag never initialized");
                        }
                    }
                } catch (InterruptedException e) {
                    CLog.e(TAG, "Unexpectedly interrupted", e);
                }
            }

            // On API levels at or below bgSrvApi the service may start from the background; above
            // that it starts only while the UI is in the foreground or when this pass came from
            // ON_SERVICE_START.
            if (Build.VERSION.SDK_INT <= bgSrvApi || isUiInForeground || onServiceStart) {
                // ready to start service, and
                // if the service isn't started but should be, this will fire till it is started
                // if it is started, it does nothing
                if (shouldSvrScan || shouldTagScan) {
                    CLog.v(TAG, "start service");
                    Intent intent = new Intent(env.getContext(), BtScan4Service.class);
                    try {
                        // startService throws IllegalStateException when the platform refuses a
                        // background start; the early return skips the tag shutdown, idle-job and
                        // force-on steps of this pass.
                        env.getContext().startService(intent);
                    } catch (IllegalStateException e) {
                        CLog.e(TAG, "Unable to launch service", e);
                        return;
                    }
                }
            }

            if (!tagEnabled) {
                TagController.shutdown();
            }

            // Schedules the stillness idle job on the first enabled pass and again on every
            // restart or linking-start pass, where intervalBasedBtRestart is false.
            if ((!intervalBasedBtRestart || !tagStartRequested) && tagEnabled) {
                btEnv.getStillnessDetector().scheduleIdleJob();
                tagStartRequested = true;
            }

            // FORCE_BT_ON
            // If BT off periodically try turning it back on, but only if there's no other reason it's off
            if (tagEnabled &&
                !canBtScan &&
                btEnv.getTagController().getConnectionState() == TagConnectionState.DISCONNECTED && !isStill &&
                env.getInternalConfiguration().isForceBtOnEnabled()) {
                // Bluetooth is switched back on only when BT_DISABLED is the sole reason in the
                // list; any other reason, such as a missing permission, leaves it off.
                List<NonStartReasons> nonStartReasons = env.getNonStartReasons();
                nonStartReasons.remove(NonStartReasons.BT_DISABLED);
                if (nonStartReasons.size() == 0) {
                    BluetoothAdapter adapter = btEnv.getBluetoothAdapter();
                    if (adapter != null) {
                        boolean isestr = adapter.isEnabled();
                        if (!isestr) {
                            // scheduleBtToggle ignores calls within 30000 ms of the last accepted
                            // one, so repeated pings while Bluetooth stays off request at most one
                            // toggle per 30 seconds.
                            scheduleBtToggle("FORCE_BT_ON", 10000L); // Give it 10 seconds to see.
                        }
                    }
                }
            }
        }

        public void handleMessage(Message msg) {
            // Read once per message; used for the restart interval check and as the completion
            // time.
            final long now = Clock.now();
            switch (msg.what) {
                case PING:
                    CLog.v(TAG, "msg PING");
                    // Drops queued pings so a burst of them collapses into this one pass.
                    removeMessages(PING);
                    if (restarting) {
                        CLog.v(TAG, "Ignoring PING because currently restarting");
                    } else {
                        evaluateScanState(true, false);
                    }
                    break;
                case RESTART_IF_ELAPSED:
                    CLog.v(TAG, "msg RESTART_IF_ELAPSED");
                    removeMessages(RESTART_IF_ELAPSED);
                    if (restarting) {
                        CLog.v(TAG, "Ignoring RESTART_IF_ELAPSED because currently restarting");
                        break;
                    } else if (now-lastRestartTime < RESTART_INTERVAL_MS) {
                        CLog.v(TAG, "Ignoring RESTART_IF_ELAPSED because not enough time elapsed");
                        break;
                    }
                    // deliberate fall through
                case RESTART: {
                    CLog.v(TAG, "msg RESTART");
                    // Clearing queued restarts and pings keeps the stop pass and the pass five
                    // seconds later as the only evaluations during a restart.
                    removeMessages(RESTART);
                    removeMessages(RESTART_IF_ELAPSED);
                    removeMessages(PING);
                    if (restarting) {
                        CLog.v(TAG, "Ignoring RESTART because currently restarting");
                    } else {
                        restarting = true;
                        evaluateScanState(false, false);
                        // The scanners stay stopped for 5000 ms before RESTART_COMPLETED runs a
                        // normal pass.
                        sendEmptyMessageDelayed(RESTART_COMPLETED, 5000);
                    }
                    break;
                }
                case RESTART_COMPLETED:
                    CLog.v(TAG, "msg RESTART_COMPLETED");
                    restarting = false;
                    // The interval is measured from completion, not from when the restart began.
                    lastRestartTime = now;
                    evaluateScanState(true, false);
                    break;
                case TOGGLE_OFF: {
                    CLog.v(TAG, "msg TOGGLE_OFF");
                    BluetoothAdapter adapter = btEnv.getBluetoothAdapter();
                    if (adapter == null) {
                        CLog.w(TAG, "Toggle_off: no adapter");
                    } else if (!btEnv.hasBluetoothAdminPermission()) {
                        CLog.w(TAG, "Toggle_off: no BLUETOOTH_ADMIN permission");
                    } else {
                        // Turns the adapter off and schedules TOGGLE_ON 5000 ms later; an adapter
                        // already off goes straight to TOGGLE_ON.
                        if (adapter.isEnabled()) {
                            CLog.i(TAG, "Toggle_off: turning BT off");
                            adapter.disable();
                            sendEmptyMessageDelayed(TOGGLE_ON, 5000);
                        } else {
                            sendEmptyMessage(TOGGLE_ON);
                        }
                    }
                    break;
                }
                case TOGGLE_ON: {
                    CLog.v(TAG, "msg TOGGLE_ON");
                    BluetoothAdapter adapter = btEnv.getBluetoothAdapter();
                    if (adapter == null) {
                        CLog.w(TAG, "Toggle_on: no adapter");
                    } else {
                        CLog.i(TAG, "Toggle_on: turning BT on");
                        if (!adapter.isEnabled()) {
                            adapter.enable();
                        }
                    }
                    break;
                }
                // Resetting the tag registrar needs the Lollipop-level scan APIs, so older devices
                // ignore this message.
                case BT5_FAIL:
                    CLog.v(TAG, "msg BT5_FAIL");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        resetTagController();
                    }
                    break;
                case LINKING_START:
                    CLog.v(TAG, "msg LINKING_START");
                    linking = true;
                    // Evaluates with interval-based scanning disallowed, so both registrars stop
                    // while linking is active.
                    evaluateScanState(false, false);
                    break;
                case LINKING_END:
                    CLog.v(TAG, "msg LINKING_END");
                    linking = false;
                    evaluateScanState(true, false);
                    break;
                case ON_SERVICE_START:
                    CLog.v(TAG, "msg ON_SERVICE_START");
                    // The true onServiceStart lets this pass start the service regardless of API
                    // level or foreground state.
                    evaluateScanState(true, true);
                    break;
                default:
                    break;
            }
        }

    }

    private static BtScanBootstraper instance;
    /**
     * Created on first use by ensureHandler; every public entry point calls ensureHandler before
     * posting.
     */
    ScanHandler handler;
    private final CoreEnv env;
    private final TagServices btEnv;


    /**
     * Compared with SystemClock.uptimeMillis, so calls within the first 30 seconds after boot are
     * also ignored.
     */
    private long lastToggleTime = 0L; // so it can't run more often than every 30 seconds

    /**
     * Set only by the lifecycle broadcasts; starts false until a foreground broadcast arrives.
     */
    private boolean uiInForeground = false;

    /**
     * Created lazily by the getters; the is...Initialized checks let a pass avoid creating one
     * just to stop it.
     */
    private BtScanSvrRegistrar svrController = null;
    private BtScanTagRegistrar tagController = null;

    /**
     * Last wanted state written by evaluateScanState.
     */
    private boolean svrScanning = false;
    private boolean tagScanning = false;

    private BroadcastReceiver receiver;
    /**
     * Synchronized so concurrent callers create only one HandlerThread and handler.
     */
    private synchronized void ensureHandler() {
        if (handler == null) {
            CLog.v(TAG, "creating handler");
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            handler = new ScanHandler(thread.getLooper());
        }
    }

    /**
     * The first call creates the instance; later calls return it and ignore their arguments.
     */
    protected static synchronized BtScanBootstraper get(Context context) {
        if (instance == null) {
            CLog.init(context);
            instance = new BtScanBootstraper(new DefaultCoreEnv(context), new TagServices(context));
        }
        return instance;
    }

    /**
     * Variant taking the environment and tag services directly; it likewise returns any existing
     * instance unchanged.
     */
    protected static synchronized BtScanBootstraper get(CoreEnv env, TagServices tagServices) {
        if (instance == null) {
            CLog.init(env.getContext());
            instance = new BtScanBootstraper(env, tagServices);
        }
        return instance;
    }

    BtScanBootstraper(final CoreEnv env, TagServices tagServices) {
        this.env = env;
        this.btEnv = tagServices;
        // An emitted value of 0 or less triggers a re-evaluation; positive values are ignored.
        env.getUserManager().subscribe(new OnNextObserver<Long>() {
            @Override
            public void onNext(Long calId) {
                if (calId <= 0L) {
                    ping();
                }
            }
        });
        registerLifecycleReceiver();
    }

    /**
     * Maps app broadcasts to scan events: stillness restarts scanning, a running service posts
     * ON_SERVICE_START, a permission change pings, and foreground sets the flag and pings.
     * Background only clears the flag and does not re-evaluate; the next pass sees it.
     */
    private void registerLifecycleReceiver() {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.talvario.ACTION_USER_ACTIVITY_STILL");
            filter.addAction("com.talvario.action.ACTION_SERVICE_RUNNING");
            filter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
            filter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND");
            filter.addAction("com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND");

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (intent.getAction()) {
                        case "com.talvario.ACTION_USER_ACTIVITY_STILL":
                            CLog.v(TAG, "Received ACTION_USER_ACTIVITY_STILL");
                            BtScanBootstraper.this.restart();
                            break;
                        case "com.talvario.action.ACTION_SERVICE_RUNNING":
                            boolean isRunning = intent.getBooleanExtra("com.talvario.extra.EXTRA_IS_SERVICE_RUNNING", false);
                            CLog.v(TAG, "Received ACTION_SERVICE_RUNNING isRunning=" + isRunning);
                            if (isRunning) {
                                // The handler field is used directly here, so it must be created
                                // first.
                                BtScanBootstraper.this.ensureHandler();
                                BtScanBootstraper.this.handler.sendEmptyMessage(ScanHandler.ON_SERVICE_START);
                            }
                            break;
                        case "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED":
                            CLog.v(TAG, "Received ACTION_LOCATION_PERMISSION_CHANGED");
                            ping();
                            break;
                        case "com.talvario.action.ACTION_APP_LIFECYCLE_FOREGROUND":
                            CLog.v(TAG, "onEnterForeground");
                            setUiInForeground(true);
                            ping();
                            break;
                        case "com.talvario.action.ACTION_APP_LIFECYCLE_BACKGROUND":
                            CLog.v(TAG, "onEnterBackground");
                            setUiInForeground(false);
                            break;
                    }
                }
            };

            env.getLocalBroadcastManager().registerReceiver(receiver, filter);
        }
    }

    synchronized boolean isSvrInitialized() {
        return svrController != null;
    }

    synchronized boolean isTagInitialized() {
        return tagController != null;
    }

    synchronized BtScanRegistrar getSvrController() {
        if (svrController == null) {
            // The SVR registrar is created with null as its last argument, while the tag registrar
            // receives this instance.
            svrController = BtScanSvrRegistrar.create(env, btEnv, null);
        }
        return svrController;
    }

    synchronized BtScanRegistrar getTagController() {
        if (tagController == null) {
            tagController = BtScanTagRegistrar.create(env, btEnv, this);
        }
        return tagController;
    }

    synchronized boolean isUiInForeground() {
        return uiInForeground;
    }

    synchronized void setUiInForeground(boolean uiInForeground) {
        // Logs and stores only on an actual change.
        if (uiInForeground != this.uiInForeground) {
            CLog.i(TAG, "isUiInForeground " + this.uiInForeground + "->" + uiInForeground);
            this.uiInForeground = uiInForeground;
        }
    }

    public synchronized boolean isSvrScanning() {
        return svrScanning;
    }

    private synchronized void setSvrScanning(boolean svrScanning) {
        this.svrScanning = svrScanning;
    }

    public synchronized boolean isTagScaning() {
        return tagScanning;
    }

    private synchronized void setTagScanning(boolean tagScaning) {
        this.tagScanning = tagScaning;
    }

    synchronized void restart() {
        CLog.d(TAG, "restart");
        ensureHandler();
        handler.sendEmptyMessage(ScanHandler.RESTART);
    }

    synchronized void restartIfElapsed() {
        CLog.d(TAG, "restartIfElapsed");
        ensureHandler();
        handler.sendEmptyMessage(ScanHandler.RESTART_IF_ELAPSED);
    }

    protected synchronized void ping() {
        CLog.d(TAG, "ping");
        ensureHandler();
        handler.sendEmptyMessage(ScanHandler.PING);
    }

    /**
     * Accepts at most one toggle per 30 seconds: after one accepted at uptime 100000, a call at
     * 120000 is ignored and one at 131000 is accepted. An accepted call replaces any pending
     * TOGGLE_OFF, so the delay starts again.
     */
    synchronized void scheduleBtToggle(String cause, long delay) {
        ensureHandler();
        final long uptimeMillis = SystemClock.uptimeMillis();
        if ((uptimeMillis - lastToggleTime) < 30000) {
            // just to stop a bit of a swamping
            CLog.v(TAG, "toggle: " + cause + " (ignored)");
        } else {
            lastToggleTime = uptimeMillis;
            CLog.i(TAG, "toggle: " + cause);
            handler.removeMessages(ScanHandler.TOGGLE_OFF);
            handler.sendEmptyMessageDelayed(ScanHandler.TOGGLE_OFF, delay);
        }
    }

    /**
     * Removing both queued linking messages leaves only the latest linking state to be handled.
     */
    synchronized void notifyLinkingStart() {
        ensureHandler();
        handler.removeMessages(ScanHandler.LINKING_START);
        handler.removeMessages(ScanHandler.LINKING_END);
        handler.sendEmptyMessage(ScanHandler.LINKING_START);
    }

    synchronized void notifyLinkingEnd() {
        ensureHandler();
        handler.removeMessages(ScanHandler.LINKING_START);
        handler.removeMessages(ScanHandler.LINKING_END);
        handler.sendEmptyMessage(ScanHandler.LINKING_END);
    }

}
