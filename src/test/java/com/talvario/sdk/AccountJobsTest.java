/*
 * Exercises the account calls of the SDK against the fixture server: PIN login, register and
 * preregister, self authentication, session refresh, deauthorization, profile, photo and linking,
 * tag-user switching, initial location, activation and quotes. Each test takes the AccountManager
 * from the model inherited from JobsTestBase, and also calls the user side through mUsers.
 * Outcomes are checked against the users' state, stored profile entries, events on mBus and the
 * broadcasts recorded by the shadow application. The PIN needed for login is read from what gets
 * printed to standard output while it is requested.
 */
package com.talvario.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.jerrym.AndroidHost;
import com.talvario.sdk.types.*;
import com.talvario.sdk.util.Sp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.TestObserver;

/** The account calls an app makes on the SDK as FenriMexModule starts it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobsTestBase {
    AccountManager mAccounts;

    @Before
    public void accounts() {
        mAccounts = mModel.getAccountManager();
    }

    /** The PIN the stand-in "mails" (logs) for that address. */
    String requestPin(String email) {
        // System.out is swapped for a buffer only around the request and restored in finally, even
        // when the assertion fails. The PIN line must therefore be printed before the call
        // returns.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            assertTrue(cb((Cb<RequestPinResponse> c) -> mAccounts.requestPin(new RequestPinRequest(email), c)).isSuccess);
        } finally {
            System.setOut(out);
        }
        // Pattern.quote keeps the dots in the address from acting as wildcards, and .* lets any
        // text stand between the address and the colon. find returns the first six-digit PIN
        // logged in that window.
        Matcher m = Pattern.compile("PIN for " + Pattern.quote(email) + " .*: (\\d{6})").matcher(log.toString());
        assertTrue(m.find());
        return m.group(1);
    }

    /**
     * Scans every broadcast the shadow application recorded for one addressed to
     * StandbyModeReceiver whose short-user-id extra equals the given id. The -1 default means an
     * intent without the extra never matches an id of zero or more, including the 0 checked after
     * deauthorization.
     */
    boolean authBroadcast(long shortUserId) {
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            // AuthReceiver passes the auth change on to the standby receiver
            if (i.getComponent().getClassName().equals(StandbyModeReceiver.class.getName())
                    && i.getLongExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", -1) == shortUserId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pinLogin() {
        String pin = requestPin("demo@example.com");
        assertEquals("demo@example.com", mAccounts.getUserEmail());
        // The wrong PIN is tried first, so the test shows a rejected PIN leaves the user
        // unauthenticated before the right one logs in.
        TestObserver<AuthPinResponse<CoreProfile>> wrong = rx(o -> mUsers.authenticatePin(new AuthPinRequest("000000"), o));
        assertEquals(AppServerErrorCode.WRONG_AUTH_CODE, ((AppServerResponseException) wrong.errors().get(0)).errorCode);
        assertFalse(mUsers.isAuthenticated());

        AuthPinResponse<Profile> r = cb(c -> mAccounts.authenticatePin(new AuthPinRequest(pin), c));
        assertTrue(r.isSuccess);
        assertEquals(101, mUsers.getUserID());
        assertTrue(Sp.get().getString("com.talvario.drivewell.PROFILE_JSON", "").contains("Dana"));
        // Both the broadcast carrying id 101 and the AUTHENTICATED bus event must hold in one
        // condition.
        assertTrue(AndroidHost.settle(mApp, () -> authBroadcast(101) && mBus.has(AuthStateChange.AUTHENTICATED)));
        assertTrue(mUsers.isUserActive());
    }

    @Test
    public void registerAndPreregister() {
        Profile pre = new Profile();
        pre.email = "new@example.com";
        PreregisterResponse<Profile> p = cb(c -> mAccounts.preregister(pre, c));
        assertTrue(p.isSuccess);
        assertFalse(mUsers.isAuthenticated());

        CoreProfile me = new CoreProfile();
        me.email = "new@example.com";
        me.firstName = "Nova";
        RegisterResponse<CoreProfile> reg = rx((TestObserver<RegisterResponse<CoreProfile>> o) -> mUsers.register(me, o)).values().get(0);
        // The id comes from the registration response and is compared again after the PIN login
        // below, which must return the same account.
        long id = reg.profile.shortUserId;
        assertTrue(id > 0);
        assertEquals(id, mUsers.getUserID());
        // A fresh registration is expected to start with 30 trial days.
        assertEquals(30, mAccounts.getDaysRemainingInTrial());
        assertTrue(AndroidHost.settle(mApp, () -> authBroadcast(id)));

        // a second registration of that address is refused; the stored account logs in with a PIN
        logout();
        Profile again = new Profile();
        again.email = "new@example.com";
        assertFalse(cb((Cb<RegisterResponse<Profile>> c) -> mAccounts.register(again, c)).isSuccess);
        String pin = requestPin("new@example.com");
        assertTrue(cb((Cb<AuthPinResponse<Profile>> c) -> mAccounts.authenticatePin(new AuthPinRequest(pin), c)).isSuccess);
        assertEquals(id, mUsers.getUserID());
    }

    @Test
    public void selfAuthenticate() {
        // A one-element array lets the anonymous callback write the result. 0 means not called
        // yet, and success is written as 200 so success and failure codes share one slot.
        int[] code = {0};
        SelfAuthCallback cb = new SelfAuthCallback() {
            @Override public void onSuccess() { code[0] = 200; }
            @Override public void onFailure(int c) { code[0] = c; }
        };
        SelfAuthenticator.get(mApp).authenticate("Sam", cb);
        assertTrue(AndroidHost.settle(mApp, () -> code[0] != 0));
        assertEquals(200, code[0]);
        assertTrue(mUsers.getUserID() > 0);
        assertEquals("Sam", Sp.get().getString("com.talvario.drivewell.PROFILE_FIRST_NAME", null));
    }

    @Test
    public void refreshSession() {
        login("1001", "246810");
        String before = mUsers.getSecretsProvider().getSessionId();
        List<Object> got = new ArrayList<>();
        DisposableObserver<RefreshSessionResponse> first = observer(got);
        // The first refresh is left in flight so the next two calls hit the one-at-a-time and
        // blank-code rules.
        mUsers.refreshSessionId("246810", first);
        // one refresh at a time; a blank code never reaches the server
        List<Object> busy = new ArrayList<>();
        mUsers.refreshSessionId("246810", observer(busy));
        List<Object> blank = new ArrayList<>();
        mUsers.refreshSessionId(" ", observer(blank));
        // These are checked before any settle, so the busy and blank errors must be delivered
        // during the calls themselves, without a server round trip.
        assertEquals(AppServerErrorCode.TOO_MANY_REQUESTS, ((AppServerResponseException) busy.get(0)).errorCode);
        assertEquals(AppServerErrorCode.WRONG_AUTH_CODE, ((AppServerResponseException) blank.get(0)).errorCode);
        assertTrue(AndroidHost.settle(mApp, () -> got.contains("done")));
        String after = mUsers.getSecretsProvider().getSessionId();
        assertNotEquals(before, after);
        // Index 0 is the response and "done" follows it, in the order the observer saw them.
        assertEquals(after, ((RefreshSessionResponse) got.get(0)).sessionId);
        // the server takes the new session
        assertEquals(101, cb((Cb<Profile> c) -> mAccounts.pullProfile(Delay.NONE, c)).shortUserId);

        List<Object> wrong = new ArrayList<>();
        mUsers.refreshSessionId("999999", observer(wrong));
        assertTrue(AndroidHost.settle(mApp, () -> !wrong.isEmpty()));
        // A wrong code comes back as a 400 NetworkException, and the session from the successful
        // refresh stays in place.
        assertEquals(400, ((NetworkException) wrong.get(0)).httpCode);
        assertEquals(after, mUsers.getSecretsProvider().getSessionId());
    }

    /**
     * Appends the response, the error or the string "done" to the given list in arrival order, so
     * one list shows both the outcome and its sequence.
     */
    static DisposableObserver<RefreshSessionResponse> observer(List<Object> got) {
        return new DisposableObserver<RefreshSessionResponse>() {
            @Override public void onNext(RefreshSessionResponse r) { got.add(r); }
            @Override public void onError(Throwable e) { got.add(e); }
            @Override public void onComplete() { got.add("done"); }
        };
    }

    @Test
    public void deauthorize() {
        login("1001", "246810");
        // Kept so the test can show deauthorization clears the user but leaves api key and
        // endpoint as they were.
        String key = mModel.getConfiguration().getApiKey();
        String endpoint = mModel.getConfiguration().getEndpoint();
        rx((TestObserver<DeauthorizeDeviceResponse> o) -> mUsers.deauthorize(o)).assertNoErrors();
        assertEquals(0, mUsers.getUserID());
        assertFalse(mUsers.isAuthenticated());
        assertNull(mAccounts.getUserEmail());
        assertFalse(Sp.get().contains("com.talvario.drivewell.PROFILE_JSON"));
        assertEquals(key, mModel.getConfiguration().getApiKey());
        assertEquals(endpoint, mModel.getConfiguration().getEndpoint());
        // After deauthorization the broadcast carries user id 0 and the bus gets DEREGISTERED.
        assertTrue(AndroidHost.settle(mApp, () -> authBroadcast(0) && mBus.has(AuthStateChange.DEREGISTERED)));

        // a session the server no longer knows is dropped locally too
        login("1002", "135790");
        mUsers.setSessionId("stale");
        // The server refuses the stale session with 400, yet the device is signed out locally all
        // the same and the endpoint stays unchanged.
        assertEquals(400, cb((Cb<DeauthorizeDeviceResponse> c) -> mAccounts.deregisterDevice(c)).httpCode);
        assertFalse(mUsers.isAuthenticated());
        assertEquals(endpoint, mModel.getConfiguration().getEndpoint());
    }

    @Test
    public void staleSessionOnQueuedTaskSignsOut() {
        login("1001", "246810");
        mUsers.setSessionId("stale");
        Cb<RequestQuoteResponse> c = new Cb<RequestQuoteResponse>() {
            // The override sets the skipped flag asserted below; the test expects the
            // stale-session path to call deauthorized and then set posted.
            @Override public void deauthorized(RequestQuoteResponse r) { skipped = true; }
        };
        mAccounts.requestQuote(c);
        assertTrue(AndroidHost.settle(mApp, () -> c.posted));
        assertTrue(c.skipped);
        assertEquals(AppServerErrorCode.NOT_AUTHORIZED, c.result.errorResult.errorCode);
        assertEquals(0, mUsers.getUserID());
    }

    @Test
    public void profileKeepsLicenceDates() {
        login("1002", "135790");
        Profile pulled = cb(c -> mAccounts.pullProfile(Delay.NONE, c));
        assertEquals("Eli", pulled.firstName);
        // Account 1002 has a trial that is over: no days left, not active and no drive detection.
        // The stored recording start date is compared as the exact number kept.
        assertTrue(mAccounts.getDaysRemainingInTrial() <= 0);
        assertEquals(1672531200000L, Sp.get().getLong("START_RECORDING_DATE_KEY", 0));
        assertFalse(mUsers.isUserActive());
        assertFalse(mUsers.isDriveDetectionActive());

        Profile edit = new Profile();
        edit.firstName = "Eliza";
        edit.email = "expired@example.com";
        // The edit asks for an expiration far in the future, but the pushed profile comes back
        // already expired, so the server's date is the one that counts.
        edit.expirationDate = new Date(4102444800000L);
        Profile pushed = cb(c -> mAccounts.pushProfile(edit, c));
        assertEquals("Eliza", pushed.firstName);
        assertTrue(pushed.expirationDate.before(new Date()));
        assertFalse(mUsers.isUserActive());

        CoreProfile core = rx((TestObserver<CoreProfile> o) -> mUsers.getProfile(o)).values().get(0);
        assertEquals("expired@example.com", core.email);
        core.firstName = "Elly";
        assertEquals("Elly", rx((TestObserver<CoreProfile> o) -> mUsers.setProfile(core, o)).values().get(0).firstName);

        Profile loaded = cb((Cb<Profile> c) -> mAccounts.loadProfile(c));
        // loadProfile returns the first name from pushProfile, not the one written through
        // mUsers.setProfile, and posts that profile on the bus.
        assertEquals("Eliza", loaded.firstName);
        assertTrue(mBus.has(loaded));
        assertFalse(mUsers.isUserActive());
    }

    @Test
    public void photoAndFacebook() {
        login("1001", "246810");
        ProfilePhotoResponse photo = cb(c -> mAccounts.pushProfilePhoto(new ProfilePhotoRequest("https://photos.example.com/a.jpg"), c));
        assertEquals(101, photo.shortUserId);
        assertEquals("https://photos.example.com/a.jpg", photo.photoUrl);
        photo = cb(c -> mAccounts.pushProfilePhoto(new ProfilePhotoRequest("https://photos.example.com/b.jpg"), c));
        // A second push replaces the photo URL instead of adding one.
        assertEquals("https://photos.example.com/b.jpg", photo.photoUrl);

        assertFalse(mAccounts.isFacebookLinked());
        FacebookProfileResponse fb = cb(c -> mAccounts.pushFacebookProfile(
                new FacebookProfileRequest().setToken("fb-token").setAutofriendingEnabled(false), c));
        assertTrue(fb.isSuccess);
        assertTrue(mAccounts.isFacebookLinked());
        assertFalse(mAccounts.isFacebookAutoFriendingEnabled());
        assertEquals("fb-token", mAccounts.getFacebookToken());
    }

    @Test
    public void tagUser() {
        login("1001", "246810");
        assertFalse(mAccounts.isTagUser());
        // without Bluetooth LE the switch is refused at once
        SetTagUserResponse refused = cb(c -> mAccounts.setTagUser(new SetTagUserRequest(true), c));
        assertFalse(refused.isSuccess);
        assertFalse(mAccounts.isTagUser());

        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With both granted the switch succeeds, and the bus is expected to carry
        // DriveDetectorType.TAG.
        assertTrue(cb((Cb<SetTagUserResponse> c) -> mAccounts.setTagUser(new SetTagUserRequest(true), c)).isSuccess);
        assertTrue(mAccounts.isTagUser());
        assertTrue(mBus.has(DriveDetectorType.TAG));

        Cb<SetTagUserResponse> again = new Cb<>();
        // Asking for the value already set is expected to end as skipped.
        mAccounts.setTagUser(new SetTagUserRequest(true), again);
        assertTrue(again.skipped);
    }

    @Test
    public void initialLocation() {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.36);
        fix.setLongitude(-71.06);
        // The GPS fix is in place before login, so an initial-location push has a location to
        // send.
        shadowOf((LocationManager) mApp.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        login("1001", "246810");
        // FenriMexModule leaves the option off
        assertFalse(mBus.has(AppEvent.PUSHED_INITIAL_LOCATION));

        mModel.getModelConfig().setSendUsersInitialLocation(true);
        mAccounts.pushInitialLocationIfNecessary();
        assertTrue(AndroidHost.settle(mApp, () -> mBus.has(AppEvent.PUSHED_INITIAL_LOCATION)));
        // The profile's raw body must carry the latitude that was set as the last known fix.
        assertTrue(rx((TestObserver<CoreProfile> o) -> mUsers.getProfile(o)).values().get(0).rawBody.contains("42.36"));
        mAccounts.pushInitialLocationIfNecessary();
        // Settled without a condition before counting, so a second event posted later would still
        // be counted; exactly one is required.
        AndroidHost.settle(mApp);
        assertEquals(1, mBus.mEvents.stream().filter(AppEvent.PUSHED_INITIAL_LOCATION::equals).count());
    }

    @Test
    public void activateAndPreactivate() {
        // One preactivation code is accepted and another refused with 400; activating with the
        // accepted code then logs in as user 103.
        assertTrue(cb((Cb<PreactivateResponse> c) -> mAccounts.pushPreactivate(new PreactivateRequest("112358"), c)).isSuccess);
        assertEquals(400, cb((Cb<PreactivateResponse> c) -> mAccounts.pushPreactivate(new PreactivateRequest("000000"), c)).httpCode);
        ActivateResponse r = cb(c -> mAccounts.pushActivate(new ActivateRequest("112358"), c));
        assertTrue(r.isSuccess);
        assertEquals(103, mUsers.getUserID());
        assertTrue(AndroidHost.settle(mApp, () -> mBus.has(AuthStateChange.AUTHENTICATED)));
    }

    @Test
    public void quoteAndSummary() {
        login("1002", "135790");
        assertTrue(cb((Cb<RequestQuoteResponse> c) -> mAccounts.requestQuote(c)).isSuccess);

        UserSummaryResponse s = cb(c -> mAccounts.pullUserSummary(Delay.NONE, c));
        assertEquals("TRIAL_USER", s.customerMode);
        // The summary object returned to the callback must be the same one posted on the bus and
        // returned by getUserSummary.
        assertTrue(AndroidHost.settle(mApp, () -> mBus.has(s)));
        assertEquals(s, mAccounts.getUserSummary());
        assertEquals(CustomerStatus.Trial, mAccounts.getCustomerStatus());
        assertFalse(mAccounts.isCompetition());
        assertTrue(Sp.get().getString("com.talvario.drivewell.USER_SUMMARY_JSON", "").contains("TRIAL_USER"));
    }
}
