/*
 * Keeps the signed-in user's identity, session and profile-derived settings in shared preferences,
 * and talks to the app server through a PassThruRequester for PIN login, registration, profile
 * sync, session refresh and device deauthorization. Construction runs in a fixed order: it
 * re-encrypts any encrypted credentials with the current keystore key, drops an empty user id,
 * checks the user secret and then the session id, and finally publishes the stored short user id.
 * Server callbacks feed results into setUserID, setSessionId and set(profile), which write
 * preferences and broadcast auth and fleet changes. The short user id lives in a BehaviorSubject,
 * so subscribers get the latest value straight away, and 0 means nobody is signed in.
 */
package com.talvario.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talvario.sdk.crypto.KeystoreHelper;
import com.talvario.sdk.crypto.SessionCredentials;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.AppServerResponseObserver;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.DeauthorizeDeviceRequest;
import com.talvario.sdk.types.DeauthorizeDeviceResponse;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.LoginRegisterResponse;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.PreregisterResponse;
import com.talvario.sdk.types.RefreshSessionRequest;
import com.talvario.sdk.types.RefreshSessionResponse;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TimeZoneUtils;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.BehaviorSubject;

import java.lang.reflect.Type;
import java.util.Date;

public class UserManager {

    protected static final String PUBLIC_USER_ID_KEY = "short_user_id";
    private static UserManager instance = null;
    /**
     * Holds the current short user id. The constructor always pushes a value, so getUserID has one
     * to unbox afterwards; setUserID emits 0 when credentials are cleared.
     */
    private final BehaviorSubject<Long> userIdSubject = BehaviorSubject.create();

    private static final String INTERNAL_SESSION_ID_KEY = "session_id";
    private static final String INTERNAL_ENCRYPTED_SESSION_ID_KEY = "encrypted_session_id";
    private static final String INTERNAL_USER_ID_KEY = "user_id";
    private static final String INTERNAL_ENCRYPTED_USER_ID_KEY = "encrypted_user_id";
    private static final String PROFILE_EXPIRATION_KEY = "com.talvario.drivewell.PROFILE_EXPIRATION_TS";
    private static final String PROFILE_USER_EMAIL_KEY = "com.talvario.drivewell.PROFILE_USER_EMAIL_KEY";
    private static final String START_RECORDING_DATE_KEY = "START_RECORDING_DATE_KEY";
    private static final String START_RECORDING_DATE_LOGGED_KEY = "START_RECORDING_DATE_LOGGED_KEY";
    private static final String EXPIRATION_LOGGED_KEY = "EXPIRATION_DATE_LOGGED";

    private final PassThruRequester requester;
    private final Context context;
    private final SharedPreferences prefs;
    private final SessionCredentials secretsProvider;
    private final KeystoreHelper keystore;

    /**
     * Guarded by this object's monitor. It is set by the first accepted refreshSessionId call and
     * cleared only when that request completes or fails.
     */
    private boolean refreshInProgress = false;
    private final Configuration configuration;
    private final InternalConfiguration internalConfiguration;

    UserManager(Context context,
                SharedPreferences prefs,
                Configuration configuration,
                InternalConfiguration internalConfiguration,
                SessionCredentials secretsProvider,
                KeystoreHelper keystore,
                PassThruRequester requester) {
        this.context = context;
        this.prefs = prefs;
        this.configuration = configuration;
        this.internalConfiguration = internalConfiguration;
        this.secretsProvider = secretsProvider;
        this.requester = requester;
        // With a keystore, each stored encrypted value is decrypted and encrypted again so that it
        // is bound to the current key. An exception skips editor.apply(), so in that case neither
        // value is rewritten.
        if (keystore != null) {
            this.keystore = keystore;
            //re-encrypt the stored sessionId and userSecret with the current key
            String sessionId = prefs.getString(INTERNAL_ENCRYPTED_SESSION_ID_KEY, null);
            String userSecret = prefs.getString(INTERNAL_ENCRYPTED_USER_ID_KEY, null);
            try {
                SharedPreferences.Editor editor = prefs.edit();
                if (sessionId != null && !sessionId.isEmpty()) {
                    CLog.d("UserManager", "reencrypting session id");
                    String s = keystore.encryptString(keystore.decryptString(sessionId));
                    editor.putString(INTERNAL_ENCRYPTED_SESSION_ID_KEY, s);
                }
                if (userSecret != null && !userSecret.isEmpty()) {
                    CLog.d("UserManager", "reencrypting user id");
                    String s = keystore.encryptString(keystore.decryptString(userSecret));
                    editor.putString(INTERNAL_ENCRYPTED_USER_ID_KEY, s);
                }
                editor.apply();
            } catch (Exception e) {
                CLog.w("UserManager", "Failed to reencrypt encrypted user information");
            }
        } else {
            this.keystore = null;
        }

        // A stored empty user id is removed so that the checks below treat it as absent rather
        // than as a real plaintext secret.
        String userId = this.prefs.getString(INTERNAL_USER_ID_KEY, null);
        if (userId != null && (userId.isEmpty() || userId.equals(""))) {
            CLog.w("UserManager", "Clearing empty user id");
            this.prefs.edit().remove(INTERNAL_USER_ID_KEY).apply();
        }

        // Must run before initializeSessionId, which decides whether to keep or drop the session
        // ids based on the user secret. It may call setUserID while userIdSubject is still empty,
        // which makes setUserID see -1 as the old id.
        initializeUserSecret();
        initializeSessionId();
        // Publishes the stored short id, or 0 if there is none, so subscribers and getUserID have
        // a value from the start.
        userIdSubject.onNext(this.prefs.getLong(PUBLIC_USER_ID_KEY, 0));
    }

    /**
     * Get the UserManager instance.
     */
    public static synchronized UserManager get(Context context) {
        // Lazily builds one shared instance on the application context. The keystore helper is
        // created only when the "enable_keystore" preference, or its default, allows it; otherwise
        // credentials go to plain preferences.
        if (instance == null) {
            SharedPreferences sp = Sp.get(context);

            Configuration config = AppConfiguration.getConfiguration(context);
            InternalConfiguration internalConfigurationService = InternalConfiguration.get(context);
            SessionCredentials secretsProvider = new SdkSecretsProvider(context);
            KeystoreHelper keyStore = null;

            boolean enableKeystore = sp.getBoolean("enable_keystore", AppConfiguration.PREF_ENABLE_KEYSTORE_DEFAULT);
            if (enableKeystore) {
                keyStore = KeystoreHelper.getInstance(context);
            }
            instance = new UserManager(context.getApplicationContext(), Sp.get(context), config, internalConfigurationService, secretsProvider, keyStore, PassThruRequester.get(context));
        }
        return instance;
    }

    public void authenticatePin(AuthPinRequest authPinRequest, Observer<AuthPinResponse<CoreProfile>> cb) {
        // A TypeToken keeps the generic type AuthPinResponse<CoreProfile> so the requester can
        // parse the response into that shape.
        Type t = new TypeToken<AuthPinResponse<CoreProfile>>() {
        }.getType();
        authenticatePin(authPinRequest, t, cb);
    }

    /** Called when user entitlement (tagUser) is known. */
    protected void changeDriveDetectorIfNecessary(Boolean isTagUser) {
        // A null entitlement leaves the detector unchanged.
        if (isTagUser == null)
            return;
        // only change detector if an external detector is not in use
        if (configuration.getActiveDriveDetector() != DriveDetectorType.EXTERNAL_WITH_TAG
                && configuration.getActiveDriveDetector() != DriveDetectorType.EXTERNAL_ONLY) {
            // For example, a tag user gets TAG and any other user gets PHONE_ONLY. Both external
            // detector types are left alone.
            configuration.setActiveDriveDetector(isTagUser ? DriveDetectorType.TAG : DriveDetectorType.PHONE_ONLY);
        }
    }

    public void deauthorize(final Observer<DeauthorizeDeviceResponse> cb) {
        DeauthorizeDeviceRequest request = new DeauthorizeDeviceRequest(configuration.getDeviceID());
        // Wraps the caller's observer so that local state can be cleared before the caller sees
        // the result.
        Observer<DeauthorizeDeviceResponse> observer = new AppServerResponseObserver<DeauthorizeDeviceResponse>(cb) {
            @Override
            public void onNext(DeauthorizeDeviceResponse deauthorizeDeviceResponse) {
                //success
                CLog.i("UserManager", "User deauthorized with server");
                deauthorizeLocal();
                super.onNext(deauthorizeDeviceResponse);
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof NetworkException) {
                    int httpCode = ((NetworkException) e).httpCode;
                    CLog.w("UserManager", "deauthorize returned httpCode " + httpCode);
                    // A 4xx status means the server answered and rejected the device, so local
                    // state is cleared as well. A 5xx or a non-network error keeps the local
                    // credentials, so the call can be retried.
                    if (httpCode >= 400 && httpCode < 500) {
                        deauthorizeLocal(); //there was a server ack
                    }
                } else {
                    CLog.w("UserManager", "deauthorize exception " + e.getMessage());
                }
                super.onError(e);
            }
        };
        requester.post("/mobile/v3/deauthorize_device", null, request, DeauthorizeDeviceRequest.class, null, null, DeauthorizeDeviceResponse.class, observer, null);
    }

    /**
     * Synchronized, like setUserID, so wiping the preferences does not interleave with a
     * credential write on this instance.
     */
    protected synchronized void deauthorizeLocal() {
        try {
            requester.clearHttpCache();
            CLog.v("UserManager", "PassThruRequester cleared HttpCache");
        } catch (Exception e) {
            CLog.e("UserManager", "deauthorize: failed to clear PassThru HTTP cache", e);
        }

        //cache all config and reset the Configuration
        final String CMT_API_KEY = configuration.getApiKey();
        final String END_POINT = configuration.getEndpoint();
        final boolean RELEASE_MODE = configuration.isReleaseMode();
        final ComponentName tripRecordingService = internalConfiguration.getComponentName(AppConfiguration.TRIP_RECORDING_SERVICE);
        final ComponentName anomalyReceiver      = internalConfiguration.getComponentName(AppConfiguration.ANOMALY_RECEIVER);

        // The anonymous configuration copies the captured values into its own fields when it is
        // created, so later changes to configuration do not affect what it returns.
        ServiceConfiguration config = new ServiceConfiguration() {
            final String apiKey =          CMT_API_KEY;
            final String endpoint =        END_POINT;
            final boolean releaseMode =    RELEASE_MODE;

            @Override
            public String getCmtApiKey() {
                return apiKey;
            }

            @Override
            public String getEndpoint() {
                return endpoint;
            }

            @Override
            public ComponentName getTripRecordingService() {
                return tripRecordingService;
            }
            @Override
            public ComponentName getAnomalyReceiver() {
                return anomalyReceiver;
            }

            @Override
            public boolean isReleaseMode() {
                return releaseMode;
            }
        };
        SharedPreferences.Editor editor = prefs.edit();
        // Clears every key in these preferences, not only the credential keys. That includes
        // profile dates, the logged flags and the fleet flag.
        editor.clear();
        editor.apply();
        CLog.i("UserManager", "deauthorize: shared preferences cleared");
        configuration.reinitialize();
        configuration.customizeService(config);
        CLog.i("UserManager", "deauthorize: config reinitialized");
        // Runs last so that subscribers and the auth broadcast see 0 only after the preferences
        // and configuration have been reset.
        setUserID(null, 0, null);

        CLog.i("UserManager", "deauthorize: service cleared");
    }

    /**
     * Number of days remaining, rounded up; 0 or negative if expired, or Integer.MAX_VALUE if a user never expires.
     */
    public int getDaysRemainingInTrial() {
        long expirationDate = prefs.getLong(PROFILE_EXPIRATION_KEY, 0);
        int daysRemaining;

        // A stored 0, or a missing key, means no expiration date.
        if (expirationDate != 0) {
            final long previousTime = new Date().getTime();
            // The milliseconds left are divided by one day and rounded up. For example, 36 hours
            // left gives 1.5, so 2 days. Expiring 12 hours ago gives -0.5, which rounds up to 0,
            // and 30 hours ago gives -1.25, so -1.
            daysRemaining = (int) Math.ceil((expirationDate - previousTime) / (1000.0 * 60.0 * 60.0 * 24));
            CLog.d("UserManager", "daysRemaining=" + daysRemaining);
        } else {
            //User never expires
            daysRemaining = Integer.MAX_VALUE;
        }
        // Only a negative count counts as expired here, so a result of 0 is not logged as passed,
        // even though isUserActive already treats it as inactive.
        boolean expired = daysRemaining < 0;
        if (prefs.contains(PROFILE_EXPIRATION_KEY)) {
            // for first time value of false was forced by opposite value of param
            boolean isExpirationLogged = prefs.getBoolean(EXPIRATION_LOGGED_KEY, !expired);
            if (isExpirationLogged != expired) {
                CLog.i("UserManager", "User expiration_date has " + (expired ? "passed" : "not passed") + ". expiration_date is set to " + TimeZoneUtils.ISO_8610_DateFormat.format(new Date(expirationDate)));
                prefs.edit().putBoolean(EXPIRATION_LOGGED_KEY, expired).apply();
            }
        }
        return daysRemaining;
    }

    public void getProfile(final Observer<CoreProfile> cb) {
        getProfile(CoreProfile.class, cb);
    }

    protected SessionCredentials getSecretsProvider() {
        return secretsProvider;
    }

    public String getUserEmail() {
        // Reads through Sp.get() rather than the prefs field. The value is written by setUserEmail
        // through the same Sp helper.
        return Sp.get().getString(PROFILE_USER_EMAIL_KEY, null);
    }

    /**
     * A convenience function. Same as calling isUserActive() && isDriveDetectionAllowedByServer() && isDriveDetectionAllowedByClient()
     *
     * @return true only if all required conditions are met
     */
    public boolean isDriveDetectionActive() {
        // The checks run in this order and stop at the first failure. isUserActive runs first and
        // may write its logged flags as a side effect.
        if (!isUserActive())
            return false;

        if (!configuration.isDriveDetectionAllowedByServer())
            return false;

        if (!configuration.isDriveDetectionAllowedByClient())
            return false;

        return true;
    }

    /**
     * Returns a short user ID. Do not use this as a secret, use {@link #isAuthenticated()} instead.
     */
    public long getUserID() {
        return userIdSubject.getValue();
    }

    /**
     * Returns false if the user's start-recording date is in the future or the trial has expired.
     * If the data is absent, returns true
     *
     * @return false if trial didn't start yet
     */
    public boolean isUserActive() {
        // Needs at least one remaining day, so a trial that ended less than a day ago, which
        // rounds to 0, is already inactive.
        boolean activeTrip = getDaysRemainingInTrial() > 0 && isAfterStartRecordingDate();
        return activeTrip;
    }

    public boolean isAfterStartRecordingDate() {
        long startingRecordingDate = prefs.getLong(START_RECORDING_DATE_KEY, 0);
        // A missing or non-positive start date counts as already started. Otherwise the stored
        // time must be earlier than now.
        boolean isAfter = startingRecordingDate <= 0 || startingRecordingDate < System.currentTimeMillis();
        CLog.v("UserManager", "isAfterStartRecordingDate " + isAfter);

        if (prefs.contains(START_RECORDING_DATE_KEY)) {
            // for first time value of false was forced by opposite value of param
            boolean isAfterStartRecordingDateLogged = prefs.getBoolean(START_RECORDING_DATE_LOGGED_KEY, !isAfter);
            if (isAfterStartRecordingDateLogged != isAfter) {
                CLog.i("UserManager", "User start_recording_date has " + (isAfter ? "passed" : "not passed") + ". start_recording_date is set to " + TimeZoneUtils.ISO_8610_DateFormat.format(new Date(startingRecordingDate)));
                prefs.edit().putBoolean(START_RECORDING_DATE_LOGGED_KEY, isAfter).apply();
            }
        }
        return isAfter;
    }

    public synchronized boolean isAuthenticated() {
        // TODO false positive. Will return true even though the user's credentials have been invalidated by the server,
        // but the app doesn't know about it.
        return getUserID() != 0 || secretsProvider.getUserSecret() != null;
    }

    public void preregister(CoreProfile coreProfile, Observer<PreregisterResponse<CoreProfile>> cb) {
        // A TypeToken keeps the generic PreregisterResponse<CoreProfile> type for parsing.
        Type rt = new TypeToken<PreregisterResponse<CoreProfile>>() {
        }.getType();
        preregister(CoreProfile.class, coreProfile, rt, cb);
    }

    public synchronized void refreshSessionId(String authCode, final DisposableObserver<RefreshSessionResponse> responseObserver) {
        //reject a missing or blank authCode
        if (authCode == null || authCode.trim().length()==0) {
            if (responseObserver != null && !responseObserver.isDisposed()) {
                responseObserver.onError(new AppServerResponseException(0, AppServerErrorCode.WRONG_AUTH_CODE,
                        null, "authCode null or invalid format", null));
                responseObserver.onComplete();
            }
            CLog.w("UserManager", "authCode null or invalid format");
            return;
        }
        // The check and the set happen under one lock, so exactly one caller wins. The monitor is
        // already held because the method is synchronized, and re-entering it is allowed.
        synchronized (this) {
            //allow subsequent calls to method change session only when the very first one completes
            if (refreshInProgress) {
                // A second call while one is in flight gets TOO_MANY_REQUESTS and sends no
                // request. It does not wait for the first call or take its result.
                if (responseObserver != null && !responseObserver.isDisposed()) {
                    responseObserver.onError(new AppServerResponseException(0, AppServerErrorCode.TOO_MANY_REQUESTS,
                            null, "Concurrent calls to refreshSessionId detected", null));
                    responseObserver.onComplete();
                }
                CLog.w("UserManager", "Concurrent calls to refreshSessionId detected");
                return;
            } else {
                refreshInProgress = true;
            }
        }


        // Every callback forwards to the caller only while the caller's observer is non-null and
        // not disposed. The request still runs even if the caller disposes.
        Observer<RefreshSessionResponse> observer = new Observer<RefreshSessionResponse>() {
            @Override
            public void onNext(RefreshSessionResponse value) {
                // The new session id is saved before the caller is notified, so the caller already
                // sees the updated session.
                UserManager.this.setSessionId(value.sessionId);
                if (!(responseObserver == null || responseObserver.isDisposed())) {
                    responseObserver.onNext(value);
                }
            }

            @Override
            public void onComplete() {
                // The finally block clears the flag even if the caller's onComplete throws;
                // otherwise later refreshes would all be rejected.
                try {
                    if (!(responseObserver == null || responseObserver.isDisposed())) {
                        responseObserver.onComplete();
                    }
                } finally {
                    synchronized (UserManager.this) {
                        UserManager.this.refreshInProgress = false;
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // The flag is cleared on failure too, so a refresh can be retried after an error.
                try {
                    if (!(responseObserver == null || responseObserver.isDisposed())) {
                        responseObserver.onError(e);
                    }
                } finally {
                    synchronized (UserManager.this) {
                        UserManager.this.refreshInProgress = false;
                    }
                }
            }

            @Override
            public void onSubscribe(Disposable d) {
                if (!(responseObserver == null || responseObserver.isDisposed())) {
                    responseObserver.onSubscribe(d);
                }
            }
        };

        requester.post("/mobile/v3/refresh_session", null, new RefreshSessionRequest(authCode), RefreshSessionRequest.class, null, null, RefreshSessionResponse.class, observer, false);
    }

    public void register(CoreProfile user, Observer<RegisterResponse<CoreProfile>> stateCallback) {
        // The email is stored before the request is sent, so it stays saved even if registration
        // fails.
        setUserEmail(user.email);
        Type rt = new TypeToken<RegisterResponse<CoreProfile>>() {
        }.getType();
        register(CoreProfile.class, user, rt, stateCallback);
    }

    public void requestPin(RequestPinRequest params, final Observer<RequestPinResponse> observer) {
        CLog.v("UserManager", "requestPin " + params);

        // Only a non-null email overwrites the stored one here; a null email leaves it as it is.
        if (params.email != null) {
            setUserEmail(params.email);
        }

        requester.post("/mobile/v3/login_step1", null, params, RequestPinRequest.class, null, null, RequestPinResponse.class, observer, null);
    }

    /**
     * Applies a server profile to local preferences: the short id, the start and expiration dates,
     * the email, the drive detector and the fleet flag. It is synchronized with the other
     * credential writers.
     */
    protected synchronized void set(final CoreProfile profile) {
        CLog.v("UserManager", "set profile start saving profile " + profile);
        SharedPreferences sharedPrefs = Sp.get();
        SharedPreferences.Editor editor = sharedPrefs.edit();

        // The short id is written only if none is stored yet and a user secret exists, so a
        // profile cannot set an id for a user who is not signed in, and it never replaces an
        // existing one.
        if (!sharedPrefs.contains(PUBLIC_USER_ID_KEY) && secretsProvider.getUserSecret() != null) {
            editor.putLong(PUBLIC_USER_ID_KEY, profile.shortUserId);
        }

        boolean needUpdateExpirationDate = false;

        if (profile.startRecordingDate != null) {
            final long startRecordingTs = profile.startRecordingDate.getTime();
            // A -1 default makes any real timestamp differ from a missing key, so the first date
            // received is always stored.
            if (startRecordingTs != prefs.getLong(START_RECORDING_DATE_KEY, -1)) {
                editor.putLong(START_RECORDING_DATE_KEY, startRecordingTs);
                needUpdateExpirationDate = true;
            }
        }
        if (profile.expirationDate != null) {
            final long expirationTs = profile.expirationDate.getTime();
            if (expirationTs != prefs.getLong(PROFILE_EXPIRATION_KEY, -1)) {
                editor.putLong(PROFILE_EXPIRATION_KEY, expirationTs);
                needUpdateExpirationDate = true;
            }
        } else if (prefs.getLong(PROFILE_EXPIRATION_KEY, -1) != -1) {
            // expirationDate is null
            CLog.i("UserManager", "Expiration date removed for user");
            editor.remove(PROFILE_EXPIRATION_KEY);
            needUpdateExpirationDate = true;
        }

        // When either date changed, both logged flags are removed, so the next checks log the new
        // state once.
        if (needUpdateExpirationDate) {
            CLog.i("UserManager", "startRecordingDate=" + profile.startRecordingDate + " expirationDate=" + profile.expirationDate);
            editor.remove(START_RECORDING_DATE_LOGGED_KEY);
            editor.remove(EXPIRATION_LOGGED_KEY);
        }

        if (profile.email != null) {
            setUserEmail(profile.email);
        }

        editor.apply();

        // This runs after editor.apply() because it acts on configuration and preferences outside
        // this editor.
        changeDriveDetectorIfNecessary(profile.tagUser);
        if (profile.getDriveRecordingSchedule != null) {
            // A null schedule flag turns fleet mode off rather than keeping the last value.
            setFleetUser(profile.getDriveRecordingSchedule);
        } else {
            // prevent previously used isFleet=true being applied accidentally
            setFleetUser(false);
        }

        CLog.v("UserManager", "set profile end");
    }

    public void setProfile(final CoreProfile profile, final Observer<CoreProfile> stateCallback) {
        setProfile(CoreProfile.class, profile, CoreProfile.class, stateCallback);
    }

    protected void setSessionId(String unencryptedSessionId) {
        // A null id is ignored, which leaves the stored session as it is.
        if (unencryptedSessionId == null) {
            CLog.w("UserManager", "setSessionId: ignoring null unencryptedSessionId");
            return;
        }

        String was = secretsProvider.getSessionId();
        // The incoming id is compared with the provider's current session id, so an unchanged id
        // causes no preference write.
        if (unencryptedSessionId.equals(was)) {
            CLog.di("UserManager", "setSessionId", "unchanged " + StringUtils.getShortenedString(unencryptedSessionId, 4));
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            try {
                // If encryption throws for any reason, including when no keystore is configured,
                // the catch stores the id in plain text and removes the encrypted copy. Only one
                // of the two keys holds a session id afterwards.
                String encrypted = keystore.encryptString(unencryptedSessionId);
                editor.putString(INTERNAL_ENCRYPTED_SESSION_ID_KEY, encrypted);
                editor.remove(INTERNAL_SESSION_ID_KEY);
            } catch (Exception e) {
                CLog.w("UserManager", "Failed to encrypt sessionId with Keystore " + e);
                //keep unencrypted on failure
                editor.putString(INTERNAL_SESSION_ID_KEY, unencryptedSessionId);
                editor.remove(INTERNAL_ENCRYPTED_SESSION_ID_KEY);
            }
            editor.apply();
            CLog.i("UserManager", "setSessionId", "changed " + StringUtils.getShortenedString(was, 4) +
                    "->" + StringUtils.getShortenedString(unencryptedSessionId, 4));
        }
    }

    /**
     * Replaces or clears the user secret, short id and session id together, then emits the short
     * id and broadcasts the change. A non-empty user id requires a non-zero short id and a
     * non-null session id, or it throws.
     */
    protected synchronized void setUserID(String newUserId, long shortUserId, String newSessionId) {
        long origUserId;
        // The subject is empty only during construction, before the first publish. -1 then makes
        // any incoming short id, including 0, look like a change.
        if (userIdSubject.getValue() == null) {
            origUserId = -1;
        } else {
            origUserId = getUserID();
        }
        String origUserSecret = secretsProvider.getUserSecret();

        CLog.v("UserManager", "setUserId shortUserId: new=" + shortUserId + " old=" + origUserId + " userSecret: new=" + StringUtils.getShortenedString(newUserId, 4) + " old=" + StringUtils.getShortenedString(origUserSecret, 4));
        // Nothing happens when both the short id and the secret match the current values, where
        // two nulls count as a match. For example, clearing with (null, 0, null) when the id is
        // already 0 and there is no secret does not broadcast.
        if (!(shortUserId == origUserId && ((newUserId == null && origUserSecret == null) || (newUserId != null && newUserId.equals(origUserSecret))))) {
            boolean keystoreUsed = false;
            if (newUserId != null && !newUserId.isEmpty()) {
                if (shortUserId == 0) {
                    throw new CmtRuntimeException("shortUserId cannot be 0 when setting non-null userId");
                }
                if (newSessionId == null) {
                    throw new CmtRuntimeException("sessionId cannot be null when setting non-null userId");
                }
                SharedPreferences.Editor editor = prefs.edit();

                if (keystore != null) {
                    try {
                        String encrypted = keystore.encryptString(newUserId);
                        CLog.v("UserManager", "putUserId " + StringUtils.getShortenedString(newUserId, 4) + "->" + StringUtils.getShortenedString(encrypted));
                        // The encrypted user id is applied right away through its own editor,
                        // while the session id goes through the shared editor below.
                        prefs.edit().putString(INTERNAL_ENCRYPTED_USER_ID_KEY, encrypted).apply();

                        encrypted = keystore.encryptString(newSessionId);
                        editor.putString(INTERNAL_ENCRYPTED_SESSION_ID_KEY, encrypted);
                        editor.remove(INTERNAL_SESSION_ID_KEY);
                        editor.remove(INTERNAL_USER_ID_KEY);
                        keystoreUsed = true;
                    } catch (Exception e) {
                        CLog.e("UserManager", "setUserID: Failed to store userId and sessionId in keychain", e);
                    }
                }
                // This fallback also runs when the session-id encryption fails after the user id
                // was already written. It removes both encrypted keys, so no mix of encrypted and
                // plain entries remains.
                if (!keystoreUsed) {
                    editor.putString(INTERNAL_USER_ID_KEY, newUserId);
                    editor.putString(INTERNAL_SESSION_ID_KEY, newSessionId);
                    editor.remove(INTERNAL_ENCRYPTED_SESSION_ID_KEY);
                    editor.remove(INTERNAL_ENCRYPTED_USER_ID_KEY);
                }

                editor.putLong(PUBLIC_USER_ID_KEY, shortUserId);

                editor.apply();
            } else {
                // An empty or null user id means sign-out, and the short id is forced to 0
                // whatever the caller passed.
                shortUserId = 0;

                // clear credentials
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(INTERNAL_USER_ID_KEY);
                editor.remove(PUBLIC_USER_ID_KEY);
                editor.remove(INTERNAL_ENCRYPTED_USER_ID_KEY);
                editor.remove(INTERNAL_SESSION_ID_KEY);
                editor.remove(INTERNAL_ENCRYPTED_SESSION_ID_KEY);
                editor.apply();
            }
            CLog.i("UserManager", "setUserId " + shortUserId + (keystoreUsed ? " keystore" : " SP") +
                    " sessionId=" + StringUtils.getShortenedString(newSessionId, 4) +
                    " isAuth=" + (shortUserId > 0));
            // Subscribers and the AuthReceiver broadcast both receive the final short id, where 0
            // means signed out.
            userIdSubject.onNext(shortUserId);

            Intent authChangeIntent = new Intent(context, AuthReceiver.class);
            authChangeIntent.setAction("com.talvario.action.ACTION_USER_AUTH_CHANGE");
            authChangeIntent.putExtra("com.talvario.extra.EXTRA_SHORT_USER_ID", shortUserId);
            context.sendBroadcast(authChangeIntent);
        }
    }

    public void subscribe(Observer<Long> longObserver) {
        // The subject replays its latest value, so a new observer immediately gets the current id
        // on the main thread, followed by later changes.
        userIdSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(longObserver);
    }

    private void initializeUserSecret() {
        String userSecret = prefs.getString(INTERNAL_USER_ID_KEY, null);
        String encryptedUserSecret = prefs.getString(INTERNAL_ENCRYPTED_USER_ID_KEY, null);
        // A plaintext secret takes precedence. The encrypted value is consulted only when no
        // plaintext one is stored.
        if (userSecret != null) {
            CLog.v("UserManager", "initializeUserSecret: used SP");
        } else if (encryptedUserSecret != null) {
            if (keystore != null) {
                try {
                    userSecret = keystore.decryptString(encryptedUserSecret);
                    if (userSecret != null) {
                        CLog.v("UserManager", "initializeUserSecret: used keystore");
                    }
                } catch (Exception e) {
                    // A secret that cannot be decrypted is treated as lost, and the user is signed
                    // out instead of keeping a session with no usable secret.
                    CLog.e("UserManager", "initializeUserSecret: failed. Logging out user.", e);
                    setUserID(null, 0, null);
                }
            } else {
                // An encrypted secret is unusable without a keystore, so the user is signed out.
                CLog.e("UserManager", "initializeUserSecret: keystore not enabled, but only possible user_id is encrypted. Logging out user.");
                setUserID(null, 0, null);
            }
        } else {
            //we have an empty credentials, check for the previously stored publicUserId and logout the user
            long shortUserId = prefs.getLong(PUBLIC_USER_ID_KEY, 0);
            if (shortUserId != 0) {
                CLog.e("UserManager", "initializeUserSecret: short user id found, but neither user secret found. Logging out user.");
                setUserID(null, 0, null);
            }
        }

        CLog.v("UserManager", "initializeUserSecret: " + StringUtils.getShortenedString(userSecret, 4));
    }

    public <T extends CoreProfile> void getProfile(Type responseType, Observer<T> cb) {
        CLog.v("UserManager", "getProfile");
        // Each successful response is saved through set() before the caller sees it.
        requester.get("/mobile/v3/get_profile", null, null, null, responseType, new AppServerResponseObserver<T>(cb) {
            @Override
            public void onNext(T profile) {
                UserManager.this.set(profile);
                // The response email is replaced with the locally stored one. If set() stored a
                // non-null email from the response, that same value is returned.
                profile.email = getUserEmail();
                super.onNext(profile);
            }
        }, null);
    }

    public <T extends CoreProfile> void setProfile(final Type profileRequestType, final T profile, Type profileResponseType, final Observer<T> stateCallback) {
        requester.post("/mobile/v3/update_profile", null, profile, profileRequestType, null, null, profileResponseType, new AppServerResponseObserver<T>(stateCallback) {
            @Override
            public void onNext(T profileResponse) {
                UserManager.this.set(profileResponse);
                // The request's email wins over the response's. If the request email was null, the
                // stored email is deleted.
                setUserEmail(profile.email);
                super.onNext(profileResponse);
            }
        }, null);
    }

    public <T extends CoreProfile> void authenticatePin(AuthPinRequest authPinRequest, Type responseType, Observer<AuthPinResponse<T>> cb) {
        CLog.v("UserManager", "authenticatePin " + authPinRequest);
        requester.post("/mobile/v3/login_step2", null, authPinRequest, AuthPinRequest.class, null, null, responseType, new AppServerResponseObserver<AuthPinResponse<T>>(cb) {
            @Override
            public void onNext(AuthPinResponse<T> authPinResponse) {
                // Credentials and profile are saved before the caller's onNext, so code in the
                // callback already sees an authenticated user.
                UserManager.this.saveProfileAfterAuth(authPinResponse);
                super.onNext(authPinResponse);
            }
        }, null);
    }

    public <T extends CoreProfile> void preregister(Type profileRequestType, T coreProfileFromObj, Type responseType, Observer<PreregisterResponse<T>> cb) {
        CLog.v("UserManager", "preregister " + coreProfileFromObj);
        requester.post("/mobile/v3/preregister", null, coreProfileFromObj, profileRequestType, null, null, responseType, new AppServerResponseObserver<PreregisterResponse<T>>(cb) {
            @Override
            public void onNext(PreregisterResponse<T> loginRegisterResponse) {
                // Preregistration stores only the profile, when one is present, and never calls
                // setUserID, so no credentials are saved.
                if (loginRegisterResponse.profile != null) {
                    UserManager.this.set(loginRegisterResponse.profile);
                }
                super.onNext(loginRegisterResponse);
            }
        }, null);
    }

    private void setUserEmail(String email) {
        CLog.v("UserManager", "setUserEmail " + email);
        // A null email deletes the stored value rather than storing a null.
        if (email == null) {
            Sp.deleteSharedPreference(PROFILE_USER_EMAIL_KEY, "UserManager");
        } else {
            Sp.putSharedPreference(PROFILE_USER_EMAIL_KEY, email, "UserManager");
        }
    }

    public <T extends CoreProfile> void register(Type profileRequestType, T coreProfile, Type responseType, Observer<RegisterResponse<T>> cb) {
        CLog.v("UserManager", "register " + coreProfile);
        requester.post("/mobile/v3/register", null, coreProfile, profileRequestType, null, null, responseType, new AppServerResponseObserver<RegisterResponse<T>>(cb) {
            @Override
            public void onNext(RegisterResponse<T> registerResponse) {
                UserManager.this.saveProfileAfterAuth(registerResponse);
                super.onNext(registerResponse);
            }
        }, null);
    }

    private void saveProfileAfterAuth(LoginRegisterResponse loginRegisterResponse) {
        CLog.v("UserManager", "saveProfileAfterAuthInBg " + loginRegisterResponse);
        // setUserID comes first, so set() finds the short id already stored and does not write it
        // again. A non-empty userID with no profile gives a short id of 0, which makes setUserID
        // throw before set() runs.
        setUserID(loginRegisterResponse.userID,
                loginRegisterResponse.profile != null ? loginRegisterResponse.profile.shortUserId : 0,
                loginRegisterResponse.sessionId);
        if (loginRegisterResponse.profile != null) {
            set(loginRegisterResponse.profile);
        } else {
            CLog.e("UserManager", "Auth returned null profile");
        }
    }

    private void setFleetUser(boolean isFleetUser) {
        // Nothing is written or broadcast when the configured value already matches.
        if (configuration.isFleetUser() == isFleetUser) {
            CLog.v("UserManager", "changeIsFleetAccountIfNecessary: no change");
            return;
        }

        CLog.i("UserManager", "setFleetUser " + isFleetUser);
        // The preference is written before the broadcast to FleetScheduleReceiver, so the receiver
        // can read the new value when it handles the start or stop.
        prefs.edit().putBoolean("enable_off_duty_schedule", isFleetUser).apply();

        Intent intent = new Intent(context, FleetScheduleReceiver.class);
        intent.setAction("com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_START_STOP");
        intent.putExtra("com.talvario.fleet.extra.EXTRA_RECORDING_SCHEDULE_START_STOP", isFleetUser);
        context.sendBroadcast(intent);
    }

    private void initializeSessionId() {
        String userSecret = secretsProvider.getUserSecret();
        String sessionId = prefs.getString(INTERNAL_SESSION_ID_KEY, null);
        String encryptedSessionId = prefs.getString(INTERNAL_ENCRYPTED_SESSION_ID_KEY, null);
        // Session ids are kept only for a user with a secret. The secret is read from the
        // provider, which initializeUserSecret has just checked.
        if (userSecret != null) {
            if (sessionId == null && encryptedSessionId == null) {
                CLog.w("UserManager", "Initializing sessionId from userSecret");
                // With a secret but no session id in either form, the secret itself seeds the
                // session id through setSessionId.
                setSessionId(userSecret);
            } else if (sessionId != null && encryptedSessionId == null) {
                //upgrade an unencrypted sessionId to encrypted storage
                try {
                    // A plaintext-only session id is moved to encrypted storage. If the keystore
                    // is missing or encryption fails, the exception is logged and the plain value
                    // stays.
                    String encrypted = keystore.encryptString(sessionId);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(INTERNAL_ENCRYPTED_SESSION_ID_KEY, encrypted);
                    editor.remove(INTERNAL_SESSION_ID_KEY);
                    editor.apply();
                    CLog.i("UserManager", "Upgraded sessionId to use encryption " + StringUtils.getShortenedString(sessionId, 4) + "->" +
                            StringUtils.getShortenedString(encrypted, 4));
                } catch (Exception e) {
                    CLog.w("UserManager", "Failed to upgrade sessionId to use encryption " + e);
                }
            }
        } else {
            //make sure we don't have a stray sessionId by itself
            if (sessionId != null) {
                prefs.edit().remove(INTERNAL_SESSION_ID_KEY).apply();
                CLog.w("UserManager", "Removed INTERNAL_SESSION_ID_KEY");
            }
            if (encryptedSessionId != null) {
                prefs.edit().remove(INTERNAL_ENCRYPTED_SESSION_ID_KEY).apply();
                CLog.w("UserManager", "Removed INTERNAL_ENCRYPTED_SESSION_ID_KEY");
            }
        }
    }
}
