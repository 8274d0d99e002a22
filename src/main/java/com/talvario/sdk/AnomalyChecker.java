/*
 * Watches permission, sensor and network state for a drive-detection service and turns changes
 * into recorded device events and into notifications that are shown or cancelled. Public entry
 * points post messages to an AnomalyHandler, which runs every check one at a time on its own
 * HandlerThread. Auth state reaches the handler through a subscription made when the handler is
 * first created, and permission checks wait until that state is known. The last-seen values are
 * cached so that events are recorded only on transitions, and the cache is cleared when detection
 * starts or stops. Network environment logging uses a connectivity callback that fills a
 * per-network capabilities map, debounces changes and writes a tuple when the environment differs.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.internal.types.NetworkEnvironment;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.TagUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks for problems with permissions, sensor states, and post notifications where appropriate.
 */
public class AnomalyChecker {

    /**
     * Shared-preferences key for a flag that the permission check removes once the app is seen in
     * the foreground; otherwise the flag stays set and a failed launch attempt is logged.
     */
    static String appLaunchRequiredKey = "APP_LAUNCH_REQUIRED_FLAG";
    /**
     * Shared-preferences key holding the last seen notification-permission state, so that, unlike
     * the in-memory caches below, changes are detected across process restarts.
     */
    private static String notificationPermissionKey = "NOTIFICATION_PERMISSION";
    private static AnomalyChecker instance;
    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final TelephonyManager telephonyManager;
    private final WifiManager wifiManager;
    private final PowerStateChecker powerStateChecker;
    private final DeviceEventsManager deviceEventsManager;
    /**
     * Cached results of the previous check; null means unknown, so the next check records an event
     * and updates notifications whatever the current value is.
     */
    private DeviceEvent lastBluetoothEvent = null;
    private Boolean lastNetLocPermission = null;
    private Device.LocationPermissionState lastGpsPermissionState = null;
    private Boolean lastNetLocEnabled = null;
    private Boolean lastGpsEnabled = null;
    private Boolean lastActivityPermission = null;
    /**
     * Starts true so that a missing LocationManager is recorded once, on the first check that
     * finds it absent, and its return is recorded once as well.
     */
    private boolean locationServicesAvailable = true;
    /**
     * Last environment written; null makes the next environment compare unequal, so it is always
     * written.
     */
    private NetworkEnvironment lastNetworkEnvironment;
    /**
     * Guards only the lazy creation of the handler in getHandler.
     */
    private final Object handlerLock = new Object();
    private AnomalyHandler handler;
    /**
     * Cleared for good when registering the network callback throws a SecurityException; after
     * that neither registration nor environment logging runs again.
     */
    private boolean networkEnvEnabled = true;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Keeps the application-scoped collaborators and registers a local receiver so that permission
     * changes trigger an immediate check instead of waiting for the next scheduled one.
     */
    AnomalyChecker(Context context, ConnectivityManager connectivityManager, TelephonyManager telephonyManager,
                   WifiManager wifiManager, PowerStateChecker powerStateChecker, DeviceEventsManager deviceEventsManager) {
        this.context = context;
        this.connectivityManager = connectivityManager;
        this.telephonyManager = telephonyManager;
        this.wifiManager = wifiManager;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        this.powerStateChecker = powerStateChecker;
        this.deviceEventsManager = deviceEventsManager;

        // Listen for runtime permission changes
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
        filter.addAction("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
        localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter only admits the two actions below, so the switch sees only those.
                switch (intent.getAction()) {
                    // Check immediately if a permission has changed
                    case "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED":
                        CLog.v("AnomalyChecker", "Received ACTION_LOCATION_PERMISSION_CHANGED");
                        // The argument is only logged; the check itself is posted to the handler
                        // thread.
                        checkNow("gps_permission");
                        break;
                    case "com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED":
                        CLog.v("AnomalyChecker", "Received ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");
                        checkNow("ua_permission");
                }
            }
        }, filter);

    }

    /**
     * Lazily creates the single instance under the class lock; the application context is stored
     * so the singleton does not keep the caller's context alive.
     */
    public static synchronized AnomalyChecker get(Context context) {
        if (instance == null) {
            instance = new AnomalyChecker(context.getApplicationContext(),
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE),
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE),
                    (WifiManager) context.getSystemService(Context.WIFI_SERVICE),
                    new PowerStateChecker(context),
                    DeviceEventsManager.getInstance(context));
        }
        return instance;
    }

    /**
     *
     * @param immediate true to log the network environment even if it is unchanged
     */
    public void checkNetworkEnvironmentNow(boolean immediate) {
        CLog.d("AnomalyChecker", "Checking network now");
        Handler handler = getHandler();
        int what = immediate ? AnomalyHandler.MSG_NETWORK_ENV_NOW : AnomalyHandler.MSG_NETWORK_ENV_DELAYED;
        handler.removeMessages(what);
        handler.sendEmptyMessage(what);
    }

    /**
     * MSG_CHECK is dropped by the handler until the first auth message has set cachedAuthState.
     */
    public void checkNow(String callSite) {
        CLog.d("AnomalyChecker", "checkNow " + callSite);
        Handler handler = getHandler();
        handler.sendEmptyMessage(AnomalyHandler.MSG_CHECK);
    }

    /**
     * The handler clears the cached values and re-evaluates whether the network callback should
     * stay registered.
     */
    void onDetectionChanged(boolean active) {
        Handler handler = getHandler();
        handler.sendEmptyMessage(active ? AnomalyHandler.MSG_DETECTION_ON : AnomalyHandler.MSG_DETECTION_OFF);
    }

    /**
     * Reset cached variables so that there is a fresh sight at system state at the start / stop of
     * detection.
     */
    private void resetCachedState() {
        lastBluetoothEvent = null;
        lastNetLocPermission = null;
        lastGpsPermissionState = null;
        lastNetLocEnabled = null;
        lastGpsEnabled = null;
        locationServicesAvailable = true;
    }

    /**
     * Only the thread that created the handler does the follow-up work outside the lock. That work
     * subscribes to auth changes and starts the anomaly listener, so both happen once per handler.
     * The HandlerThread is started before its looper is read, because getLooper needs a running
     * thread.
     */
    AnomalyHandler getHandler() {
        boolean created = false;

        AnomalyHandler result;
        synchronized (handlerLock) {
            if (handler == null) {
                created = true;
                CLog.v("AnomalyChecker", "creating handler");
                HandlerThread thread = new HandlerThread("AnomalyChecker");
                thread.start();
                handler = new AnomalyHandler(thread.getLooper());
            }
            result = handler;
        }
        if (created) {
            // Listen for auth state changes and schedule notification checks
            UserManager.get(context).subscribe(new OnNextObserver<Long>() {
                @Override
                public void onNext(Long token) {
                    // A token above zero counts as authenticated. For example, a token of 0 or -1
                    // sends MSG_AUTH_OFF and a token of 42 sends MSG_AUTH_ON.
                    CLog.v("AnomalyChecker", "onNext auth " + (token > 0));
                    int msg = token > 0 ? AnomalyHandler.MSG_AUTH_ON : AnomalyHandler.MSG_AUTH_OFF;
                    result.sendEmptyMessage(msg);
                }
            });

            // Initialize the anomaly listener
            AnomalyListener.get(context);
        }
        return result;
    }

    /**
     * The checks run in order: Bluetooth, LocationManager presence, network-location permission,
     * network location enabled, GPS permission, GPS enabled, then activity recognition. Each
     * compares against its cached value and records an event only on a change. The foreground,
     * notification-permission and launch-flag checks at the end run after both branches, unless a
     * missing LocationManager returned early.
     */
    private void checkPermissions(boolean userIsAuthenticated) {
        final NotificationDispatcher nd = NotificationDispatcher.getInstance(context);
        Configuration config = AppConfiguration.getConfiguration(context);

        UserManager um = UserManager.get(context);
        if (userIsAuthenticated && um.isDriveDetectionActive()) {

            // Bluetooth matters only for tag-based detectors or when the svr option is on; other
            // setups skip this block and its notification.
            if (config.getActiveDriveDetector() == DriveDetectorType.TAG ||
                config.getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG ||
                config.isSvrEnabled()) {

                CLog.v("AnomalyChecker", "checking bt");
                boolean isBluetoothEnabled = TagUtils.isBtEnabled(context);
                if (isBluetoothEnabled) {
                    nd.cancelNotificationIfShown(ServiceNotificationType.BTLE_DISABLED);
                } else {
                    nd.displayNotification(ServiceNotificationType.BTLE_DISABLED, -1);
                    BtScanBootstraper.get(context).ping();
                }
                DeviceEvent event = isBluetoothEnabled ? DeviceEvent.BLUETOOTH_ON : DeviceEvent.BLUETOOTH_OFF;
                // The Bluetooth notification is refreshed on every call, but the event is recorded
                // only when the on/off state differs from the last one.
                if (event != lastBluetoothEvent) {
                    lastBluetoothEvent = event;
                    deviceEventsManager.record(event);
                }
            }

            // Do not notify about disabled location services in power save mode while the
            // device is inactive.
            boolean deviceActive = powerStateChecker.isDeviceActive();
            // These two values only decide whether a disabled-location notification is displayed.
            // The notification is skipped when power save is on and the device is inactive, e.g.
            // inEnergySaving=true and deviceActive=false. Because the event is still recorded and
            // the cached value updated, the skipped notification is not retried until the value
            // changes again.
            boolean inEnergySaving = BatteryOptimizationUtils.isInPowerSave(context);

            CLog.v("AnomalyChecker", "checking location");
            LocationManager lm = (LocationManager) context.getSystemService(
                    Context.LOCATION_SERVICE);
            if (lm == null) {
                if (locationServicesAvailable) {
                    CLog.e("AnomalyChecker", "Cannot access LocationManager");
                    locationServicesAvailable = false;
                    deviceEventsManager.record(DeviceEvent.LOCATION_SERVICES_MISSING);
                }
                // Returning here also skips every later step of this method, including the
                // notification-permission and launch-flag handling.
                return;
            } else {
                if (!locationServicesAvailable) {
                    locationServicesAvailable = true;
                    deviceEventsManager.record(DeviceEvent.LOCATION_SERVICES_AVAILABLE);
                }
            }

            // gps+netloc permissions granted?
            boolean permissionOk = PermissionUtils.hasMinimalNetLocPermission(context);
            CLog.v("AnomalyChecker", "netlocPermissionOk= " + permissionOk);
            // The null test comes first because comparing a null Boolean with a boolean would
            // unbox it and throw.
            if (lastNetLocPermission == null || lastNetLocPermission != permissionOk) {
                DeviceEvent event = DeviceEvent.NETLOC_PERMISSION_MISSING;
                if (!permissionOk) {
                    nd.displayNotification(ServiceNotificationType.NETLOC_PERMISSION, -1);
                } else {
                    nd.cancelNotificationIfShown(ServiceNotificationType.NETLOC_PERMISSION);
                    event = DeviceEvent.NETLOC_PERMISSION_GRANTED;
                }
                deviceEventsManager.record(event);
                lastNetLocPermission = permissionOk;
            }

            // netloc enabled?
            boolean b = PermissionUtils.isNetLocEnabled(context);
            CLog.v("AnomalyChecker", ("netlocEnabled=" + b));
            if (lastNetLocEnabled == null || b != lastNetLocEnabled) {
                DeviceEvent event = DeviceEvent.NETLOC_OFF;
                if (!b) {
                    // When the permission itself is missing, the permission notification above
                    // already covers the user, so the disabled-location notification is only shown
                    // with permission granted.
                    if (permissionOk) {
                        if (!inEnergySaving || deviceActive) {
                            nd.displayNotification(ServiceNotificationType.NETLOC, -1);
                        } else {
                            CLog.v("AnomalyChecker", "skipping display of netloc disabled because power save and screen off");
                        }
                    }
                } else {
                    nd.cancelNotificationIfShown(ServiceNotificationType.NETLOC);
                    event = DeviceEvent.NETLOC_ON;
                }
                deviceEventsManager.record(event);
                lastNetLocEnabled = b;
            }


            // gps permissions granted
            Device.LocationPermissionState locationPermissionState =
                    PermissionUtils.getGpsPermissionState(context);

            CLog.v("AnomalyChecker", "locationPermissionState= " + locationPermissionState);

            if (locationPermissionState == null || lastGpsPermissionState != locationPermissionState) {
                DeviceEvent event;
                // ALWAYS clears the notification. WHEN_IN_USE shows it and broadcasts that
                // background access is missing. Any other state shows it and broadcasts that the
                // permissions are missing.
                switch (locationPermissionState) {
                    case ALWAYS:
                        nd.cancelNotificationIfShown(ServiceNotificationType.GPS_PERMISSION);
                        event = DeviceEvent.GPS_PERMISSION_GRANTED;
                        break;
                    case WHEN_IN_USE:
                        nd.displayNotification(ServiceNotificationType.GPS_PERMISSION, -1);
                        event = DeviceEvent.GPS_BACKGROUND_PERMISSION_MISSING;
                        localBroadcastManager.sendBroadcast(new Intent("com.talvario.action.ACTION_BACKGROUND_GPS_PERMISSION_MISSING"));
                        break;
                    default:
                        nd.displayNotification(ServiceNotificationType.GPS_PERMISSION, -1);
                        event = DeviceEvent.GPS_PERMISSION_MISSING;
                        localBroadcastManager.sendBroadcast(new Intent("com.talvario.action.ACTION_GPS_PERMISSIONS_MISSING"));
                        break;
                }
                deviceEventsManager.record(event);

                lastGpsPermissionState = locationPermissionState;
                // The Bluetooth scan bootstrapper is pinged after any permission-state change, not
                // only after a grant.
                BtScanBootstraper.get(context).ping();
            }


            // gps enabled?
            boolean gpsEnabled = PermissionUtils.isGpsEnabled(context);
            CLog.v("AnomalyChecker", "gpsEnabled=" + gpsEnabled);
            if (lastGpsEnabled == null || gpsEnabled != lastGpsEnabled) {
                DeviceEvent event = DeviceEvent.LOCATION_SERVICES_OFF;
                if (!gpsEnabled) {
                    // The disabled-GPS notification needs full GPS permissions, since without them
                    // the permission notification applies instead.
                    if (PermissionUtils.hasFullGpsPermissions(context)) {
                        if (!inEnergySaving || deviceActive) {
                            nd.displayNotification(ServiceNotificationType.GPS, -1);
                        } else {
                            CLog.v("AnomalyChecker", "skipping display of gps disabled because power save and screen off");
                        }
                    }
                } else {
                    nd.cancelNotificationIfShown(ServiceNotificationType.GPS);
                    event = DeviceEvent.LOCATION_SERVICES_ON;
                }
                deviceEventsManager.record(event);
                lastGpsEnabled = gpsEnabled;
            }

            // activity recognition
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean activityPermissionsGranted = PermissionUtils.hasUserActivityPermissions(context);
                if (lastActivityPermission == null || lastActivityPermission != activityPermissionsGranted) {
                    DeviceEvent event;
                    CLog.v("AnomalyChecker", "isActivityRecognitionPermissionGranted=" + activityPermissionsGranted);

                    event = activityPermissionsGranted ?
                            DeviceEvent.ACTIVITY_RECOGNITION_PERMISSION_GRANTED :
                            DeviceEvent.ACTIVITY_RECOGNITION_PERMISSION_MISSING;
                    deviceEventsManager.record(event);

                    if (!activityPermissionsGranted) {
                        nd.displayNotification(ServiceNotificationType.ACTIVITY_RECOGNITION_PERMISSION_MISSING, -1);
                    } else {
                        nd.cancelNotificationIfShown(ServiceNotificationType.ACTIVITY_RECOGNITION_PERMISSION_MISSING);
                    }

                    lastActivityPermission = activityPermissionsGranted;
                }
            }
        } else {
            // When not authenticated or not detecting, every listed notification is cancelled on
            // each call. The cached values are left untouched and are cleared separately when
            // detection stops.
            CLog.v("AnomalyChecker", "Cancel: auth=" + userIsAuthenticated + " detectionActive=" + um.isDriveDetectionActive());
            nd.cancelNotification(ServiceNotificationType.BTLE_DISABLED);
            nd.cancelNotification(ServiceNotificationType.GOOGLE_PLAY_SERVICE);
            nd.cancelNotification(ServiceNotificationType.GPS);
            nd.cancelNotification(ServiceNotificationType.GPS_PERMISSION);
            nd.cancelNotification(ServiceNotificationType.NETLOC);
            nd.cancelNotification(ServiceNotificationType.NETLOC_PERMISSION);
            nd.cancelNotification(ServiceNotificationType.SUSPENDED_POWER_SAVE);
            nd.cancelNotification(ServiceNotificationType.SUSPENDED_LOW_BATTERY);
            nd.cancelNotification(ServiceNotificationType.ACTIVITY_RECOGNITION_PERMISSION_MISSING);
        }

        // Check whether the app is in the foreground
        AppImportance isImportant = BatteryOptimizationUtils.getAppImportance();
        if (isImportant == AppImportance.FOREGROUND) {
            CLog.v("AnomalyChecker", "cancelling APP_LAUNCH_REQUIRED");
        }

        // check notification permission
        SharedPreferences sp = Sp.get(context);
        boolean notificationPermissionOn = PermissionUtils.hasNotificationPermission(context);
        // Defaulting to the negation of the current value makes a missing stored entry count as a
        // change. For example, with nothing stored and permission on, the default is false, which
        // differs from true, so PUSH_NOTIFICATION_ON is recorded and true is stored.
        boolean lastNotificationPermissionState = sp.getBoolean(notificationPermissionKey, !notificationPermissionOn);
        if (lastNotificationPermissionState != notificationPermissionOn) {
            CLog.v("AnomalyChecker", "notificationPermission changed to" + notificationPermissionOn);
            deviceEventsManager.record(notificationPermissionOn ? DeviceEvent.PUSH_NOTIFICATION_ON : DeviceEvent.PUSH_NOTIFICATION_OFF);
            sp.edit().putBoolean(notificationPermissionKey, notificationPermissionOn).apply();
        }

        // Clear the launch-required flag once the app is in the foreground
        if (sp.getBoolean(appLaunchRequiredKey, false)) {
            if (isImportant == AppImportance.FOREGROUND) {
                CLog.i("AnomalyChecker", "App launch is no longer required");
                sp.edit().remove(appLaunchRequiredKey).apply();
            } else {
                CLog.i("AnomalyChecker", "Last attempt to launch service failed");
            }
        }
    }

    /**
     * All of its messages are handled on the checker's HandlerThread, so the outer class's cached
     * fields are read and written by one thread. The capabilities map is concurrent because,
     * before API 26, the callback is registered without this handler and runs on the connectivity
     * service's own thread.
     */
    class AnomalyHandler extends Handler {

        // run a permission check
        static final int MSG_CHECK = 1000;
        // a message to check the network environment (like Wifi connection)
        static final int MSG_NETWORK_ENV_DELAYED = 1006;
        // a message to pass on immediate checking the network environment (like Wifi connection)
        static final int MSG_NETWORK_ENV_NOW = 1003;
        /**
         * Detection start and stop, posted by onDetectionChanged.
         */
        static final int MSG_DETECTION_ON = 1001;
        static final int MSG_DETECTION_OFF = 1002;
        /**
         * Auth on and off, posted by the subscription set up in getHandler.
         */
        static final int MSG_AUTH_ON = 1004;
        static final int MSG_AUTH_OFF = 1005;

        /**
         * Last message that reached the end of updateNetworkCallback. Early returns there leave it
         * unchanged, and logNetworkEnvironment reads it to decide whether to keep the callback
         * registered.
         */
        private int lastMessageWhat = 0;

        Map<Network, NetworkCapabilities> capabilitiesByNetwork = new ConcurrentHashMap<>();
        private boolean callbackRegistered = false;
        ConnectivityManager.NetworkCallback networkCallback;
        /**
         * Null until the first auth message, which makes MSG_CHECK a no-op until then.
         */
        private Boolean cachedAuthState = null;


        AnomalyHandler(Looper looper) {
            super(looper);
        }

        /**
         * Registration is wanted when logging is enabled in the internal configuration, the user
         * is authenticated, and the triggering message is not MSG_DETECTION_OFF. For example,
         * MSG_AUTH_ON with logging enabled registers, and a later MSG_DETECTION_OFF unregisters.
         * Nothing is called when the wanted state already matches callbackRegistered.
         */
        void updateNetworkCallback(int messageWhat) {

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            // do not register once registration has failed
            if(!networkEnvEnabled) {
                return;
            }
            boolean desiredRegistered = InternalConfiguration.get(context).isNetworkEnvLoggingEnabled() && Boolean.TRUE.equals(cachedAuthState) && messageWhat != MSG_DETECTION_OFF;
            if(callbackRegistered != desiredRegistered) {
                if (desiredRegistered) {
                    NetworkRequest.Builder b = new NetworkRequest.Builder();
                    b.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    CLog.v("AnomalyChecker", "registerForNetworkEnv: register");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            // From API 26 the callback is given this handler, so its callbacks run
                            // on the checker thread.
                            connectivityManager.registerNetworkCallback(b.build(), getNetworkCallback(), this);
                        } catch(SecurityException e) {
                            // NOTE we now back off and not try again (networkEnvEnabled=false)
                            CLog.e("AnomalyChecker", "registerNetworkCallback", e);
                            networkEnvEnabled = false;
                            return;
                        }
                    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        connectivityManager.registerNetworkCallback(b.build(), getNetworkCallback(), this);
                    } else {
                        connectivityManager.registerNetworkCallback(b.build(), getNetworkCallback());
                    }

                } else {
                    CLog.v("AnomalyChecker", "registerForNetworkEnv: unregister");
                    // The same callback instance must be passed to unregister. Clearing it
                    // afterwards makes the next registration build a new one.
                    connectivityManager.unregisterNetworkCallback(getNetworkCallback());
                    networkCallback = null;
                }
                callbackRegistered = desiredRegistered;
            }
            lastMessageWhat = messageWhat;
        }

        Map<Network, NetworkCapabilities> getCapabilitiesMap() {
            return capabilitiesByNetwork;
        }

        /**
         * Debounces network changes. Each call drops the pending delayed check and posts a new one
         * 5000 ms out, so a burst of callbacks yields one log about 5 s after the last change.
         */
        void scheduleNetworkEnvCheck() {
            removeMessages(MSG_NETWORK_ENV_DELAYED);
            sendEmptyMessageDelayed(MSG_NETWORK_ENV_DELAYED, 5000);
        }

        /**
         * MSG_AUTH_ON runs a check right away only the first time auth becomes known, through
         * scheduleCheckNow. MSG_AUTH_OFF always runs a check right away, so notifications are
         * cancelled as soon as the user signs out.
         */
        @Override
        public void handleMessage(Message msg) {
            boolean scheduleCheckNow = false;

            switch(msg.what) {
                case MSG_CHECK:
                    if(cachedAuthState != null) {
                        checkPermissions(cachedAuthState);
                    }
                    break;
                case MSG_NETWORK_ENV_DELAYED:
                    logNetworkEnvironment(false);
                    break;
                case MSG_NETWORK_ENV_NOW:
                    logNetworkEnvironment(true);
                    break;
                case MSG_DETECTION_ON:
                    resetCachedState();
                    // clear, so that the next network environment is always written
                    lastNetworkEnvironment = null;
                    updateNetworkCallback(msg.what);
                    break;
                case MSG_DETECTION_OFF:
                    resetCachedState();
                    updateNetworkCallback(msg.what);
                    break;
                case MSG_AUTH_ON:
                    scheduleCheckNow |= cachedAuthState == null;
                    cachedAuthState = true;
                    updateNetworkCallback(msg.what);
                    break;
                case MSG_AUTH_OFF:
                    scheduleCheckNow |= cachedAuthState == null;
                    cachedAuthState = false;
                    updateNetworkCallback(msg.what);
                    checkPermissions(cachedAuthState);
                    break;

            }
            if(scheduleCheckNow) {
                checkPermissions(cachedAuthState);
            }
        }

        /**
         * Creates the callback lazily and returns the same instance until unregistering clears it.
         */
        ConnectivityManager.NetworkCallback getNetworkCallback() {
            if(networkCallback == null) {
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                        Map<Network, NetworkCapabilities> caps = getCapabilitiesMap();
                        NetworkCapabilities old = caps.get(network);
                        // Only networks that still offer internet stay in the map, so losing that
                        // capability is treated like losing the network.
                        if(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                            caps.put(network, networkCapabilities);
                        } else {
                            caps.remove(network);
                        }
                        CLog.v("AnomalyChecker", "onChange " + network + " cap: " + old +"->" + networkCapabilities);
                        scheduleNetworkEnvCheck();
                    }

                    @Override
                    public void onLost(Network network) {
                        Map<Network, NetworkCapabilities> caps = getCapabilitiesMap();
                        NetworkCapabilities old = caps.remove(network);
                        CLog.v("AnomalyChecker", "onLost " + network + " " + old);

                        scheduleNetworkEnvCheck();
                    }

                };
            }
            return networkCallback;
        }

        /**
         * Builds an environment from telephony, Wi-Fi and the capabilities map, and writes it when
         * it differs from the last one or when forced. Afterwards the callback is unregistered
         * unless the last handled message was MSG_DETECTION_ON. For example, after MSG_AUTH_ON
         * registers it, the first debounced check logs and unregisters. While detection is on, it
         * stays registered.
         */
        void logNetworkEnvironment(boolean forceImmediate) {

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            // do not log once registration has failed
            if(!networkEnvEnabled) {
                return;
            }

            NetworkEnvironment environment = NetworkEnvironment.getInstance(telephonyManager, wifiManager, getCapabilitiesMap());
            // Equality with a null last environment is false, so the first environment after a
            // reset is always written.
            if (!environment.equals(lastNetworkEnvironment)) {
                CLog.i("AnomalyChecker", "NetEnv changed " + lastNetworkEnvironment + "->" + environment);
                lastNetworkEnvironment = environment;
                TupleWriter.writeNetworkEnvironment(environment);
            } else if (forceImmediate) {
                lastNetworkEnvironment = environment;
                CLog.i("AnomalyChecker", "Logging unchanged NetEnv " + lastNetworkEnvironment);
                TupleWriter.writeNetworkEnvironment(environment);
            } else {
                CLog.v("AnomalyChecker", "NetEnv unchanged " + environment);
            }

            // we checked once. Unregister the callback right away
            if(lastMessageWhat != MSG_DETECTION_ON && callbackRegistered) {
                CLog.v("AnomalyChecker", "logNetworkEnv: unregister");
                connectivityManager.unregisterNetworkCallback(getNetworkCallback());
                networkCallback = null;
                callbackRegistered = false;
            }
        }
    }
}
