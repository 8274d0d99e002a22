/*
 * Server response that adds the returned VehicleV1 to AppServerResponse's fields.
 */
package com.talvario.sdk.types;

public class UpsertVehicleV1Response extends AppServerResponse {
    public VehicleV1 vehicle;
}
