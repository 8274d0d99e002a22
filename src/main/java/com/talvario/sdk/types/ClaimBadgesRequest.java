package com.talvario.sdk.types;

import java.util.List;

/**
 * The handles of the badges to claim.
 */
public class ClaimBadgesRequest {
    public final List<String> handles;

    public ClaimBadgesRequest(List<String> handles) {
        this.handles = handles;
    }

    @Override
    public String toString() {
        return "ClaimBadgesRequest{handles=" + handles + '}';
    }
}
