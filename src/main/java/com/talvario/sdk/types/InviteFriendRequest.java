/*
 * Request body listing invitees, each identified by name and email, by name and mobile, or by
 * username alone. The Invitee constructor is private, so the three static factories are how
 * callers build one. The single-invitee constructor wraps it in a new list; the list constructor
 * keeps the caller's list.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendRequest {
	public List<Invitee> to;
	
	public InviteFriendRequest(ArrayList<Invitee> inviteeList) {
		this.to = inviteeList;
	}
	
	public InviteFriendRequest(Invitee invitee){
        to = new ArrayList<>();
        to.add(invitee);
    }

	public static Invitee getInviteeByEmail(String name, String email) {
		return new Invitee(name, email, null, null);
	}
	
	public static Invitee getInviteeByPhone(String name, String mobile) {
		return new Invitee(name, null, mobile, null);
	}

	public static Invitee getInviteeByUsername(String username) {
		return new Invitee(null, null, null, username);
	}

    /**
     * Reads only the first invitee and throws on an empty list. It returns null when that invitee
     * was built by phone or username.
     */
    public String getEmail() { return to.get(0).email;}
    public String getMobile() { return to.get(0).mobile;}

	public static class Invitee {
		public final String email;
		public final String mobile;
		public final String name;
        public final String username;

		private Invitee(String name, String email, String mobile, String username) {
			this.email = email;
			this.mobile = mobile;
			this.name = name;
            this.username = username;
		}
	}
}
