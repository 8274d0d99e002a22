/*
 * Carries a standby flag and an optional end time for a recording schedule, and converts it to and
 * from an Android Intent with the schedule-changed action. toIntent always writes the standby
 * extra but writes the end timestamp only when an end time exists. fromIntent reads both back. A
 * null schedule therefore round-trips to one with standby false and no end time.
 */
package com.talvario.sdk.types;

import android.content.Intent;

import java.util.Date;

public class FleetSchedule {
    public final boolean inStandby;
    public final Date endTime;

    public FleetSchedule(boolean inStandby, Date endTime) {
        this.inStandby = inStandby;
        this.endTime = endTime;
    }

    public static FleetSchedule fromIntent(Intent intent) {
        Date endTime = null;
        // Checking for the key first keeps endTime null when no timestamp was sent. Without it,
        // the 0 default would turn a missing value into the epoch.
        if(intent.hasExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_END_TS")) {
            endTime = new Date(intent.getLongExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_END_TS", 0));
        }
        return new FleetSchedule(
                intent.getBooleanExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_IN_STANDBY", false),
                endTime
        );
    }

    public static Intent toIntent(FleetSchedule fleetSchedule) {
        Intent intent = new Intent("com.talvario.action.ACTION_RECORDING_SCHEDULE_CHANGED");
        // A null schedule still yields a broadcast, which reads back as not in standby with no end
        // time.
        if (fleetSchedule == null) {
            intent.putExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_IN_STANDBY", false);
        } else {
            intent.putExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_IN_STANDBY", fleetSchedule.inStandby);
            if (fleetSchedule.endTime != null) {
                // Stored as epoch milliseconds from Date.getTime, matching the new Date(long) in
                // fromIntent.
                intent.putExtra("com.talvario.extra.EXTRA_RECORDING_SCHEDULE_END_TS", fleetSchedule.endTime.getTime());
            }
        }
        return intent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || FleetSchedule.class != o.getClass()) return false;

        FleetSchedule that = (FleetSchedule) o;

        if (inStandby != that.inStandby) return false;
        // Null-safe comparison: two null end times count as equal.
        return endTime != null ? endTime.equals(that.endTime) : that.endTime == null;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, so equal schedules hash alike; a null end
        // time adds 0.
        int result = (inStandby ? 1 : 0);
        result = 31 * result + (endTime != null ? endTime.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "[inStandby=" + inStandby + ", endTime=" + endTime + "]";
    }
}
