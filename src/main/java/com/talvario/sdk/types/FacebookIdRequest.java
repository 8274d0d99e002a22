/*
 * Wraps a Facebook id in a final field; toString prints it under the label facebook_token.
 */
package com.talvario.sdk.types;

public class FacebookIdRequest {
    public final String facebookId;

    public FacebookIdRequest(String facebookId) {
        this.facebookId = facebookId;
    }

    @Override
    public String toString() {
        return "FacebookToken{" +
                "facebook_token='" + facebookId + '\'' +
                '}';
    }

}
