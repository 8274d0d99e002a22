package com.talvario.sdk.types;

import java.util.List;

/**
 * Map data of a trip still waiting for results: its bounds, latest locations and line points.
 */
public class MapUnscoredTrip {
    public final BoundingBox boundingBox;
    public final List<SimpleLocation> locations;
    public final List<LatLng> points;

    public MapUnscoredTrip(BoundingBox boundingBox, List<SimpleLocation> locations,
            List<LatLng> points) {
        this.boundingBox = boundingBox;
        this.locations = locations;
        this.points = points;
    }
}
