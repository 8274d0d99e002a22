/*
 * Matches legacy Bluetooth LE scan records against the payloads of a shared list of TagDelivery
 * callbacks and hands each match to its callback as a BeaconTag. notifyScanners forwards a
 * notification to every callback in the list as given.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.Locale;

/**
 * Legacy BT LE scan callback
 */
@SuppressWarnings("deprecation")
@Deprecated
class BtLeScanCallback implements BluetoothAdapter.LeScanCallback {

    private final List<TagDelivery> callbacks;

    BtLeScanCallback(List<TagDelivery> callbackList) {
        callbacks = callbackList;
    }

    void notifyScanners() {
        for (TagDelivery callback : callbacks) {
            callback.notifyScanner();
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (null == device || null == scanRecord) return;
        // Records shorter than 25 bytes cannot hold the 16-byte window compared from offset 9, so
        // they are dropped before any indexing.
        if (scanRecord.length < 9 + 16) return;

        // deliver to every callback with a payload matching the scan record
        for (TagDelivery callback : callbacks) {
            boolean matched = false;
            // A callback matches when any one of its payloads equals bytes 9 to 24 of the record.
            // Only the first 16 bytes of each payload are compared, and a callback with no
            // payloads never matches.
            for (byte[] forDevices : callback.payloads) {
                matched = true;
                for (int i = 0; i < 16; i++) {
                    if (scanRecord[9 + i] != forDevices[i]) {
                        matched = false;
                        break;
                    }
                }

                if (matched) {
                    break; // no need to compare against other payloads
                }
            }

            if (matched) {
                CLog.v("BtScan4Callback", "MATCH! " + callback);
                callback.deliver(new BeaconTag(device.getAddress().toLowerCase(Locale.US), scanRecord, rssi));
            }
        }
    }

}
