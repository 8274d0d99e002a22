/*
 * Asks the server for configuration as a string-to-string map, sending the stored config version,
 * the device model and the OS release as query parameters. The reply is only acknowledged:
 * handleResult logs and reports SUCCESS without reading the map.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.Build;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.util.Sp;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

class AppServerGetConfigTask extends AppServerTask<Void, HashMap<String,String>>
{
    AppServerGetConfigTask(Context context) {
        super(context, null, null, new TypeToken<HashMap<String, String>>() {}.getType(), "AppServerGetConfigTask");
    }

    @Override
    protected String getParameterString() {
        String parameterString="?config_version=" + Sp.get().getString("config_version", "1");
        try {
            parameterString+="&hardware_model=" + URLEncoder.encode(Build.MODEL, "utf-8");
            parameterString+="&os_version=" + URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
        } catch (UnsupportedEncodingException e) {
            CLog.e(TAG,e.getMessage());
        }
        return parameterString;
    }


    @Override
    protected void handleNetworkError(NetworkException e) {
        CLog.v(TAG, "handleNetworkError");
    }


    @Override
    protected NetworkResultStatus handleResult(HashMap<String, String> response) {
        CLog.v(TAG, "handleResult");

        return NetworkResultStatus.SUCCESS;
    }

    @Override
    protected String getPath() {
        return GET_CONFIG;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private static final String TAG = "AppServerGetConfigTask";
    
    private static final String GET_CONFIG = "/mobile/v3/get_config";
}
