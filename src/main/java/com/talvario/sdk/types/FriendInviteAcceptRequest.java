/*
 * Builds an invites list holding one FriendInvitation, made from either a numeric invite id or an
 * invite secret. Each constructor creates a fresh list, so a new request carries exactly one
 * invitation.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

public class FriendInviteAcceptRequest {
    List<FriendInvitation> invites;

    public FriendInviteAcceptRequest(int inviteId) {
        invites = new ArrayList<FriendInvitation>();
        invites.add(new FriendInvitation(inviteId));
    }

    public FriendInviteAcceptRequest(String inviteSecret) {
        invites = new ArrayList<FriendInvitation>();
        invites.add(new FriendInvitation(inviteSecret));
    }

    @Override
    public String toString() {
        return "AcceptFriendInviteRequest [invites=" + invites + "]";
    }
}
