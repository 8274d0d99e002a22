package com.talvario.sdk.types;

/**
 * The user's rank in each leaderboard category.
 */
public class CategoryRankings extends Leaderboard {
}
