/*
 * Wraps a Play services DetectedActivity as a local activity type plus its confidence. create does
 * the conversion, and getActivityType maps each known Play services constant to the local constant
 * of the same name and sends anything else to UNMATCHED.
 */
package com.talvario.sdk.tuple;

import com.talvario.sdk.CLog;
import com.google.android.gms.location.DetectedActivity;

import java.util.HashSet;
import java.util.Set;

public class DetectedUserActivity {
	private static final String TAG = "DetectedUserActivity";

	public final DetectedActivityType type;
	public final int confidence;

	// there are some activity types coming from Google play services with no definitions
	// log it the first time we encounter it and ignore it from there on
	public static Set<Integer> sUnmatchedActivityTypes = new HashSet<Integer>();

	public DetectedUserActivity(DetectedActivityType type, int confidence) {
		this.type = type;
		this.confidence = confidence;
	}

	public static DetectedUserActivity create(DetectedActivity activity) {
		// Confidence is copied as getConfidence returns it, with no range check.
		int confidence = activity.getConfidence();
		DetectedActivityType t = getActivityType(activity.getType());
		return new DetectedUserActivity(t, confidence);
	}

	static DetectedActivityType getActivityType(int gmsAcType) {
		switch (gmsAcType) {
		case DetectedActivity.IN_VEHICLE:
			return DetectedActivityType.IN_VEHICLE;
		case DetectedActivity.ON_BICYCLE:
			return DetectedActivityType.ON_BICYCLE;
		case DetectedActivity.ON_FOOT:
			return DetectedActivityType.ON_FOOT;
		case DetectedActivity.STILL:
			return DetectedActivityType.STILL;
		case DetectedActivity.TILTING:
			return DetectedActivityType.TILTING;
		case DetectedActivity.WALKING:
			return DetectedActivityType.WALKING;
		case DetectedActivity.RUNNING:
			return DetectedActivityType.RUNNING;
		case DetectedActivity.UNKNOWN:
			return DetectedActivityType.UNKNOWN;
		default:
			// The first sighting of an unknown code is logged as an error and remembered in the
			// shared static set, and later sightings of the same code log only at verbose level.
			// The set grows by one entry per distinct unknown code and is never cleared in this
			// class.
			if (sUnmatchedActivityTypes.contains(gmsAcType)) {
				CLog.v(TAG, "getActivityType: unknown activity type " + gmsAcType);
			} else {
				CLog.e(TAG, "getActivityType: unknown activity type " + gmsAcType);
				sUnmatchedActivityTypes.add(gmsAcType);
			}
			return DetectedActivityType.UNMATCHED;
		}
	}
}
