/*
 * An outgoing friend request, whose recipient may be given by name, email, mobile or Facebook id,
 * plus invite date, id and a registered flag. With only the default constructor, fields start
 * null, 0 or false until set.
 */
package com.talvario.sdk.types;

import java.util.Date;

public class FriendRequestSent {
    public String toName;
    public String toEmail;
    public String toMobile;
    public String toFacebookId;
    public Date inviteDate;
    public int inviteId;
    public boolean isRegistered;

    @Override
    public String toString() {
        return "FriendRequestSent{" +
                "toName='" + toName + '\'' +
                ", toEmail='" + toEmail + '\'' +
                ", toMobile='" + toMobile + '\'' +
                ", toFacebookId='" + toFacebookId + '\'' +
                ", inviteDate=" + inviteDate +
                ", inviteId=" + inviteId +
                ", isRegistered=" + isRegistered +
                '}';
    }
}
