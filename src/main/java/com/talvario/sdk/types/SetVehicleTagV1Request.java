/*
 * Legacy request body pairing a vehicle with the MAC address of the tag to set on it.
 */
package com.talvario.sdk.types;

public class SetVehicleTagV1Request {
    public final VehicleV1 vehicle;
    public final String tagMacAddress;

    public SetVehicleTagV1Request(VehicleV1 vehicle, String tagMacAddress) {
        this.vehicle = vehicle;
        this.tagMacAddress = tagMacAddress;
    }
}
