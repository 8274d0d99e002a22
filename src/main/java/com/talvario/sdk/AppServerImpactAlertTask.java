/*
 * Posts an impact alert, from either the phone or a tag, as JSON to the impact_alert path in a
 * single attempt, and parses the reply with org.json instead of Gson. Both constructors use
 * ImpactAlert as the payload type, so postProcessJson can read the shared ticks field. When ticks
 * reporting is enabled, postProcessJson splices the ticks into the serialised JSON; the reply
 * itself is only acknowledged.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.ImpactAlert;
import com.talvario.sdk.internal.types.ImpactAlertPhone;
import com.talvario.sdk.internal.types.ImpactAlertTag;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

class AppServerImpactAlertTask extends AppServerTask<ImpactAlert, JSONObject> {
    /**
     * for internal uses only; should not be called by host app
     */
    AppServerImpactAlertTask(Context context, ImpactAlertPhone impactAlertPhone) {
        super(context, impactAlertPhone,
                new TypeToken<ImpactAlertPhone>() {
                }.getType(),
                JSONObject.class,
                TAG);
    }

    /**
     * for internal uses only; should not be called by host app
     */
    AppServerImpactAlertTask(Context context, ImpactAlertTag impactAlertTag) {
        super(context, impactAlertTag,
                new TypeToken<ImpactAlertTag>() {
                }.getType(),
                new TypeToken<JSONObject>() {
                }.getType(),
                TAG);
    }

    @Override
    protected String getPath() {
        return POST_PATH;
    }

    @Override
    protected void handleNetworkError(NetworkException e) {
        CLog.v(TAG, "handleNetworkError");
    }

    @Override
    protected int getRequestAttempts() {
        // only a single try
        return 1;
    }

    @Override
    protected JSONObject deserializeResponse(String responseBody) {
        try {
            return new JSONObject(responseBody);
        } catch (JSONException e) {
            throw new JsonParseException(e.getMessage());
        }
    }

    @Override
    public JSONObject getResponse() {
        return super.getResponse();
    }

    @Override
    protected NetworkResultStatus handleResult(JSONObject response) {
        CLog.v(TAG, "handleResult");
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    protected String postProcessJson(String json, ImpactAlert data) {
        if (data.ticks != null && InternalConfiguration.get().getImpactAlertReportTicksMode()) {
            // no syntax checking
            int idx = json.lastIndexOf('}');
            return json.substring(0, idx) + ", \"ticks\": " + data.ticks + " }";
        } else {
            return json;
        }
    }


    private static final String POST_PATH = "/mobile/v3/impact_alert";

    @Override
    protected String getTag() {
        return TAG;
    }

    private static final String TAG = "AppServerImpactAlertTask";
}
