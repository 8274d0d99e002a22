package com.talvario.sdk.types;

/**
 * What detects drives: the phone, a tag, or the app (external), with or without a tag.
 */
public enum DriveDetectorType {
    PHONE_ONLY,
    TAG,
    EXTERNAL_ONLY,
    EXTERNAL_WITH_TAG
}
