/*
 * Request body carrying the activation code for a preactivate call.
 */
package com.talvario.sdk.types;

public class PreactivateRequest {
    public final String activationCode;

    public PreactivateRequest(String activationCode) {
        this.activationCode = activationCode;
    }
}
