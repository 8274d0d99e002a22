/*
 * Typed answer to login_step2, carrying the profile type T.
 */
package com.talvario.sdk.types;

/**
 * Answer to login_step2.
 */
public class AuthPinResponse<T extends CoreProfile> extends LoginRegisterResponse<T> {

    public AuthPinResponse() {
        super(null, null, false, null);
    }
}
