/*
 * Serializes filter-engine file rotation, trip completion and upload syncs onto one background
 * HandlerThread, and enqueues WorkManager retries when work is left over. The package-level entry
 * points only post messages, and TickHandler runs them one at a time in posting order. As a
 * result, recordingTrip, the two private directories and the trip store are driven from that
 * single thread. A sync compresses pending data from rawDir into waitingDir and uploads waiting
 * files in TimestampedFile sort order, either to S3 or by proxy POST. It then notifies the backend
 * and persists whether notifications remain pending. Each sync ends with
 * callback.finished(needsReschedule), and trip-end syncs also enqueue a replacing unique work
 * request.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.crypto.SessionCredentials;
import com.talvario.sdk.internal.types.EnqueuedWorkRequest;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.UploadResult;
import com.talvario.sdk.tuple.BatteryTuple;
import com.talvario.sdk.tuple.NetworkActivityTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.FileUtils;
import com.talvario.sdk.util.Sp;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Writes tuple batches (files) to the upload directory. Handles FE file rotation.
 */
class TickUploader {

    /**
     * TAG is also the WorkManager tag, the unique-work name and the HandlerThread name, so
     * renaming it means REPLACE and cancelUniqueWork no longer match work enqueued under the old
     * name.
     */
    private static final String TAG = "TickUploader";
    // static state.
    private static TickUploader instance;
    private final TagStatusManager tagStatus;
    private final Context context;
    private final InternalConfiguration internalConfig;
    private final DatasetTracker tripStore;

    /**
     * Reads the configuration singletons once and creates the "fil" and "uploads" private
     * directories, since getDir creates them if missing. It then decides usingAws for the lifetime
     * of the singleton by probing the classpath.
     */
    private TickUploader(Context context1) {
        context = context1.getApplicationContext();
        internalConfig = InternalConfiguration.get(context1);
        tripStore = DatasetTracker.getInstance(context);
        tagStatus = TagStatusManager.get(context);
        configuration = AppConfiguration.getConfiguration(context);
        connectionManager = ConnectionManager.get(context);
        awsTokensTask = new AppServerAwsTokensTask(context1);

        // ensure the subdirs exist
        rawDir = context.getDir("fil", Context.MODE_PRIVATE);
        // rawDir and waitingDir are both handed to FileCompressor in syncNow, while
        // uploadWaitingFiles and countWaitingFiles only read waitingDir; resetTickFiles empties
        // both.
        waitingDir = context.getDir("uploads", Context.MODE_PRIVATE);

        FileUtils.dumpDirList(TAG, rawDir, "ctor_" + "rawFiles");
        FileUtils.dumpDirList(TAG, waitingDir, "ctor_" + "waitingFiles");

        boolean useAws;
        // Loading the AWS client exception class succeeds only when the AWS SDK is linked into the
        // app, so a missing SDK silently selects the proxy path instead of failing later.
        try {
            Class.forName("com.amazonaws.AmazonClientException");
            useAws = true;
        } catch (ClassNotFoundException e) {
            CLog.i(TAG, "Not using Aws");
            useAws = false;
        }
        usingAws = useAws;
    }

    // these are skipped if you link without aws files
    private boolean shouldUseAws() {
        // True only when the AWS SDK was found and onlyUploadViaProxy is false; the configuration
        // half is re-read on every call rather than cached.
        return usingAws && !internalConfig.onlyUploadViaProxy();
    }

    private final AppServerAwsTokensTask awsTokensTask;
    private final File rawDir;
    private final File waitingDir;

    /**
     * @return TickUploader instance
     */
    static synchronized TickUploader get(Context context) {
        // Lazy singleton under the class lock; the application context is stored so no Activity is
        // retained by the long-lived instance.
        if (instance == null) {
            instance = new TickUploader(context.getApplicationContext());
        }
        return instance;
    }

    void rotateAtTripStart() {
        // Sets recordingTrip on the handler thread, after which plain rotate requests are rejected
        // until finishTrip is handled.
        getHandler().sendEmptyMessage(MSG_ROTATE_AT_TRIP_START);
    }

    protected void rotate() {
        // Has no effect while a trip is being recorded, because TickHandler drops MSG_ROTATE when
        // recordingTrip is set.
        getHandler().sendEmptyMessage(MSG_ROTATE);
    }

    /*
     * Package accessible method to schedule a tuple upload request to the WorkManager.
     * Adds a new tag to worker for trip upload and sets constraints based on if wifi only
     * upload is set or not.
     * @param scheduleTrip true if trip upload should be scheduled, cancels any existing if false
     */
    EnqueuedWorkRequest scheduleTripUpload(boolean scheduleTrip) {
        WorkManager workManager = WorkManager.getInstance(context);
        if (scheduleTrip) {
            CLog.i(TAG, "schedule");
            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(TickUploadWorker.class);
            requestBuilder.addTag(TAG);
            // WorkManager retries TickUploadWorker with exponential backoff starting at 30
            // seconds, e.g. 30 s, 60 s, 120 s.
            requestBuilder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS);

            Constraints.Builder constraints = new Constraints.Builder();

            // Set network constraint
            Configuration configuration = AppConfiguration.getConfiguration(context);
            // Wi-Fi-only mode is expressed as an UNMETERED network requirement; otherwise any
            // connected network satisfies the constraint.
            if (configuration.isUploadOnWifiOnly())
                constraints.setRequiredNetworkType(NetworkType.UNMETERED);
            else
                constraints.setRequiredNetworkType(NetworkType.CONNECTED);
            requestBuilder.setConstraints(constraints.build());

            OneTimeWorkRequest workRequest = requestBuilder.build();

            // REPLACE under the unique name TAG keeps at most one pending request, so each
            // reschedule discards the previous one together with its backoff progress.
            Operation enqueueUniqueWork = WorkManager.getInstance(context).enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, workRequest);
            return new EnqueuedWorkRequest(workRequest.getId(), enqueueUniqueWork);
        } else {
            CLog.i(TAG, "cancelling any existing Worker");
            workManager.cancelUniqueWork(TAG);
            // Callers must handle null, which is returned whenever scheduling is turned off.
            return null;
        }
    }

    /**
     * Runs a sync that never enqueues WorkManager retries from syncNow and never uploads device
     * logs.
     */
    protected void sync(TickUploadCallback callback) {
        CLog.d(TAG, callback.id + " sync");
        sync(callback, false, false);
    }

    private String getProxyBaseUrl() {
        // The proxy base URL can be overridden through shared preferences, falling back to the
        // built-in default.
        return Sp.get().getString("proxy_server_base_url", "https://mobile-proxy.vendor.example");
    }

    /**
     * Unlike finishTrip, the handler records the dataset without a phantom check and defers
     * uploading to WorkManager instead of syncing immediately.
     */
    void sendInterruptedTrip(String driveId) {
        Message message = Message.obtain();
        message.what = MSG_INTERRUPTED_TRIP;
        message.obj = driveId;
        getHandler().sendMessage(message);
    }

    /**
     * @return number of files waiting in the upload directory
     */
    int countWaitingFiles() {
        // Counts every entry in waitingDir, including files that uploadWaitingFiles later deletes
        // as unparseable.
        return waitingDir.listFiles().length;
    }


    protected void sync(TickUploadCallback callback, boolean minimalUploading, boolean uploadLogs) {
        CLog.d(TAG, callback.id + " sync");
        Message message = Message.obtain();
        message.what = MSG_SYNC;
        // The two flags travel as 1/0 in arg1/arg2 and are decoded in TickHandler; the callback
        // rides in obj. syncNow calls finished on each of its return paths.
        message.arg1 = minimalUploading ? 1 : 0;
        message.arg2 = uploadLogs ? 1 : 0;
        message.obj = callback;
        getHandler().sendMessage(message);
    }

    void finishTrip(StartStopTuple tuple, TickUploadCallback callback) {
        Message message = Message.obtain();
        message.what = MSG_TRIP_END;
        // A Message carries only one obj, so the tuple and callback are bundled.
        message.obj = new TripEndRequest(tuple, callback);
        getHandler().sendMessage(message);
    }


    /**
     * Message codes only need to be distinct from one another within TickHandler.
     */
    private static final int MSG_TRIP_END = 1001;
    private static final int MSG_ROTATE = 1000;
    private static final int MSG_SYNC = 1002;
    private static final int MSG_ROTATE_AT_TRIP_START = 1003;
    private static final int MSG_INTERRUPTED_TRIP = 1004;


    private TickHandler handler;
    private final Object handlerLock = new Object();

    /**
     * Creates the thread on first use; handlerLock stops two concurrent callers from starting two
     * threads. The shown code never quits the thread, so it lives as long as the singleton.
     */
    private TickHandler getHandler() {
        synchronized (handlerLock) {
            if (handler == null) {
                CLog.v(TAG, "creating handler");
                HandlerThread handlerThread = new HandlerThread(TAG);
                handlerThread.start();
                TickHandler t = new TickHandler(handlerThread.getLooper());
                handler = t;
            }
            return handler;
        }
    }

    private final Configuration configuration;

    /**
     * Proxy upload path, used by uploadWaitingFiles whenever no S3 uploader was built.
     */
    private class BackupUploader implements UploadHandler {
        /**
         * @return	true if uploaded
         */
        @Override
        public boolean upload(int callbackId, File file) throws UploaderException {
            String token = internalConfig.getAwsToken();

            // The file name and the token stored in internalConfig travel as query parameters.
            String urlString = getProxyBaseUrl() + "/upload?filename=" + file.getName() + "&token=" + token;
            CLog.v(TAG, callbackId + " urlString="+urlString);
            URL urlObj;
            try {
                urlObj = new URL(urlString);
            } catch (MalformedURLException e1) {
                throw new UploaderException("bad URL " + urlString);
            }

            CLog.v(TAG, callbackId + " backupUpload " + urlString);
            HttpURLConnection connection = null;
            try {
                CoreEnv env = new DefaultCoreEnv(context);

                AppServerUploader uploader = new AppServerUploader(env);

                connection = uploader.doPost(urlObj, file, "application/json", true);

                int responseCode = connection.getResponseCode();
                // 200 and 409 both count as success, so uploadFiles deletes the local file; a 409
                // means the server already has it.
                switch (responseCode) {
                    case 200://Ok
                    case 409://Conflict (file already exists, so we can delete file)
                        CLog.d(TAG, callbackId + " upload OK " + file.getName() + " backup code=" + responseCode);
                        return true;

                    case 401: // Unauthorized (bad api_key specified)
                        CLog.e(TAG, callbackId + " Bad api_key", null);
                        return false;

                    default:
                        // Other 4xx responses are logged as warnings and all remaining codes as
                        // errors. Both return false, leaving the file to shouldDiscardFile.
                        if (responseCode / 100 == 4) {// This is a 4xx series
                            CLog.w(TAG, callbackId + " backupUpload rejection code=" + responseCode + " for " + file.getName());
                        } else {
                            CLog.e(TAG, callbackId + " backupUpload code=" + responseCode + " for " + file.getName());
                        }
                        return false;
                }
            } catch (IOException e) {
                // Network I/O failures return false, whereas any other exception becomes an
                // UploaderException; uploadFiles logs that and then treats it the same as false.
                CLog.i(TAG, callbackId + " backupUpload IOException from POST to " + urlString + " " + e.getMessage());
                return false;
            } catch (Exception e) {
                throw new UploaderException(callbackId + " backupUpload exception from POST to " + urlString + " " + e.getMessage());
            } finally {
                // The connection is released on every path, including the early returns inside the
                // switch.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Read with a default of true, so the first sync on a fresh install notifies the backend.
     */
    private static final String HAS_PENDING_NOTIFICATIONS_KEY = "HAS_PENDING_NOTIFICATIONS";

    private final boolean usingAws;

    /**
     * Called when no user is authenticated. It discards every raw and waiting file and closes the
     * current filter-engine file, so data recorded while signed out is never uploaded.
     */
    private void resetTickFiles() {
        FileUtils.cleanDir(TAG, rawDir);
        FileUtils.cleanDir(TAG, waitingDir);
        FilterEngineIF engine = FilterEngineManager.getOrCreateEngine(context);
        String name = engine.closeFile();
        CLog.i(TAG, "deregisterDevice FE file " + name);
    }

    private static class TripEndRequest {
        final StartStopTuple tuple;
        final TickUploadCallback callback;

        TripEndRequest(StartStopTuple tuple, TickUploadCallback callback) {
            this.tuple = tuple;
            this.callback = callback;
        }
    }

    private final ConnectionManager connectionManager;

    /**
     * recordingTrip is read and written only on this handler's looper thread, so it needs no
     * locking.
     */
    private class TickHandler extends Handler {
        private boolean recordingTrip;

        TickHandler(Looper looper) {
            super(looper);
            recordingTrip = false;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Closes the current engine file so trip data starts in a fresh file.
                case MSG_ROTATE_AT_TRIP_START:
                    recordingTrip = true;
                    FilterEngineIF engine = FilterEngineManager.getOrCreateEngine(context);
                    String name = engine.closeFile();
                    CLog.i(TAG, "Rotated ticks at trip start, file=" + name);
                    break;

                case MSG_ROTATE:
                    if (recordingTrip) {
                        CLog.w(TAG, "Rejecting rotate while recording trip");
                        // Returning here has the same effect as break: the rotation is simply
                        // dropped.
                        return;
                    }
                    FilterEngineIF engine2 = FilterEngineManager.getOrCreateEngine(context);
                    String name2 = engine2.closeFile();
                    CLog.i(TAG, "Rotated ticks now, file=" + name2);
                    break;

                case MSG_TRIP_END:
                    // Cleared before handling the end, so rotations are accepted again even if the
                    // trip turns out to be phantom.
                    recordingTrip = false;

                    TripEndRequest tripEndRequest = (TripEndRequest) msg.obj;
                    handleTripEnd(tripEndRequest);
                    break;

                case MSG_SYNC:
                    syncNow(msg.arg1 == 1, msg.arg2 == 1, (TickUploadCallback) msg.obj);
                    break;

                case MSG_INTERRUPTED_TRIP:
                    handleInterruptedTrip((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Closes the current engine file first, so the trip's data sits in a finished file before it
     * is registered and synced.
     */
    private void handleTripEnd(TripEndRequest msgObj) {
        StartStopTuple tuple = msgObj.tuple;
        TickUploadCallback callback = msgObj.callback;
        FilterEngineIF engine = FilterEngineManager.getOrCreateEngine(context);
        String closeFile = engine.closeFile();
        CLog.v(TAG, "closeFile " + closeFile);
        // For a phantom trip the file is closed but not registered as a dataset, and the callback
        // is told nothing needs rescheduling.
        if (tuple.phantom) {
            CLog.i(TAG, "Postponing upload of phantom " + tuple);
            callback.finished(false);
        } else {
            BatteryTuple bt = BatteryMonitor.get(context).readBatteryTuple();
            if (bt != null) TupleWriter.writeBatteryTuple(bt);
            // Associates the closed file name with the drive id in the trip store.
            tripStore.addDataset(closeFile, tuple.driveId);
            // Posts a new MSG_SYNC rather than calling syncNow, so the sync runs after this
            // message on the same thread. Trip-end syncs enable both WorkManager rescheduling and
            // log upload.
            sync(callback, true, true);
        }
    }

    private void handleInterruptedTrip(String driveId) {
        String closeFile = FilterEngineManager.getOrCreateEngine(context).closeFile();
        CLog.i(TAG, "onInterruptedTrip: closeFile " + closeFile);
        tripStore.addDataset(closeFile, driveId);
        // Enqueues background upload instead of syncing inline, leaving the network work to the
        // WorkManager constraints.
        scheduleTripUpload(true);
    }

    private void syncNow(boolean minimalUploading, boolean uploadLogs, TickUploadCallback callback) {
        // Without an authenticated user, all pending files are wiped and the callback reports
        // nothing left to do.
        if (!UserManager.get(context).isAuthenticated()) {
            resetTickFiles();
            callback.finished(false);
            return;
        }
        CLog.d(TAG, callback.id + " syncNow start");
        tagStatus.registerPendingTags();

        // A false result means compression could not proceed because the engine file is not ready.
        // The sync stops before any upload and reports true so the caller retries.
        boolean fatal = (new FileCompressor(tripStore, rawDir, waitingDir, internalConfig.getMaxTickUploadFileSize())).compressPending();
        if (!fatal) {
            CLog.i(TAG, callback.id + " sync giving up for now because FE file is not ready");
            callback.finished(true);
            return;
        }

        // Snapshot after compression; it is recomputed only if an upload pass actually runs.
        boolean pendingUploads = countWaitingFiles() > 0;

        // Without network the sync only logs why, choosing the message by the Wi-Fi-only setting,
        // and reports whether files are still waiting.
        if (!connectionManager.isNetworkAvailable()) {
            if (configuration.isUploadOnWifiOnly() && !connectionManager.isWiFiConnected())
                CLog.i(TAG, callback.id + " deferring ticks upload because upload via wifi only is set to true and there is no wifi available");
            else
                CLog.i(TAG, callback.id + " deferring ticks upload because no network is available");

            callback.finished(pendingUploads);
            return;
        }

        boolean pendingNotifications = Sp.get(context).getBoolean(HAS_PENDING_NOTIFICATIONS_KEY, true);
        AwsTokens tokens = AwsTokens.get();
        String awsRegion = internalConfig.getAwsRegion();
        CLog.v(TAG, callback.id + " AwsTokens=" + tokens);


        // The S3 path needs a region, so without one the sync stops before uploading or notifying.
        if (awsRegion == null && shouldUseAws()) {
            CLog.w(TAG, "Attempting to upload ticks with unset aws region");
            callback.finished(pendingUploads);
            return;
        }

        boolean notifyListeners = false;

        // If the AWS token is not present, attempt to refresh it.
        if (tokens == null && shouldUseAws() && awsTokensTask.makeRequest() != NetworkResultStatus.SUCCESS) {
            // Reached only when tokens are missing, AWS is in use and the refresh fails. Upload,
            // notification and broadcast are then skipped, but the code after this block still
            // records network activity and persists the pending flag. The local tokens value is
            // not reloaded after a refresh; uploadWaitingFiles uses it only for logging.
            CLog.w(TAG, callback.id + " Failed to refresh AWS tokens");
        } else {
            if (pendingUploads) {

                AwsS3Uploader s3Uploader = null;
                if (shouldUseAws()) {
                    UserManager userManager = UserManager.get(context);
                    SessionCredentials secretsProvider = userManager.getSecretsProvider();

                    // Built only on the AWS path; a null s3Uploader makes uploadWaitingFiles fall
                    // back to BackupUploader.
                    s3Uploader = new AwsS3Uploader(secretsProvider.getUserSecret(), configuration.getDeviceID(),
                            internalConfig.getUploadsBucketName(), internalConfig.getS3endpoint(), awsRegion);
                }
                UploadResult result = uploadWaitingFiles(callback.id, tokens, s3Uploader);

                // Any successful upload forces a backend notification and a trip-list broadcast in
                // this same pass.
                if (result.uploadedDatasets.size() > 0) {
                    notifyListeners = true;
                    pendingNotifications = true;
                }
                pendingUploads = countWaitingFiles() > 0;

                CLog.v(TAG, callback.id + " Finished uploading waiting files");
            } else {
                CLog.v(TAG, callback.id + " No pending uploads");
            }

            if (pendingNotifications) {
                CLog.v(TAG, callback.id + " Notifying backend");

                // notifyBackend's result is treated as "still pending", so false means the
                // notification succeeded.
                pendingNotifications = tripStore.notifyBackend(shouldUseAws());

                CLog.v(TAG, callback.id + " Finished notifying backend, succeeded=" + !pendingNotifications);

                if (!pendingNotifications) {
                    notifyListeners = true;
                }
            } else {
                CLog.v(TAG, callback.id + " Skipping notifying backend");
            }

            // The datasets table is synced only once no notification is outstanding.
            if (!pendingNotifications) {
                tripStore.syncDatasetsTable();
            }

            if (notifyListeners) {
                // Tell local listeners that the trip list changed
                Intent intent = new Intent("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }

        // Record the network activity tuple, if there is one.
        NetworkActivityTuple networkActivityTuple = NetworkActivityTuple.getTuple();
        if (networkActivityTuple != null) {
            TupleWriter.writeNetworkActivity(networkActivityTuple);
        } else {
            CLog.d(TAG, callback.id + " NetworkActivityTuple was null");
        }

        // A remaining drive dataset counts as unfinished work even when no files or notifications
        // are pending.
        boolean datasetsExist = tripStore.getLastDriveDataset() != null;

        // apply writes asynchronously; the value is read back with a default of true on the next
        // sync.
        Sp.get(context).edit().putBoolean(HAS_PENDING_NOTIFICATIONS_KEY,
                pendingNotifications).apply();

        // For example, with no waiting files and notifications done but a last dataset still
        // present, needsReschedule is true.
        boolean needsReschedule = pendingUploads || pendingNotifications || datasetsExist;
        CLog.i(TAG, callback.id + " sync ended needsReschedule=" + needsReschedule + " pendingUploads=" + pendingUploads + " pendingNotifications=" + pendingNotifications + " lastDriveExists=" + datasetsExist);

        // Only trip-end syncs enqueue WorkManager retries; plain syncs leave rescheduling to their
        // caller via the callback result.
        if (needsReschedule && minimalUploading) {
            CLog.v(TAG, "scheduling trip upload");
            scheduleTripUpload(needsReschedule);
        }

        if (uploadLogs) {
            CLog.v(TAG, "uploading device logs");
            CLog.scheduleUpload(context);
        }

        callback.finished(needsReschedule);
    }

    /**
     * Files that TimestampedFile cannot parse are deleted outright; the rest are sorted and
     * uploaded through one uploader. The result lists uploaded creation times and whether any
     * files were found.
     */
    private UploadResult uploadWaitingFiles(int callbackId, AwsTokens tokens, AwsS3Uploader s3Uploader) {
        long oldestTs = 0;
        FileUtils.dumpDirList(TAG, waitingDir, callbackId + " uploadWaitingFiles");
        File[] waitingFiles = waitingDir.listFiles();
        int totalFiles = waitingFiles.length;
        List<String> uploadedFiles = new ArrayList<>();

        List<TimestampedFile> awaitingUpload = new ArrayList<TimestampedFile>();
        for(File f : waitingFiles) {
            TimestampedFile tf = TimestampedFile.fromFile(f, TAG);
            if(tf == null) {
                f.delete();
            }
            else {
                awaitingUpload.add(tf);
            }
        }
        Collections.sort(awaitingUpload);

        // An S3 uploader is present only when shouldUseAws held in syncNow; otherwise every file
        // goes through the proxy.
        if(awaitingUpload.size() > 0 && s3Uploader != null) {
            uploadFiles(callbackId, awaitingUpload, uploadedFiles, s3Uploader);
        }
        else if(awaitingUpload.size() > 0) {
            CLog.i(TAG, callbackId + " Switching to proxy " + getProxyBaseUrl() + " token=" + tokens);
            uploadFiles(callbackId, awaitingUpload, uploadedFiles, new BackupUploader());
        }

        if (totalFiles > 0) {
            CLog.i(TAG, callbackId + " uploaded " + uploadedFiles.size() + "/" + totalFiles + " files,  oldest=" +
                    (uploadedFiles.size() == 0 ? "null" : uploadedFiles.get(0)));
        }

        return new UploadResult(uploadedFiles, waitingFiles.length != 0, oldestTs);
    }

    /**
     * Uploads in list order and deletes each file only after a confirmed upload. The first failure
     * that shouldDiscardFile does not excuse stops the loop, so later files stay queued behind it.
     */
    private void uploadFiles(int callbackId, List<TimestampedFile> awaitingUpload, List<String> uploadedFiles, UploadHandler handler) {
        Iterator<TimestampedFile> iter = awaitingUpload.iterator();
        while(iter.hasNext()) {
            TimestampedFile tsf = iter.next();
            boolean ok = false;
            try {
                ok = handler.upload(callbackId, tsf.file);
                if (ok) {
                    uploadedFiles.add("" + tsf.createTime);
                    tsf.file.delete();
                    CLog.d(TAG, callbackId + " uploaded " + tsf.createTime);
                    iter.remove();
                }
            } catch (UploaderException e) {
                CLog.e(TAG, callbackId + " UploaderException", e);
            }

            // Covers both a false return and an UploaderException, since ok stays false when the
            // upload throws.
            if(!ok) {
                if(shouldDiscardFile(callbackId, tsf)) {
                    tsf.file.delete();
                    iter.remove();
                }
                else {
                    CLog.i(TAG, callbackId + " Stopping uploads");
                    break;
                }
            }
        }
    }

    /**
     * Decides whether a failed file should be dropped instead of blocking the queue. It drops tiny
     * files and files whose age is out of range by both the device clock and the SDK clock.
     */
    private boolean shouldDiscardFile(int callbackId, TimestampedFile tsf) {
        // detect files too small to hold any data
        File f = tsf.file;
        long size = f.length();
        // Files of 0 or 1 byte are treated as holding no data.
        if (size < 2) {
            CLog.w(TAG, callbackId + " Failed to upload tick file " + f.getName() + " due to size (" + size + " bytes) below minimum threshold (2 bytes)");
            return true;
        }

        long now = System.currentTimeMillis();
        // fAgeSecs comes from the file's modification time on the system clock; sdkAgeSecs
        // compares Clock.now() with the creation time parsed from the file, both in seconds.
        long fAgeSecs = (now - f.lastModified())/1000;
        long sdkAgeSecs = Clock.now()/1000 - tsf.createTime;

        // Both ages must exceed 14 days (1,209,600 s). A file 15 days old on both clocks is
        // dropped, but one 15 days old by mtime and 2 days by Clock is kept.
        if (fAgeSecs > (14 * 24 * 3600) && sdkAgeSecs > (14*24*3600)) {
            CLog.e(TAG, callbackId + " Failed to upload " + f.getName());
            return true;
        }

        // Both ages must be more than 3 days (259,200 s) in the future before the file is
        // discarded.
        if (fAgeSecs < (-3 * 24 * 3600) && sdkAgeSecs < (-3 * 24 * 3600)) {
            CLog.e(TAG, callbackId + " Tossing file with ts too far in future " + f.getName());
            return true;
        }

        // Returning false makes uploadFiles stop, so this file blocks later ones until a future
        // sync.
        CLog.d(TAG, callbackId + " Will try dataset later " + f.getName());
        return false;
    }

}
