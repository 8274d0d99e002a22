package com.talvario.sdk.types;

import java.util.List;

/**
 * Map data of a trip with results: its bounds, events, waypoints and the points of its line.
 */
public class MapScoredTrip {
    public final BoundingBox boundingBox;
    public final List<MapEvent> events;
    public final List<MapWaypoint> waypoints;
    public final List<LatLng> points;

    public MapScoredTrip(BoundingBox boundingBox, List<MapEvent> events, List<MapWaypoint> waypoints,
            List<LatLng> points) {
        this.boundingBox = boundingBox;
        this.events = events;
        this.waypoints = waypoints;
        this.points = points;
    }
}
