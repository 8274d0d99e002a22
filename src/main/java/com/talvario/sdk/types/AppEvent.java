package com.talvario.sdk.types;

/**
 * App-level events posted on the bus.
 */
public enum AppEvent {
    NEW_DRIVE_RESULTS,
    PUSHED_INITIAL_LOCATION
}
