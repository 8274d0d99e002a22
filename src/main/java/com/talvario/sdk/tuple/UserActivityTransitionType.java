/*
 * Whether an activity transition enters or exits the activity.
 */
package com.talvario.sdk.tuple;

public enum UserActivityTransitionType {
    ENTER,
    EXIT,
}
