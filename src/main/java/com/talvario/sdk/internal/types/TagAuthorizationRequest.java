package com.talvario.sdk.internal.types;

import android.util.Base64;

/**
 * Asks the server for a session key for a tag; the tag's challenge is sent Base64-encoded.
 */
public class TagAuthorizationRequest {
    public final String tagMacAddress;
    public final String challenge;

    public TagAuthorizationRequest(String tagMacAddress, byte[] challenge) {
        this.tagMacAddress = tagMacAddress;
        this.challenge = challenge != null ? Base64.encodeToString(challenge, Base64.DEFAULT) : null;
    }
}
