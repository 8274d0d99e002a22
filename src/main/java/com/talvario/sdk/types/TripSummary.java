/*
 * Holds a trip's identity, start and end, map-matched distance, state and tag address. Most fields
 * are final, but tz and tripState can be reassigned after construction. equals and hashCode read
 * the same nine fields, so equal objects share a hash. equals also requires the exact same class,
 * so a TripSummary never equals an instance of a subclass.
 */
package com.talvario.sdk.types;

import java.util.Objects;
import java.util.TimeZone;

/**
 * A trip as listed by the server or kept locally while it waits for results.
 */
public class TripSummary {
    public final String driveId;
    public final long processingSequence;
    public final boolean hide;
    public TimeZone tz;
    public final DateTimePosition start;
    public final DateTimePosition end;
    public final float distanceMapmatchedKm;
    public TripState tripState;
    public final String tagMacAddress;

    public TripSummary(String driveId, long processingSequence, boolean hide, TimeZone tz,
            DateTimePosition start, DateTimePosition end, float distanceMapmatchedKm,
            TripState tripState, String tagMacAddress) {
        this.driveId = driveId;
        this.processingSequence = processingSequence;
        this.hide = hide;
        this.tz = tz;
        this.start = start;
        this.end = end;
        this.distanceMapmatchedKm = distanceMapmatchedKm;
        this.tripState = tripState;
        this.tagMacAddress = tagMacAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof keeps equals symmetric between a TripSummary and a
        // subclass instance.
        if (o == null || getClass() != o.getClass()) return false;
        TripSummary other = (TripSummary) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which matches
        // the boxed Float that Objects.hash uses.
        return processingSequence == other.processingSequence && hide == other.hide
                && Float.compare(distanceMapmatchedKm, other.distanceMapmatchedKm) == 0
                && Objects.equals(driveId, other.driveId) && Objects.equals(tz, other.tz)
                && Objects.equals(start, other.start) && Objects.equals(end, other.end)
                && tripState == other.tripState && Objects.equals(tagMacAddress, other.tagMacAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(driveId, processingSequence, hide, tz, start, end, distanceMapmatchedKm,
                tripState, tagMacAddress);
    }

    @Override
    public String toString() {
        // tz is printed as its ID, or as null when unset, instead of TimeZone's long default form.
        return "TripSummary [driveId=" + driveId + ", processingSequence=" + processingSequence
                + ", hide=" + hide + ", tz=" + (tz != null ? tz.getID() : null) + ", start=" + start
                + ", end=" + end + ", distanceMapmatchedKm=" + distanceMapmatchedKm
                + ", tripState=" + tripState + ", tagMacAddress=" + tagMacAddress + "]";
    }
}
