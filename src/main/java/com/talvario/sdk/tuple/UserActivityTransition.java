/*
 * Turns a Play services ActivityTransitionEvent into a trip-data tuple holding the activity type,
 * enter or exit, and the event time since boot in milliseconds. create filters and converts the
 * events, and getAgeInSeconds measures how old an event is against Clock. equals and hashCode
 * identify a transition by those three fields, so the same event seen twice compares equal.
 */
package com.talvario.sdk.tuple;

import com.talvario.sdk.Clock;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;

/**
 * An activity transition (enter or exit of an activity). uptime is the event time in
 * milliseconds since boot.
 */
public class UserActivityTransition extends Tuple {
    public final DetectedActivityType activityType;
    public final UserActivityTransitionType transitionType;
    public final long uptime;

    public UserActivityTransition(DetectedActivityType activityType,
                                  UserActivityTransitionType transitionType, long uptime) {
        this.activityType = activityType;
        this.transitionType = transitionType;
        this.uptime = uptime;
    }

    /**
     * Returns null for a transition type other than enter or exit.
     */
    public static UserActivityTransition create(ActivityTransitionEvent event) {
        UserActivityTransitionType type;
        switch (event.getTransitionType()) {
            case ActivityTransition.ACTIVITY_TRANSITION_ENTER:
                type = UserActivityTransitionType.ENTER;
                break;
            case ActivityTransition.ACTIVITY_TRANSITION_EXIT:
                type = UserActivityTransitionType.EXIT;
                break;
            // Any other transition type value yields null, so callers of create must handle null.
            default:
                return null;
        }
        // Nanoseconds since boot become milliseconds by integer division: 5,000,000,000 ns gives
        // 5000.
        return new UserActivityTransition(DetectedUserActivity.getActivityType(event.getActivityType()),
                type, event.getElapsedRealTimeNanos() / 1000000);
    }

    public long getAgeInSeconds() {
        // Subtracts uptime from Clock.elapsedRealtime() and divides by 1000 with truncation, so a
        // difference of 7,999 gives 7.
        return (Clock.elapsedRealtime() - uptime) / 1000;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserActivityTransition that = (UserActivityTransition) o;
        // ts is left out, so two objects for the same event created at different clock times are
        // equal.
        return uptime == that.uptime && activityType == that.activityType
                && transitionType == that.transitionType;
    }

    @Override
    public int hashCode() {
        int result = activityType != null ? activityType.hashCode() : 0;
        result = 31 * result + (transitionType != null ? transitionType.hashCode() : 0);
        // Uses the same three fields as equals and folds the long uptime into an int by XOR of its
        // high and low 32 bits.
        return 31 * result + (int) (uptime ^ (uptime >>> 32));
    }

    @Override
    public String toString() {
        return "UserActivityTransition{" + activityType + " " + transitionType + ", uptime=" + uptime
                + ", ts=" + ts + '}';
    }
}
