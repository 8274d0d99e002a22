/*
 * Tracks whether the phone is connected over Bluetooth to a paired car-audio or hands-free device
 * and turns those connections into BtAutoEvent broadcasts for BgTripReceiver. Bonded devices are
 * read once, lazily, into a set of hashed addresses. onConnectionStateChanged checks each
 * connection change against that set and keeps the one vehicle currently connected. A local
 * ACTIVE_TRIP_PING receiver stores the connected vehicle's last-seen time in SharedPreferences.
 * Under the tag-based drive detectors, onVehicleConnected raises a start event only for a vehicle
 * stamped within vehicleExpiryMillis. The public methods synchronize on the shared instance.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.BtAutoEvent;
import com.talvario.sdk.util.StringUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class BtAutoManager {
    /**
     * Singleton created by getInstance. The constructor registers a broadcast receiver, so each
     * extra instance built directly registers another receiver.
     */
    private static BtAutoManager instance;
    /**
     * Prefix for the SharedPreferences keys that hold each vehicle's last-seen time; see
     * vehicleKey.
     */
    private static String vehiclePrefix = "BtAuto_";

    /**
     * Maximum age of a vehicle's last-seen stamp that onVehicleConnected accepts under TAG or
     * EXTERNAL_WITH_TAG. It is seven days and, being non-final, can be changed from within the
     * package.
     */
    static long vehicleExpiryMillis = TimeUnit.DAYS.toMillis(7);

    private final TagServices adapterProvider;
    private final CoreEnv coreEnv;
    /**
     * Holds the 16-character hashed address, the same form used in knownVehicles and in the
     * preference keys.
     */
    private String connectedVehicle = null; // null if not connected
    private Set<String> knownVehicles = null; // null if not previously initialised

    /**
     * Fills knownVehicles on first use only. Every later call sees a non-null set and returns at
     * once, so devices bonded afterwards are not picked up. The set is assigned before the adapter
     * check, so a missing adapter leaves it empty for the life of the instance.
     */
    private void loadKnownVehicles() {
        if (null == knownVehicles) {
            knownVehicles = new HashSet<String>();

            BluetoothAdapter adapter = adapterProvider.getBluetoothAdapter();
            if (null == adapter) {
                CLog.w("BtAutoManager", "Could not access BluetoothAdapter");
                return;
            }

            // veh is used only for the log line: each bonded device appears as (hash,class), with
            // a trailing * on those counted as vehicles, e.g. [(h1,c1*)(h2,c2)].
            StringBuilder veh = new StringBuilder();
            veh.append("[");
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            if (devices.size() > 0) {
                for (BluetoothDevice d : devices) {
                    // The address is lower-cased in Locale.US before hashing so a device always
                    // yields the same key. onConnectionStateChanged uses the identical expression,
                    // and the two must stay the same for lookups to match.
                    String hashed = StringUtils.getShortenedString(StringUtils.hash(d.getAddress().toLowerCase(Locale.US)), 16);

                    BluetoothClass clazz = d.getBluetoothClass();
                    int devClass = clazz.getDeviceClass();
                    veh.append("(");
                    veh.append(hashed);
                    veh.append(",");
                    veh.append(devClass);
                    // Only the car-audio and hands-free device classes count as vehicles; other
                    // bonded devices are logged but never tracked.
                    if (devClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || devClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                        knownVehicles.add(hashed);
                        veh.append("*");
                    }
                    veh.append(")");
                }
            }
            veh.append("]");

            CLog.i("BtAutoManager", "veh=" + veh.toString());
        }
    }

    private void onVehicleDisconnected(String vehicle) {
        CLog.i("BtAutoManager", "Disconnected from vehicle " + vehicle);
        broadcastEvent(new BtAutoEvent(false, vehicle));
    }

    /**
     * Lazily creates the single instance; the arguments are ignored on every later call.
     */
    static synchronized BtAutoManager getInstance(CoreEnv coreEnv, TagServices adapterProvider) {
        if (null == instance) {
            instance = new BtAutoManager(coreEnv, adapterProvider);
        }
        return instance;
    }

    BtAutoManager(CoreEnv coreEnv, TagServices adapterProvider) {
        this.coreEnv = coreEnv;
        this.adapterProvider = adapterProvider;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talvario.action.ACTIVE_TRIP_PING");
        // Runs on each local ACTIVE_TRIP_PING. While a vehicle is connected it records the current
        // time as that vehicle's last-seen stamp, which is what later lets onVehicleConnected
        // accept the vehicle under the tag-based detectors.
        BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StartStopTuple change = intent.getParcelableExtra("com.talvario.extra.START_STOP_CHANGE");
                String vehicle = getConnectedVehicle();

                CLog.di("BtAutoManager", "Received ACTIVE_TRIP_PING", "method=" + change.method + " vehicle=" + vehicle);
                if (null != vehicle) {
                    SharedPreferences.Editor prefEdit = coreEnv.getSp().edit();
                    prefEdit.putLong(vehicleKey(vehicle), Clock.now());
                    prefEdit.apply();
                }
            }
        };

        coreEnv.getLocalBroadcastManager().registerReceiver(notificationReceiver, intentFilter);
    }

    /**
     * Also triggers the one-time bonded-device load, so the first call may query the adapter.
     */
    synchronized String getConnectedVehicle() {
        loadKnownVehicles();
        return connectedVehicle;
    }

    /**
     * Only STATE_CONNECTED and STATE_DISCONNECTED are acted on; other states fall through
     * silently. A connect to a known vehicle replaces connectedVehicle and calls
     * onVehicleConnected unless that vehicle is already the connected one. No stop event is sent
     * for a vehicle it replaces.
     */
    synchronized void onConnectionStateChanged(int newState, BluetoothDevice device) {
        loadKnownVehicles();

        String hashed = StringUtils.getShortenedString(StringUtils.hash(device.getAddress().toLowerCase(Locale.US)), 16);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (knownVehicles.contains(hashed)) {
                if (!hashed.equals(connectedVehicle)) {
                    connectedVehicle = hashed;
                    onVehicleConnected(hashed);
                } else {
                    CLog.d("BtAutoManager", "Already connected to vehicle " + hashed);
                }
            } else {
                CLog.v("BtAutoManager", "Connected to non-vehicle " + hashed);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (knownVehicles.contains(hashed)) {
                // A disconnect from a known vehicle while none is recorded as connected is ignored
                // without logging.
                if (connectedVehicle != null) {
                    if (hashed.equals(connectedVehicle)) {
                        // The stop event is sent before connectedVehicle is cleared, and both
                        // happen under the instance lock.
                        onVehicleDisconnected(hashed);
                        connectedVehicle = null;
                    } else {
                        CLog.w("BtAutoManager", "Disconnected from unexpected vehicle " + hashed);
                    }
                }
            } else {
                CLog.v("BtAutoManager", "Disconnected from non-vehicle " + hashed);
            }
        }
    }

    private void onVehicleConnected(String vehicle) {
        // EXTERNAL_ONLY suppresses start events entirely, TAG and EXTERNAL_WITH_TAG require a
        // recent last-seen stamp, and any other detector value broadcasts at once. The caller has
        // already set connectedVehicle, even when the event is suppressed here.
        switch (coreEnv.getConfiguration().getActiveDriveDetector()) {
            case EXTERNAL_ONLY:
                CLog.i("BtAutoManager", "Connected to vehicle " + vehicle + ", but ignoring because EXTERNAL_ONLY");
                return;

            case TAG:
            case EXTERNAL_WITH_TAG:
                // only send if we have seen this vehicle before. this should protect from spurious triggering.
                long lastSeen = coreEnv.getSp().getLong(vehicleKey(vehicle), -1L);

                // -1 is the default returned for a vehicle that no ACTIVE_TRIP_PING has stamped
                // yet.
                if (lastSeen < 0) {
                    CLog.i("BtAutoManager", "Connected to vehicle " + vehicle + ", but ignoring because unknown vehicle");
                    return;
                }

                long now = Clock.now();
                long difference = now - lastSeen;
                // Example: a stamp eight days old gives a difference of 691,200,000 ms, above the
                // 604,800,000 ms default, so the event is dropped. A stamp exactly seven days old
                // still passes because the test is strictly greater.
                if (difference > vehicleExpiryMillis) {
                    CLog.i("BtAutoManager", "Connected to vehicle " + vehicle + ", but ignoring because too long since vehicle has been seen");
                    return;
                }
                break;

            default:
                break;
        }

        CLog.i("BtAutoManager", "Connected to vehicle " + vehicle);
        broadcastEvent(new BtAutoEvent(true, vehicle));
    }

    private void broadcastEvent(BtAutoEvent event) {
        // deliver the event to BgTripReceiver
        Intent intent = event.toIntent("com.talvario.action.ACTION_BT_AUTO");
        // setClass makes the intent explicit, so it is addressed to the BgTripReceiver component
        // rather than to any receiver matching the action.
        intent.setClass(coreEnv.getContext(), BgTripReceiver.class);
        coreEnv.getContext().sendBroadcast(intent);
    }

    /**
     * Builds the preference key, e.g. hash abcd gives BtAuto_abcd. The receiver and
     * onVehicleConnected both use this method, so their keys always agree.
     */
    String vehicleKey(String s) {
        return vehiclePrefix + s;
    }
}
