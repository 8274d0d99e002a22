package com.talvario.sdk.types;

/**
 * The sent invites left after the cancel.
 */
public class CancelInviteFriendResponse extends FriendRequestsSentResponse {
}
