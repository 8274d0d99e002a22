/*
 * Immutable holder for the single VehicleV1 this request sends.
 */
package com.talvario.sdk.types;

public class UpsertVehicleV1Request {
    public final VehicleV1 vehicle;

    public UpsertVehicleV1Request(VehicleV1 vehicle) {
        this.vehicle = vehicle;
    }
}
