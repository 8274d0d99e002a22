/*
 * Holds leaderboard categories, each with a title, a count, the caller's own UserRank, a list of
 * TopUser entries and optional display settings. TopUser extends UserRank, so two top users
 * compare equal by rank, name, score and distance alone, ignoring their own extra fields. Every
 * nested type implements Serializable.
 */
package com.talvario.sdk.types;

import java.io.Serializable;
import java.util.List;

/**
 * Represents the result of a request made to the Leaderboard API.  It contains the overall ranking of a user as well
 * as a listing of the top performers in the leaderboard.
 */
public class Leaderboard extends AppServerResponse {

    /**
     * One entry per category; nothing here assigns it, so it stays null until set from outside.
     */
    public List<Category> categories;

    public static class Category implements Serializable {

        public String title;

        public Integer count;

        public UserRank userRank;

        public List<TopUser> topUsers;

        public String navLabel;

        public String description;

        /**
         * This and the flags below are boxed Booleans, so null is distinct from false and must be
         * checked before unboxing.
         */
        public Boolean displayStateColumn;

        public Boolean displayCount;

        public Boolean displayInviteFriends;

        public Boolean hideUserExpansion;

        /**
         * Sets only title, count, rank and top users; navLabel, description and all display flags
         * stay null.
         */
        public Category(String title, Integer count, UserRank userRank, List<TopUser> topUsers) {
            super();

            this.title = title;
            this.count = count;
            this.userRank = userRank;
            this.topUsers = topUsers;
        }
    }

    public static class UserRank implements Serializable {

        public Integer rank;

        public String name;

        public Float score;

        public Float distance;

        public String state;

        public String description;

        /**
         * Leaves every field null, including the boxed rank, score and distance.
         */
        public UserRank() {
        }

        public UserRank(Integer rank, String name, Float score, Float distance, String state) {
            super();

            this.rank = rank;
            this.name = name;
            this.score = score;
            this.distance = distance;
            this.state = state;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The getClass check means a TopUser never equals a plain UserRank, even when the
            // shared fields match.
            if (o == null || getClass() != o.getClass()) return false;

            UserRank userRank1 = (UserRank) o;

            // State and description are not compared, so two ranks that differ only there are
            // equal.
            if (rank != null ? !rank.equals(userRank1.rank) : userRank1.rank != null) return false;
            if (name != null ? !name.equals(userRank1.name) : userRank1.name != null) return false;
            if (score != null ? !score.equals(userRank1.score) : userRank1.score != null) return false;
            return distance != null ? distance.equals(userRank1.distance) : userRank1.distance == null;

        }

        @Override
        public int hashCode() {
            // Hashes rank, name and score but not distance. Equal objects still hash alike, and
            // ranks that differ only in distance collide.
            int result = rank != null ? rank.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (score != null ? score.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "UserRank{" +
                    "rank='" + rank + '\'' +
                    ", name='" + name + '\'' +
                    ", score='" + score + '\'' +
                    ", state='" + state + '\'' +
                    ", distance='" + distance + '\'' +
                    ", description='" + description + '\'' +
                    '}';
        }
    }

    public static class TopUser extends UserRank {

        public Boolean isYou;

        public String photoUrl;

        public int friendId;

        public String team;

        public List<Badge> badges;

        /**
         * Sets friendId and photoUrl on top of the inherited fields; isYou, team and badges stay
         * null.
         */
        public TopUser(Integer rank, String name, Float score, Float distance, String state, String photoUrl, int friendId) {
            super(rank, name, score, distance, state);

            this.photoUrl = photoUrl;
            this.friendId = friendId;
        }

        @Override
        public String toString() {
            // Reuses the UserRank label and adds friend_id; isYou, photoUrl, team and badges are
            // not printed.
            return "UserRank{" +
                    "rank='" + rank + '\'' +
                    ", name='" + name + '\'' +
                    ", score='" + score + '\'' +
                    ", state='" + state + '\'' +
                    ", distance='" + distance + '\'' +
                    ", description='" + description + '\''+
                    ", friend_id =" + friendId +
                    "'" +'}';

        }
    }
}
