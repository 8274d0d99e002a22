package com.talvario.sdk.tuple;

/**
 * WiFi state at a drive start or stop. isWifiEnabled is null when it could not be read.
 */
public class WiFiInfoTuple extends Tuple {
    public final String type;
    public final boolean isWifiConnected;
    public final Boolean isWifiEnabled;

    public WiFiInfoTuple(String type, boolean isWifiConnected, Boolean isWifiEnabled) {
        this.type = type;
        this.isWifiConnected = isWifiConnected;
        this.isWifiEnabled = isWifiEnabled;
    }

    @Override
    public String toString() {
        return "WiFiInfoTuple{type=" + type + ", isWifiConnected=" + isWifiConnected +
                ", isWifiEnabled=" + isWifiEnabled + ", ts=" + ts + '}';
    }
}
