/*
 * Impact record for a tag, built on ImpactData with its final constructor flag fixed to true;
 * toString prints the inherited duration, magnitude, age, log offset and count.
 */
package com.talvario.sdk.internal.types;

public class TagImpactData extends ImpactData {
    public TagImpactData(
            double planarImpactMagnitude, int durationMs, int secondsAgo, int offsetInLog, int impactID) {
        super(planarImpactMagnitude, durationMs, secondsAgo, offsetInLog, impactID, true);
    }

    @Override public String toString() {
        return "[" +
            "durationMs=" + durationMs +
            ", planarMagnitude=" + planarMagnitude +
            ", secondsAgo=" + secondsAgo +
            ", logOffset=" + logOffset +
            ", count=" + count +
            ']';
    }
}
