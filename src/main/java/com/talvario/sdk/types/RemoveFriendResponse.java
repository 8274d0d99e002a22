package com.talvario.sdk.types;

/**
 * Answer to delete_friends; friends holds the updated leaderboard when the server sends one.
 */
public class RemoveFriendResponse extends Friends {

    public RemoveFriendResponse() {
        super(null);
    }
}
