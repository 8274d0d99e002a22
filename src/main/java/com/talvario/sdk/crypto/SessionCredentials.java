/*
 * Exposes a session id and a user secret as two string getters.
 */
package com.talvario.sdk.crypto;

public interface SessionCredentials {
    String getSessionId();

    String getUserSecret();
}
