package com.talvario.sdk.types;

import com.google.gson.JsonObject;

import java.util.Date;

/**
 * One event on a trip map. eventType is derived from rawEventId in the constructor and is final.
 */
public class MapEvent {

    /**
     * The ts at which this event occurred
     */
    public final Date ts;

    /**
     * The latitude at which this event occurred
     */
    public final double lat;

    /**
     * The longitude at which this event occurred
     */
    public final double lon;

    /**
     * The value of the event.
     */
    public final double value;

    /**
     * The speed at which the user was driving when the event occurred.
     */
    public final double speedKmh;

    /**
     * The speed limit at the time of the event
     */
    public final double speedLimitKmh;

    /**
     * An determination of whether or not the event was considered severe.
     */
    public final boolean isSevere;

    private boolean isHarsh;

    private boolean isMinor;

    /**
     * The duration of the event in seconds
     */
    public final float durationSec;

    /**
     * The delta speed is the sudden change in speed during the harsh acceleration/harsh braking
     */
    public final float speedDeltaKmh;

    /**
     * The delta speed duration is the elapsed time between the speed delta measurements (sec)
     */
    public final float durationForSpeedDeltaSec;

    /**
     * The rate of turn during harsh turns
     */
    public final float turnDps;

    /**
     * The event type, derived from the raw event ID
     */
    public final MapEventType eventType;

    /**
     * The raw event ID which helped produce the event type enum automatically
     */
    public final int rawEventId;

    /**
     * Keeps the source JSON beside the parsed fields. toString leaves out the JSON, isHarsh and
     * isMinor.
     */
    public final JsonObject json;

    /**
     * Package-private, so events can only be built inside this package.
     */
    MapEvent(Date ts, double lat, double lon, double value, double speedKmh, double speedLimitKmh, boolean isSevere, boolean isHarsh, boolean isMinor, float durationSec, float speedDeltaKmh, float durationForSpeedDeltaSec, float turnDps, int rawEventId, JsonObject json) {
        super();

        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
        this.value = value;
        this.speedKmh = speedKmh;
        this.speedLimitKmh = speedLimitKmh;
        this.isSevere = isSevere;
        this.isHarsh = isHarsh;
        this.isMinor = isMinor;
        this.durationSec = durationSec;
        this.speedDeltaKmh = speedDeltaKmh;
        this.durationForSpeedDeltaSec = durationForSpeedDeltaSec;
        this.turnDps = turnDps;
        this.rawEventId = rawEventId;
        this.json = json;

        MapEventType type;

        // Ids 1 and 6 both map to PHONE_MOVED. Any id outside 1 to 8, such as 0, 9 or a negative,
        // becomes UNKNOWN instead of failing, and rawEventId still keeps the original number.
        switch (rawEventId) {
            case 1:
                type = MapEventType.PHONE_MOVED;
                break;
            case 2:
                type = MapEventType.HARD_BRAKE;
                break;
            case 3:
                type = MapEventType.HARD_TURN;
                break;
            case 4:
                type = MapEventType.HARD_ACCEL;
                break;
            case 5:
                type = MapEventType.SPEEDING;
                break;
            case 6:
                type = MapEventType.PHONE_MOVED;
                break;
            case 7:
                type = MapEventType.CALLING;
                break;
            case 8:
                type = MapEventType.TAPPING;
                break;
            default:
                type = MapEventType.UNKNOWN;
                break;
        }

        this.eventType = type;
    }

    @Override
    public String toString() {
        return "MapEvent{" +
                "ts=" + ts +
                ", lat=" + lat +
                ", lon=" + lon +
                ", value=" + value +
                ", speedKmh=" + speedKmh +
                ", speedLimitKmh=" + speedLimitKmh +
                ", isSevere=" + isSevere +
                ", durationSec=" + durationSec +
                ", speedDeltaKmh=" + speedDeltaKmh +
                ", durationForSpeedDeltaSec=" + durationForSpeedDeltaSec +
                ", turnDps=" + turnDps +
                ", eventType=" + eventType +
                ", rawEventId=" + rawEventId +
                '}';
    }
}
