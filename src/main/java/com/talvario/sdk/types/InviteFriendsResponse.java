package com.talvario.sdk.types;

import java.util.List;

/**
 * Extends the sent-requests response with mobile and Facebook texts, both null unless set.
 */
public class InviteFriendsResponse extends FriendRequestsSentResponse {
    public List<FriendMobileText> mobileTexts;
    public List<FriendFacebookText> facebookTexts;
}
