/*
 * Local activity kinds; UNMATCHED stands for source codes that no mapping recognizes.
 */
package com.talvario.sdk.tuple;

public enum DetectedActivityType {
	UNKNOWN,
	IN_VEHICLE,
	ON_BICYCLE,
	ON_FOOT,
	STILL,
	TILTING,
	RUNNING,
	WALKING,
	UNMATCHED,
}
