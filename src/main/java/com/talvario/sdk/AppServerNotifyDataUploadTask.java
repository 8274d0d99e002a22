/*
 * Tells the app server that data has been uploaded, sending a freshly built
 * NotifyDataUploadRequest that takes no caller input. Failures are only logged with the inherited
 * HTTP code, and any result that reaches handleResult counts as success.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.NotifyDataUploadRequest;
import com.talvario.sdk.internal.types.NotifyDataUploadResponse;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

class AppServerNotifyDataUploadTask extends AppServerTask<NotifyDataUploadRequest,
        NotifyDataUploadResponse> {

    AppServerNotifyDataUploadTask(Context context) {
        super(
                context,
                new NotifyDataUploadRequest(),
                new TypeToken<NotifyDataUploadRequest>() {}.getType(),
                null, // not expecting a body
                "AppServerNotifyDataUploadTask");
    }

    @Override
    protected void handleNetworkError(NetworkException e) {
        // httpCode is an inherited field rather than something read from e, and the exception
        // itself is not logged.
        CLog.w("AppServerNotifyDataUploadTask", "handleNetworkError code="+httpCode);
    }

    @Override
    protected NetworkResultStatus handleResult(NotifyDataUploadResponse object) {
        // The lack of an exception is considered a success.
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    protected String getPath() {
        return "/mobile/v3/notify_data_upload";
    }

    @Override
    protected String getTag() {
        return "AppServerNotifyDataUploadTask";
    }
}
