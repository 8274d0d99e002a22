/*
 * Request body for activation, carrying only the activation code, which toString also prints.
 */
package com.talvario.sdk.types;

public class ActivateRequest {
    public final String activationCode;

    public ActivateRequest(String activationCode) {
        this.activationCode = activationCode;
    }

    @Override
    public String toString() {
        return "ActivateRequest{activationCode=" + activationCode + '}';
    }
}
