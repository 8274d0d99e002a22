package com.talvario.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.util.TagUtils;

/**
 * Service locator helper for internal tagging code. Gives access to the TagController, the tag store,
 * the StillnessDetector and Bluetooth system services such as BluetoothManager for a Context.
 */
class TagServices {
    private final Context context;

    /**
     * Every getter resolves its service from this Context on each call.
     */
    TagServices(Context context) {
        this.context = context;
    }

    boolean canScanBluetooth() {
        return TagUtils.canBtScan(context);
    }

    BluetoothAdapter getBluetoothAdapter() {
        return TagUtils.getAdapter(context);
    }

    BluetoothManager getBluetoothManager() {
        return TagUtils.getManager(context);
    }

    StillnessDetector getStillnessDetector() {
        return StillnessDetector.get(context);
    }

    SvrTagHandler getTagStore() {
        return SvrTagHandler.getInstance(context);
    }

    TagController getTagController() {
        return TagController.get(context);
    }

    /**
     * Checks only BLUETOOTH_ADMIN, at call time. Scan permissions are checked through
     * hasScanPermissions.
     */
    boolean hasBluetoothAdminPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN)== PackageManager.PERMISSION_GRANTED;
    }

    boolean hasScanPermissions() {
        return TagUtils.hasScanPermissions(context);
    }

}
