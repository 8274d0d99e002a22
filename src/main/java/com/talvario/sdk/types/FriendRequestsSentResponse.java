/*
 * Server response holding sent friend requests. The list is created empty in the constructor, so
 * it stays non-null until reassigned.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

public class FriendRequestsSentResponse extends AppServerResponse {
    public List<FriendRequestSent> requestsSent;

    public FriendRequestsSentResponse() {
        requestsSent = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "FriendRequestsSentResponse [requestsSent=" + requestsSent + "]";
    }
}
