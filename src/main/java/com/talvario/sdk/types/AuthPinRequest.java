package com.talvario.sdk.types;

import com.talvario.sdk.util.StringUtils;

/**
 * Body of login_step2: the PIN (auth code) and, optionally, the account it belongs to.
 */
public class AuthPinRequest {
    public final String authCode;
    public String accountId;

    public AuthPinRequest(String authCode) {
        this.authCode = authCode;
    }

    public AuthPinRequest withAccountId(String accountId) {
        this.accountId = accountId;
        return this;
    }

    @Override
    public String toString() {
        return "AuthPinRequest{authCode=" + StringUtils.getShortenedString(authCode, 2) +
                ", accountId=" + accountId + '}';
    }
}
