/*
 * Built through its no-argument constructor, which passes null, null, false and null to
 * LoginRegisterResponse.
 */
package com.talvario.sdk.types;

/**
 * Answer to register.
 */
public class RegisterResponse<T extends CoreProfile> extends LoginRegisterResponse<T> {

    public RegisterResponse() {
        super(null, null, false, null);
    }
}
