/*
 * Fetches the user's profile from the app server with a request that has no body, and hands any
 * non-null result to the user manager. Network errors are only logged, and handleResult never
 * reports a failure.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * Get the user's profile from the app server and store it.
 *
 */
class AppServerProfileTask extends AppServerTask<Void, CoreProfile> {

    AppServerProfileTask(CoreEnv env) {
        super(env, null, null, new TypeToken<CoreProfile>() {
        }.getType(), "AppServerProfileTask");
    }

    @Override
    protected void handleNetworkError(NetworkException e) {
        CLog.v("AppServerProfileTask", "handleNetworkError " + e);
    }

    @Override
    protected NetworkResultStatus handleResult(CoreProfile coreProfile) {
        // Store the profile
        if (coreProfile != null) {
            // A null profile leaves whatever the user manager already holds in place, and the call
            // still reports SUCCESS below.
            env.getUserManager().set(coreProfile);
        }

        CLog.v("AppServerProfileTask", "handleResult");
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    protected String getPath() {
        return "/mobile/v3/get_profile";
    }

    @Override
    protected String getTag() { return "AppServerProfileTask"; }
}
