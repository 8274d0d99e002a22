/*
 * Registers the user with the app server by posting a CoreProfile and reading back a
 * RegisterResponse that holds a user ID, session ID and profile. A valid answer sets the user ID
 * in the user manager. The returned profile is then saved to shared preferences, and its tagUser
 * flag picks the active drive detector. A debug toast sums up the outcome, and any exception
 * during this handling becomes LOCAL_FAILURE instead of escaping.
 */
package com.talvario.sdk;

import android.content.SharedPreferences;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * An AppServer task to perform self authentication against the application server.
 * On success the user id and profile are stored and the active drive detector is updated.
 */
class AppServerSelfAuthenticateTask extends
        AppServerTask<CoreProfile, RegisterResponse<CoreProfile>> {
    AppServerSelfAuthenticateTask(CoreEnv env, CoreProfile coreProfileRequest) {
        super(env, coreProfileRequest,
                new TypeToken<CoreProfile>() {}.getType(),
                new TypeToken<RegisterResponse<CoreProfile>>() {}.getType(),
                AppServerSelfAuthenticateTask.class.getSimpleName());
    }

    @Override
    protected void handleNetworkError(NetworkException e) {
        CLog.w("AppServerSelfAuthenticateTask","handleNetworkError code="+httpCode);
    }

    @Override
    protected NetworkResultStatus handleResult(RegisterResponse<CoreProfile> object) {
        try {
            CLog.v("AppServerSelfAuthenticateTask", "handleResult");

            Type type = new TypeToken<CoreProfile>(){}.getType();
            String toast = "self-auth";
            String userString = object.userID;
            // A null or empty userID, or a missing profile, skips setting the user, but the steps
            // below still run, so the profile JSON is written either way.
            if (userString == null || userString.isEmpty() || object.profile == null) {
                CLog.w("AppServerSelfAuthenticateTask", "Received garbage user from server: " +
                        object.rawBody);
            } else {
                long shortUserId = object.profile.shortUserId;

                env.getUserManager().setUserID(object.userID, shortUserId, object.sessionId);
                CLog.i("AppServerSelfAuthenticateTask", "self-auth user=" + shortUserId);
                toast = "self-auth userid=" + shortUserId;
            }

            // Gson writes a null profile as the text "null", so in that case PROFILE_JSON holds
            // "null" rather than being removed.
            String json = GsonHelper.getGson().toJson(object.profile, type);
            SharedPreferences sp = Sp.get();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("com.talvario.drivewell.PROFILE_JSON", json);
            // The first name is written only when present, so an earlier stored first name
            // survives a profile without one.
            if (object.profile != null && object.profile.firstName != null) {
                editor.putString("com.talvario.drivewell.PROFILE_FIRST_NAME", object.profile.firstName);
            }
            editor.apply();

            CLog.i("AppServerSelfAuthenticateTask", "tagUser="+(object.profile == null ? null : object.profile.tagUser));

            // tagUser is nullable: null leaves the detector as configured, true picks TAG and
            // false picks PHONE_ONLY. For example, user 42 with tagUser true gives the toast
            // "self-auth userid=42 detector=TAG".
            if (object.profile != null && object.profile.tagUser != null) {
                env.getConfiguration().setActiveDriveDetector(object.profile.tagUser?
                        DriveDetectorType.TAG : DriveDetectorType.PHONE_ONLY);
                toast += " detector=" +
                        (object.profile.tagUser ? DriveDetectorType.TAG : DriveDetectorType.PHONE_ONLY);
            }

            DebugUtils.toast(env.getContext(), AppServerSelfAuthenticateTask.class.getSimpleName(),
                    toast,
                    false);

            return NetworkResultStatus.SUCCESS;
        } catch (Exception xc) {
            CLog.e("AppServerSelfAuthenticateTask", "Exception", xc);
            return NetworkResultStatus.LOCAL_FAILURE;
        }
    }

    @Override
    protected String getPath() {
        return "/mobile/v3/register";
    }

    @Override
    protected String getTag() {
        return "AppServerSelfAuthenticateTask";
    }
}
