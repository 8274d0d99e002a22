/*
 * Where a change to the trip list came from: local, remote, or remote metadata.
 */
package com.talvario.sdk.types;

public enum TripListChange {
    LOCAL,
    REMOTE,
    REMOTE_METADATA
}
