/*
 * Groups a tag MAC address string, a Long trip start time delta, a log offset and an impact id,
 * all set once by the constructor.
 */
package com.talvario.sdk.tuple;

public class AuxiliaryTagImpactDataTuple {
    private String tagMacAddress;
    private Long tripStartTimeDelta;
    private int logOffset;
    private int tagImpactId;

    public AuxiliaryTagImpactDataTuple(String tagMacAddress, Long tripStartTimeDelta, int logOffset, int tagImpactId) {
        this.tagMacAddress = tagMacAddress;
        this.tripStartTimeDelta = tripStartTimeDelta;
        this.logOffset = logOffset;
        this.tagImpactId = tagImpactId;
    }
}
