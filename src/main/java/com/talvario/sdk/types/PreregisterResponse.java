package com.talvario.sdk.types;

/**
 * Answer to preregister; the profile may be absent.
 */
public class PreregisterResponse<T extends CoreProfile> extends LoginRegisterResponse<T> {

    public PreregisterResponse() {
        super(null, null, false, null);
    }
}
