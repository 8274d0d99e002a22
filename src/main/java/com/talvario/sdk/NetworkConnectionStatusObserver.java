/*
 * Tracks WiFi and cellular connectivity and publishes each as a stream that replays its latest
 * value and emits only when the value changes. One instance per process comes from get(), and the
 * first status query or subscription lazily runs initialize(). On API 21 and above, initialize()
 * reads both statuses once, then registers two network callbacks and a broadcast receiver that
 * re-read the status on every event. Both update methods scan all networks for the matching
 * transport plus internet capability, build a status object, and push it only if it is unequal to
 * the subject's current value. Subscribers receive updates on the main thread.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.talvario.sdk.types.CellularConnectionStatus;
import com.talvario.sdk.types.WiFiConnectionStatus;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Provides a reactive interface for determining the current WiFi and Cellular connection statuses.
 * <p>
 * Warning: NOT finished for API < 21
 * <p>
 * Typically, you will use
 * <pre>
 *     NetworkConnectionStatusObserver observer =
 *                     NetworkConnectionStatusObserver.get(context);
 *
 *     observer.subscribeToWiFiChanges(
 *             new Observer&lt;WiFiConnectionStatus&gt;() {
 *                 @Override
 *                 public void onSubscribe(Disposable d) {
 *                     wiFiDisposable = d;
 *                 }
 *
 *                 @Override
 *                 public void onNext(WiFiConnectionStatus wiFiConnectionStatus) {
 *                     Logger.d("WiFiConnectionStatus onNext()");
 *                 }
 *
 *                 @Override
 *                 public void onError(Throwable e) {
 *                     Logger.e("WiFiConnectionStatus onError()");
 *                 }
 *
 *                 @Override
 *                 public void onComplete() {
 *                     Logger.d("WiFiConnectionStatus onComplete()");
 *
 *                 }
 *             });
 *
 *     // don't forget to dispose!
 *     wiFiDisposable.dispose();
 * </pre>
 */
public class NetworkConnectionStatusObserver {
    private static final String TAG = "NetObs";

    /**
     * Created lazily by get() under the class lock and shared by every caller in the process.
     */
    private static NetworkConnectionStatusObserver instance;

    private final Context context;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    /**
     * BehaviorSubject keeps only the last emitted status, so a new subscriber immediately gets the
     * current value; getValue() is null until the first update runs.
     */
    private final BehaviorSubject<WiFiConnectionStatus> wifiStatusSubject = BehaviorSubject
            .create();
    private final BehaviorSubject<CellularConnectionStatus> cellularStatusSubject = BehaviorSubject
            .create();

    /**
     * Ensures callbacks and the receiver are registered at most once; it is only touched from
     * initialize(), whose callers all hold the instance lock.
     */
    private boolean initialized = false;

    /**
     * Package-private; get() supplies application-context system services, while other callers
     * pass their own managers.
     */
    NetworkConnectionStatusObserver(Context context, WifiManager wifiManager,
            ConnectivityManager connectivityManager) {
        this.context = context;
        this.wifiManager = wifiManager;
        this.connectivityManager = connectivityManager;
    }

    /**
     * Synchronized because network callbacks and the receiver call it from other threads; the lock
     * keeps the duplicate check and onNext from interleaving. If any read throws, the (false,
     * false) default built here is still compared and may be emitted.
     */
    @SuppressWarnings("ConstantConditions")
    private synchronized void updateCellularStatus() {
        CellularConnectionStatus status = new CellularConnectionStatus(false, false);
        try {
            boolean hasNetwork = false;
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks.length > 0) {
                for (Network network : networks) {
                    NetworkCapabilities cap = connectivityManager
                            .getNetworkCapabilities(network);
                    if (cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        hasNetwork = true;
                        break;
                    }
                }
            }
            // The system setting is read with a fallback of 1, so a device without a "mobile_data"
            // entry reports data as enabled.
            boolean dataEnabled =
                    Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
            status = new CellularConnectionStatus(dataEnabled, hasNetwork);
            CLog.v(TAG, "onNextCellular read " + status);
        } catch (Exception e) {
            CLog.w(TAG, "onNextCellular " + e);
        }
        // Uses equals against the last emitted value, so repeated callbacks with an unchanged
        // state (for example two onCapabilitiesChanged calls for the same network) produce a
        // single emission.
        if (!status.equals(cellularStatusSubject.getValue())) {
            CLog.v(TAG, "onNextCellular changed " + status);
            cellularStatusSubject.onNext(status);
        } else {
            CLog.v(TAG, "onNextCellular: ignoring dup " + status);
        }
    }

    /**
     * The enabled flag comes from the WifiManager state and is computed outside the try, so a
     * later failure still yields a status carrying the correct enabled flag. hasNetwork is true
     * only if some network has both TRANSPORT_WIFI and NET_CAPABILITY_INTERNET.
     */
    private synchronized void updateWiFiStatus() {
        int wifiState = wifiManager.getWifiState();
        // ENABLING counts as enabled, so turning WiFi on reports enabled before the radio finishes
        // starting.
        boolean isWifiEnabled =
                wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING;
        // Fallback status with no SSID or BSSID and no network, used when connection info is null
        // or the reads throw.
        WiFiConnectionStatus status = new WiFiConnectionStatus(isWifiEnabled, null, null, false);
        try {
            boolean hasNetwork = false;
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks.length > 0) {
                for (Network network : networks) {
                    NetworkCapabilities cap = connectivityManager
                            .getNetworkCapabilities(network);
                    if (cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        hasNetwork = true;
                        break;
                    }
                }
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // When getConnectionInfo() returns null, hasNetwork is discarded and the fallback
            // status is kept, even if a WiFi network was found above.
            if (wifiInfo != null) {
                status = new WiFiConnectionStatus(isWifiEnabled, wifiInfo.getSSID(), wifiInfo.getBSSID(),
                        hasNetwork);
            }
        } catch (Exception e) {
            CLog.w(TAG, "onNextWiFi " + e);
        }
        if (!status.equals(wifiStatusSubject.getValue())) {
            CLog.v(TAG, "onNextWiFi " + status + " state=" + wifiState);
            wifiStatusSubject.onNext(status);
        } else {
            CLog.v(TAG, "onNextWifi: ignoring dup " + status + " state=" + wifiState);
        }
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static synchronized NetworkConnectionStatusObserver get(Context context) {
        if (instance == null) {
            instance = new NetworkConnectionStatusObserver(context.getApplicationContext(),
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE),
                    (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE));
        }
        return instance;
    }

    /**
     * Returns the current status of the Cellular connection.
     *
     * @return the latest cellular connection status, or null if one was not yet obtained
     *         automatically
     */
    public synchronized CellularConnectionStatus getCellularStatus() {
        // initialize() runs first so the first call on API 21+ performs a synchronous read rather
        // than returning null.
        initialize();
        return cellularStatusSubject.getValue();
    }

    /**
     * Returns the current status of the WiFi connection.
     *
     * @return the latest wifi connection status, or null if one was not yet obtained
     *         automatically
     */
    public synchronized WiFiConnectionStatus getWiFiStatus() {
        initialize();
        return wifiStatusSubject.getValue();
    }

    /**
     * Refreshes the current status of the WiFi and Cellular connections
     */
    public void refresh() {
        // Not synchronized and does not call initialize(): the update methods take the lock
        // themselves, and calling this before any query emits values without registering
        // listeners.
        updateWiFiStatus();
        updateCellularStatus();
    }

    /**
     * Allows you to subscribe to listen for Cellular changes.
     *
     * @param observer the observer
     */
    public synchronized void subscribeToCellularChanges(
            Observer<CellularConnectionStatus> observer) {
        initialize();

        // observeOn(mainThread) moves delivery onto the main thread, because updates can be
        // emitted from callback or broadcast threads.
        cellularStatusSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Allows you to subscribe to listen for Wifi changes.
     *
     * @param observer the observer
     */
    public synchronized void subscribeToWiFiChanges(Observer<WiFiConnectionStatus> observer) {
        initialize();

        wifiStatusSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    private void initialize() {
        if (initialized)
            return;

        // Below API 21 nothing is read or registered, but the flag is still set, so the subjects
        // stay empty and the getters keep returning null.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            CLog.e(TAG, "Not implemented for Android version " + Build.VERSION.SDK_INT);
            initialized = true;
        } else {
            initializeApi21();
        }
    }

    /**
     * Reads both statuses once before registering listeners, so the subjects hold a value before
     * any callback arrives.
     */
    private void initializeApi21() {
        updateWiFiStatus();
        updateCellularStatus();

        // Listen for changes on WiFi networks with internet capability
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        // The request filters by WiFi transport and internet capability, so only changes on such
        // networks trigger a re-read; each re-read still scans every network.
        connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                updateWiFiStatus();
            }

            @Override
            public void onLost(Network network) {
                updateWiFiStatus();
            }
        });

        // Listen for changes on cellular networks with internet capability
        NetworkRequest.Builder cellularRequestBuilder = new NetworkRequest.Builder();
        cellularRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        cellularRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        connectivityManager
                .registerNetworkCallback(cellularRequestBuilder.build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                        updateCellularStatus();
                    }

                    @Override
                    public void onLost(Network network) {
                        updateCellularStatus();
                    }

                });

        // Broadcasts that also refresh the WiFi status
        IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Any of the three broadcasts triggers a full WiFi re-read; the intent contents are only
        // logged, never parsed.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CLog.v(TAG, "Received intent " + intent.getAction());
                updateWiFiStatus();
            }
        };
        context.registerReceiver(receiver, filter);

        // Set only after every registration succeeds, so an exception during registration leaves
        // the flag false and the next call runs initialization again.
        initialized = true;

        CLog.v(TAG, "initialize21 complete");
    }
}
