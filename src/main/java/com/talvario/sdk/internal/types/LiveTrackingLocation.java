/*
 * Copies an SDK Location into the smaller form sent with live tracking, or builds one from
 * coordinates and epoch alone, leaving the optional fields null so they can be omitted.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.tuple.Location;

public class LiveTrackingLocation {
    private final float lon;
    private final float lat;
    private final Float alt;
    private final long epoch;
    private final Float acc;
    private final Float sp;
    private final Float b;

    public LiveTrackingLocation(Location location) {
        // Narrowing to float keeps 24 bits of precision: near 100 degrees the step between
        // representable values is 2^-17, about 0.0000076 degrees.
        lat = (float) location.lat;
        lon = (float) location.lon;
        // The cast boxes the value, so alt is never null on this path.
        alt = (float) location.alt;
        acc = location.acc;
        sp = location.sp;
        b = location.b;
        epoch = location.epoch;
    }

    @Override
    public String toString() {
        return "LiveTrackingLocation{" +
                "lat=" + (AppConfiguration.isLocationLoggingEnabled() ? lat : "X") +
                ", lon=" + (AppConfiguration.isLocationLoggingEnabled() ? lon : "X") +
                ", alt=" + alt +
                ", acc=" + acc +
                ", sp=" + sp +
                ", b=" + b +
                ", epoch=" + epoch +
                '}';
    }

    public LiveTrackingLocation(float lat, float lon, long epochS) {
        this.lat = lat;
        this.lon = lon;
        this.alt = null;
        this.acc = null;
        this.sp = null;
        this.b = null;
        this.epoch = epochS;
    }
}
