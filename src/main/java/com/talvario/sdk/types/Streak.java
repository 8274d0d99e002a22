package com.talvario.sdk.types;

import com.google.gson.annotations.SerializedName;

/**
 * Timestamps in CurrentStreak and BestStreak are kept as strings and are not parsed here.
 */
public class Streak {

    /**
     * A handle is an identifier for a certain behaviour, eg: 'Overall' or 'Accel'.
     */
    public static enum Handle {
        /**
         * The SerializedName strings are the wire values. Renaming a constant does no harm, but
         * changing a string stops it matching received JSON.
         */
        @SerializedName("overall")
        OVERALL,
        @SerializedName("accel")
        ACCELERATION,
        @SerializedName("brake")
        BRAKING,
        @SerializedName("speeding")
        SPEEDING,
        @SerializedName("turn")
        CORNERING,
        @SerializedName("distraction")
        DISTRACTION
    }

    /**
     * Current streak specific values.
     */
    public static class CurrentStreak {
        /**
         * Number of trips in this streak
         */
        public int tripCount;
        /**
         * Distance driven in this streak
         */
        public float distance;
        /**
         * Duration of this streak
         */
        public float duration;
        /**
         * Date and time when the streak started
         */
        public String startTs;
    }

    /**
     * Best streak specific values.
     */
    public static class BestStreak {
        /**
         * Number of trips in this streak
         */
        public int tripCount;
        /**
         * Distance driven in this streak
         */
        public float distance;
        /**
         * Duration of this streak
         */
        public float duration;
        /**
         * Date and time when the streak started
         */
        public String startTs;
        /**
         * Date and time when the streak ended
         */
        public String endTs;
    }

    /**
     * The streak handle that is used to identify the streak.
     */
    public Handle handle;
    /**
     * Information about the user's current streak
     */
    public CurrentStreak current;
    /**
     * Information about the user's best streak
     */
    public BestStreak best;
}
