package com.talvario.sdk.types;

/**
 * Last known position of a vehicle's tag and the time of that fix (epoch), as the tag posted it.
 */
public class VehicleLocation {
    public String tagMacAddress;
    public double lat;
    public double lon;
    public long epoch;
}
