/*
 * Identifies one invitation either by numeric id or by secret string. Each constructor sets one
 * and leaves the other null, and toString shows both.
 */
package com.talvario.sdk.types;

public class FriendInvitation {
    Integer inviteId = null;
    String inviteSecret = null;

    public FriendInvitation(int inviteId) {
        this.inviteId = inviteId;
    }

    public FriendInvitation(String inviteSecret) {
        this.inviteSecret = inviteSecret;
    }

    @Override
    public String toString() {
        return "FriendInvitation [inviteId=" + inviteId + ", inviteSecret=" + inviteSecret + "]";
    }
}
