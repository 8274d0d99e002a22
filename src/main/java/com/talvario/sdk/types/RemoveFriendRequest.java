/*
 * Request body naming, by numeric id, the friend to remove.
 */
package com.talvario.sdk.types;

public class RemoveFriendRequest {
    public final int friendId;

    public RemoveFriendRequest(int friendId) {
        this.friendId = friendId;
    }
}
