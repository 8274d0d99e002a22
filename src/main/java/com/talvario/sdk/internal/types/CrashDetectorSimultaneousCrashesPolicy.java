package com.talvario.sdk.internal.types;

/**
 * How phone impacts are treated for a tag user. Constant names are the config values.
 */
public enum CrashDetectorSimultaneousCrashesPolicy {
    allow_phone_impacts,
    suppress_phone_impacts,
    tag_impacts_preempt_phone_impacts
}
