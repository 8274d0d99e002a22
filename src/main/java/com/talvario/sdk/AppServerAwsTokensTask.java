/*
 * Requests fresh AWS tokens from the server without a request body and, on a successful reply,
 * stores them through AwsTokens.set; failures are only logged.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.reflect.TypeToken;

/**
 * Refreshes the AWS tokens.
 */
public class AppServerAwsTokensTask extends AppServerTask<Void, AwsTokens> {
    AppServerAwsTokensTask(Context context) {
        // Passes null for the two arguments that the impact-alert task fills with its payload and
        // payload type, so this request carries no body.
        super(context, null, null, new TypeToken<AwsTokens>() {}.getType(), "AppServerAwsTokensTask");
    }

    @Override
    protected void handleNetworkError(NetworkException e) {
        CLog.i(TAG, "failed to refresh AWS tokens code=" + httpCode);
    }

    @Override
    protected NetworkResultStatus handleResult(AwsTokens tokens) {
        try {
            AwsTokens.set(tokens);
            CLog.v(TAG, "refreshed AWS tokens OK expiration=" + tokens.expiration);
            return NetworkResultStatus.SUCCESS;
        } catch (Exception e) {
            CLog.e(TAG, "Json exception refreshing tokens", e);
            return NetworkResultStatus.LOCAL_FAILURE;
        }
    }

    @Override
    protected String getPath() {
        return "/mobile/v3/get_aws_tokens";
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private static final String TAG = "AppServerAwsTokensTask";
}
