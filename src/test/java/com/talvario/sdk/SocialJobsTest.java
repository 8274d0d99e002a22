/*
 * Exercises the friend, contact, leaderboard, score, reward and support managers of the model as
 * an app would use them, signing in through login and reading each response through cb. The friend
 * tests switch between accounts 1001 and 1002, so invites sent by one are seen, accepted and
 * ignored by the other. One test writes to the friends database directly to show that a later pull
 * rewrites the stored row. A nested ContentProvider registered under the contacts authority
 * answers contact queries from a fixed table. The last test checks that managers refuse calls
 * before sign-in or after onStop.
 */
package com.talvario.sdk;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jerrym.AndroidHost;
import com.talvario.sdk.types.*;
import com.talvario.sdk.util.Sp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Friends, contacts, leaderboards, scores and support, as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest extends JobsTestBase {

    @Test
    public void friendsInviteAcceptIgnoreRemove() {
        FriendManager f = mModel.getFriendManager();
        login("1001", "246810");
        // The pull also stores the friends, which is why loadFriends on the next line can return a
        // name, and why getAppFriend(103) is found until logout.
        assertEquals(103, cb((Cb<Friends> c) -> f.pullFriends(Delay.NONE, c)).friends.get(0).friendId);
        assertEquals("Fran Fleet", cb((Cb<AppFriends> c) -> f.loadFriends(c)).friends.get(0).name);
        // Two invites to one person, by email and by username, each stay as separate sent
        // requests.
        cb((Cb<InviteFriendsResponse> c) -> f.pushInvite(new InviteFriendRequest(InviteFriendRequest.getInviteeByEmail("Eli", "expired@example.com")), c));
        cb((Cb<InviteFriendsResponse> c) -> f.pushInvite(new InviteFriendRequest(InviteFriendRequest.getInviteeByUsername("eli_expired")), c));
        // Each invite response carries every sent request, so the third invite makes three and
        // Fran's is at index 2.
        InviteFriendsResponse toFran = cb(c -> f.pushInvite(new InviteFriendRequest(InviteFriendRequest.getInviteeByUsername("fran_fleet")), c));
        assertEquals(3, toFran.requestsSent.size());
        int franInvite = toFran.requestsSent.get(2).inviteId;
        // Cancelling returns the remaining list, leaving the two invites to the same person.
        assertEquals(2, cb((Cb<CancelInviteFriendResponse> c) -> f.pushCancelInviteFriend(new CancelInviteFriendRequest(franInvite), c)).requestsSent.size());
        assertEquals(2, cb((Cb<FriendRequestsSentResponse> c) -> f.loadFriendRequestsSent(c)).requestsSent.size());
        // The email invite keeps its address, so the first sent request still shows it after the
        // pull.
        assertEquals("expired@example.com", cb((Cb<FriendRequestsSentResponse> c) -> f.pullFriendRequestsSent(Delay.NONE, c)).requestsSent.get(0).toEmail);

        // Logging out drops the stored friends, so 103 is no longer found.
        logout();
        assertNull(f.getAppFriend(103));
        // Account 1002 received both the earlier invites, so there are two to answer.
        login("1002", "135790");
        List<FriendRequest> received = cb((Cb<FriendRequestsResponse> c) -> f.pullFriendRequests(Delay.NONE, c)).requestsReceived;
        assertEquals("Dana Demo", received.get(0).getName());
        assertEquals(2, cb((Cb<FriendRequestsResponse> c) -> f.loadFriendRequests(c)).requestsReceived.size());
        // Accepting and then ignoring each remove one received request from the returned list,
        // going from two to one to zero; the load after it shows the stored copy followed.
        assertEquals(1, cb((Cb<FriendInviteAcceptResponse> c) -> f.pushAcceptFriendInvite(received.get(0).inviteId, c)).requestsReceived.size());
        assertEquals(0, cb((Cb<FriendInviteIgnoreResponse> c) -> f.pushIgnoreFriendInvite(received.get(1).inviteId, c)).requestsReceived.size());
        assertEquals(0, cb((Cb<FriendRequestsResponse> c) -> f.loadFriendRequests(c)).requestsReceived.size());
        // An unknown invite id comes back as a failed response with HTTP 400 rather than as an
        // exception.
        FriendInviteAcceptResponse unknown = cb(c -> f.pushAcceptFriendInvite("no-such-invite", c));
        assertFalse(unknown.isSuccess);
        assertEquals(400, unknown.httpCode);

        // After the accept, friend 101 is listed and stored; removing it empties both the returned
        // list and the stored entry.
        assertEquals(101, cb((Cb<Friends> c) -> f.pullFriends(Delay.NONE, c)).friends.get(0).friendId);
        assertNotNull(f.getAppFriend(101));
        assertTrue(cb((Cb<RemoveFriendResponse> c) -> f.pushRemoveFriend(101, c)).friends.isEmpty());
        assertNull(f.getAppFriend(101));
        // A taken username is reported unavailable and an unused one available.
        assertFalse(cb((Cb<SearchUsernameResponse> c) -> f.validateUsername("dana_demo", c)).available);
        assertTrue(cb((Cb<SearchUsernameResponse> c) -> f.validateUsername("dana_new", c)).available);
        InviteFriendsResponse fb = cb(c -> f.pullFriendFacebookText(c));
        // The first Facebook text itself is posted on the bus, not only returned.
        assertTrue(mBus.has(fb.facebookTexts.get(0)));
    }

    @Test
    public void friendWhoLostABadgeIsStoredWithout() {
        FriendManager f = mModel.getFriendManager();
        login("1001", "246810");
        cb((Cb<Friends> c) -> f.pullFriends(Delay.NONE, c));
        // as an earlier sync stored friend 103 while it still showed a badge
        ContentValues earlier = new ContentValues();
        earlier.put("badge_handle_0", "first_trip");
        FriendManagerDb.getDatabase(mApp).update("app_friends", earlier, "id = ?", new String[]{"103"});
        // The direct write is read back as a badge list, so the assertion after the next pull
        // proves that the pull cleared it.
        assertNotNull(f.getAppFriend(103).badges);
        cb((Cb<Friends> c) -> f.pullFriends(Delay.NONE, c));
        assertNull(f.getAppFriend(103).badges);
    }

    /** The phone's address book, as the contacts provider answers a Data query. */
    public static class Contacts extends ContentProvider {
        /**
         * Each row is contact id, display name and data1. Ann has one email and one phone, Bob the
         * same number twice, and Cy only an example.org address.
         */
        static final String[][] ROWS = {{"1", "Ann", "ann@example.com"}, {"1", "Ann", "+1 617 555 0100"},
                {"2", "Bob", "617-555-0199"}, {"2", "Bob", "617-555-0199"}, {"3", "Cy", "cy@example.org"}};

        /**
         * Every row is returned for any query. The uri, selection, arguments and order are
         * ignored; lookup becomes "key" plus the id, data2 is always "1" and any other column is
         * null.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns follow the projection, so a null projection would throw here.
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] r : ROWS) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String col = projection[i];
                    row[i] = col.equals("contact_id") ? r[0] : col.equals("display_name") ? r[1]
                            : col.equals("data1") ? r[2] : col.equals("lookup") ? "key" + r[0] : col.equals("data2") ? "1" : null;
                }
                c.addRow(row);
            }
            return c;
        }

        /**
         * The tests only query, so the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void loadContacts() {
        // Registering under the com.android.contacts authority is what lets the manager's queries
        // reach this provider.
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        // The five rows group by contact id into three people, but only Ann and Bob come back: Cy,
        // whose one entry is an example.org address, is left out.
        SimpleContacts all = cb(c -> mModel.getFriendManager().loadContacts(true, true, "example.org", c));
        assertEquals(2, all.contacts.size());
        assertEquals(List.of("ann@example.com"), all.contacts.get(0).emails);
        assertEquals(1, all.contacts.get(0).phones.size());
        assertEquals("Bob", all.contacts.get(1).name);
        // The result is also posted on the bus, which settle waits for.
        assertTrue(AndroidHost.settle(mApp, () -> mBus.has(all)));
    }

    @Test
    public void loadContactsKeepsARepeatedNumberOnce() {
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        SimpleContacts phones = cb(c -> mModel.getFriendManager().loadContacts(false, true, null, c));
        // Bob's two identical numbers collapse to one phone.
        assertEquals(1, phones.contacts.get(1).phones.size());
    }

    @Test
    public void leaderboardAndRankings() {
        LeaderboardManager lb = mModel.getLeaderboardManager();
        login("1001", "246810");
        // Before any pull nothing is cached, so the load yields null.
        assertNull(cb((Cb<CategoryRankings> c) -> lb.loadCategoryRankings(c)));
        Leaderboard board = cb(c -> lb.pullLeaderboard(Delay.NONE, c));
        assertEquals("Everyone", board.categories.get(0).title);
        // The cast picks the int overload of assertEquals for the rank.
        assertEquals(2, (int) board.categories.get(0).userRank.rank);
        Leaderboard cached = cb((Cb<Leaderboard> c) -> lb.loadLeaderboard(c));
        // The load returns the board the pull cached, down to each category's user rank.
        assertEquals(board.categories.get(1).userRank, cached.categories.get(1).userRank);

        CategoryRankings ranks = cb(c -> lb.pullCategoryRankings(Delay.NONE, c));
        assertEquals("Friends", ranks.categories.get(0).title);
        assertEquals(ranks.categories.get(0).topUsers, cb((Cb<CategoryRankings> c) -> lb.loadCategoryRankings(c)).categories.get(0).topUsers);
    }

    @Test
    public void badges() {
        ScoreManager s = mModel.getScoreManager();
        login("1001", "246810");
        BadgesResponse pulled = cb(c -> s.pullBadges(Delay.NONE, c));
        assertEquals("smooth_week", pulled.badges.get(1).handle);
        // A badge not yet earned has no earned date.
        assertNull(pulled.badges.get(1).earnedDate);
        // a second pull within 20 s of the last is skipped
        Cb<BadgesResponse> again = new Cb<>();
        // Unlike Delay.NONE, Delay.OK lets the 20 s window apply, so the callback is marked
        // skipped instead of answered.
        s.pullBadges(Delay.OK, again);
        assertTrue(again.skipped);

        // The claim sets the earned date both in its response and in the cached badges that
        // loadBadges reads.
        ClaimBadgeResponse claimed = cb(c -> s.pushClaimBadge(new ClaimBadgesRequest(List.of("smooth_week")), c));
        assertNotNull(claimed.badges.get(1).earnedDate);
        assertNotNull(cb((Cb<BadgesResponse> c) -> s.loadBadges(c)).badges.get(1).earnedDate);

        // an unreadable cache loads as nothing and is dropped
        Sp.get().edit().putString("com.talvario.drivewell.PROFILE_BADGES", "{badges:7}").apply();
        assertNull(cb((Cb<BadgesResponse> c) -> s.loadBadges(c)));
        assertFalse(Sp.get().contains("com.talvario.drivewell.PROFILE_BADGES"));
    }

    @Test
    public void drivingTips() {
        ScoreManager s = mModel.getScoreManager();
        login("1001", "246810");
        DrivingTips tips = cb(c -> s.pullDrivingTips(Delay.NONE, c));
        assertEquals(2, tips.size());
        assertEquals(DrivingTip.DrivingTipType.BRAKING, tips.tips.get(0).getTipType());
        DrivingTips loaded = cb((Cb<DrivingTips> c) -> s.loadDrivingTips(c));
        assertEquals(tips.tips.get(1).tipText, loaded.tips.get(1).tipText);
        assertTrue(mBus.has(loaded));
    }

    @Test
    public void rewards() {
        ScoreManager s = mModel.getScoreManager();
        login("1001", "246810");
        // Balance compares use a delta of 0, so the floats must match exactly. Claiming coffee
        // takes 250 to 225, and getRewardsBalance follows each response.
        assertEquals(250f, cb((Cb<GetRewardsBalanceResponse> c) -> s.pullRewardsBalance(Delay.NONE, c)).balance, 0);
        assertEquals(250f, s.getRewardsBalance(), 0);
        assertEquals(225f, cb((Cb<ClaimRewardResponse> c) -> s.claimReward(new ClaimRewardRequest("coffee"), c)).balance, 0);
        assertEquals(225f, s.getRewardsBalance(), 0);
        // An unknown reward fails and leaves the stored balance at 225.
        ClaimRewardResponse unknown = cb(c -> s.claimReward(new ClaimRewardRequest("yacht"), c));
        assertFalse(unknown.isSuccess);
        assertEquals(225f, s.getRewardsBalance(), 0);
    }

    @Test
    public void supportAndMapFeedback() {
        SupportManager sm = mModel.getSupportManager();
        login("1001", "246810");
        EmailSupportRequest mail = new EmailSupportRequest("The app stopped recording");
        assertTrue(cb((Cb<EmailSupportResponse> c) -> sm.emailSupportRequest(mail, c)).isSuccess);
        // The request's email field is filled in from the signed-in account while it is sent.
        assertEquals("demo@example.com", mail.email);
        MapFeedbackRequest feedback = new MapFeedbackRequest(List.of(new MapFeedbackMarker(42.36, -71.06, "Start", "wrong street"),
                new MapFeedbackMarker(42.37, -71.07, "End", "missed turn")), "The route cuts a corner");
        assertTrue(cb((Cb<MapFeedbackResponse> c) -> sm.mapFeedbackRequest(feedback, c)).isSuccess);
        // Map feedback goes to the email_support endpoint as its second request, after the email
        // one, with the markers and text as JSON in the message field.
        JsonObject sent = JsonParser.parseString(mServer.getRequests("email_support").get(1).get("message").getAsString()).getAsJsonObject();
        assertEquals("missed turn", sent.getAsJsonArray("markers").get(1).getAsJsonObject().get("snippet").getAsString());
        assertEquals("The route cuts a corner", sent.get("text").getAsString());
    }

    @Test
    public void managersCheckSignInAndStart() {
        // Before sign-in each manager throws as soon as it is called.
        assertThrows(CmtRuntimeException.class, () -> mModel.getFriendManager().pullFriends(Delay.NONE, null));
        assertThrows(CmtRuntimeException.class, () -> mModel.getScoreManager().pullBadges(Delay.NONE, null));
        assertThrows(CmtRuntimeException.class, () -> mModel.getSupportManager().emailSupportRequest(new EmailSupportRequest("?"), null));
        login("1001", "246810");
        // After onStop, calls on other managers throw again even though the user is still signed
        // in.
        mModel.onStop();
        assertThrows(CmtRuntimeException.class, () -> mModel.getScoreManager().loadBadges(null));
        assertThrows(CmtRuntimeException.class, () -> mModel.getAccountManager().setTagUser(new SetTagUserRequest(true), null));
        // the leaderboard starts itself again
        assertTrue(cb((Cb<Leaderboard> c) -> mModel.getLeaderboardManager().pullLeaderboard(Delay.NONE, c)).isSuccess);
        // The model is started again once the assertions are done.
        mModel.onStart();
    }
}
