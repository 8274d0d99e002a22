/*
 * Server response holding received friend requests. The constructor starts the list empty rather
 * than null, so callers can iterate it before anything is added.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

public class FriendRequestsResponse extends AppServerResponse {
    public List<FriendRequest> requestsReceived;

    public FriendRequestsResponse() {
        requestsReceived = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "FriendRequestsResponse [requestsReceived=" +
                requestsReceived + "]";
    }
}
