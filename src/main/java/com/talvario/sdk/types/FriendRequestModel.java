/*
 * Abstract read-only view of a friend request: email, name, invite id and date.
 */
package com.talvario.sdk.types;

import java.util.Date;

public abstract class FriendRequestModel {
    public abstract String getEmail();

    public abstract String getName();

    public abstract int getInviteId();

    public abstract Date getDate();
}
