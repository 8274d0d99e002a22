/*
 * Posts the SDK's device settings to the app server's update_device_settings path. No response
 * type is given to the superclass, so handleResult gets no parsed settings and simply reports
 * SUCCESS. Network errors are logged without detail.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.DeviceSettingsRequest;
import com.talvario.sdk.types.DeviceSettingsResponse;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * Used to send device settings from the SDK to the app server.
 *
 */
class AppServerSendDeviceSettingsTask extends AppServerTask<DeviceSettingsRequest, DeviceSettingsResponse> {

    /**
     * One name serves as the superclass task name, as getTag's result, and as the log tag for
     * every message here.
     */
    public static final String TAG = "AppServerSendDeviceSettings";

    AppServerSendDeviceSettingsTask(CoreEnv env, DeviceSettingsRequest deviceSettingsRequest) {
        super(env, deviceSettingsRequest, new TypeToken<DeviceSettingsRequest>() {}.getType(),
                null,
                TAG);
    }

    @Override
    protected void handleNetworkError(NetworkException e) {
        CLog.v(TAG, "handleNetworkError");
    }

    @Override
    protected NetworkResultStatus handleResult(DeviceSettingsResponse object) {
        // no response body
        CLog.v(TAG, "handleResult");
        return NetworkResultStatus.SUCCESS;
    }


    @Override
    protected String getPath() {
        return "/mobile/v3/update_device_settings";
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
