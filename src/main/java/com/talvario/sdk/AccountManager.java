/*
 * Holds the signed-in user's account state and keeps it in step with the server, shared
 * preferences and the event bus. That state covers customer status, customer type, competition
 * mode, the tag-user flag and the cached user summary. The constructor sets defaults and then
 * overlays what loadState finds in preferences. Some requests go through UserManager with a
 * BusResponseObserver, whose overridden onNext saves any returned profile before passing the
 * response on. Others are AppServerAsyncTask subclasses whose end hooks store the results.
 * saveProfile and the apply* helpers persist only what changed and announce it on the bus, while
 * bus subscribers react to authentication, deregistration and location provider changes.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.ActivateRequest;
import com.talvario.sdk.types.ActivateResponse;
import com.talvario.sdk.types.AppEvent;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.CompetitionMode;
import com.talvario.sdk.types.CustomerStatus;
import com.talvario.sdk.types.CustomerType;
import com.talvario.sdk.types.DeauthorizeDeviceResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.FacebookProfileRequest;
import com.talvario.sdk.types.FacebookProfileResponse;
import com.talvario.sdk.types.LoginRegisterResponse;
import com.talvario.sdk.types.PreactivateRequest;
import com.talvario.sdk.types.PreactivateResponse;
import com.talvario.sdk.types.PreregisterResponse;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.ProfileLocation;
import com.talvario.sdk.types.ProfilePhotoRequest;
import com.talvario.sdk.types.ProfilePhotoResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;
import com.talvario.sdk.types.RequestQuoteRequest;
import com.talvario.sdk.types.RequestQuoteResponse;
import com.talvario.sdk.types.SetTagUserRequest;
import com.talvario.sdk.types.SetTagUserResponse;
import com.talvario.sdk.types.UserSummary;
import com.talvario.sdk.types.UserSummaryResponse;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.TagUtils;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;

/**
 * Manages the user's account: the profile, the customer status and type, competition mode
 * and whether the user drives with a tag. An account starts out as a trial user.
 */
public class AccountManager extends AbstractManager {

    /**
     * Kept in memory and mirrored in preferences as 0 for Trial and 1 for PolicyHolder; it changes
     * only through resetState, loadState and applyCustomerMode.
     */
    private CustomerStatus customerStatus;
    /**
     * Null means no tag-user value has been applied yet, so the first non-null value passed to
     * applyTagUser always posts a drive detector type.
     */
    private Boolean tagUser = null;
    private CustomerType customerType;
    /**
     * Field initialisers run after super(model) returns and before the constructor body, so this
     * lookup happens before resetState and loadState.
     */
    private final UserManager userManager = UserManager.get(getModel().getContext());

    // by default, competition/mode misc is not active
    private CompetitionMode competitionMode;

    // summary info that might be more live
    private UserSummary userSummary;

    /**
     * Order matters: resetState sets the defaults first, so loadState only overrides what is
     * actually stored. With no stored customer type (read as -1), the default type stays.
     */
    AccountManager(Model model) {
        super(model);
        resetState();
        loadState();
    }

    /**
     * Touches only in-memory fields, not preferences. It also runs on DEREGISTERED, which drops
     * the summary and returns status, type and competition mode to their defaults.
     */
    private void resetState() {
        userSummary= null;
        customerStatus = CustomerStatus.Trial;
        customerType = CustomerType.VITALITYDRIVE;
        competitionMode = CompetitionMode.NOT_ACTIVE;
    }


    /**
     * Logs in with a PIN through UserManager. A returned profile is saved before the callback sees
     * the response, so callers can read the updated state at once.
     */
    public void authenticatePin(AuthPinRequest request,
                                QueuedNetworkCallback<AuthPinResponse<Profile>> callback) {
        checkReady();
        // The anonymous TypeToken subclass keeps the generic argument at runtime, which a plain
        // class literal would lose to erasure.
        Type respType = new TypeToken<AuthPinResponse<Profile>>() {
        }.getType();
        AuthPinResponse<Profile> dummy = new AuthPinResponse<Profile>();
        BusResponseObserver<AuthPinResponse<Profile>> observer = new BusResponseObserver<AuthPinResponse<Profile>>("authenticatePin", dummy, callback) {
            @Override
            public void onNext(AuthPinResponse<Profile> resp) {
                if (resp.profile != null) {
                    saveProfile(resp.profile);
                }
                // super.onNext runs after saveProfile, so the callback never sees a response whose
                // profile is not yet stored.
                super.onNext(resp);
            }
        };
        userManager.authenticatePin(request, respType, observer);
    }

    /**
     * Only an authenticated user gets the start-up profile pull (no callback) and the one-time
     * location push.
     */
    @Override
    void refreshOnStart() {
        super.refreshOnStart();
        if (model.isAuthenticated()) {
            pullProfile(Delay.OK, null);
            pushInitialLocationIfNecessary();
        }
    }

    /**
     * Only asks the server to deauthorize this device. The in-memory account state is reset by
     * onAuthStateChange on DEREGISTERED, not here.
     */
    public void deregisterDevice(QueuedNetworkCallback<DeauthorizeDeviceResponse> callback) {
        checkReady();

        DeauthorizeDeviceResponse dref = new DeauthorizeDeviceResponse();
        BusResponseObserver<DeauthorizeDeviceResponse> obs = new BusResponseObserver<DeauthorizeDeviceResponse>("DeauthorizeDeviceTask", dref, callback);
        userManager.deauthorize(obs);
    }

    /**
     * Written only by SetFacebookProfileTask after a successful request that carried a token; null
     * until then.
     */
    String getFacebookToken() {
        return Sp.get().getString("com.talvario.drivewell.PROFILE_USER_FACEBOOK", null);
    }

    /**
     * Return the current customer's status.
     *
     * @return the status
     */
    @Deprecated
    public CustomerStatus getCustomerStatus() {
        // Comes from preferences at construction and is updated by applyCustomerMode.
        return customerStatus;
    }

    public CustomerType getCustomerType() {
        return customerType;
    }

    public int getDaysRemainingInTrial() {
        return userManager.getDaysRemainingInTrial();
    }

    /**
     * Return the current customer's terms of service handle.
     *
     * @return the handle downloaded, or null if not yet known
     */
    public String getTermsHandle() {
        // saveProfile stores this as "TERMS_" plus the profile's handle suffix whenever that
        // suffix is non-empty.
        return Sp.get().getString("com.talvario.drivewell.TERMS_HANDLE", null);
    }

    public String getUserEmail() {
        return userManager.getUserEmail();
    }

    public UserSummary getUserSummary() {
        return userSummary;
    }

    /**
     * Reads back what saveProfile, applyCustomerMode, applyCustomerType and GetUserSummaryTask
     * persisted.
     */
    void loadState() {

        SharedPreferences sp = Sp.get();

        // A missing key reads as 0, so a fresh install starts as Trial. Any stored value other
        // than 0 maps to PolicyHolder, for example 1 or 2.
        int cs = sp.getInt("com.talvario.drivewell.PROFILE_CUSTOMER_STATUS", 0);
        // 0 = trial, 1 = policyholder
        customerStatus = (cs == 0) ? CustomerStatus.Trial : CustomerStatus.PolicyHolder;

        // -1 marks a missing key; only a stored code replaces the default type set by resetState.
        int ct = sp.getInt("com.talvario.drivewell.PROFILE_CUSTOMER_TYPE", -1);
        if (ct >= 0) {
            customerType = CustomerType.getCustomerType(ct);
        }

        // Loads the summary cached by GetUserSummaryTask. When nothing is returned, userSummary
        // stays null and competitionMode keeps its reset value.
        UserSummary us = (UserSummary) loadFromJson("AccountManager", "com.talvario.drivewell.USER_SUMMARY_JSON", new TypeToken<UserSummary>() {
        }.getType());
        userSummary = us;
        if (userSummary != null) {
            // Competition mode is not stored on its own; it is always re-derived from the cached
            // summary.
            competitionMode = (userSummary.competitionMode)?CompetitionMode.ACTIVE:CompetitionMode.NOT_ACTIVE;
        }
    }

    public boolean isCompetition() {
        return competitionMode==CompetitionMode.ACTIVE;
    }

    public boolean isFacebookAutoFriendingEnabled() {
        // When the preference has never been written, the model configuration's default decides.
        return Sp.get().getBoolean("com.talvario.drivewell.PROFILE_USER_AUTO_FACEBOOK_FRIENDS", getModel().getModelConfig().getSharingWithFbAutoFriendsDefault());
    }

    public boolean isFacebookLinked() {
        return Sp.get().getBoolean("com.talvario.drivewell.PROFILE_USER_HAS_FACEBOOK", false);
    }

    public boolean isRecordingScheduleActive() {
        // Depends only on the fleet-user flag in the app configuration, not on any account field
        // here.
        boolean fleetUser = AppConfiguration.getConfiguration(model.getContext()).isFleetUser();
        return fleetUser;
    }

    /**
     * @return true if the active drive detector is one that uses a tag
     */
    public boolean isTagUser() {
        // not what the server says, but rather what the app's set up to do
        DriveDetectorType driveDetector = model.getConfiguration().getActiveDriveDetector();
        // Reads the configured drive detector, not the tagUser field, so it can differ from the
        // last server value until the detector is switched.
        return driveDetector == DriveDetectorType.TAG || driveDetector == DriveDetectorType.EXTERNAL_WITH_TAG;
    }

    public boolean isTwScoring() {
        return Sp.get().getBoolean("com.talvario.drivewell.PROFILE_TW_SCORING", false);
    }

    public void loadProfile() {
        // The cast picks the Callback overload; with a null callback the loaded profile still goes
        // out on the bus when one exists.
        loadProfile((Callback<Profile>) null);
    }

    @Subscribe
    public void onAuthPinResponse(AuthPinResponse<Profile> response) {
        // Only a successful login announces AUTHENTICATED; onAuthStateChange then starts the
        // initial location push.
        if (response.isSuccess) {
            announceAuthenticated(response);
        }
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange asc) {
        // AUTHENTICATED may push the first location. DEREGISTERED clears in-memory state and posts
        // PHONE_ONLY so drive detector listeners leave tag mode.
        switch (asc) {
            case AUTHENTICATED:
                pushInitialLocationIfNecessary();
                break;
            case DEREGISTERED:
                resetState();
                BusProvider.getInstance().post(DriveDetectorType.PHONE_ONLY);
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onGPSProviderChange(Device.GPSProviderChange e) {
        // Each provider change retries the push, because FindLocationTask gives up when no
        // provider has a last known fix or the permission is lacking. The stored flag stops
        // retries after one success.
        pushInitialLocationIfNecessary();
    }

    @Subscribe
    public void onNetlocProviderChange(Device.NetlocProviderChange e) {
        // Same retry as for GPS changes; the network provider is the fallback source in
        // FindLocationTask.
        pushInitialLocationIfNecessary();
    }

    @Subscribe
    public void onRegisterResponse(RegisterResponse<Profile> response) {
        // Registration success announces authentication just like a PIN login.
        if (response.isSuccess) {
            announceAuthenticated(response);
        }
    }

    /**
     * Same observer pattern as register: a profile in the response is saved before the callback
     * runs, and a response without one skips the save.
     */
    public void preregister(Profile profile,
                            QueuedNetworkCallback<PreregisterResponse<Profile>> callback) {
        checkReady();

        Type requestType = new TypeToken<Profile>() {
        }.getType();
        Type responseType = new TypeToken<PreregisterResponse<Profile>>() {
        }.getType();
        PreregisterResponse<Profile> dummy = new PreregisterResponse<Profile>();
        BusResponseObserver<PreregisterResponse<Profile>> observer = new BusResponseObserver<PreregisterResponse<Profile>>("preregister", dummy, callback) {
            @Override
            public void onNext(PreregisterResponse<Profile> resp) {
                if (resp.profile != null) {
                    saveProfile(resp.profile);
                }
                super.onNext(resp);
            }
        };

        userManager.preregister(requestType, profile, responseType, observer);
    }

    /**
     * The response here is the profile itself, so onNext saves every response without a null check
     * on a nested profile.
     */
    public void pullProfile(Delay delay, QueuedNetworkCallback<Profile> callback) {
        checkReady();

        Type respType = new TypeToken<Profile>() {}.getType();
        Profile dummy = new Profile();
        BusResponseObserver<Profile> observer = new BusResponseObserver<Profile>("pullProfile", dummy, callback) {
            @Override
            public void onNext(Profile resp) {
                saveProfile(resp);
                super.onNext(resp);
            }
        };
        userManager.getProfile(respType, observer);
    }

    /**
     * Unlike pullProfile, this goes through the task scheduler and honours the delay.
     * GetUserSummaryTask caches and applies the result.
     */
    public void pullUserSummary(Delay delay, QueuedNetworkCallback<UserSummaryResponse> callback) {
        checkReady();

        GetUserSummaryTask t = new GetUserSummaryTask(model, callback);
        model.getTaskScheduler().runTask(t, delay, callback);
    }

    /**
     * The task is executed directly rather than scheduled. On success its end hook stores the user
     * and session ids and announces authentication.
     */
    public void pushActivate(ActivateRequest request, QueuedNetworkCallback<ActivateResponse> callback) {
        checkReady();

        (new ActivateTask(request, callback, model)).execute();
    }

    public void pushFacebookProfile(FacebookProfileRequest request,
                                    QueuedNetworkCallback<FacebookProfileResponse> callback) {
        // Handed to the scheduler's runUniqueTask; the end hook stores the Facebook flags and
        // token on success.
        SetFacebookProfileTask task = new SetFacebookProfileTask(request, callback, model);
        model.getTaskScheduler().runUniqueTask(task, callback);
    }

    public void pushInitialLocationIfNecessary() {
        // Two gates: the model configuration must enable the feature, and the flag written by
        // PushInitialLocationTask must be absent.
        if (!model.getModelConfig().isSendUsersInitialLocation()) {
            return;
        }
        SharedPreferences sp = Sp.get();
        // contains() is used, so any stored value under this key stops further pushes.
        if (sp.contains("com.talvario.drivewell.PREF_PUSHED_INITIAL_LOCATION")) {
            return;
        }
        // Runs in the background because reading providers and permissions is done there; the push
        // is scheduled from onPostExecute.
        new FindLocationTask().execute();
    }

    public void pushPreactivate(PreactivateRequest request,
                                QueuedNetworkCallback<PreactivateResponse> callback) {
        // Runs the task directly; PreactivateTask has no end hook, so the result reaches only the
        // callback.
        checkReady();

        (new PreactivateTask(request, callback, model)).execute();
    }

    /**
     * Sends the given profile and saves whatever profile the server returns, so local state
     * follows the server's version rather than the request.
     */
    public void pushProfile(Profile request, QueuedNetworkCallback<Profile> callback) {
        checkReady();

        Type requestType = new TypeToken<Profile>() {}.getType();
        Type responseType = new TypeToken<Profile>() {}.getType();
        Profile dummy = new Profile();
        BusResponseObserver<Profile> observer = new BusResponseObserver<Profile>("pushProfile", dummy, callback) {
            @Override
            public void onNext(Profile resp) {
                saveProfile(resp);
                super.onNext(resp);
            }
        };
        userManager.setProfile(requestType, request, responseType, observer);
    }

    /**
     * The update is scheduled as a unique task; a successful response is saved as the new profile.
     */
    public void pushProfilePhoto(ProfilePhotoRequest request,
                                 QueuedNetworkCallback<ProfilePhotoResponse> callback) {
        checkReady();

        SetProfilePhotoTask task = new SetProfilePhotoTask(request, callback, model);
        model.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * On success onRegisterResponse also announces authentication, separately from the callback.
     */
    public void register(Profile request, QueuedNetworkCallback<RegisterResponse<Profile>> callback) {
        checkReady();

        Type requestType = new TypeToken<Profile>() {}.getType();
        Type respType = new TypeToken<RegisterResponse<Profile>>() {}.getType();
        RegisterResponse<Profile> dummy = new RegisterResponse<Profile>();

        BusResponseObserver<RegisterResponse<Profile>> observer = new BusResponseObserver<RegisterResponse<Profile>>("register", dummy, callback) {
            @Override
            public void onNext(RegisterResponse<Profile> resp) {
                if (resp.profile != null) {
                    saveProfile(resp.profile);
                }
                super.onNext(resp);
            }
        };

        userManager.register(requestType, request, respType, observer);
    }

    /**
     * No local state changes here; the observer only forwards the response.
     */
    public void requestPin(RequestPinRequest request, QueuedNetworkCallback<RequestPinResponse> callback) {
        checkReady();
        RequestPinResponse dresp = new RequestPinResponse();
        BusResponseObserver<RequestPinResponse> obs = new BusResponseObserver<RequestPinResponse>("requestPin", dresp, callback);
        userManager.requestPin(request, obs);
    }

    public void requestQuote(QueuedNetworkCallback<RequestQuoteResponse> callback) {
        checkReady();

        // no constructor arguments
        RequestQuoteRequest req = new RequestQuoteRequest();

        RequestQuoteTask task = new RequestQuoteTask(req, callback, model);
        // Delay.NONE asks the scheduler to run the quote request without delay.
        model.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }

    /**
     * Uses checkStarted rather than checkReady. The request is compared with the configured drive
     * detector before anything is sent.
     */
    public void setTagUser(SetTagUserRequest request,
                           QueuedNetworkCallback<SetTagUserResponse> callback) {
        checkStarted();

        DriveDetectorType dd = model.getConfiguration().getActiveDriveDetector();
        // && binds tighter than ||. With detector TAG or EXTERNAL_WITH_TAG and tagUser true, or
        // PHONE_ONLY or EXTERNAL_ONLY and tagUser false, nothing changes and the callback is told
        // the call was skipped.
        if ((dd == DriveDetectorType.TAG || dd == DriveDetectorType.EXTERNAL_WITH_TAG) && request.tagUser
                || (dd == DriveDetectorType.PHONE_ONLY || dd == DriveDetectorType.EXTERNAL_ONLY) && !request.tagUser) {
            CLog.w("AccountManager", "setIsTagUser: already " + request.tagUser);

            if (callback != null) {
                callback.skipped();
            }
            return;
        }

        // Only turning tag mode on needs Bluetooth LE. A local failure response is built and
        // posted straight to the callback without a network call.
        if (request.tagUser && !TagUtils.deviceSupportsBTLE(context)) {
            CLog.w("AccountManager", "setIsTagUser: device not supported");
            SetTagUserResponse resp = new SetTagUserResponse(false);
            resp.isSuccess = false;
            // answer right away instead of going through the task scheduler
            if (callback != null) {
                ((Callback) callback).post(resp);
            }
            return;
        }

        // Reached only when the request changes the mode and the device can support it.
        SetTagUserTask task = new SetTagUserTask(request, callback, model);
        model.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Load the current customer profile from local storage. This does not trigger a network
     * request -- use pullProfile() for that.
     *
     * @param callback receives the loaded profile, may be null
     */
    public void loadProfile(Callback<Profile> callback) {
        // The stored JSON is read on a new thread, so the caller's thread does not wait on it;
        // results come back through postResult and the bus.
        checkReady();
        new Thread(new LoadProfileTask(callback)).start();
    }

    // -- for doing logins via pin code etc.

    private void announceAuthenticated(LoginRegisterResponse resp) {
        // The profile can be null, in which case "0" is logged as the id.
        CLog.i("AccountManager", "User authenticated userId=" + (resp.profile!=null?resp.profile.shortUserId:"0"));
        BusProvider.getInstance().post(AuthStateChange.AUTHENTICATED);
    }

    /**
     * Activation endpoint. A successful response is taken to carry the user id, session id and
     * profile, all stored before AUTHENTICATED is posted.
     */
    private class ActivateTask extends
            AppServerAsyncTask<ActivateRequest, ActivateResponse> {

        ActivateTask(ActivateRequest request,
                     QueuedNetworkCallback<ActivateResponse> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/activate",
                    request,
                    new TypeToken<ActivateRequest>() {
                    }.getType(),
                    new TypeToken<ActivateResponse>() {
                    }.getType(), callback,
                    "ActivateTask", model);
        }

        @Override
        protected void doInBackgroundEndCallback(ActivateResponse resp) {
            if (resp.isSuccess) {
                // The ids are set before the profile is stored and before authentication is
                // announced, so bus listeners see a complete user.
                userManager.setUserID(resp.userID, resp.profile.shortUserId, resp.sessionId);
                userManager.set(resp.profile);
                announceAuthenticated(resp);
            }
        }
    }

    /**
     * doInBackground finds a position off the main thread; onPostExecute runs on the main thread
     * and hands a usable position to the scheduler.
     */
    private class FindLocationTask extends AsyncTask<Void, Void, ProfileLocation> {
        @Override
        protected void onPostExecute(ProfileLocation profileLocation) {
            if (profileLocation != null) {
                PushInitialLocationTask task = null;
                // A null callback means the result is only acted on by the task's end hook.
                task = new PushInitialLocationTask(profileLocation, null, model);
                model.getTaskScheduler().runUniqueTask(task, null);
            }
        }

        @Override
        protected ProfileLocation doInBackground(Void... params) {
            // Without the minimal GPS permission even the network fallback is skipped.
            if (!PermissionUtils.hasMinimalGpsPermission(context)) {
                return null;
            }

            LocationManager lm = (LocationManager) model.getContext().getSystemService(Context.LOCATION_SERVICE);
            // Only the last known fix is used; no new location request is made.
            Location cachedLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (cachedLocation == null) {
                // fall back to the network provider's last known position
                if (!PermissionUtils.hasMinimalNetLocPermission(context)) {
                    return null;
                }
                cachedLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (cachedLocation != null) {
                    CLog.w("AccountManager", "FindLocationTask: seeding location with netloc");
                }
            }

            if (cachedLocation == null) {
                return null;

            } else {
                // Coordinates are narrowed from double to float for ProfileLocation.
                ProfileLocation loc = new ProfileLocation((float) cachedLocation.getLatitude(), (float) cachedLocation.getLongitude());
                // A position that fails isSane is dropped, so nothing is pushed and the flag stays
                // unset for a later retry.
                if (loc.isSane()) {
                    return loc;
                } else {
                    CLog.w("AccountManager", "FindLocationTask: location found but invalid");
                    return null;
                }
            }
        }
    }

    /**
     * Reads the profile JSON saved by saveProfile, fills gaps, and hands it to the bus and the
     * callback.
     */
    class LoadProfileTask implements Runnable {
        final Callback<Profile> callback;

        public LoadProfileTask(Callback<Profile> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            Profile profile = (Profile) loadFromJson("AccountManager", "com.talvario.drivewell.PROFILE_JSON",
                    new TypeToken<Profile>() {
                    }.getType());

            if (profile != null) {
                // A stored profile without an email is filled from UserManager before anyone sees
                // it.
                if (profile.email==null) {
                    profile.email = getUserEmail();
                }
                // Only a non-null profile is posted on the bus, but the callback always gets the
                // result, even when it is null.
                BusProvider.getInstance().post(profile);
            } else {
                CLog.e("AccountManager", "LoadProfileTask null profile");
            }

            postResult(callback, profile);
        }
    }

    /**
     * A successful response is passed to saveProfile, so ProfilePhotoResponse is used as a Profile
     * and becomes the stored profile.
     */
    private class SetProfilePhotoTask
            extends
            AppServerAsyncTask<ProfilePhotoRequest, ProfilePhotoResponse> {

        SetProfilePhotoTask(ProfilePhotoRequest request,
                            QueuedNetworkCallback<ProfilePhotoResponse> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/update_profile",
                    request,
                    new TypeToken<ProfilePhotoRequest>() {
                    }.getType(),
                    new TypeToken<ProfilePhotoResponse>() {
                    }.getType(), callback,
                    "SetProfilePhotoTask", model);
        }

        @Override
        protected void doInBackgroundEndCallback(ProfilePhotoResponse response) {
            if (response.isSuccess) {
                saveProfile(response);
            }
        }
    }

    /**
     * Has no end hook, so a preactivation result changes no local state.
     */
    private class PreactivateTask extends
            AppServerAsyncTask<PreactivateRequest, PreactivateResponse> {

        PreactivateTask(PreactivateRequest request,
                        QueuedNetworkCallback<PreactivateResponse> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/preactivate",
                    request,
                    new TypeToken<PreactivateRequest>() {
                    }.getType(),
                    new TypeToken<PreactivateResponse>() {
                    }.getType(), callback,
                    "PreactivateTask", model);
        }
    }
    /**
     * Sends the first known position. The response is not saved as a profile; only the one-time
     * flag is set.
     */
    private class PushInitialLocationTask
            extends
            AppServerAsyncTask<ProfileLocation, Profile> {

        PushInitialLocationTask(ProfileLocation request,
                                QueuedNetworkCallback<Profile> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/update_profile",
                    request,
                    new TypeToken<ProfileLocation>() {
                    }.getType(),
                    new TypeToken<Profile>() {
                    }.getType(), callback,
                    "PushInitialLocationTask", model);
        }

        @Override
        protected void doInBackgroundEndCallback(Profile response) {
            if (response.isSuccess) {
                // Once this flag is stored, pushInitialLocationIfNecessary returns early for good.
                // A failed push leaves it unset, so provider changes or a restart try again.
                Sp.putSharedPreference("com.talvario.drivewell.PREF_PUSHED_INITIAL_LOCATION", true, "PushInitialLocationTask");
                BusProvider.getInstance().post(AppEvent.PUSHED_INITIAL_LOCATION);
            }
        }
    }

    /**
     * Has no end hook, so the quote response goes only to the callback.
     */
    private class RequestQuoteTask extends
            AppServerAsyncTask<RequestQuoteRequest, RequestQuoteResponse> {

        RequestQuoteTask(RequestQuoteRequest request,
                         QueuedNetworkCallback<RequestQuoteResponse> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/request_quote",
                    request,
                    new TypeToken<RequestQuoteRequest>() {
                    }.getType(),
                    new TypeToken<RequestQuoteResponse>() {
                    }.getType(), callback,
                    "RequestQuoteTask", model);
        }
    }

    /**
     * Posts the matching drive detector type when the tag user flag changes.
     *
     * @param newTagUser the new flag, ignored when null
     */
    private void applyTagUser(Boolean newTagUser) {
        // Null means the server gave no value, which keeps the current detector. For example,
        // tagUser null and new value true posts TAG and stores true; a second true posts nothing.
        if (newTagUser==null) {
            return;
        }
        boolean changed = tagUser==null || tagUser != newTagUser;
        if (changed) {
            DriveDetectorType ddt = newTagUser?DriveDetectorType.TAG:DriveDetectorType.PHONE_ONLY;
            BusProvider.getInstance().post(ddt);
            tagUser = newTagUser;
        }
    }

    /**
     * A GET with no request body. The background hook persists the summary and applies the modes,
     * and the post-execute hook updates memory and the bus.
     */
    class GetUserSummaryTask extends AppServerAsyncTask<Void, UserSummaryResponse> {
        GetUserSummaryTask(Model model, QueuedNetworkCallback<UserSummaryResponse> callback) {
            super(
                    HttpMethod.GET,
                    "/mobile/v3/get_user_summary",
                    null,
                    null,
                    new TypeToken<UserSummaryResponse>() {}.getType(),
                    callback,
                    "GetUserSummary",
                    model);
        }

        @Override
        protected void doInBackgroundEndCallback(UserSummaryResponse response) {
            if (response.isSuccess) {
                // The response is stored with the UserSummary type, which is the same JSON that
                // loadState reads back at start.
                saveToJson("GetUserSummary", "com.talvario.drivewell.USER_SUMMARY_JSON", response, new TypeToken<UserSummary>() {
                }.getType());

                // Customer mode and competition mode are applied here, and each posts a bus event
                // only when its value changes.
                applyCustomerMode(response.customerMode);
                applyCompetitionMode(response.competitionMode);

            }
        }

        @Override
        protected void onPostExecuteCallback(UserSummaryResponse response) {
            if (response.isSuccess) {
                // The equals check keeps an unchanged summary from being posted again on every
                // refresh.
                if (userSummary == null || !userSummary.equals(response)) {
                    userSummary = response;
                    BusProvider.getInstance().post(userSummary);
                }
            }
        }
    }

    class SetFacebookProfileTask extends
            AppServerAsyncTask<FacebookProfileRequest, FacebookProfileResponse> {

        /**
         * Captured from the request at construction and saved only after the server reports
         * success.
         */
        final String facebookToken;

        public SetFacebookProfileTask(FacebookProfileRequest request,
                                      QueuedNetworkCallback<FacebookProfileResponse> callback,
                                      Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/update_profile",
                    request,
                    new TypeToken<FacebookProfileRequest>() {
                    }.getType(),
                    new TypeToken<FacebookProfileResponse>() {
                    }.getType(), callback,
                    "SetFacebookProfileTask", model);
            facebookToken = request.facebookToken;
        }

        @Override
        protected void doInBackgroundEndCallback(FacebookProfileResponse response) {
            if (response.isSuccess) {
                Boolean shareWithFacebookFriends = response.sharingWithFbAutoFriends;
                // Each field is written only when the server sent it, so a null value leaves the
                // stored preference as it was.
                if (shareWithFacebookFriends != null) {
                    Sp.putSharedPreference("com.talvario.drivewell.PROFILE_USER_AUTO_FACEBOOK_FRIENDS", shareWithFacebookFriends.booleanValue(), "SetFacebookProfileTask");
                }
                if (facebookToken != null) {
                    Sp.putSharedPreference("com.talvario.drivewell.PROFILE_USER_FACEBOOK", facebookToken, "SetFacebookProfileTask");
                }

                // This flag drives isFacebookLinked.
                if (response.hasFacebook != null) {
                    Sp.putSharedPreference("com.talvario.drivewell.PROFILE_USER_HAS_FACEBOOK", response.hasFacebook.booleanValue(), "SetFacebookProfileTask");
                }
            }
        }
    }

    /**
     * Changes tag-user mode on the server. On success the drive detector is switched before the
     * bus hears of the new mode.
     */
    class SetTagUserTask extends
            AppServerAsyncTask<SetTagUserRequest, SetTagUserResponse> {

        SetTagUserTask(SetTagUserRequest request,
                       QueuedNetworkCallback<SetTagUserResponse> callback, Model model) {
            super(
                    HttpMethod.POST,
                    "/mobile/v3/update_profile",
                    request,
                    new TypeToken<SetTagUserRequest>() {
                    }.getType(),
                    new TypeToken<SetTagUserResponse>() {
                    }.getType(), callback,
                    "SetIsTagUserTask", model);
        }

        @Override
        protected void doInBackgroundEndCallback(SetTagUserResponse response) {
            if (response.isSuccess) {
                // UserManager adjusts the detector first, then applyTagUser posts TAG or
                // PHONE_ONLY if the value differs from the last one applied.
                userManager.changeDriveDetectorIfNecessary(response.tagUser);
                applyTagUser(response.tagUser);
            }
        }
    }

    /**
     * Save the given profile locally and apply any changes.
     *
     * @param profile the profile received from the server
     */
    @SuppressLint("CommitPrefEdits")
    void saveProfile(Profile profile) {
        // One editor collects the profile JSON, the terms handle and the scoring flag and applies
        // them together. The two Facebook flags are written separately through Sp.
        SharedPreferences sp = Sp.get();
        SharedPreferences.Editor editor = sp.edit();
        // A profile carrying an effective date passes it to the trip manager before anything is
        // stored.
        if (profile.effectiveDate !=null) {
            TripManager tripManager = model.getTripManager();
            tripManager.setPolicyEffectiveDate(profile.effectiveDate);
        }
        String profileString = model.getGson().toJson(profile, new TypeToken<Profile>() {}.getType());
        editor.putString("com.talvario.drivewell.PROFILE_JSON", profileString);

        if (profile.handleSuffix != null && !profile.handleSuffix.isEmpty()) {
            // For example, suffix "ABC" gives "TERMS_ABC". A null or empty suffix leaves the
            // previous handle in place.
            String terms_handle = "TERMS_" + profile.handleSuffix;
            editor.putString("com.talvario.drivewell.TERMS_HANDLE", terms_handle);
        }

        Boolean shareWithFacebookFriends = profile.sharingWithFbAutoFriends;
        if (shareWithFacebookFriends != null) {
            Sp.putSharedPreference("com.talvario.drivewell.PROFILE_USER_AUTO_FACEBOOK_FRIENDS", shareWithFacebookFriends.booleanValue(), "AccountManager");
        }

        Boolean hasFacebook = profile.hasFacebook;
        if (hasFacebook != null) {
            Sp.putSharedPreference("com.talvario.drivewell.PROFILE_USER_HAS_FACEBOOK", hasFacebook.booleanValue(), "AccountManager");
        }

        Boolean tw_scoring = profile.twScoring; 
        // Writes through the shared editor, so the change is only stored by the apply() below.
        applyTwScoring(tw_scoring, editor);

        // SharedPreferences.apply updates the in-memory preferences at once and writes to disk in
        // the background.
        editor.apply();
        // These run after the editor is applied; each persists or posts only when its value
        // differs from the current one.
        applyCustomerMode(profile.customerMode);
        applyCustomerType(profile.customerType);
        applyTagUser(profile.tagUser);
    }

    /**
     * Accepts only "TRIAL_USER" and "CLIENT_USER". Null is ignored silently, and any other string
     * is logged and ignored. For example, "CLIENT_USER" while Trial stores 1 and posts
     * PolicyHolder.
     */
    void applyCustomerMode(String customerMode) {
        if (customerMode == null) {
            return;
        }
        if (!"TRIAL_USER".equals(customerMode) && !"CLIENT_USER".equals(customerMode)) {
            CLog.e("AccountManager", "Unknown customer mode " + customerMode);
            return;
        }

        CustomerStatus newStatus = "TRIAL_USER".equals(customerMode) ?
                CustomerStatus.Trial : CustomerStatus.PolicyHolder;

        if (newStatus != this.customerStatus) {
            CLog.i("AccountManager", "Changing from " + customerStatus + " to " + newStatus);
            SharedPreferences sp = Sp.get();
            SharedPreferences.Editor editor = sp.edit();
            // The local variable shadows the field; the field is only assigned after the
            // preference has been applied.
            CustomerStatus customerStatus = newStatus;
            // The 0/1 encoding matches what loadState decodes.
            editor.putInt("com.talvario.drivewell.PROFILE_CUSTOMER_STATUS", customerStatus == CustomerStatus.Trial ? 0 : 1);
            editor.apply();
            this.customerStatus = customerStatus;
            BusProvider.getInstance().post(customerStatus);
        }
    }

    /**
     * Compares against isCompetition and posts the new mode only on change. Nothing is persisted
     * here; the mode is rebuilt from the cached summary on load.
     */
    private void applyCompetitionMode(boolean comp) {
        if (isCompetition()!=comp) {
            CompetitionMode newMode = (comp) ? CompetitionMode.ACTIVE : CompetitionMode.NOT_ACTIVE;
            competitionMode = newMode;
            BusProvider.getInstance().post(newMode);
        }
    }
    /**
     * Stores the customer type when it changes.
     *
     * @param ctype the new customer type, ignored when null
     */
    @SuppressLint("CommitPrefEdits")
    private void applyCustomerType(CustomerType ctype) {
        // A null type, such as a profile without one, keeps the current type.
        if (ctype==null) {
            return;
        }
        if (this.customerType != ctype) {
            SharedPreferences sp = Sp.get();
            SharedPreferences.Editor editor = sp.edit();
            // Stored as the numeric code that loadState turns back into a type with
            // getCustomerType.
            editor.putInt("com.talvario.drivewell.PROFILE_CUSTOMER_TYPE", CustomerType.getCode(ctype));
            editor.apply();
            CLog.i("AccountManager", "customerType changed from " + customerType + " to " + ctype);
            customerType = ctype;
        }
    }
    /**
     * oldScoring stays null when the key is absent, so an absent key counts as a state of its own.
     */
    @SuppressLint("CommitPrefEdits")
    private void applyTwScoring(Boolean tw_scoring, SharedPreferences.Editor editor) {
        Boolean oldScoring = null;
        SharedPreferences shared = Sp.get();
        if (shared.contains("com.talvario.drivewell.PROFILE_TW_SCORING")) {
            oldScoring = isTwScoring();
        }

        if (tw_scoring != oldScoring) {
            CLog.i("AccountManager", "changeTwScoringIfNecessary " + tw_scoring);

            // The key is kept only for true. False or null removes it, and isTwScoring then
            // returns false for both.
            if (tw_scoring != null && tw_scoring) {
                editor.putBoolean("com.talvario.drivewell.PROFILE_TW_SCORING", true);
            } else {
                editor.remove("com.talvario.drivewell.PROFILE_TW_SCORING");
            }
        }
    }
}
