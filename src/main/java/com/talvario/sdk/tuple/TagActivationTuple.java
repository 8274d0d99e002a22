/*
 * Records the MAC address string of a tag; toString adds the inherited ts.
 */
package com.talvario.sdk.tuple;

public class TagActivationTuple extends Tuple {

    public final String tagMacAddress;

    public TagActivationTuple(String tagMacAddress) {
        this.tagMacAddress = tagMacAddress;
    }

    @Override
    public String toString() {
        return "TagActivationTuple [tagMacAddress=" + tagMacAddress + ", ts=" + ts + "]";
    }

}
