/*
 * Carries the measured values of one impact, whether it came from the phone or a tag. The fields
 * are final and package-private, so same-package code such as ImpactAlert reads them directly, and
 * each subclass fixes isTagImpact through this constructor.
 */
package com.talvario.sdk.internal.types;

public abstract class ImpactData {


    final double planarMagnitude;
    final int durationMs;
    final int logOffset;
    final int count;
    final int secondsAgo;
    final boolean isTagImpact;

    ImpactData(double planarMagnitude, int durationMs, int logOffset, int count, int secondsAgo,
               boolean isTagImpact) {

        this.planarMagnitude = planarMagnitude;
        this.durationMs = durationMs;
        this.logOffset = logOffset;
        this.count = count;
        this.secondsAgo = secondsAgo;
        this.isTagImpact = isTagImpact;

    }

    public int getCount() {
        return count;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public int getLogOffset() {
        return logOffset;
    }

    public double getPlanarMagnitude() {
        return planarMagnitude;
    }

    public int getSecondsAgo() {
        return secondsAgo;
    }

    public boolean isTagImpact() {
        return isTagImpact;
    }

}
