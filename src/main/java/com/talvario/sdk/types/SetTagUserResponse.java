/*
 * Answer to a tag-user update; the constructor boxes the given flag into tagUser.
 */
package com.talvario.sdk.types;

public class SetTagUserResponse extends AppServerResponse {
    public Boolean tagUser;

    public SetTagUserResponse(boolean tagUser) {
        this.tagUser = tagUser;
    }
}
