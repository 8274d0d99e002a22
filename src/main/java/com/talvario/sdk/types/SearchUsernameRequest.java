/*
 * Request body holding the username to search for.
 */
package com.talvario.sdk.types;

public class SearchUsernameRequest {
    public final String username;

    public SearchUsernameRequest(String username) {
        this.username = username;
    }
}
