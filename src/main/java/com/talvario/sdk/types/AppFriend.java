/*
 * Holds one leaderboard friend as an immutable set of public fields filled by the constructor. The
 * toString output leaves out email, photoUrl and ehash, so log lines built from it show only the
 * id, name, score, rank, gender and badges.
 */
package com.talvario.sdk.types;

import java.util.List;

/**
 * One friend on the friend leaderboard. gender and badges may be null.
 */
public class AppFriend {
    public final int friendId;
    public final String name;
    public final String email;
    public final float score;
    public final int rank;
    public final Gender gender;
    public final String photoUrl;
    public final String ehash;
    public final List<Badge> badges;

    public AppFriend(int friendId, String name, String email, float score, int rank, Gender gender,
                     String photoUrl, String ehash, List<Badge> badges) {
        this.friendId = friendId;
        this.name = name;
        this.email = email;
        this.score = score;
        this.rank = rank;
        this.gender = gender;
        this.photoUrl = photoUrl;
        this.ehash = ehash;
        this.badges = badges;
    }

    @Override
    public String toString() {
        return "AppFriend{friendId=" + friendId + ", name=" + name + ", score=" + score +
                ", rank=" + rank + ", gender=" + gender + ", badges=" + badges + '}';
    }
}
