/*
 * Converts a Play services ActivityRecognitionResult into a trip-data tuple. create is the only
 * way to build one. It wraps each probable activity and the most probable one through
 * DetectedUserActivity.create, reads the in-vehicle and still confidences, and keeps the result's
 * time since boot. isDuplicate uses that kept time and the activity list to spot a result
 * delivered twice.
 */
package com.talvario.sdk.tuple;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One activity recognition result: every probable activity, the most probable one and the
 * vehicle and still confidences.
 */
public class UserActivity extends Tuple {
    public final List<DetectedUserActivity> activities;
    public final DetectedActivityType maxType;
    public final int maxConfidence;
    public final int inVehicleConfidence;
    public final int isStillConfidence;
    // time of the result since boot; not serialized
    private final transient long elapsedRealtimeMillis;

    /**
     * max is flattened into maxType and maxConfidence; the list is stored as given, not copied.
     */
    private UserActivity(List<DetectedUserActivity> activities, DetectedUserActivity max,
                         int inVehicleConfidence, int isStillConfidence, long elapsedRealtimeMillis) {
        this.activities = activities;
        this.maxType = max.type;
        this.maxConfidence = max.confidence;
        this.inVehicleConfidence = inVehicleConfidence;
        this.isStillConfidence = isStillConfidence;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static UserActivity create(ActivityRecognitionResult result) {
        List<DetectedUserActivity> list = new ArrayList<>();
        // The list keeps the order getProbableActivities returns it in, and isDuplicate relies on
        // that order.
        for (DetectedActivity a : result.getProbableActivities()) {
            list.add(DetectedUserActivity.create(a));
        }
        return new UserActivity(list,
                DetectedUserActivity.create(result.getMostProbableActivity()),
                result.getActivityConfidence(DetectedActivity.IN_VEHICLE),
                result.getActivityConfidence(DetectedActivity.STILL),
                result.getElapsedRealtimeMillis());
    }

    /**
     * True for the same result delivered again: same result time and the same activities.
     */
    public boolean isDuplicate(UserActivity other) {
        // Returns false early on null, a different result time or a different list length, so two
        // results 5 ms apart are never duplicates, even with identical activities.
        if (other == null || other.elapsedRealtimeMillis != elapsedRealtimeMillis
                || other.activities.size() != activities.size()) {
            return false;
        }
        // Compares position by position, so the same activities in a different order count as
        // different.
        for (int i = 0; i < activities.size(); i++) {
            DetectedUserActivity a = activities.get(i);
            DetectedUserActivity b = other.activities.get(i);
            if (a.type != b.type || a.confidence != b.confidence) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("UserActivity{max=" + maxType + ":" + maxConfidence
                + ", inVehicle=" + inVehicleConfidence + ", still=" + isStillConfidence + ", ts=" + ts + ", [");
        // Each activity is appended as type:confidence followed by a space, so the list ends with
        // a space before "]".
        for (DetectedUserActivity a : activities) {
            sb.append(a.type).append(':').append(a.confidence).append(' ');
        }
        return sb.append("]}").toString();
    }
}
