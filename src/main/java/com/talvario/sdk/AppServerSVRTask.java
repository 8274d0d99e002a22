/*
 * Posts an SvrAlert request to the app server's stolen vehicle alert path without parsing any
 * response body. Errors are only logged, and any call that reaches handleResult counts as success.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.SvrAlert;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * Sends a stolen vehicle alert to the app server.
 *
 */
class AppServerSVRTask extends AppServerTask<SvrAlert, Void> {

    AppServerSVRTask(Context context, SvrAlert svrAlert) {
        // getSimpleName yields "AppServerSVRTask", the same string getTag returns, so the task
        // name and log tag agree.
        super(context, svrAlert, new TypeToken<SvrAlert>() {}.getType(),
                null,
                AppServerSVRTask.class.getSimpleName());
    }

    @Override
    protected void handleNetworkError(NetworkException e) {
        CLog.v("AppServerSVRTask", "handleNetworkError");
    }

    @Override
    protected NetworkResultStatus handleResult(Void object) {
        // no response body
        CLog.v("AppServerSVRTask", "handleResult");
        return NetworkResultStatus.SUCCESS;
    }


    @Override
    protected String getPath() {
        return "/mobile/v3/stolen_vehicle_alert";
    }

    @Override
    protected String getTag() {
        return "AppServerSVRTask";
    }
}
