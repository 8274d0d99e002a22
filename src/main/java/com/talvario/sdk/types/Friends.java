package com.talvario.sdk.types;

import java.util.List;

/**
 * Represents a list of friends and their corresponding rank in a leaderboard.
 */
public class Friends extends Leaderboard {
    public List<AppFriend> friends;

    public Friends(List<AppFriend> appFriends) {
        // Stores the caller's list itself, not a copy, so later changes to that list show through
        // here.
        friends = appFriends;
    }

    @Override
    public String toString() {
        return "LeaderboardResponse [friends=" + friends + "]";
    }
}
