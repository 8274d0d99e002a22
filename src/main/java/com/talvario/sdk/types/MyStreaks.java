package com.talvario.sdk.types;

/**
 * Runs of trips with a perfect phone-motion rating: the one ending with the newest trip and the
 * longest.
 */
public class MyStreaks {
    public final int currentStreak;
    public final int bestStreak;

    public MyStreaks(int currentStreak, int bestStreak) {
        this.currentStreak = currentStreak;
        this.bestStreak = bestStreak;
    }
}
