/*
 * Records a screen or lock change, or a shutdown, as a trip-data tuple timestamped by the filter
 * engine clock at creation.
 */
package com.talvario.sdk.tuple;

/**
 * Screen and lock state change.
 */
public class UITuple extends Tuple {
    public enum UIEvent {
        SCREEN_ON_LOCKED,
        SCREEN_ON_UNLOCKED,
        SCREEN_OFF_LOCKED,
        SCREEN_OFF_UNLOCKED,
        SHUTDOWN,
    }

    public final UIEvent event;

    public UITuple(UIEvent event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return "UITuple{event=" + event + ", ts=" + ts + '}';
    }
}
