package com.talvario.sdk.types;

public class UpsertVehicleV1Response extends AppServerResponse {
}
