package com.talvario.sdk.types;

/**
 * Bounds of a trip map: south, west, north, east in degrees.
 */
public class BoundingBox {
    public final float south;
    public final float west;
    public final float north;
    public final float east;

    public BoundingBox(float south, float west, float north, float east) {
        this.south = south;
        this.west = west;
        this.north = north;
        this.east = east;
    }

    @Override
    public String toString() {
        return "BoundingBox{" + south + "," + west + "," + north + "," + east + '}';
    }
}
