package com.talvario.sdk.internal.types;

/**
 * Why a phone-only drive started. toString is written as the start tuple's trigger.
 */
public enum PhoneOnlyStartReason {
    UNKNOWN,
    USER_ACTIVITY,
    UA_TRANSITION,
    GEOFENCE,
    GPS_BURST,
    PASSIVE_GPS,
    BT_AUTO,
    DOCKED_AUTO,
    TEST
}
