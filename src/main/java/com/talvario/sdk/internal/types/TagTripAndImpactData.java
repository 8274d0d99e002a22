/*
 * Immutable pairing of a TagTrip with its TagImpactData, exposed through getters. Neither
 * reference is checked, so either may be null.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.TagTrip;

public class TagTripAndImpactData {
    private final TagTrip tagTrip;
    private final TagImpactData impactData;
    public TagTripAndImpactData(TagTrip tagTrip, TagImpactData impactData) {
        this.tagTrip = tagTrip;
        this.impactData = impactData;
    }
    public TagImpactData getImpactData() {
        return impactData;
    }
    public TagTrip getTagTrip() {
        return tagTrip;
    }

    @Override public String toString() {
        return "[tagTrip=" + tagTrip + ", impactData=" + impactData + ']';
    }
}
