/*
 * Looks up a tag's company id by sending its MAC address as the tag_mac_address query parameter.
 * The outcome is only logged, and handleResult reports SUCCESS without reading the response
 * fields.
 */
package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagCompanyIdResponse;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * Fetches the company id of a tag from the server.
 */
class AppServerGetTagCompanyIdTask extends AppServerTask<Void, TagCompanyIdResponse> {
    AppServerGetTagCompanyIdTask(CoreEnv coreEnv, String tagAddress) {
        super(coreEnv, null, null,
            new TypeToken<TagCompanyIdResponse>() {}.getType(),
            TAG);
        // Kept only for the log lines in both handlers; addParameter runs here so the parameter is
        // in place before the task executes.
        macAddress = tagAddress;
        addParameter("tag_mac_address", tagAddress);
    }

    @Override
    protected void handleNetworkError(NetworkException e) {
        CLog.w(TAG, "handleResult response NOT OK request=" + macAddress + " code=" + httpCode);
    }

    @Override
    protected NetworkResultStatus handleResult(TagCompanyIdResponse response) {
        CLog.v(TAG, "handleResult response OK request=" + macAddress);
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    protected String getPath() { return POST_PATH; }

    @Override
    protected String getTag() {
        return TAG;
    }

    private static final String TAG = "AppServerGetTagCompanyIdTask";

    private static final String POST_PATH = "/mobile/v3/get_tag_company_id";

    private final String macAddress;
}
