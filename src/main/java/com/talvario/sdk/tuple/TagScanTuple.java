/*
 * Records a tag MAC address string, a delay and an RSSI value, stored without validation; toString
 * prints them with the inherited ts.
 */
package com.talvario.sdk.tuple;

public class TagScanTuple extends Tuple  {

    final String tagMacAddress;
    final long delay;
    final int rssi;

    public TagScanTuple(String tagMacAddress, long delay, int rssi) {
        this.tagMacAddress = tagMacAddress;
        this.delay = delay;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "TagScanTuple{" +
                "tagMacAddress='" + tagMacAddress + '\'' +
                ", delay=" + delay +
                ", rssi=" + rssi +
                ", ts=" + ts +
                '}';
    }
}
