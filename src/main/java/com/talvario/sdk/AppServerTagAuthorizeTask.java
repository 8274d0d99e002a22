/*
 * Reports to the app server that a tag, named by the MAC address in the request, may be used by
 * this driver. Both outcomes are only logged at info level with that MAC address, and a parsed
 * TagAuthorizationResponse is accepted as success without its contents being inspected.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagAuthorizationRequest;
import com.talvario.sdk.internal.types.TagAuthorizationResponse;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * This is used to inform the application server that the specified tag has been authorized for use
 * by this driver.
 */
class AppServerTagAuthorizeTask extends
        AppServerTask<TagAuthorizationRequest, TagAuthorizationResponse> {

    AppServerTagAuthorizeTask(Context context, TagAuthorizationRequest tagAuthorizationRequest) {
        // The name passed here and the value getTag returns both read
        // "AppServerTagAuthorizationTask", which differs from the class name, so logs carry that
        // tag.
        super(context, tagAuthorizationRequest,
                new TypeToken<TagAuthorizationRequest>() {
        }.getType(),
                new TypeToken<TagAuthorizationResponse>() {
                }.getType(),
                "AppServerTagAuthorizationTask");
    }

    @Override
    protected void handleNetworkError(NetworkException e) {
        // Logs the request's MAC address together with the inherited httpCode, so a refused tag
        // can be matched to its status.
        CLog.i(getTag(), "handleResult response NOT OK request=" +
                getRequest().tagMacAddress +" code="+httpCode);
    }

    @Override
    protected NetworkResultStatus handleResult(TagAuthorizationResponse object) {
        CLog.i(getTag(), "handleResult response OK request=" +
                getRequest().tagMacAddress);
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    protected String getPath() {
        return "/mobile/v3/authorize_tag";
    }

    @Override
    protected String getTag() {
        return "AppServerTagAuthorizationTask";
    }
}
