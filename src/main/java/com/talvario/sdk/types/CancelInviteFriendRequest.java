/*
 * Request body that cancels exactly one sent invite, wrapped in a list.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Cancels one sent invite, by id.
 */
public class CancelInviteFriendRequest {
    /**
     * Always built with one entry by the constructor; the list shape matches what the endpoint
     * expects.
     */
    List<FriendInvitation> invites;

    public CancelInviteFriendRequest(int inviteId) {
        invites = new ArrayList<FriendInvitation>();
        invites.add(new FriendInvitation(inviteId));
    }

    @Override
    public String toString() {
        return "CancelInviteFriendRequest [invites=" + invites + "]";
    }
}
