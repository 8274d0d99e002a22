/*
 * Records a phone call state change as a trip-data tuple; the constructor relies on Tuple's
 * default one, so ts is the filter engine clock time at creation.
 */
package com.talvario.sdk.tuple;

/**
 * Phone call state change.
 */
public class TelephoneTuple extends Tuple {
    public enum TelephoneEvent {
        CALL_STATE_IDLE,
        CALL_STATE_OFFHOOK,
        CALL_STATE_RINGING,
        CALL_STATE_UNAVAILABLE,
    }

    public final TelephoneEvent event;

    public TelephoneTuple(TelephoneEvent event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return "TelephoneTuple{event=" + event + ", ts=" + ts + '}';
    }
}
