package com.talvario.sdk.types;

/**
 * Kind of a social message; no kinds are defined yet.
 */
public enum SocialMessageType {
}
