/*
 * Uploads locally changed drive labels to the app server. The constructor passes null post data;
 * doInBackgroundStartCallback builds the request from the trip manager's dirty labels and the
 * stored label sequence. If there are no dirty labels, it clears active and returns, so no request
 * body is built. On success it saves the server's sequence, clears the dirty state of the labels
 * that were sent, and applies the labels the server returned. It shares the label sequence key
 * with GetDriveLabelsTask.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripLabel;
import com.talvario.sdk.types.TripLabelsRequest;
import com.talvario.sdk.types.TripLabelsResponse;
import com.talvario.sdk.util.AppServerUtil;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class SetDriveLabelsTask extends
        AppServerAsyncTask<TripLabelsRequest,TripLabelsResponse> {

    public SetDriveLabelsTask(QueuedNetworkCallback<TripLabelsResponse> tripLabelsResponseQueuedNetworkCallback, Model model) {
        super(HttpMethod.POST,
                "/mobile/v3/set_drive_labels",
                null,
                new TypeToken<TripLabelsRequest>(){}.getType(),
                new TypeToken<TripLabelsResponse>() {}.getType(),
                tripLabelsResponseQueuedNetworkCallback,
                "SetDriveLabelsTask",
                model
        );
    }

    @Override
    protected void doInBackgroundStartCallback() {
        List<TripLabel> dirtyLabels = model.getTripManager().getDirtyLabels();
        if (dirtyLabels.size() == 0) {
            // Clears the base class's active flag and leaves postData null.
            active =false;
            return; // nothing to do
        }
        // The sequence is read at run time, so it reflects any value GetDriveLabelsTask saved
        // earlier.
        long labelSeq = AppServerUtil.getSequenceNumber("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE");
        postData = new TripLabelsRequest(labelSeq, dirtyLabels);
    }

    @Override
    protected void doInBackgroundEndCallback(TripLabelsResponse postResult) {
        CLog.i("SetDriveLabelsTask", "" + taskId + " doInBackgroundEndCallback start success=" + postResult.isSuccess);
        if (postResult.isSuccess) {
            // success! update the sequence number
            setSequenceNumber("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", postResult.labelSequence);
            // Passes the labels captured in the request, not a fresh dirty list, and does so
            // before the server's labels are applied.
            model.getTripManager().clearDirtyLabels(postData.driveLabels);
            model.getTripManager().applyDriveLabels(postResult.driveLabels);
        }
    }
}
