/*
 * Posts a location fix to the app server as a LiveTracking request with no parsed response body.
 * Whether the fix carries a tag MAC address decides, once at construction, whether it goes to the
 * tag location path or the driver location path.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.LiveTracking;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

class AppServerLiveTrackingTask extends AppServerTask<LiveTracking, Void> {
    final boolean tagMacPresent;
    AppServerLiveTrackingTask(CoreEnv env, LiveTracking liveTracking) {
        super(env, liveTracking, new TypeToken<LiveTracking>() {}.getType(), null, "AppServerLiveTrackingTask");
        // This is captured once here, so getPath keeps returning the same endpoint even if the
        // request's tagMacAddress is changed after construction.
        tagMacPresent = liveTracking.tagMacAddress != null;
    }

    @Override
    protected String getPath() {
        if (tagMacPresent) {
            return "/mobile/v3/post_tag_location";
        } else {
            return "/mobile/v3/post_driver_location";
        }
    }

    @Override
    protected void handleNetworkError(NetworkException e) {
        CLog.v("AppServerLiveTrackingTask", "handleNetworkError");
    }

    @Override
    protected NetworkResultStatus handleResult(Void object) {
        CLog.v("AppServerLiveTrackingTask", "handleResult");
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    protected String getTag() {
        return "AppServerLiveTrackingTask";
    }
}
