package com.talvario.sdk.types;

import java.util.List;

/**
 * Reasons that keep trip recording from starting.
 */
public enum NonStartReasons {
    AIRPLANE_MODE,
    INVALID_COUNTRY,
    USER_BEFORE_START_RECORDING_DATE,
    USER_AFTER_EXPIRED_DATE,
    REMOTE_DRIVE_DETECTOR_DISABLED,
    USER_DRIVE_DETECTION_DISABLED,
    FLEET_OFF_DUTY,
    BT_DISABLED,
    STANDBY_ENABLED,
    LOW_BATTERY,
    POWER_SAVE,
    BACKGROUND_RESTRICTED,
    NOAUTH;

    /**
     * True when both lists hold the same reasons in the same order; two nulls are equal.
     */
    public static boolean equalLists(List<NonStartReasons> first, List<NonStartReasons> second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.equals(second);
    }
}
