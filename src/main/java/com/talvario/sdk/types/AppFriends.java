package com.talvario.sdk.types;

import java.util.List;

/**
 * The stored friends, posted on the bus and passed to loadFriends callbacks.
 */
public class AppFriends {
    public final List<AppFriend> friends;

    public AppFriends(List<AppFriend> friends) {
        this.friends = friends;
    }

    @Override
    public String toString() {
        return "AppFriends{friends=" + friends + '}';
    }
}
