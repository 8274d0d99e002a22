/*
 * Immutable holder that pairs a vehicle id with its tag's MAC address, battery level and two
 * session keys, each with its hash. All values are fixed in the constructor and exposed as public
 * final fields.
 */
package com.talvario.sdk.types;

/**
 * Data class that contains {@link Vehicle} information and its tag specific settings with which its associated.
 */
@Deprecated
public class VehicleTag {
    public final String vehicleId;
    public final String tagMacAddress;
    public final int batteryLevel;
    public final String primarySessionKey;
    public final String primarySessionKeyHash;
    public final String secondarySessionKey;
    public final String secondarySessionKeyHash;

    /**
     * Stores each argument as given; no field is checked, so nulls and any battery value pass
     * through unchanged.
     */
    public VehicleTag(String vehicleId, String tagMacAddress, int batteryLevel, String primarySessionKey, String primarySessionKeyHash, String secondarySessionKey, String secondarySessionKeyHash) {
        this.vehicleId = vehicleId;
        this.tagMacAddress = tagMacAddress;
        this.batteryLevel = batteryLevel;
        this.primarySessionKey = primarySessionKey;
        this.primarySessionKeyHash = primarySessionKeyHash;
        this.secondarySessionKey = secondarySessionKey;
        this.secondarySessionKeyHash = secondarySessionKeyHash;
    }

    /**
     * Prints all seven fields, including the session keys and their hashes, with every string
     * field except vehicleId wrapped in single quotes.
     */
    @Override
    public String toString() {
        return "VehicleTag{" +
                "vehicleId=" + vehicleId +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                ", batteryLevel=" + batteryLevel +
                ", primarySessionKey='" + primarySessionKey + '\'' +
                ", primarySessionKeyHash='" + primarySessionKeyHash + '\'' +
                ", secondarySessionKey='" + secondarySessionKey + '\'' +
                ", secondarySessionKeyHash='" + secondarySessionKeyHash + '\'' +
                '}';
    }
}
