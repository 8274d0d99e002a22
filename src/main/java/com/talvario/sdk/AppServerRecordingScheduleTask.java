/*
 * Downloads the drive recording schedule and keeps its raw JSON in shared preferences under
 * RECORDING_SCHEDULE_JSON. An empty answer removes any stored copy, while a non-empty one is
 * written only when its text differs from what is stored. Every response that reaches handleResult
 * yields SUCCESS, so updating or clearing the stored schedule is the only visible effect.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.RecordingSchedule;
import com.talvario.sdk.util.Sp;
import com.google.gson.reflect.TypeToken;

class AppServerRecordingScheduleTask extends
        AppServerTask<Void,RecordingSchedule> {

    AppServerRecordingScheduleTask(Context context) {
        super(
                context,
                null, /* no request info */
                null,
                new TypeToken<RecordingSchedule>() {}.getType(),
                "AppServerRecordingScheduleTask");
    }

    @Override
    protected void handleNetworkError(NetworkException e) {
        CLog.w("AppServerRecordingScheduleTask", "failed, code=" + httpCode);
    }

    @Override
    protected NetworkResultStatus
                    handleResult(RecordingSchedule responseObject) {
        CLog.v("AppServerRecordingScheduleTask", "schedule="+responseObject);

        SharedPreferences prefs = Sp.get();
        // A missing body, a null standbyTime list and an empty list are all treated alike as
        // having no schedule.
        if (responseObject == null ||
                responseObject.standbyTime == null ||
                responseObject.standbyTime.size() == 0) {

            CLog.v("AppServerRecordingScheduleTask", "no schedule");

            // don't keep old schedules hanging around
            if (prefs.contains("RECORDING_SCHEDULE_JSON")) {
                CLog.i("AppServerRecordingScheduleTask", "clearing existing schedule");
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("RECORDING_SCHEDULE_JSON");
                editor.apply();
            }
            return NetworkResultStatus.SUCCESS;
        }

        // The inherited raw response text is stored rather than a re-serialised object, so the
        // stored value matches the server's text exactly.
        final String json = rawResponse;

        String oldJson = 
                prefs.getString("RECORDING_SCHEDULE_JSON", null);
        // The comparison is on exact text, so the same schedule sent with different spacing or
        // field order still counts as changed and is rewritten.
        if (oldJson != null && oldJson.equals(json)) {
            CLog.d("AppServerRecordingScheduleTask", "recording schedule unchanged");
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("RECORDING_SCHEDULE_JSON", json);
            editor.apply();
            CLog.i("AppServerRecordingScheduleTask", "updated recording schedule");
        }

        return NetworkResultStatus.SUCCESS;
    }

    @Override
    protected String getPath() {
        return "/mobile/v3/get_drive_recording_schedule";
    }

    @Override
    protected String getTag() {
        return "AppServerRecordingScheduleTask";
    }

}
