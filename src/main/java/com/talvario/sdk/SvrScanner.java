/*
 * Scanner for SVR beacons that filters on a fixed list of three manufacturer data patterns, one
 * each for the active, parked and inactive UUIDs.
 */
package com.talvario.sdk;

import android.bluetooth.le.ScanCallback;

import com.talvario.sdk.util.TagUtils;

import java.util.ArrayList;
import java.util.List;

class SvrScanner extends BtScanner {

    /**
     * Filled once in the constructor; register builds one scan filter from each entry.
     */
    private List<byte[]> manufacturerData = new ArrayList<>();

    SvrScanner(CoreEnv env, ScanCallback callback) {
        super(env, BtScanType.SVR, callback);
        manufacturerData.add(TagUtils.getManufactureData(TagConstants.SVR_UUID_ACTIVE));
        manufacturerData.add(TagUtils.getManufactureData(TagConstants.SVR_UUID_PARKED));
        manufacturerData.add(TagUtils.getManufactureData(TagConstants.SVR_UUID_INACTIVE));
    }

    @Override
    List<byte[]> getManufacturerDataList() {
        return manufacturerData;
    }
}
