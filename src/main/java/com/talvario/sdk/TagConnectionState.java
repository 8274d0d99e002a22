/*
 * Stages of a tag's connection, from disconnected through connecting and setup to connected and
 * disconnecting.
 */
package com.talvario.sdk;

enum TagConnectionState {
    DISCONNECTED,
    CONNECTING,
    DISCOVERING,
    INITIALIZING,
    CONNECTED,
    DISCONNECTING
}
