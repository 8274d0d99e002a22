package com.talvario.sdk.types;

import java.util.List;

/**
 * Result of an invite attempt holding the invitees, a success flag and a phone-invite flag; all
 * fields are public and mutable.
 */
public class InviteFriendResponse {
	public boolean success;
    public List<InviteFriendRequest.Invitee> invitees;
    public boolean isPhoneInvite;
	
	public InviteFriendResponse(List<InviteFriendRequest.Invitee> invitees, boolean success, boolean isPhoneInvite) {
		this.success = success;
        this.invitees = invitees;
        this.isPhoneInvite = isPhoneInvite;
	}
}
