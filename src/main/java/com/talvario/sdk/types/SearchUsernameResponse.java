/*
 * Answer to a username search, carrying an available flag.
 */
package com.talvario.sdk.types;

public class SearchUsernameResponse extends AppServerResponse {
    public boolean available;
}
