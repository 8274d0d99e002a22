/*
 * Describes a named fence centre with an accuracy value, stamped with Clock.now() when it is
 * built. Callers set the created flag once the fence exists, and distances to other fences or SDK
 * locations come from Android's Location.distanceBetween in metres.
 */
package com.talvario.sdk.internal.types;

import android.location.Location;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.Clock;

public class LatLngFence {

    public static final String USER_FENCE = "USER_FENCE";
    public static final String PARKED_FENCE = "PARKED_FENCE";

    public final double lat;
    public final double lon;
    public final float accuracy;
    public final long ts = Clock.now();
    public final String name;

    /**
     * Starts false and changes only through setCreated.
     */
    private boolean created = false;

    public LatLngFence(double lat, double lon, float accuracy, String fenceName) {
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
        this.name = fenceName;
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean b) {
        this.created = b;
    }

    @Override
    public String toString() {
        return "LatLngFence{" +
                (AppConfiguration.isLocationLoggingEnabled() ? "lat=" + lat + " " : "") +
                (AppConfiguration.isLocationLoggingEnabled() ? "lon=" + lon : "") +
                " acc=" + accuracy +
                " name='" + name +
                '}';
    }

    public float distanceTo(LatLngFence fence) {
        // distanceBetween writes the distance into the first element of the array it is given.
        float [] dist = new float[1];
        Location.distanceBetween(lat, lon, fence.lat, fence.lon, dist);
        return dist[0];
    }

    public float distanceTo(com.talvario.sdk.tuple.Location loc) {
        float [] dist = new float[1];
        Location.distanceBetween(lat, lon, loc.lat, loc.lon, dist);
        return dist[0];
    }

}
