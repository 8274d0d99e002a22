package com.talvario.sdk.internal.types;

/**
 * Constant names are the values, so renaming one changes any name-based serialized form.
 */
public enum PhoneOnlySuppressReason {
    PHANTOM, // reason is a "phantom" trip
    NET      // reason is network
}
