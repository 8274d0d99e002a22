/*
 * Whether a driver is on or off duty right now.
 */
package com.talvario.sdk.types;

public enum DriverSchedule {
    ON_DUTY,
    OFF_DUTY
}
