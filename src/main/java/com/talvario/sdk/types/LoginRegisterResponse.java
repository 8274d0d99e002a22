/*
 * Immutable base for login and registration results, carrying a user id, a session id, a new-user
 * flag and a profile. The profile's type T is any CoreProfile subtype, chosen by each subclass.
 */
package com.talvario.sdk.types;

import com.talvario.sdk.util.StringUtils;
import com.google.gson.annotations.SerializedName;

/**
 * Base class for login and registration responses
 */
public abstract class LoginRegisterResponse<T extends CoreProfile> extends AppServerResponse {
    /**
     * Tells Gson to map the JSON key user_id to this field.
     */
    @SerializedName("user_id")
    public final String userID;
    public final String sessionId;
    public final boolean isNewUser;
    public final T profile;

    public LoginRegisterResponse(String userID, String sessionId, boolean isNewUser, T profile) {
        this.userID = userID;
        this.sessionId = sessionId;
        this.isNewUser = isNewUser;
        this.profile = profile;
    }

    @Override
    public String toString() {
        // Both ids pass through StringUtils.getShortenedString instead of being concatenated
        // directly; the profile is printed through its own toString.
        return "LoginRegisterResponse [ userID=" + StringUtils.getShortenedString(userID) +
                " sessionId=" + StringUtils.getShortenedString(sessionId) + ", isNewUser=" + isNewUser + ", profile=" + profile + "]";
    }

}
