/*
 * Adds nothing to FriendRequestsResponse, so it carries the same received-requests list.
 */
package com.talvario.sdk.types;

public class FriendInviteAcceptResponse extends FriendRequestsResponse {
}
