/*
 * Builds a record of the current user, device and configuration: schema version "2", the user id
 * as text, the device id, the current UTC offset including daylight saving, an app version string,
 * a config version tag and a DeviceTuple.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.core.R;
import com.talvario.sdk.tuple.DeviceTuple;
import com.talvario.sdk.tuple.Tuple;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.TimeZoneUtils;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class ConfigTuple extends Tuple {
    private static final String TAG = "ConfigTuple";

    final String version;

    final String short_user_id;

    final String device_id;
    final String utc_offset;
    final String app_version;
    final DeviceTuple device;
    final ConfigVersionTag config;

    class ConfigVersionTag {
        public ConfigVersionTag(String version, String tag) {
        }
    }

    public ConfigTuple(Context context, SharedPreferences sp) {
        version = "2";
        Configuration configuration = AppConfiguration.getConfiguration(context);
        short_user_id = "" + UserManager.get(context).getUserID();
        device_id = configuration.getDeviceID();
        String offset = TimeZoneUtils.getTZStringWithDST(System.currentTimeMillis());
        CLog.d(TAG, "utc_offset: " + offset);
        utc_offset = offset;
        // A stored app_version A yields "A/android/" followed by the sdk_version_tag string; with
        // nothing stored the value starts with "/android/".
        app_version = sp.getString("app_version", "") + "/android/"
                + context.getString(R.string.sdk_version_tag);
        config = new ConfigVersionTag(sp.getString("config_version", "1"),
                sp.getString("config_tag", "cmt"));
        device = new DeviceTuple();
    }
}
