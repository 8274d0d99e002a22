package com.talvario.sdk.types;

/**
 * Posted on the bus by the periodic heartbeat while the app is in the foreground.
 */
public enum Heartbeat {
    FOREGROUND
}
