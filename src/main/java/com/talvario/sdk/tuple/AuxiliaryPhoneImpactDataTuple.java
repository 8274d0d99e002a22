/*
 * Pairs a phone impact id with a trip-start time delta.
 */
package com.talvario.sdk.tuple;

public class AuxiliaryPhoneImpactDataTuple {
    /**
     * Boxed, so the delta can be null while the impact id always holds a value.
     */
    private Long tripStartTimeDelta;
    private long phoneImpactId;

    public AuxiliaryPhoneImpactDataTuple(Long tripStartTimeDelta, long phoneImpactId) {
        this.tripStartTimeDelta = tripStartTimeDelta;
        this.phoneImpactId = phoneImpactId;
    }
}
