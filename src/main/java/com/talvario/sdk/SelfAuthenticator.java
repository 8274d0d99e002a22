package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.types.SelfAuthCallback;

/**
 * API for self authenticating the user against the app server.
 */
public class SelfAuthenticator {

    private AuthHandler handler;
    /**
     * Created once by get() and shared process-wide. Callbacks from that instance are always
     * delivered on the main looper.
     */
    private static SelfAuthenticator instance;
    private final boolean mainThreadOnly;
    private final CoreEnv env;

    SelfAuthenticator(CoreEnv mEnv, boolean mainThreadOnly) {
        handler = null;
        this.env = mEnv;
        this.mainThreadOnly = mainThreadOnly;
    }

    private static class ProfileRequest {
        final CoreProfile profile;
        final SelfAuthCallback callback;

        ProfileRequest(CoreProfile profile, SelfAuthCallback callback) {
            this.profile = profile;
            this.callback = callback;
        }
    }

    private class AuthHandler extends Handler {
        AuthHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // 1000 is the only code acted on. authenticate() posts every request with it.
            if (msg.what == 1000) {
                runAuthentication((ProfileRequest) msg.obj);
            }
        }
    }

    /**
     * Gets an instance of the SelfAuthenticator
     *
     * @param context the context for this instance
     * @return the SelfAuthenticator instance
     */
    public static synchronized SelfAuthenticator get(Context context) {
        if (instance == null) {
            instance = new SelfAuthenticator(
                    new DefaultCoreEnv(context),
                    true); // mainThreadOnly
        }
        return instance;
    }

    /**
     * Authenticate a user. Does not send any name info.
     *
     * @param callback a SelfAuthCallback for asynchronous authentication
     */
    public synchronized void authenticate(SelfAuthCallback callback) {
        // A null firstName means no name is sent with the profile.
        authenticate(null, callback);
    }

    private void ensureHandlerThread() {
        // Callers hold the instance lock, so at most one HandlerThread is started. Requests run on
        // it one at a time, in the order sent.
        if (handler == null) {
            // ensure we have a handler for the registration thread
            HandlerThread t = new HandlerThread("SelfAuthenticator");
            t.start();
            handler = new AuthHandler(t.getLooper());
        }
    }

    private void dispatchResult(SelfAuthCallback callback, int code) {
        // Off the main looper, the result is re-posted there. postResult re-enters this method,
        // where the check now passes and the callback runs. With mainThreadOnly false, the
        // callback runs on the calling thread.
        if (mainThreadOnly && Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(env.getContext().getMainLooper())
                    .post(() -> postResult(callback, code));
        } else {
            // Only 200 counts as success, and it broadcasts CONFIGURATION_CHANGED before
            // onSuccess. Every other code goes to onFailure unchanged.
            if (code == 200) {
                // notify listeners that the configuration changed
                Intent intent = new Intent("com.talvario.action.CONFIGURATION_CHANGED");
                env.getLocalBroadcastManager().sendBroadcast(intent);
                callback.onSuccess();
            } else {
                callback.onFailure(code);
            }
        }
    }

    /**
     * Authenticate a user with more human info.
     *
     * @param firstName the user's first name
     * @param callback a SelfAuthCallback for asynchronous authentication
     */
    public synchronized void authenticate(final String firstName, SelfAuthCallback callback) {
        ensureHandlerThread();
        CoreProfile profile = new CoreProfile();
        profile.firstName = firstName;

        ProfileRequest profileRequest = new ProfileRequest(
                profile,
                callback);

        Message msg = Message.obtain();
        msg.what = 1000;
        msg.obj = profileRequest;
        handler.sendMessage(msg);
    }

    private void runAuthentication(ProfileRequest profileRequest) {
        CLog.i("SelfAuthenticator", "start");
        // An already-authenticated user gets 200 without any server request.
        if (env.getUserManager().isAuthenticated()) {
            dispatchResult(profileRequest.callback,
                    200); // already authorized
            return;
        }
        AppServerTask<CoreProfile, RegisterResponse<CoreProfile>> selfAuthTask =
                new AppServerSelfAuthenticateTask(env, profileRequest.profile);
        // Runs synchronously on the handler thread, so getCode below holds the finished result.
        selfAuthTask.makeRequest();

        long userID = env.getUserManager().getUserID();
        // send it through the same pathway whether we're success or failure
        dispatchResult(profileRequest.callback, selfAuthTask.getCode());
        CLog.i("SelfAuthenticator", "end, shortUserId=" + userID);
    }

    private void postResult(SelfAuthCallback callback, int code) {
        dispatchResult(callback, code);
    }
}
