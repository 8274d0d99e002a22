/*
 * Holds a likelihood flag and a list of float values, and caches the list size in count when
 * built; lock is the only mutable field.
 */
package com.talvario.sdk.tuple;

import java.util.List;

public class GpsEstimateTuple extends Tuple {

    public final boolean isLikely;
    public final List<Float> snrs;
    public final int count;
    public boolean lock;

    public GpsEstimateTuple(boolean isLikely, List<Float> snrs) {
        this.snrs = snrs;
        this.isLikely = isLikely;
        // count is taken once here from the stored list reference, so later changes to that list
        // leave it stale, and a null list throws NullPointerException.
        count = snrs.size();
    }


    @Override
    public String toString() {
        return "GpsEstimateTuple{" +
                "isLikely=" + isLikely +
                ", snr=" + snrs +
                ", count=" + count +
                ", lock=" + lock +
                "}";
    }
}
