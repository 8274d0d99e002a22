/*
 * Runs a background loop that scans for Bluetooth LE advertisements for 14 seconds, pauses for 1
 * second, and reports each device whose advertisement carries one of the configured 16-byte
 * identifiers. Before each scan window the loop also reports the tag that TagStatusManager records
 * as connected. Both paths go through notifyTag, which reports each lowercase MAC address at most
 * once until reset() is called and delivers it to the callback on the handler's thread. Scanning
 * starts with startTagScan and ends with stopTagScan, and both share this object's lock with the
 * loop.
 */
package com.talvario.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.internal.types.TagScannerCallback;
import com.talvario.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Scans and posts tag callbacks for nearby tags.
 */
public class TagScanner {

    private static final String TAG = "TagScanner";

    private final Context context;
    private final TagScannerCallback callback;
    private final ScanCallback2 scanCallback;
    private final List<byte[]> uuids;
    private final boolean matchGeneric;
    private final BluetoothAdapter bluetoothAdapter;
    private final Handler handler;
    private final TagStatusManager tagStatusManager;
    private final Thread dutyCycleThread;
    /**
     * MAC addresses already reported, guarded by this object's lock and emptied only by reset().
     */
    private final Set<String> scannedMacs = new HashSet<>();

    /**
     * Must run on a thread with a Looper, because the no-argument Handler binds to the calling
     * thread's Looper, and every callback is later delivered on that thread.
     */
    public TagScanner(Context context, List<byte[]> uuids, TagScannerCallback callback) {
        this.context = context;
        this.callback = callback;
        this.tagStatusManager = TagStatusManager.get(context);
        this.scanCallback = new ScanCallback2();
        this.dutyCycleThread = new Thread(new DutyCycleTask(), "BluetoothDutyCycleThread");
        this.handler = new Handler();
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (uuids == null || uuids.size() == 0) {
            this.uuids = new ArrayList<>(); // default: generic and LinkMe UUIDs
            this.uuids.add(TagConstants.DRIVEWELL_GENERIC_UUID);
            this.uuids.add(TagConstants.LINKME_UUID);
            matchGeneric = true;
        } else {
            // The caller's list is kept as given, so each entry must hold at least 16 bytes for
            // the byte-by-byte comparison in onLeScan.
            this.uuids = uuids;

            // match generic beacons only if the generic UUID was passed in
            boolean match = false;
            for (byte[] b : uuids) {
                if (Arrays.equals(b, TagConstants.DRIVEWELL_GENERIC_UUID)) {
                    match = true;
                    break;
                }
            }
            // The generic fallback in onLeScan, which ignores two bytes, runs only when the
            // generic identifier is among the caller's entries.
            matchGeneric = match;

            CLog.d(TAG, "match generic beacon " + match);
        }
    }

    public synchronized void reset() {
        scannedMacs.clear();
    }

    public synchronized void startTagScan() {
        CLog.i(TAG, "startTagScan");
        dutyCycleThread.start();
    }

    public synchronized void stopTagScan() {
        CLog.i(TAG, "stopTagScan");
        // Interrupting ends the loop whether it is sleeping or about to start a scan, and the scan
        // is turned off here in case the thread was inside its 14-second window.
        dutyCycleThread.interrupt();
        setScanning(false);
    }

    private class DutyCycleTask implements Runnable {
        @Override
        public void run() {
            try {
                // Thread.interrupted() clears the flag it reads, while the check inside the lock
                // below uses isInterrupted(), which leaves the flag set.
                while (!Thread.interrupted()) {
                    CLog.v(TAG, "BluetoothDutyCycleThread on");
                    checkConnectedTag();
                    // Checking the flag under the lock that stopTagScan also holds means a stop
                    // either lands before this check, so the loop exits without scanning, or after
                    // setScanning(true), in which case stopTagScan turns the scan off again.
                    synchronized (TagScanner.this) {
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        setScanning(true);
                    }
                    // An interrupt during either sleep throws InterruptedException and ends the
                    // loop through the catch below.
                    Thread.sleep(14000L);
                    CLog.v(TAG, "BluetoothDutyCycleThread off");
                    setScanning(false);
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                CLog.v(TAG, "BluetoothDutyCycleThread " + e.getMessage());
            }
        }
    }

    /**
     * Does nothing at all when BLUETOOTH_ADMIN is not granted, so no scan runs and no error is
     * raised.
     */
    private void setScanning(boolean on) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
            if (on) {
                bluetoothAdapter.startLeScan(scanCallback);
            } else {
                bluetoothAdapter.stopLeScan(scanCallback);
            }
        }
    }

    /**
     * The connected tag goes through notifyTag, so it reaches the callback only on its first
     * report since the last reset(), even though this runs every cycle.
     */
    private void checkConnectedTag() {
        String mac = tagStatusManager.getConnectedTagMacAddress();
        if (mac != null) {
            CLog.i(TAG, "Connected to " + mac);
            notifyTag(mac);
        } else {
            CLog.d(TAG, "Not connected");
        }
    }

    private class ScanCallback2 implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, int i, byte[] scanRecord) {
            CLog.v(TAG, "checking " + StringUtils.getHex(scanRecord));

            // The identifier is read from bytes 9 through 24, so records shorter than 25 bytes are
            // skipped.
            if (scanRecord == null || scanRecord.length < 9 + 16) {
                return;
            }

            boolean match = false;
            // An entry matches only when all 16 bytes are equal, and the first matching entry ends
            // the search.
            for (byte[] b : uuids) {
                match = true;
                for (int idx = 0; idx < 16; idx++) {
                    if (scanRecord[9 + idx] != b[idx]) {
                        match = false;
                        break;
                    }
                }
                if (match) {    // exit from loop
                    break;
                }
            }

            if (!match && matchGeneric) {
                // as a last ditch, see if it's generic
                match = true;
                for (int idx = 0; idx < 16; idx++) {
                    if (scanRecord[9 + idx] != TagConstants.DRIVEWELL_GENERIC_UUID[idx]) {
                        match = false;
                        break;
                    }
                    // Jumping to 2 lets the loop's increment move straight to index 3, so this
                    // comparison checks index 0 and then 3 through 15.
                    if (idx == 0) { // bytes 1 and 2 are not compared
                        idx = 2;
                    }
                }
            }

            if (match) {
                // Lowercased with Locale.US so the same device always yields the same key in
                // scannedMacs.
                String mac = device.getAddress().toLowerCase(Locale.US);
                CLog.v(TAG, "MATCH! " + mac);
                notifyTag(mac);
            }
        }
    }

    /**
     * The check and the add share one locked block, so two threads reporting the same MAC cannot
     * both get past it, and the post happens after the lock is released.
     */
    private void notifyTag(final String mac) {
        synchronized (this) {
            if (scannedMacs.contains(mac)) {
                return;
            }
            scannedMacs.add(mac);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.handleTag(mac);
            }
        });
    }


}
