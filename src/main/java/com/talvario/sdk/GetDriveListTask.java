/*
 * Pulls the drive list from the app server using the stored processing sequence, records it
 * through the trip manager, and decides whether to start S3 result downloads. On success it saves
 * the new sequence and records the drives, which reports whether the list changed. It also asks
 * whether drives are still syncing. If the list changed and the user is still authenticated, it
 * posts REMOTE_METADATA on the bus. It then updates geocodes, and when there was a change, pending
 * downloads or an immediate delay, it makes sure AWS tokens exist before refreshing the S3
 * downloader. Failed responses do nothing.
 */
package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripListChange;
import com.talvario.sdk.types.TripListResponse;
import com.talvario.sdk.util.AppServerUtil;
import com.google.gson.reflect.TypeToken;

/**
 * The drive sequence number counter is updated in the doInBackgroundEndCallback processor
 */
class GetDriveListTask extends AppServerAsyncTask<Void, TripListResponse> {

    /**
     * Delay.NONE forces the S3 refresh even when nothing changed and no downloads are pending.
     */
    private final Delay delay;
    /**
     * Both flags are set only inside doInBackgroundEndCallback on success and are read there.
     */
    private boolean changed=false;
    private boolean missingDownloads=false;

    public GetDriveListTask(Delay delay, QueuedNetworkCallback<TripListResponse> tripListResponseQueuedNetworkCallback, Model model) {
        super(HttpMethod.GET,
                "/mobile/v3/get_drive_list",
                null,
                null,
                new TypeToken<TripListResponse>() {}.getType(),
                tripListResponseQueuedNetworkCallback,
                "GetDriveListTask",
                model
        );
        this.delay = delay;
    }

    @Override
    protected void doInBackgroundStartCallback() {
        addParameter("processing_sequence", ""+AppServerUtil.getSequenceNumber("com.talvario.drivewell.DRIVE_LIST_SEQUENCE"));
    }

    /**
     * Overridden with an empty body, so all result handling happens in the background callback.
     */
    @Override
    protected void onPostExecuteCallback(TripListResponse postResult) {

    }
    
    @Override
    protected void doInBackgroundEndCallback(TripListResponse postResult) {
        if (postResult.isSuccess) {
            // success, update the sequence number
            setSequenceNumber("com.talvario.drivewell.DRIVE_LIST_SEQUENCE", postResult.processingSequence);
            // The sequence is saved before recordDriveList runs, and the same processingSequence
            // is also handed to the trip manager along with the drives.
            changed = model.getTripManager().recordDriveList(postResult.drives,postResult.processingSequence,"GetDriveListTask");
            missingDownloads = model.getTripManager().isDriveSyncing();
            if (changed) {
                if (model.isAuthenticated()) {
                    // notify client so they can update their view
                    BusProvider.getInstance().post(TripListChange.REMOTE_METADATA);
                }
            }
            model.getTripManager().getGeocodeManager().update();
            // For example, an unchanged list with no syncing drives and Delay.NONE still
            // downloads, and the log line lists only " Delay.NONE" as the reason.
            if (changed || missingDownloads || delay == Delay.NONE) {
                CLog.i("GetDriveListTask", taskId + " downloading new results reason=" + (changed?" change":"") + (missingDownloads?" missingDownloads":"") + (delay==Delay.NONE?" Delay.NONE":""));
                AppServerAwsTokensTask atTask = new AppServerAwsTokensTask(model.getContext());
                // Short-circuit order matters: if cached tokens exist, no token request is made;
                // otherwise a token request is made right away and S3 is refreshed only when it
                // returns SUCCESS.
                if (AwsTokens.get() != null || atTask.makeRequest() == NetworkResultStatus.SUCCESS) {
                    model.getTripManager().getS3TripDownloader().refresh();
                }
            }
        }
    }
}
