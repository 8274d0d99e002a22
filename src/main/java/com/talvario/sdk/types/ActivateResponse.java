package com.talvario.sdk.types;

/**
 * Answer to activate: a login like login_step2.
 */
public class ActivateResponse extends LoginRegisterResponse<CoreProfile> {

    public ActivateResponse() {
        super(null, null, false, null);
    }
}
