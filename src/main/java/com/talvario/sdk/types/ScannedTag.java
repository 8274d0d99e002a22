package com.talvario.sdk.types;

import android.bluetooth.BluetoothDevice;

/**
 * A tag seen while scanning for one to link. device is null for a tag found already connected.
 */
public class ScannedTag {
    public final String mac;
    public final boolean isNewInactiveUUID;
    public final BluetoothDevice device;
    public final int rssi;

    public ScannedTag(String mac, boolean isNewInactiveUUID, BluetoothDevice device, int rssi) {
        this.mac = mac;
        this.isNewInactiveUUID = isNewInactiveUUID;
        this.device = device;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "ScannedTag [mac=" + mac + ", isNewInactiveUUID=" + isNewInactiveUUID + ", rssi=" + rssi + "]";
    }
}
