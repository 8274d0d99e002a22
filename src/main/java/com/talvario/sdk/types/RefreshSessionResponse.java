/*
 * Answer to a session refresh, adding a sessionId to AppServerResponse.
 */
package com.talvario.sdk.types;

public class RefreshSessionResponse extends AppServerResponse {
    public String sessionId;
}
