/*
 * Scanner for tags whose filter patterns are read from TagController on every register call, so a
 * changed list takes effect at the next registration.
 */
package com.talvario.sdk;

import android.bluetooth.le.ScanCallback;

import java.util.List;

class TagScanner2 extends BtScanner {

    TagScanner2(CoreEnv env, ScanCallback callback) {
        super(env, BtScanType.TAG, callback);
    }

    @Override
    List<byte[]> getManufacturerDataList() {
        return TagController.getManufacturerDataList(env.getContext(), "BtScan5TagScanner");
    }
}
