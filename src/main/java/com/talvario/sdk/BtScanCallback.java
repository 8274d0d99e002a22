/*
 * Receives Bluetooth LE scan results for one scan of a given BtScanType, wraps each record as a
 * BeaconTag for the TagListener, and reacts to scan failures. A failure is reported once, and
 * reporting is re-armed only by the next successful result or by markRestart. A report may
 * schedule a delayed Bluetooth toggle through the bootstrapper, limited by the configured
 * interval. isBackoffExpired and markRestart keep an exponentially growing wait between restarts.
 */
package com.talvario.sdk;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.util.List;
import java.util.Locale;

/**
 * BT LE scan callback
 */
class BtScanCallback extends ScanCallback {
    /**
     * Gives each instance the id shown by toString.
     */
    private static int instanceCounter=0;

    private final BtScanType scanType;
    private final int instanceId;
    private TagListener tagHandler;
    /**
     * Set by the first failure other than ALREADY_STARTED and cleared by a scan result or
     * markRestart, so a run of failures is logged and acted on only once.
     */
    private boolean failureReported = false;
    private long lastRestartMillis = 0;
    private int restartCount = 0;

    private final InternalConfiguration configuration;
    private final BtScanBootstraper bootstrapper;
    /**
     * uptimeMillis of the last scheduled toggle. It starts at 0, so the first toggle is allowed
     * once uptime exceeds the interval.
     */
    private long lastToggleUptime = 0;

    BtScanCallback(BtScanType scanType, TagListener tagCallback,
                   InternalConfiguration configuration, BtScanBootstraper bootstrapper) {
        this.scanType = scanType;
        instanceId = instanceCounter++;
        tagHandler = tagCallback;
        this.configuration = configuration;
        this.bootstrapper = bootstrapper;
    }

    /**
     * The wait grows as 1.05^restartCount minutes on the elapsedRealtime clock. With restartCount
     * 0 it needs more than 1 minute since the last restart, with 14 about 1.98 minutes, and with
     * 50 about 11.5 minutes.
     */
    boolean isBackoffExpired() {
        long now = SystemClock.elapsedRealtime();
        double backoffMins = Math.pow(1.05D, restartCount);
        return (now - lastRestartMillis) > backoffMins * 60000D;
    }

    /**
     * Counts a restart, stamps its time for isBackoffExpired and re-arms failure reporting for the
     * restarted scan.
     */
    void markRestart() {
        failureReported=false;
        restartCount++;
        lastRestartMillis = SystemClock.elapsedRealtime();
    }

    boolean isFailureReported() {
        return failureReported;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
        CLog.v("BtScan5Callback", "onBatchScanResults " + results);
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);

        // SCAN_FAILED_ALREADY_STARTED means a scan with these settings is already running, so it
        // is not treated as a failure.
        if (errorCode != ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
            if (!failureReported) {
                CLog.e("BtScan5Callback", "onScanFailed " + errorCode);
                failureReported = true;

                if (null != bootstrapper) {
                    long restartInterval = configuration.getToggleBluetoothOnScanFailedIntervalMs();
                    // A non-positive interval disables toggling. Otherwise a toggle is scheduled
                    // 3000 ms ahead only if more than the interval has passed since the last one.
                    // For example, with an interval of 600000 and the last toggle 400000 ms ago,
                    // the failure is only logged.
                    if (restartInterval > 0) {
                        long now = SystemClock.uptimeMillis();
                        long elapsed = now - lastToggleUptime;
                        if (elapsed > restartInterval) {
                            bootstrapper.scheduleBtToggle("onScanFailed", 3000L);
                            lastToggleUptime = now;
                        } else {
                            CLog.di("BtScan5Callback", "onScanFailed", "Too soon since Bluetooth was toggled");
                        }
                    } else {
                        CLog.di("BtScan5Callback", "onScanFailed", "Restarting Bluetooth on scan failed not allowed");
                    }
                }
            }
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        CLog.v("BtScan5Callback", "onScanResult");
        ScanRecord record = result.getScanRecord();
        if (null == record) {
            CLog.w("BtScan5Callback", "Scan record is null");
            return;
        }

        // A delivered record shows the scan works again, so the next failure is reported anew; a
        // null record returns before this reset.
        failureReported=false;

        BeaconTag tag = new BeaconTag(result.getDevice().getAddress().toLowerCase(Locale.US), record.getBytes(), result.getRssi());
        CLog.v("BtScan5Callback", "onScanResult " + tag);
        tagHandler.handleTag(tag);
    }

    @Override
    public String toString() {
        return "[" + scanType + "-" + instanceId +"]";
    }
}
