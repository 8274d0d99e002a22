package com.talvario.sdk.types;

/**
 * Wire values are "male" and "female".
 */
public enum Gender {
    male,
    female
}
