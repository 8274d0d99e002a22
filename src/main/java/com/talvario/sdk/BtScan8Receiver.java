/*
 * Chooses the tag or SVR registrar from BtScanBootstraper by the intent's action. It then hands
 * that registrar's config either the scan error code or each delivered scan result. An unknown
 * action or an unavailable registrar ends the call after logging.
 */
package com.talvario.sdk;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvario.sdk.util.TagUtils;

import java.util.List;

/* Receives BLE scan results and scan errors for the tag and SVR registrars. */
public class BtScan8Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The SDK is initialised before any registrar lookup.
        Sdk.init(context, "BtScan8Receiver", intent);

        final String action = intent.getAction();

        BtScanBootstraper bootstrap = BtScanBootstraper.get(context);
        BtScanRegistrar handler;

        if ("com.talvario.btscan.action.ACTION_TAG_CALLBACK".equals(action)) {
            handler = bootstrap.getTagController();
        } else if ("com.talvario.btscan.action.ACTION_SVR_CALLBACK".equals(action)) {
            handler = bootstrap.getSvrController();
        } else {
            CLog.e("BtScan8Receiver", "onReceive unexpected " + action);
            return;
        }

        if (handler == null) {
            CLog.di("BtScan8Receiver", "onReceive", "Could not access registrar for " + action);
            return;
        }

        int err = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
        // A missing EXTRA_ERROR_CODE reads as 0 and is treated as a result delivery.
        if (err > 0) { // error if non-zero
            CLog.w("BtScan8Receiver", "error code=" + err);
            handler.getConfig().onScanFailed(err);
        } else {
            // Results arriving while Bluetooth scanning is not possible are dropped, though errors
            // above are still forwarded.
            if (!TagUtils.canBtScan(context)) {
                CLog.di("BtScan8Receiver", "onReceive", "Received while BT is off");
                return;
            }

            if (intent.hasExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)) {
                List<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
                // The callback type defaults to 0 and is passed with each result; a null result
                // list is ignored.
                int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE,
                                                      0);
                if (results != null) {
                    CLog.v("BtScan8Receiver", "onReceive " + handler.getScanType() + " results=" + results.size());
                    for (ScanResult result : results) {
                        handler.getConfig().onScanResult(callbackType, result);
                    }
                }
            }
        }
    }

}
