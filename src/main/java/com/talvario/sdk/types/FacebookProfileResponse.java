package com.talvario.sdk.types;

/**
 * Answer to a Facebook profile update. Null means the server did not say.
 */
public class FacebookProfileResponse extends AppServerResponse {
    public Boolean hasFacebook;
    public Boolean sharingWithFbAutoFriends;

    @Override
    public String toString() {
        return "FacebookProfileResponse{hasFacebook=" + hasFacebook +
                ", sharingWithFbAutoFriends=" + sharingWithFbAutoFriends + "} " + super.toString();
    }
}
