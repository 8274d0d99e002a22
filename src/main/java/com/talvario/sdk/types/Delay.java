package com.talvario.sdk.types;

/**
 * How a request is throttled: OK is skipped while one is running or shortly after one ran, NONE
 * only while one is running, FORCED always runs.
 */
public enum Delay {
    OK,
    NONE,
    FORCED
}
