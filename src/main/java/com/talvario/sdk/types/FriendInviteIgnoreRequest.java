/*
 * Like the accept request but id-only: the constructor puts one FriendInvitation built from a
 * numeric invite id into a new invites list.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

public class FriendInviteIgnoreRequest {
    List<FriendInvitation> invites;

    public FriendInviteIgnoreRequest(int inviteId) {
        invites = new ArrayList<FriendInvitation>();
        invites.add(new FriendInvitation(inviteId));
    }

    @Override
    public String toString() {
        return "FriendInviteIgnoreRequest [invites=" + invites + "]";
    }
}
