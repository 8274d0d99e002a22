/*
 * Adds the phone-side timestamp and identifier to the shared impact values, and fixes isTagImpact
 * to false for impacts measured on the phone.
 */
package com.talvario.sdk.internal.types;

public class PhoneImpactData extends ImpactData {
    final long phoneTs;
    final long guid;

    public PhoneImpactData(double planarMagnitude, int durationMs, int logOffset, int count, long guid, int secondsAgo, long phoneTs) {
        // guid comes between count and secondsAgo in this constructor's arguments, but it is kept
        // in this class and not passed to ImpactData.
        super(planarMagnitude, durationMs, logOffset, count, secondsAgo, false);
        this.phoneTs = phoneTs;
        this.guid = guid;
    }

    public long getId() {
        return guid;
    }

    public long getPhoneTs() {
        return phoneTs;
    }

    /**
     * The output leaves out count.
     */
    public String toString() {
        return "PhoneImpactData{" +
                "durationMs=" + durationMs +
                ", planarMagnitude=" + planarMagnitude +
                ", secondsAgo=" + secondsAgo +
                ", ts=" + phoneTs +
                ", logOffset=" + logOffset +
                ", guid=" + guid +
                "}";
    }
}
