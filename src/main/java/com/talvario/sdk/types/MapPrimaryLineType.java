/*
 * Kinds of a trip's primary map line: default, estimated, or one of three speeding levels.
 */
package com.talvario.sdk.types;

public enum MapPrimaryLineType {
    DEFAULT,
    ESTIMATED,
    SPEEDING_LOW,
    SPEEDING_MEDIUM,
    SPEEDING_HIGH
}
