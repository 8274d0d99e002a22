/*
 * Answer to the legacy vehicle-tag call, carrying the resulting vehicle.
 */
package com.talvario.sdk.types;

public class SetVehicleTagV1Response extends AppServerResponse {
    public VehicleV1 vehicle;
}
