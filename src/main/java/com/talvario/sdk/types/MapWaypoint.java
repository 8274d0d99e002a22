/*
 * One point on a drive map with position, time and speeds, plus two line types worked out in the
 * constructor. When line types are supplied, lineTypes[0] picks the primary type and lineTypes[1]
 * the secondary. Otherwise the primary comes from isFirstEventAvailable or from isSpeedingScaled
 * on max speed and limit, and the secondary from distractedCount.
 */
package com.talvario.sdk.types;

import java.util.Date;

public class MapWaypoint {

    /**
     * An instance field, so every waypoint holds its own copy of this string.
     */
    public final String TAG = "MapWaypoint";

    public final double lat;

    public final double lon;

    public final Date ts;

    public final double avgSpeedKmh;

    public final double maxSpeedKmh;

    public final double speedLimitKmh;

    public final MapPrimaryLineType primaryLineType;

    public final MapSecondaryLineType secondaryLineType;

    public MapWaypoint(double lat, double lon, Date ts, double avgSpeedKmh, double maxSpeedKmh,
        double speedLimitKmh, int distractedCount, int[] lineTypes, boolean isFirstEventAvailable) {
        super();

        this.lat = lat;
        this.lon = lon;
        this.ts = ts;
        this.avgSpeedKmh = avgSpeedKmh;
        this.maxSpeedKmh = maxSpeedKmh;
        this.speedLimitKmh = speedLimitKmh;

        // A non-empty array needs at least two entries, since index 1 is read below regardless of
        // length.
        if(lineTypes != null && lineTypes.length != 0) {
            switch(lineTypes[0]) {
                // A value of -1 gives ESTIMATED and 1 to 3 give the LOW, MEDIUM and HIGH speeding
                // types; any other value gives DEFAULT.
                case -1:
                    this.primaryLineType = MapPrimaryLineType.ESTIMATED;
                    break;
                case 1:
                    this.primaryLineType = MapPrimaryLineType.SPEEDING_LOW;
                    break;
                case 2:
                    this.primaryLineType = MapPrimaryLineType.SPEEDING_MEDIUM;
                    break;
                case 3:
                    this.primaryLineType = MapPrimaryLineType.SPEEDING_HIGH;
                    break;
                default:
                    this.primaryLineType = MapPrimaryLineType.DEFAULT;
            }

            switch(lineTypes[1]) {
                // Only 1 gives DISTRACTED; every other value, including 0, gives DEFAULT.
                case 1:
                    this.secondaryLineType = MapSecondaryLineType.DISTRACTED;
                    break;
                default:
                    this.secondaryLineType = MapSecondaryLineType.DEFAULT;
            }
        }
        else {
            // Without line types, isFirstEventAvailable takes precedence and marks the point
            // estimated even when it was speeding.
            if (isFirstEventAvailable) {
                this.primaryLineType = MapPrimaryLineType.ESTIMATED;
            } else {
                // This fallback can give only SPEEDING_LOW, never MEDIUM or HIGH. For example, max
                // 80 at limit 60 is 20 over, which meets the 10 needed, so the point is
                // SPEEDING_LOW.
                this.primaryLineType = isSpeedingScaled(maxSpeedKmh, speedLimitKmh) ? MapPrimaryLineType.SPEEDING_LOW : MapPrimaryLineType.DEFAULT;
            }

            // Any positive count gives DISTRACTED; zero or a negative count gives DEFAULT.
            this.secondaryLineType = distractedCount > 0 ? MapSecondaryLineType.DISTRACTED : MapSecondaryLineType.DEFAULT;
        }
    }

    @Override
    public String toString() {
        return "MapWaypoint{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", ts=" + ts +
                ", avgSpeedKmh=" + avgSpeedKmh +
                ", maxSpeedKmh=" + maxSpeedKmh +
                ", speedLimitKmh=" + speedLimitKmh +
                ", primaryLineType=" + primaryLineType +
                ", secondaryLineType=" + secondaryLineType +
                '}';
    }

    /**
     * Checks to see if maxSpeed is speeding. For speed limits of 70 and above it counts
     * as speeding from 15% over the limit, for limits from 30 up from 10 over the limit;
     * below 30 it never counts as speeding.
     */
    protected boolean isSpeedingScaled (double maxSpeed, double speedLimit) {
        boolean isSpeeding = false;

        // A zero or negative limit skips both checks, so it never counts as speeding.
        if (speedLimit > 0.0d) {
            double speedDifference = maxSpeed - speedLimit;

            //70 and above: 15% over the limit
            if(speedLimit >= 70.0d) {
                // Example: limit 100 needs a max of at least 115, and limit 70 needs at least
                // 80.5.
                if(maxSpeed >= (speedLimit * 1.15d)) {
                    isSpeeding = true;
                }
            }
            //30 and above: at least 10 over the limit
            else if(speedLimit >= 30.0d) {
                // Example: limit 50 needs a max of at least 60. Limits from 0 up to 30 fall
                // through both branches and stay false.
                if(speedDifference >= 10.0d) {
                    isSpeeding = true;
                }
            }
        }

        return isSpeeding;
    }
}
