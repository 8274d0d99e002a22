/*
 * Immutable holder for a single friend-request count set at construction.
 */
package com.talvario.sdk.types;

public class FriendRequestCount {
    public final int count;

    public FriendRequestCount(int count) {
        this.count = count;
    }
}
