package com.talvario.sdk.internal.types;

/**
 * When the app is told of an impact the server answered. Constant names are the config values.
 */
public enum CrashDetectorAppNotificationPolicy {
    always,
    backend_verified_only,
    never
}
