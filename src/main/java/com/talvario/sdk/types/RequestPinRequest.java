package com.talvario.sdk.types;

/**
 * Body of login_step1: the address the PIN is sent to.
 */
public class RequestPinRequest {
    public final String email;

    public RequestPinRequest(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        return "RequestPinRequest [email=" + email + "]";
    }
}
