package com.talvario.sdk.types;

import java.util.List;

/**
 * Result of an upsertVehicle: on success the account's vehicles, else null.
 */
public class UpsertVehicleResponse extends AppServerResponse {
    public final List<Vehicle> vehicles;

    public UpsertVehicleResponse(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }
}
