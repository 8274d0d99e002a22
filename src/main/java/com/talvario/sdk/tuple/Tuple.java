package com.talvario.sdk.tuple;

import com.talvario.sdk.Clock;

/**
 * Base of the records written into trip data. ts is epoch milliseconds, taken from the filter
 * engine clock unless given.
 */
public class Tuple {
    public final long ts;

    public Tuple() {
        this(Clock.getFilterEngineClock());
    }

    public Tuple(long ts) {
        this.ts = ts;
    }
}
