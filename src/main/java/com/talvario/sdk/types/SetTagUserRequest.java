package com.talvario.sdk.types;

/**
 * Body of update_profile that switches tag-based recording on or off.
 */
public class SetTagUserRequest {
    public final boolean tagUser;

    public SetTagUserRequest(boolean tagUser) {
        this.tagUser = tagUser;
    }
}
