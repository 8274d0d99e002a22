/*
 * Fetches drive labels from the app server with a GET that carries the locally stored label
 * sequence number as the "label_sequence" parameter. The parameter is added in
 * doInBackgroundStartCallback, so the stored sequence is read when the request runs, not when the
 * task is built. On a successful response the server's new sequence is saved first, and then the
 * returned labels go to the trip manager. SetDriveLabelsTask shares the same sequence key.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripLabelsResponse;
import com.talvario.sdk.util.AppServerUtil;
import com.google.gson.reflect.TypeToken;

/**
 * The drive label sequence number counter is updated in the doInBackgroundEndCallback processor
 */
class GetDriveLabelsTask extends
        AppServerAsyncTask<Void, TripLabelsResponse> {

    /**
     * Holds the same Model that is passed to the superclass constructor; it is used only to reach
     * the trip manager after a successful response.
     */
    final Model model2;

    public GetDriveLabelsTask(QueuedNetworkCallback<TripLabelsResponse> tripLabelsResponseQueuedNetworkCallback, Model model) {
        super(HttpMethod.GET,
                "/mobile/v3/get_drive_labels",
                null,
                null,
                new TypeToken<TripLabelsResponse>() {}.getType(),
                tripLabelsResponseQueuedNetworkCallback,
                "GetDriveLabelsTask",
                model
        );
        this.model2 = model;
    }
    /**
     * Drops the stored label sequence under the key shared with SetDriveLabelsTask.
     */
    public static void clearSequenceNumber() {
        AppServerUtil.removeSequenceNumber("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE");
    }

    @Override
    protected void doInBackgroundStartCallback() {
        // The sequence is sent as decimal text built by string concatenation.
        addParameter("label_sequence", ""+ AppServerUtil.getSequenceNumber("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE"));
    }

    @Override
    protected void doInBackgroundEndCallback(TripLabelsResponse postResult) {

        CLog.i("GetDriveLabelsTask", "" + taskId + " doInBackgroundEndCallback start success=" + postResult.isSuccess);
        if (postResult.isSuccess) {
            // success, update the sequence number
            setSequenceNumber("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", postResult.labelSequence);
            // Runs only when isSuccess is true, so a failed response leaves both the stored
            // sequence and the local labels unchanged.
            model2.getTripManager().applyDriveLabels(postResult.driveLabels);
        }
    }

}
