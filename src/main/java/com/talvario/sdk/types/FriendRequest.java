/*
 * An incoming friend request with the sender's email and name, an invite date and an invite id.
 * These are exposed through the FriendRequestModel getters, so callers can read them without the
 * concrete fields.
 */
package com.talvario.sdk.types;

import java.util.Date;

public class FriendRequest extends FriendRequestModel {
    public String fromEmail;
    public String fromName;
    public Date inviteDate;
    public int inviteId;

    public FriendRequest(String fromEmail, String fromName, Date inviteDate, int inviteId) {
        this.fromEmail = fromEmail;
        this.fromName = fromName;
        this.inviteDate = inviteDate;
        this.inviteId = inviteId;
    }

    @Override
    public String getEmail() {
        return fromEmail;
    }

    @Override
    public String getName() {
        return fromName;
    }

    @Override
    public int getInviteId() {
        return inviteId;
    }

    @Override
    public Date getDate() {
        return inviteDate;
    }

    @Override
    public String toString() {
        return "FriendRequest [fromEmail=" + fromEmail + ", fromName="
                + fromName + ", inviteDate=" + inviteDate + ", inviteId="
                + inviteId + "]";
    }
}
