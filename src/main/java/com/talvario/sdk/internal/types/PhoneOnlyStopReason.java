package com.talvario.sdk.internal.types;

/**
 * Why a phone-only drive stopped. toString is written as the stop tuple's trigger.
 */
public enum PhoneOnlyStopReason {
    USER_ACTIVITY,
    SPEED,
    DISTANCE,
    NO_LOCATION,
    TOO_FAST,
    LOW_BATTERY,
    AIRPLANE_MODE
}
