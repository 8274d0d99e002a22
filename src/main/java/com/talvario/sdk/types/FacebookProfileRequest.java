/*
 * Builds a profile request whose setters return this for chaining, except setFacebookToken, which
 * sets the same token field without returning anything.
 */
package com.talvario.sdk.types;

public class FacebookProfileRequest {
    public String    facebookToken;
    /**
     * A boxed Boolean, so it stays null until setAutofriendingEnabled is called.
     */
    public Boolean   sharingWithFbAutoFriends;

    public FacebookProfileRequest setToken(String token) {
        this.facebookToken = token;
        return this;
    }

    public FacebookProfileRequest setAutofriendingEnabled(boolean share) {
        this.sharingWithFbAutoFriends = Boolean.valueOf(share);
        return this;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    @Override
    public String toString() {
        return "FacebookProfile{" +
                "sharing_with_fb_auto_friends='" + sharingWithFbAutoFriends + '\'' +
                "facebook_token='" + facebookToken + '\'' +
                '}';
    }

}
