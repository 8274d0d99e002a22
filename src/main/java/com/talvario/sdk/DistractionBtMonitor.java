/*
 * Records the Bluetooth devices the phone is bonded to or connected with and pushes them as a JSON
 * list under the "bt" key of the filter engine. startRecording, stopRecording and
 * onBackgroundEvent each post a message to one HandlerThread. Its BtMessageHandler runs
 * performScan at once on start and once more after SCAN_INTERVAL_MILLIS. A background event
 * triggers a scan only when not recording and when BACKGROUND_SCAN_GAP_MILLIS has passed since the
 * stored last-scan time. A scan gathers devices both directly and through profile-proxy callbacks,
 * and both add to the shared devices list under the instance lock.
 */
package com.talvario.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.tuple.BluetoothDeviceTuple;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.TagUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Monitor the bluetooth devices and states the user has connected, if permitted.
 */
class DistractionBtMonitor {
    private static DistractionBtMonitor instance;

    /**
     * Delay before the single follow-up scan queued when recording starts.
     */
    static final long SCAN_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Perform a background record no more than once every 3 hours.
     */
    static final long BACKGROUND_SCAN_GAP_MILLIS = TimeUnit.HOURS.toMillis(3);

    private final CoreEnv env;

    /**
     * Guarded by the instance lock, because proxy callbacks can add to it while performScan clears
     * or serialises it.
     */
    private List<BluetoothDeviceTuple> devices = new ArrayList<>();
    /**
     * Lower-cased bonded addresses from the latest scan, handed to BluetoothDeviceTuple.getTuple
     * for each device found.
     */
    private final Set<String> addresses = new HashSet<>();
    private BluetoothAdapter bluetoothAdapter;

    DistractionBtMonitor(CoreEnv env) {
        this.env = env;
    }

    private class ProfileServiceListener implements BluetoothProfile.ServiceListener {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Adds every connected device of the profile, then closes the proxy through the
            // adapter saved by performScan. Any exception here is only logged.
            try {
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                CLog.v("DistractionBtMonitor", "onServiceConnected profile=" + profile + " devices=" + (devices != null ? devices.size() : "null"));
                if (devices != null) {
                    for (BluetoothDevice d : devices) {
                        CLog.v("DistractionBtMonitor", "device " + d);
                        addDevice(d, profile);
                    }
                }
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.closeProfileProxy(profile, proxy);
                } else {
                    CLog.e("DistractionBtMonitor", "Cannot access BluetoothAdapter");
                }
            } catch(Exception e) {
                CLog.e("DistractionBtMonitor", "onServiceConnected profile=" + profile, e);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            CLog.v("DistractionBtMonitor", "onServiceDisconnected profile=" + profile);
        }
    }

    private void performScan() {
        // The scan time is stored before the permission and adapter checks. So even a scan that
        // returns early restarts the three-hour gap for background events.
        env.getSp().edit().putLong("last_distraction_bt_scan_ts", Clock.now()).apply();

        if (ContextCompat.checkSelfPermission(env.getContext(), Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED) {
            CLog.v("DistractionBtMonitor", "No permission");
            return;
        }

        CLog.d("DistractionBtMonitor", "record");

        try {
            synchronized(this) {
                devices.clear();
            }

            BluetoothManager btManager = (BluetoothManager) env.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = TagUtils.getAdapter(env.getContext());
            // With no adapter or with Bluetooth off, nothing is pushed, and the list just cleared
            // stays empty.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                CLog.d("DistractionBtMonitor", "Bt disabled");
                return;
            } else {
                Set<BluetoothDevice> bluetoothDevices = bluetoothAdapter.getBondedDevices();
                addresses.clear();
                if (bluetoothDevices.size() > 0) {
                    for (BluetoothDevice d : bluetoothDevices) {
                        addresses.add(d.getAddress().toLowerCase(Locale.US));
                    }
                }

                ProfileServiceListener profileServiceListener = new ProfileServiceListener();
                // getProfileProxy answers asynchronously through ProfileServiceListener, whereas
                // the GATT devices below are read synchronously from BluetoothManager.
                for (int profile : new int[]{BluetoothProfile.HEADSET, BluetoothProfile.A2DP, BluetoothProfile.HEALTH}) {
                    bluetoothAdapter.getProfileProxy(env.getContext(), profileServiceListener, profile);
                }

                // connected GATT devices
                for (int gattProfile : new int[]{BluetoothProfile.GATT_SERVER, BluetoothProfile.GATT}) {
                    List<BluetoothDevice> gattDevices = btManager.getConnectedDevices(gattProfile);
                    for (BluetoothDevice gattDevice : gattDevices) {
                        addDevice(gattDevice, gattProfile);
                    }
                }

                // CHECKSTYLE:OFF
                Thread.sleep(2000); // wait for the proxies to arrive.
                // CHECKSTYLE:ON
            }

            String json;
            synchronized(this) {
                // Serialised under the lock so that a late proxy callback cannot change the list
                // mid-write.
                json = GsonHelper.getGson().toJson(devices, new TypeToken<List<BluetoothDeviceTuple>>() {
                }.getType());
            }
            env.getFilterEngine().pushJSON("bt", json);
            CLog.v("DistractionBtMonitor", "record " + json);
        } catch (Exception e) {
            CLog.e("DistractionBtMonitor", "record", e);
        }
    }

    /**
     * Start and stop both create the handler thread on first use, under the lock so that only one
     * is made, and then just post a message; BtMessageHandler does the work.
     */
    void startRecording() {
        synchronized (this) {
            ensureHandler();
            handler.sendEmptyMessage(MSG_START_RECORDING);
        }
    }

    void stopRecording() {
        synchronized (this) {
            ensureHandler();
            handler.sendEmptyMessage(MSG_STOP_RECORDING);
        }
    }

    private static final int MSG_RECORD = 1000;
    private static final int MSG_START_RECORDING = 1001;
    private static final int MSG_STOP_RECORDING = 1002;
    private static final int MSG_BACKGROUND_EVENT = 1003;

    class BtMessageHandler extends Handler {
        /**
         * Read and written only on the handler thread, so it needs no lock.
         */
        boolean recording = false;

        BtMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Both gates are checked for every message. Failing either one also removes all queued
            // messages, including a pending delayed MSG_RECORD.
            if (!env.getUserManager().isAuthenticated()) {
                CLog.v("DistractionBtMonitor", "Ignoring request because not authenticated");
                removeCallbacksAndMessages(null);
                return;
            }

            if (!env.getInternalConfiguration().isBluetoothDevicesLoggingEnabled()) {
                CLog.v("DistractionBtMonitor", "Ignoring request because bluetooth device logging not enabled");
                removeCallbacksAndMessages(null);
                return;
            }

            switch (msg.what) {
                // Queues one scan SCAN_INTERVAL_MILLIS later, then falls through to scan now.
                // MSG_RECORD itself does not queue another scan.
                case MSG_START_RECORDING:
                    recording = true;
                    sendEmptyMessageDelayed(MSG_RECORD, SCAN_INTERVAL_MILLIS);
                    // fall through to do a scan immediately
                case MSG_RECORD:
                    performScan();
                    break;
                case MSG_STOP_RECORDING:
                    removeMessages(MSG_RECORD);
                    recording = false;
                    break;
                case MSG_BACKGROUND_EVENT:
                    if (recording) {
                        CLog.v("DistractionBtMonitor", "Ignoring background event because recording");
                    } else if (getTimeSinceLastScan() < BACKGROUND_SCAN_GAP_MILLIS) {
                        CLog.v("DistractionBtMonitor", "Ignoring background event because not enough time elapsed");
                    } else {
                        performScan();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private BtMessageHandler handler;

    private void ensureHandler() {
        if (handler == null) {
            CLog.v("DistractionBtMonitor", "creating handler");
            HandlerThread thread = new HandlerThread("DistractionBtMonitor");
            thread.start();
            handler = new BtMessageHandler(thread.getLooper());
        }
    }

    synchronized void onBackgroundEvent() {
        synchronized (this) {
            ensureHandler();
            handler.sendEmptyMessage(MSG_BACKGROUND_EVENT);
        }
    }

    static synchronized DistractionBtMonitor getInstance(CoreEnv env) {
        if (instance == null) {
            instance = new DistractionBtMonitor(env);
        }
        return instance;
    }

    /**
     * Returns Clock.now() minus the stored scan time, which defaults to 0 when no scan has been
     * recorded.
     */
    long getTimeSinceLastScan() {
        long lastScan = env.getSp().getLong("last_distraction_bt_scan_ts", 0);
        return Clock.now() - lastScan;
    }

    /**
     * Builds the tuple with the current bonded-address set, then appends it under the lock.
     * Exceptions from getTuple propagate to the caller.
     */
    private void addDevice(BluetoothDevice bluetoothDevice, int profile) throws Exception {
        BluetoothDeviceTuple bluetoothDeviceTuple = BluetoothDeviceTuple.getTuple(bluetoothDevice, profile, addresses);
        CLog.v("DistractionBtMonitor", "found " + bluetoothDeviceTuple);
        synchronized (this) {
            devices.add(bluetoothDeviceTuple);
        }
    }
}
