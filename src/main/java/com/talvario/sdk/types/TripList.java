package com.talvario.sdk.types;

import java.util.List;

/**
 * The visible trips, newest first. driveId is the filter the list was loaded with, or null.
 */
public class TripList {
    public final List<TripSummary> trips;
    public final String driveId;

    public TripList(List<TripSummary> trips, String driveId) {
        this.trips = trips;
        this.driveId = driveId;
    }
}
