package com.talvario.sdk.types;

/**
 * A screen of the app, named by its analytics category.
 */
public class AppAnalyticsScreen {
    private final String mCategory;

    public AppAnalyticsScreen(String category) {
        mCategory = category;
    }

    public String getCategory() {
        return mCategory;
    }
}
