/*
 * Kinds of a trip's secondary map line: default, or distracted.
 */
package com.talvario.sdk.types;

public enum MapSecondaryLineType {
    DEFAULT,
    DISTRACTED
}
