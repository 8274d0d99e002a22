/*
 * Immutable latitude and longitude pair; toString prints it as LatLng{lat,lng} for logs.
 */
package com.talvario.sdk.types;

/**
 * A point in degrees.
 */
public class LatLng {
    public final double lat;
    public final double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public String toString() {
        return "LatLng{" + lat + "," + lng + '}';
    }
}
