/*
 * Converts a Location into a compact server form with the timestamp in seconds and the coordinates
 * as floats.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.tuple.Location;

public class SvrLocation {

    final long ts;    // timestamp, secs
    final float lat;  // latitude
    final float lon;  // longitude
    final float acc;  // GPS accuracy
    final float sp;   // GPS speed

    SvrLocation(Location location) {
        // Integer division truncates, so 12999 ms gives 12.
        this.ts = location.ts / 1000;
        // The float cast keeps only about seven significant digits of each coordinate.
        this.lat = (float) location.lat;
        this.lon = (float) location.lon;
        this.acc = location.acc;
        this.sp = location.sp;
    }

    @Override
    public String toString() {
        return "SvrLocation{" +
                "ts=" + ts +
                ", acc=" + acc +
                ", sp=" + sp +
                '}';
    }
}
