/*
 * Fetches vehicle tags and records each tag's primary and secondary session keys and its battery
 * level in TagDb, keyed by tag MAC address. TagDb is obtained once, in the constructor.
 * handleResult reports SUCCESS whether or not anything was saved.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.VehicleTag;
import com.talvario.sdk.types.VehicleTagList;
import com.google.gson.reflect.TypeToken;

class AppServerGetTagsTask extends AppServerTask<Void, VehicleTagList> {
    AppServerGetTagsTask(Context context) {
        super(context, null, null, new TypeToken<VehicleTagList>() {}.getType(),
                TAG);
        tagDb = TagDb.get(context);
    }

    @Override
    protected void handleNetworkError(NetworkException e) {
        CLog.v(TAG, "handleNetworkError" + " body=" + getRawResponse());
    }


    @Override
    protected NetworkResultStatus handleResult(VehicleTagList response) {
        CLog.v(TAG, "handleResult " + response);
        // A null response or a null vehicle list saves nothing but still counts as success.
        if (response != null && response.vehicles != null) {
            for (VehicleTag tag : response.vehicles) {
                // Each tag has its own try, so a failing tag is logged and the rest are still
                // saved; if saving the keys throws, that tag's battery level is skipped.
                try {
                    tagDb.saveTagSessionKeys(tag.tagMacAddress,
                            new TagSessionKey(tag.primarySessionKey, tag.primarySessionKeyHash),
                            new TagSessionKey(tag.secondarySessionKey, tag.secondarySessionKeyHash));
                    tagDb.setTagBatteryLevel(tag.tagMacAddress, tag.batteryLevel);
                } catch (Exception e) {
                    CLog.e(TAG, "Recording keys to TagDb", e);
                }
            }
        }

        return NetworkResultStatus.SUCCESS;
    }

    @Override
    protected String getPath() {
        return GET_TAGS_POST_PATH;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private final TagDb tagDb;

    private static final String TAG =
            "AppServerGetTagsTask";

    private static final String GET_TAGS_POST_PATH = "/mobile/v3/get_vehicles";
}
