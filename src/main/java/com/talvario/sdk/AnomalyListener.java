/*
 * Listens for Android system broadcasts (connectivity, Wi-Fi, location providers, power, airplane
 * mode, Bluetooth, screen, power save, doze) and for the SDK's own permission broadcasts. It turns
 * them into recorded device events, latest-value streams and calls into other SDK components such
 * as the stillness detector, anomaly checker and Bluetooth scan bootstraper. One lazily created
 * instance follows the user manager stream: a positive value registers both receivers and any
 * other value unregisters them, guarded by the registered flag. Each state stream is a
 * BehaviorSubject, so getters return the last emitted value (null before the first) and new
 * subscribers get it replayed on the main thread. Many handlers end by sending a local
 * ACTION_NOTIFY_LISTENER broadcast.
 */
package com.talvario.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.talvario.sdk.tuple.BatteryTuple;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.types.Device.ActivityRecognitionPermissionState;
import com.talvario.sdk.types.Device.BluetoothState;
import com.talvario.sdk.types.Device.GPSProviderChange;
import com.talvario.sdk.types.Device.LocationPermissionState;
import com.talvario.sdk.types.Device.NetlocProviderChange;
import com.talvario.sdk.types.Device.NetworkState;
import com.talvario.sdk.types.Device.WiFiState;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.StringUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

/**
 * Monitors network and location changes
 *
 */
class AnomalyListener {
    /**
     * Shared instance, created on the first call to get and then reused.
     */
    private static AnomalyListener instance;

    /**
     * True only between start and stop; it keeps the receivers from being registered twice or
     * unregistered while not registered, which makes unregisterReceiver throw.
     */
    private boolean registered = false;
    private final CoreEnv coreEnv;
    private final StillnessDetector stillnessDetector;

    /**
     * Last Wi-Fi BSSID seen on a connectivity broadcast; a change from non-null to null counts as
     * losing Wi-Fi.
     */
    private String wifiBssid = null;
    /**
     * elapsedRealtime of the last Wi-Fi loss that was acted on; starting at 0 means the first loss
     * is reported unless less than two minutes have passed since boot.
     */
    private long lastWifiLossTime = 0L;

    private final LocationManager locationManager;

    /**
     * Each subject keeps only its latest value, replays it to new subscribers and returns null
     * from getValue until its first onNext.
     */
    private final BehaviorSubject<NetworkState> networkStateSubject = BehaviorSubject.create();
    private final BehaviorSubject<GPSProviderChange> gpsProviderChangeSubject = BehaviorSubject.create();
    private final BehaviorSubject<NetlocProviderChange> netlocProviderChangeSubject = BehaviorSubject.create();
    private final BehaviorSubject<WiFiState> wifiStateSubject = BehaviorSubject.create();
    private final BehaviorSubject<BluetoothState> bluetoothStateSubject = BehaviorSubject.create();
    private final BehaviorSubject<LocationPermissionState> locationPermissionSubject = BehaviorSubject.create();
    private final BehaviorSubject<ActivityRecognitionPermissionState> activityRecognitionPermissionSubject = BehaviorSubject.create();


    private AnomalyListener(CoreEnv env) {
        this.coreEnv = env;
        locationManager = (LocationManager) coreEnv.getContext().getSystemService(Context.LOCATION_SERVICE);

        // A positive value starts listening; zero or a negative value stops it, so the receivers
        // follow the user manager stream.
        coreEnv.getUserManager().subscribe(new OnNextObserver<Long>() {
            @Override
            public void onNext(@NonNull Long auth) {
                CLog.v("AnomalyListener", "onNext auth " + (auth > 0));
                if (auth > 0) {
                    start();
                } else {
                    stop();
                }
            }
        });
        stillnessDetector = StillnessDetector.get(env.getContext());
    }

    /**
     * Synchronized so only one instance is ever built; the context is only used on the first call,
     * and later calls return the existing instance whatever context they pass.
     */
    static synchronized AnomalyListener get(Context context) {
        if (instance == null) {
            instance = new AnomalyListener(new DefaultCoreEnv(context));
        }
        return instance;
    }

    /**
     * Fills the subject on first use instead of waiting for a permission broadcast, so callers do
     * not get null just because no broadcast has arrived yet.
     */
    public ActivityRecognitionPermissionState getActivityRecognitionPermissionState() {
        if (activityRecognitionPermissionSubject.getValue() == null) {
            refreshActivityRecognitionPermissionState();
        }
        return activityRecognitionPermissionSubject.getValue();
    }

    /**
     * Stays null until a Bluetooth broadcast with a settled on or off state has been handled.
     */
    public BluetoothState getBluetoothState() {
        return bluetoothStateSubject.getValue();
    }

    /**
     * Set only by the local permission broadcasts, so it is null until one of them arrives.
     */
    public LocationPermissionState getGPSPermissionState() {
        return locationPermissionSubject.getValue();
    }

    /**
     * Below Android Q the first providers-changed broadcast seeds this; on Q and above it is set
     * only when a broadcast names the GPS provider.
     */
    public GPSProviderChange getLastGPSProviderChange() {
        return gpsProviderChangeSubject.getValue();
    }

    public NetlocProviderChange getLastNetlocProviderChange() {
        return netlocProviderChangeSubject.getValue();
    }

    /**
     * Null until the first connectivity broadcast; after that it holds CONNECTED or DISCONNECTED
     * from the most recent one.
     */
    public NetworkState getNetworkState() {
        return networkStateSubject.getValue();
    }

    /**
     * Null until the first Wi-Fi state broadcast.
     */
    public WiFiState getWiFiState() {
        return wifiStateSubject.getValue();
    }

    /**
     * Seeds the value the same way as the getter, so the observer gets the current permission
     * state at once on the main thread.
     */
    public void subscribeToActivityRecognitionPermissionState(Observer<ActivityRecognitionPermissionState> observer) {
        if (activityRecognitionPermissionSubject.getValue() == null) {
            refreshActivityRecognitionPermissionState();
        }
        activityRecognitionPermissionSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer);
    }

    /**
     * observeOn makes every callback arrive on the main thread, whatever thread emitted the value.
     */
    public void subscribeToBluetoothState(Observer<BluetoothState> observer) {
        bluetoothStateSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer);
    }

    public void subscribeToGPSPermissionState(Observer<LocationPermissionState> observer) {
        locationPermissionSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer);
    }

    public void subscribeToGPSProviderChanges(Observer<GPSProviderChange> observer) {
        gpsProviderChangeSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer);
    }

    public void subscribeToNetlocProviderChanges(Observer<NetlocProviderChange> observer) {
        netlocProviderChangeSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer);
    }

    public void subscribeToNetworkState(Observer<NetworkState> observer) {
        networkStateSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer);
    }

    public void subscribeToWiFiState(Observer<WiFiState> observer) {
        wifiStateSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer);
    }

    /**
     * Sent through the local broadcast manager, so it reaches receivers in this process only.
     */
    private void notifyListener() {

        coreEnv.getLocalBroadcastManager().sendBroadcast(new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER"));
    }

    /**
     * Besides building the filter, records the current power save, doze and airplane states once,
     * because the broadcasts only report later changes.
     */
    private void registerSystemReceiver() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

        // Bluetooth devices state change
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // Power Save Mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Power save mode exists from Lollipop on; handlePowerSaveMode records the mode
            // current at registration.
            intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            CLog.d("AnomalyListener", "Registered PowerManager.ACTION_POWER_SAVE_MODE_CHANGED");
            handlePowerSaveMode();
        } else {
            CLog.d("AnomalyListener", "Skipped PowerManager.ACTION_POWER_SAVE_MODE_CHANGED");
        }

        // Doze Mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Doze exists from Marshmallow on; the current doze state is recorded now so later
            // events have a starting value.
            intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

            if (BatteryOptimizationUtils.isInDozeMode(coreEnv.getContext())) {
                CLog.i("AnomalyListener", "DozeMode is on");
                coreEnv.getEventsManager().record(DeviceEvent.DOZE_MODE_ON);
            } else {
                coreEnv.getEventsManager().record(DeviceEvent.DOZE_MODE_OFF);
            }
        }

        Context context = coreEnv.getContext();
        // Airplane mode is recorded on every API level, before the receiver starts getting
        // changes.
        if (LocationUtils.getInstance(context).isAirplaneModeOn()) {
            CLog.i("AnomalyListener", "AirplaneMode is on");
            coreEnv.getEventsManager().record(DeviceEvent.AIRPLANE_MODE_ON);
        } else {
            coreEnv.getEventsManager().record(DeviceEvent.AIRPLANE_MODE_OFF);
        }

        // Registered without a handler, so onReceive runs on the main thread.
        coreEnv.getContext().registerReceiver(systemReceiver, intentFilter);
        CLog.d("AnomalyListener", "Registered anomaly listener");
    }

    /**
     * A single receiver object, so its cached provider flags persist across broadcasts and across
     * stop and start.
     */
    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        // we have to keep track of current location provider state to know when it has been changed
        private Boolean gpsEnabled = null;
        // Null means the network provider has not been checked yet; like gpsEnabled it is used
        // only below Android Q.
        private Boolean netlocEnabled = null;

        // Only the settled ON and OFF states trigger work; the other states are only logged.
        private void handleBluetoothStateChanged(Intent intent, Context context) {
            CLog.d("AnomalyListener", "received BT state change");
            // A missing extra yields -1, which matches no case and is logged as unknown.
            int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            // Also true for TURNING_ON, but it is read only in the ON/OFF branch, where it equals
            // btState == STATE_ON.
            boolean btEnabled = btState == BluetoothAdapter.STATE_ON
                || btState == BluetoothAdapter.STATE_TURNING_ON;
            switch (btState) {
                case BluetoothAdapter.STATE_ON:
                case BluetoothAdapter.STATE_OFF:
                    CLog.i("AnomalyListener",
                        "BTLE switched " + (btEnabled ? "on" : "off"));
                    AnomalyChecker.get(context).checkNow("bt");
                    stillnessDetector.setNotStill(StillnessDetector.Trigger.BLUETOOTH);
                    BtScanBootstraper.get(context).restart();
                    TagController.get(context).setBluetoothEnabled(btEnabled);
                    notifyListener();
                    BluetoothState newState =
                        btState == BluetoothAdapter.STATE_ON ? BluetoothState.ON : BluetoothState.OFF;
                    // Emits only on a real change, so a repeated ON broadcast does not notify
                    // subscribers again.
                    if (newState != bluetoothStateSubject.getValue()) {
                        bluetoothStateSubject.onNext(newState);
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    CLog.v("AnomalyListener", "Bluetooth state " +
                        (btState == BluetoothAdapter.STATE_TURNING_ON ? "turning on" : "turning off"));
                    break;
                case BluetoothAdapter.STATE_CONNECTING:
                case BluetoothAdapter.STATE_DISCONNECTING:
                    CLog.v("AnomalyListener", "Bluetooth state " +
                        (btState == BluetoothAdapter.STATE_CONNECTING ? "connecting" : "disconnecting"));
                    break;

                case BluetoothAdapter.STATE_CONNECTED:
                case BluetoothAdapter.STATE_DISCONNECTED:
                    CLog.d("AnomalyListener", "Bluetooth state " +
                        (btState == BluetoothAdapter.STATE_CONNECTED ? "connected" : "disconnected"));
                    break;
                default:
                    CLog.i("AnomalyListener", "Unknown Bluetooth state: " + btState);
                    break;
            }
        }

        @TargetApi(29)
        private void handleLocationProvidersChanged(Intent intent, Context context) {
            CLog.i("AnomalyListener", "Location providers changed");

            // From Q on the broadcast names the provider that changed, so only that provider is
            // checked; providers other than GPS and network emit nothing, and an unchanged state
            // is still emitted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String provider = intent.getStringExtra(LocationManager.EXTRA_PROVIDER_NAME);
                if (locationManager.isProviderEnabled(provider)) {
                    if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        gpsProviderChangeSubject.onNext(GPSProviderChange.ENABLED);
                    } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                        netlocProviderChangeSubject.onNext(NetlocProviderChange.ENABLED);
                    }
                } else {
                    if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        gpsProviderChangeSubject.onNext(GPSProviderChange.DISABLED);
                    } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                        netlocProviderChangeSubject.onNext(NetlocProviderChange.DISABLED);
                    }
                }
            } else {
                // Below Q the broadcast does not say which provider changed, so both are read and
                // compared with the cached flags.
                boolean deviceGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean deviceNetloc = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // The first broadcast seeds the cache and emits once; the change check below then
                // compares equal values, so nothing is emitted twice.
                if(gpsEnabled == null) {
                    CLog.d("AnomalyListener", "Checking GPS location provider for the first time. GPS enabled=" + deviceGPS);
                    gpsEnabled = deviceGPS;
                    gpsProviderChangeSubject.onNext(deviceGPS ? GPSProviderChange.ENABLED : GPSProviderChange.DISABLED);
                }

                if(netlocEnabled == null) {
                    CLog.d("AnomalyListener", "Checking Netloc provider for the first time. Netloc enabled=" + deviceNetloc);
                    netlocEnabled = deviceNetloc;
                    netlocProviderChangeSubject.onNext(deviceNetloc ? NetlocProviderChange.ENABLED : NetlocProviderChange.DISABLED);
                }

                // The Boolean is unboxed, so this compares values; e.g. cached true with the
                // device now false emits DISABLED and stores false.
                if (gpsEnabled != deviceGPS) {
                    gpsEnabled = deviceGPS;
                    CLog.d("AnomalyListener", "GPS location provider status change. GPS Enabled=" + gpsEnabled);
                    gpsProviderChangeSubject.onNext(gpsEnabled ? GPSProviderChange.ENABLED : GPSProviderChange.DISABLED);
                }

                if (netlocEnabled != deviceNetloc) {
                    netlocEnabled = deviceNetloc;
                    CLog.d("AnomalyListener", "Netloc provider status change. Netloc Enabled=" + netlocEnabled);
                    netlocProviderChangeSubject.onNext(netlocEnabled ? NetlocProviderChange.ENABLED : NetlocProviderChange.DISABLED);
                }
            }

            // These follow-ups run on every providers broadcast, whether or not a provider's state
            // actually changed.
            AnomalyChecker.get(context).checkNow("location");
            BtScanBootstraper.get(context).restart();
            stillnessDetector.setNotStill(StillnessDetector.Trigger.LOCATION_PROVIDER);
            BgTripReceiver.bootstrap("AnomalyListener", context);

            notifyListener();
        }

        @RequiresApi(21)
        private void handlePowerSaveModeChanged(Context context) {
            // Runtime guard matching @RequiresApi; the action is only added to the filter on
            // Lollipop and above anyway.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            AnomalyChecker.get(context).checkNow("power save mode");

            BatteryMonitor bm = BatteryMonitor.get(context);
            // Takes a fresh battery snapshot and writes it out so the mode change comes with the
            // battery level at that moment.
            BatteryTuple tuple = bm.readBatteryTuple();
            CLog.i("AnomalyListener", "Received PowerManager.ACTION_POWER_SAVE_MODE_CHANGED tuple=" + tuple);
            TupleWriter.writeBatteryTuple(tuple);

            // handlePowerSaveMode returns early when the mode cannot be read; the notify broadcast
            // below is sent either way.
            handlePowerSaveMode();
            notifyListener();
        }

        // Maps WIFI_STATE_ENABLED to ON and WIFI_STATE_UNKNOWN to UNKNOWN; every other value,
        // including enabling, disabling and a missing extra (-1), maps to OFF.
        private void handleWifiStateChanged(Intent intent, Context context) {
            // Reads the outer subject; it is null before the first broadcast, so the first state
            // always gets emitted.
            final WiFiState oldState = getWiFiState();

            WiFiState newState = WiFiState.OFF;
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                newState = WiFiState.ON;
            } else if (wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
                newState = WiFiState.UNKNOWN;
            }

            if (oldState != newState) {
                wifiStateSubject.onNext(newState);
            }
        }

        // The connected flag is used only in the log; plugging in and unplugging trigger the same
        // actions.
        private void handlePowerConnectionChanged(Context context, boolean connected) {
            CLog.i("AnomalyListener", "Power connection change: " + (connected ? "connected" : "disconnected"));
            stillnessDetector.setNotStill(StillnessDetector.Trigger.POWER);
            BgTripReceiver.poke("AnomalyListener", context);
            BatteryMonitor batteryMonitor = BatteryMonitor.get(context);
            batteryMonitor.checkBatteryOk(true);

            notifyListener();
        }

        private void handleConnectivityChanged(Context context, Intent intent) {
            CLog.v("AnomalyListener", "CONNECTIVITY_ACTION " + StringUtils.getString(intent));

            // The BSSID is used to detect losing Wi-Fi without depending on the broadcast's own
            // network details.
            String currentBssid = ConnectionManager.get(context).getWiFiBssid();
            // Only a change from a known BSSID to none counts as a loss; null followed by null
            // just stays null.
            if (wifiBssid != null && currentBssid == null) {
                wifiBssid = null;
                // repeated WiFi losses within two minutes are ignored
                long elapsed = SystemClock.elapsedRealtime();
                // Example: a loss reported at 100000 ms and another at 160000 ms differ by 60000,
                // which is not over 120000, so the second is ignored; ignored losses leave
                // lastWifiLossTime unchanged, so the window runs from the last reported loss.
                if (elapsed - lastWifiLossTime > TimeUnit.MINUTES.toMillis(2)) {
                    CLog.i("AnomalyListener", "CONNECTIVITY_ACTION: lost WiFi");
                    BtScanBootstraper.get(context).restartIfElapsed();
                    stillnessDetector.setNotStill(StillnessDetector.Trigger.NETWORK);
                    // An explicit broadcast aimed at BgTripReceiver by class, so only that
                    // receiver in this app gets it.
                    Intent intent1 = new Intent("com.talvario.bgtripdetector.action.ACTION_WIFI");
                    intent1.setClass(coreEnv.getContext(), BgTripReceiver.class);
                    coreEnv.getContext().sendBroadcast(intent1);
                    lastWifiLossTime = elapsed;
                } else {
                    CLog.v("AnomalyListener", "ignoring redundant WiFi loss");
                }
            } else {
                // Covers connecting, staying connected or switching networks, so the next loss is
                // judged against the newest BSSID.
                wifiBssid = currentBssid;
                CLog.v("AnomalyListener", "CONNECTIVITY_ACTION: WiFi " + wifiBssid);
            }

            // EXTRA_NO_CONNECTIVITY is true only when no network is left; a missing extra defaults
            // to false and counts as CONNECTED.
            boolean fromCurrentNetwork = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            CLog.v("AnomalyListener", "Network state change disconnected=" + fromCurrentNetwork);

            // Emitted on every connectivity broadcast with no change check, so subscribers may get
            // the same value again.
            networkStateSubject.onNext(fromCurrentNetwork ? NetworkState.DISCONNECTED : NetworkState.CONNECTED);
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        private void handleDozeModeChanged(Context context) {
            // The current mode is read from the system rather than from the intent.
            boolean dozeMode = BatteryOptimizationUtils.isInDozeMode(coreEnv.getContext());
            CLog.v("AnomalyListener", "Doze mode changed. New mode " + dozeMode);

            if (dozeMode) {
                CLog.i("AnomalyListener", "DozeMode is on");
                coreEnv.getEventsManager().record(DeviceEvent.DOZE_MODE_ON);
            } else {
                CLog.i("AnomalyListener", "DozeMode is off");
                coreEnv.getEventsManager().record(DeviceEvent.DOZE_MODE_OFF);
                // Only leaving doze restarts Bluetooth scanning; entering doze only records the
                // event.
                BtScanBootstraper.get(context).restart();
            }
        }

        // Records the new mode; turning airplane mode on also pings the scan bootstraper, and both
        // directions notify and run an anomaly check.
        private void handleAirplaneModeChanged(Context context) {
            LocationUtils locationUtils = LocationUtils.getInstance(context);

            boolean airplaneModeOn = locationUtils.isAirplaneModeOn();
            CLog.i("AnomalyListener", "AirplaneMode is " + (airplaneModeOn ? "on" : "off"));
            coreEnv.getEventsManager().record(airplaneModeOn ? DeviceEvent.AIRPLANE_MODE_ON : DeviceEvent.AIRPLANE_MODE_OFF);

            if (airplaneModeOn) {
                BtScanBootstraper.get(context).ping();
            }

            notifyListener();
            AnomalyChecker.get(context).checkNow("ACTION_AIRPLANE_MODE_CHANGED");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for every broadcast this receiver gets, before dispatch, including actions that
            // reach the default branch.
            Sdk.init(context, "AnomalyListener", intent);
            switch (intent.getAction()) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    handleConnectivityChanged(context, intent);
                    break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    handleWifiStateChanged(intent, context);
                    break;
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    handleLocationProvidersChanged(intent, context);
                    break;
                case Intent.ACTION_POWER_CONNECTED:
                    handlePowerConnectionChanged(context, true);
                    break;
                case Intent.ACTION_POWER_DISCONNECTED:
                    handlePowerConnectionChanged(context, false);
                    break;
                case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                    handleAirplaneModeChanged(context);
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    handleBluetoothStateChanged(intent, context);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    // Screen and user-present events mainly feed the stillness detector; only
                    // screen-on also restarts Bluetooth scanning.
                    stillnessDetector.setNotStill(StillnessDetector.Trigger.SCREEN_OFF);
                    break;
                case Intent.ACTION_SCREEN_ON:
                    stillnessDetector.setNotStill(StillnessDetector.Trigger.SCREEN_ON);
                    BtScanBootstraper.get(context).restart();
                    break;
                case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED:
                    handlePowerSaveModeChanged(context);
                    break;
                case PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED:
                    handleDozeModeChanged(context);
                    break;
                case Intent.ACTION_USER_PRESENT:
                    stillnessDetector.setNotStill(StillnessDetector.Trigger.USER_PRESENT);
                    // Unlike the other mode events, user presence is recorded as a
                    // DeviceEventTuple wrapping the event.
                    coreEnv.getEventsManager().record(new DeviceEventTuple(DeviceEvent.USER_PRESENT));
                    break;
                default:
                    CLog.w("AnomalyListener", "Unknown intent received in AnomalyListener: "
                        + intent.getAction());
                    break;
            }
        }
    };

    /**
     * Turns the SDK's permission broadcasts into location permission states; unlike Bluetooth,
     * these are emitted without checking for a change.
     */
    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED":
                    locationPermissionSubject.onNext(LocationPermissionState.ALWAYS);
                    break;
                case "com.talvario.action.ACTION_BACKGROUND_GPS_PERMISSION_MISSING":
                    locationPermissionSubject.onNext(LocationPermissionState.WHEN_IN_USE);
                    break;
                case "com.talvario.action.ACTION_GPS_PERMISSIONS_MISSING":
                    locationPermissionSubject.onNext(LocationPermissionState.PERMISSION_DENIED);
                    break;
                case "com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED":
                    // Activity recognition is read again from the system instead of being taken
                    // from the broadcast.
                    refreshActivityRecognitionPermissionState();
                    break;
                default:
                    CLog.w("AnomalyListener", "Local broadcast receiver received unexpected intent: " + intent.getAction());

                    // Any other action is treated as SYSTEM_DISABLED; the filter registered below
                    // lists only the four actions handled above.
                    locationPermissionSubject.onNext(LocationPermissionState.SYSTEM_DISABLED);
                    break;
            }
        }
    };

    private void registerLocalReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talvario.action.ACTION_LOCATION_PERMISSION_CHANGED");
        intentFilter.addAction("com.talvario.action.ACTION_BACKGROUND_GPS_PERMISSION_MISSING");
        intentFilter.addAction("com.talvario.action.ACTION_GPS_PERMISSIONS_MISSING");
        intentFilter.addAction("com.talvario.action.ACTION_ACTIVITY_RECOGNITION_PERMISSION_CHANGED");

        // Registered on the local broadcast manager, so only broadcasts sent inside this process
        // arrive.
        coreEnv.getLocalBroadcastManager().registerReceiver(localReceiver, intentFilter);
        CLog.d("AnomalyListener", "Registered LocalBroadcastReceiver");
    }

    /**
     * Reads the state from PermissionUtils and emits only when it differs from the stored value,
     * so repeated broadcasts do not re-notify subscribers.
     */
    private void refreshActivityRecognitionPermissionState() {
        ActivityRecognitionPermissionState state = PermissionUtils.getActivityRecognitionPermissionState(coreEnv.getContext());
        if (state != activityRecognitionPermissionSubject.getValue()) {
            activityRecognitionPermissionSubject.onNext(state);
        }
    }

    /**
     * Synchronized with stop so overlapping user manager updates cannot register twice; the system
     * receiver is registered first, which also records the baseline mode events.
     */
    private synchronized void start() {
        if (!registered) {
            registerSystemReceiver();
            registerLocalReceiver();
            registered = true;
            CLog.i("AnomalyListener", "Registered AnomalyListener");
        }
    }

    /**
     * Subjects keep their last values after stopping, so getters keep returning the state from
     * before stop.
     */
    private synchronized void stop() {
        if (registered) {
            coreEnv.getContext().unregisterReceiver(systemReceiver);
            coreEnv.getLocalBroadcastManager().unregisterReceiver(localReceiver);
            registered = false;
            CLog.i("AnomalyListener", "Unregistered AnomalyListener");
        }
    }

    /**
     * When power save mode cannot be read, no event, notification or notify broadcast is produced.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handlePowerSaveMode() {
        Boolean psMode = BatteryOptimizationUtils.getIsPowerSaveMode(coreEnv.getContext());
        if (psMode == null) {
            CLog.e("AnomalyListener", "Power Save Mode unavailable");
            return;
        }

        final BatteryMonitor bm = BatteryMonitor.get(coreEnv.getContext());
        coreEnv.getEventsManager().record(psMode ? DeviceEvent.POWER_SAVE_MODE_ON : DeviceEvent.POWER_SAVE_MODE_OFF);

        if (psMode) {
            CLog.i("AnomalyListener", "Power Save Mode Activated");

            // warn only when the battery level is at least 50 and the phone battery is not low
            BatteryTuple tuple = bm.readBatteryTuple();
            // Example: in power save mode at level 80 with the phone battery not low, the
            // suspended notification is shown; at level 40, or with no tuple, it is skipped.
            if (tuple != null && tuple.level >= 50 && !bm.isPhoneBatteryLow()) {
                NotificationDispatcher.getInstance(coreEnv.getContext()).displayNotification(ServiceNotificationType.SUSPENDED_POWER_SAVE, -1);
            } else {
                CLog.d("AnomalyListener", "Skipping power save warning");
            }
        } else {
            // Leaving power save mode removes the suspended notification if it is still shown.
            NotificationDispatcher.getInstance(coreEnv.getContext()).cancelNotificationIfShown(ServiceNotificationType.SUSPENDED_POWER_SAVE);
        }
        notifyListener();
        // Battery state is reported after the notify broadcast, in both the on and off cases.
        bm.reportBatteryState();
    }
}
