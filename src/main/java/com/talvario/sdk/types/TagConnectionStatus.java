/*
 * Link quality of a tag: connected, poor, or disconnected.
 */
package com.talvario.sdk.types;

public enum TagConnectionStatus {
    CONNECTED,
    POOR_CONNECTION,
    DISCONNECTED
}
