/*
 * Plain enum of five vehicle connection outcomes, with no codes or data attached.
 */
package com.talvario.sdk.types;

public enum VehicleConnectionStatus {
    PRIMARY_DRIVER,
    SECONDARY_DRIVER,
    BEFORE_START_RECORDING_DATE,
    AFTER_EXPIRATION_DATE,
    UNKNOWN_VEHICLE
}
