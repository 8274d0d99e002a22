package com.talvario.sdk;

/**
 * One beacon sighting: the lower-case MAC address, the raw scan record and the signal strength.
 */
class BeaconTag {
    final String mac;
    final byte[] data;
    final int attempt;

    BeaconTag(String mac, byte[] data, int rssi) {
        this.mac = mac;
        this.data = data;
        this.attempt = rssi;
    }
}
