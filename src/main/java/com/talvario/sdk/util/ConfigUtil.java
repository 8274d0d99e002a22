/*
 * Checks whether a filter-engine configuration string parses as a JSON object with Gson, logging
 * it either way and returning the result.
 */
package com.talvario.sdk.util;

import com.talvario.sdk.CLog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class ConfigUtil {
    private static final String TAG = "ConfigUtil";

    public static boolean validateFeJsonConfigString(String feConfiguration) {
        boolean isValidJson = true;
        try {
            // The parsed object is not used; only whether Gson throws decides validity.
            JsonObject feConfigJson = new Gson().fromJson(feConfiguration, JsonObject.class);
        } catch (Exception e) {
            isValidJson = false;
            CLog.e(TAG, String.format("Invalid filterengine json %s. Still passing onto FE. error:", feConfiguration), e);
        }
        CLog.i(TAG, "Passing to filterengine the following filterengine config json: " + feConfiguration);
        // False only when parsing threw; callers still receive the string to pass on.
        return isValidJson;
    }
}
