/*
 * Request body whose to list holds exactly one invitee flagged for Facebook; the constructor adds
 * it.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

public class FriendFacebookTextRequest {
    final List<Invitee> to = new ArrayList<Invitee>();

    public FriendFacebookTextRequest() {
        to.add(new Invitee());
    }

    static class Invitee {
        final boolean facebook = true;
    }
}
