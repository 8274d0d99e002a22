package com.talvario.sdk.types;

/**
 * The handle of the reward to claim.
 */
public class ClaimRewardRequest {
    public final String handle;

    public ClaimRewardRequest(String handle) {
        this.handle = handle;
    }

    @Override
    public String toString() {
        return "ClaimRewardRequest{handle=" + handle + '}';
    }
}
