/*
 * Starts and stops Android BLE scans for one scan type, filtered on the manufacturer data patterns
 * that each subclass supplies. On API 26 and later, register starts a PendingIntent scan delivered
 * to BtScan8Receiver and, unless BT8-only scanning is configured, also a scan that reports to the
 * ScanCallback. Permission and adapter checks run on the caller's thread and may fail the setup
 * callback at once. The scan calls themselves are posted to the main looper and report back
 * through the setup callback from there. Callers that wait for that answer must not block the main
 * thread, or the posted work cannot run.
 */
package com.talvario.sdk;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.talvario.sdk.util.TagUtils;

import java.util.ArrayList;
import java.util.List;

abstract class BtScanner {
    private static final String TAG = "BtScan5Scanner";

    /**
     * Receives the callback-delivered scan results and the simulated failures sent by
     * notifyScanFailed.
     */
    private final ScanCallback callback;
    final CoreEnv env;
    final BtScanType scanType;

    /**
     * Every filter uses this one manufacturer code; the manufacturerId passed to register and
     * unregister only appears in logs.
     */
    private final int manufacturerIdKey;
    private final ScanSettings scanSettings;

    BtScanner(CoreEnv env, BtScanType scanType, ScanCallback callback) {
        this.env = env;
        this.scanType = scanType;
        this.scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        this.manufacturerIdKey = TagConstants.MANUFACTURER_CODE;
        this.callback = callback;

        CLog.v(TAG, "init " + scanType);
    }

    void register(int manufacturerId, BtScanSetupCallback setupCallback) {
        // One filter is built per data pattern; a scan result matches if any one of the filters
        // matches.
        List<ScanFilter> filters = new ArrayList<>();
        for (byte[] data : getManufacturerDataList()) {
            ScanFilter filter = new ScanFilter.Builder()
                    .setManufacturerData(manufacturerIdKey, data).build();
            filters.add(filter);
        }

        if (!TagUtils.hasScanPermissions(env.getContext())) {
            setupCallback.onFailure(new Exception("Cannot register: missing permission"));
            return;
        }

        // Registration needs an enabled adapter, so a disabled adapter fails here instead of
        // inside the posted work.
        BluetoothLeScanner scanner = getScanner(env.getContext(), true);
        if (scanner == null) {
            setupCallback.onFailure(new Exception("Cannot register: no scanner"));
            return;
        }

        BtScanner lock = this;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // when BT8-only scanning is enabled on API 26+, the BT5 callback scan is skipped
                int forceBt5;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && env.getInternalConfiguration().isBt8ScanOnlyEnabled()) {
                    forceBt5 = 1;
                } else {
                    forceBt5 = 0;
                }

                // Serializes register and unregister work that locks the same scanner instance.
                synchronized (lock) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // The PendingIntent scan runs whenever the API allows it, whether or
                            // not the callback scan is skipped.
                            scanner.startScan(filters, scanSettings, createCallbackIntent());
                            CLog.v(TAG, manufacturerId + " registered BT8");
                        }

                        if (forceBt5 == 0) {
                            scanner.startScan(filters, scanSettings, callback);
                            CLog.v(TAG, manufacturerId + " registered BT5 " + setupCallback);
                        }
                        // Success is reported only after every scan this call needed has started.
                        setupCallback.onSuccess();
                    } catch (IllegalStateException ex) {
                        CLog.w(TAG, manufacturerId + " Bluetooth is not turned on");
                        setupCallback.onFailure(ex);
                    } catch (Exception ex) {
                        setupCallback.onFailure(ex);
                    }
                }
            }
        });
    }

    void unregister(int manufacturerId, BtScanSetupCallback setupCallback) {
        if (!TagUtils.hasScanPermissions(env.getContext())) {
            setupCallback.onFailure(new Exception("Cannot unregister: missing permission"));
            return;
        }

        // Unlike register, the adapter need not be enabled, so stopping is still attempted after
        // Bluetooth is switched off.
        BluetoothLeScanner scanner = getScanner(env.getContext(), false);
        if (scanner == null) {
            setupCallback.onFailure(new Exception("Cannot unregister: no scanner"));
            return;
        }

        BtScanner lock = this;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // The intent is rebuilt with the same action and request code, so
                            // FLAG_UPDATE_CURRENT yields a PendingIntent equal to the one the scan
                            // was started with, which stopScan needs.
                            scanner.stopScan(createCallbackIntent());
                            CLog.v(TAG, manufacturerId + " unregistered BT8");
                        }
                        // Stopped even when BT8-only mode skipped starting it.
                        scanner.stopScan(callback);
                        CLog.v(TAG, manufacturerId + " unregistered BT5 " + callback);
                        setupCallback.onSuccess();
                    } catch (IllegalStateException ex) {
                        CLog.w(TAG, manufacturerId + " Bluetooth is not turned on");
                        setupCallback.onFailure(ex);
                    } catch (Exception ex) {
                        CLog.e(TAG, manufacturerId + " unregister", ex);
                        setupCallback.onFailure(ex);
                    }
                }
            }
        });
    }

    abstract List<byte[]> getManufacturerDataList();

    /**
     * The action differs by scan type, so SVR and TAG scans get separate PendingIntents.
     * FLAG_MUTABLE lets the system add the scan results to the intent.
     */
    private PendingIntent createCallbackIntent() {
        return PendingIntent.getBroadcast(env.getContext(), 0,
                new Intent(env.getContext(), BtScan8Receiver.class)
                        .setAction(scanType == BtScanType.SVR
                                ? "com.talvario.btscan.action.ACTION_SVR_CALLBACK"
                                : "com.talvario.btscan.action.ACTION_TAG_CALLBACK"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Lets the registrar push a failure into the scan callback, posted to the main thread.
     */
    void notifyScanFailed() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            }
        });
    }

    /**
     * Returns null when there is no adapter, when the adapter is off and enabledRequired is true,
     * or when the adapter has no LE scanner.
     */
    private BluetoothLeScanner getScanner(Context context, boolean enabledRequired) {
        BluetoothAdapter adapter = TagUtils.getAdapter(context);
        if (adapter == null) {
            CLog.d(TAG, "getScanner: adapter is null");
            return null;
        }
        if (enabledRequired && !adapter.isEnabled()) {
            CLog.d(TAG, "getScanner: adapter is disabled");
            return null;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            CLog.e(TAG, "Failed to getBluetoothLeScanner");
            return null;
        }
        return scanner;
    }
}
