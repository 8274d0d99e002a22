package com.talvario.sdk.types;

/**
 * The user's first known position, pushed to update_profile as lat and lon.
 */
public class ProfileLocation {
    public final float lat;
    public final float lon;

    public ProfileLocation(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * False for coordinates out of range or NaN, and for 0,0, which a missing fix reports.
     */
    public boolean isSane() {
        return lat >= -90f && lat <= 90f && lon >= -180f && lon <= 180f && (lat != 0f || lon != 0f);
    }
}
