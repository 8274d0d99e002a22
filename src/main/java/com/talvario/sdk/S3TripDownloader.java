/*
 * Downloads each trip's result archive, named by drive id with ".gz", from the user's prefix in an
 * S3 bucket into the app's private results directory. The trips table's hash column records which
 * results are present. refresh calls downloadTrips, which lists the server directory as a map from
 * drive id to ETag. It then nulls local hashes that differ from the server and queries visible,
 * state-0, non-tag-only trips whose hash is null. It downloads each listed trip to a temp file and
 * stores its ETag before renaming the file into results, and marks unlisted trips "MISSING". All
 * hash writes lock on the shared hashLock. A cleanup thread and the deregistration event remove
 * stale files.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.internal.types.NetworkResult;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.TripListChange;
import com.talvario.sdk.util.FileUtils;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class S3TripDownloader extends AbstractManager {

    /**
     * Column order is relied on positionally: index 0 is drive_id and index 1 is hash.
     */
    private static final String[] tripColumns = new String[]{
            "drive_id", "hash"
    };

    /**
     * Both directory fields are created lazily by their synchronized getters; always read them
     * through the getters.
     */
    private File downloadsDir;

    private File resultsDir;

    /**
     * Lock supplied by the constructor's caller; saveHash and setHash both update the trips table
     * while holding it.
     */
    private final Object hashLock;

    /**
     * Reset at the start of each downloadTrips run and incremented by downloadDrive, because
     * downloadDrive returns only a status.
     */
    private int successCount;

    S3TripDownloader(Model model, Object hashLock) {
        super(model);
        this.hashLock = hashLock;
    }

    @Override
    void startCleanup() {
        super.startCleanup();
        // Cleanup runs on its own thread so the directory scans and deletions do not block the
        // caller.
        new Thread(new CleanTripFilesTask()).start();
    }

    class CleanTripFilesTask implements Runnable {

        @Override
        public void run() {
            // The steps run in order inside one try block, so an exception in one step skips the
            // later steps and is only logged.
            try {
                cleanPendingFiles();
                cleanExpiredDrives();
                FileUtils.cleanDir("S3Downloader", getDownloadsDir());
            } catch (Exception e) {
                CLog.e("S3Downloader", "CleanTripFilesThread", e);
            }
        }
    }

    // protect user from orphan trip results by deleting them from the results dir
    private void cleanExpiredDrives() throws Exception {
        for (File f : getResultsDir().listFiles()) {
            // Names of eight characters or fewer are skipped. For "abc123-9.gz", split on a
            // literal dot gives parts[0] "abc123-9", which is looked up as a trip id.
            if (f.getName().length() > 8) {
                String[] parts = f.getName().split("[.]");
                // The array can be empty only when the name is made up entirely of dots, because
                // split drops trailing empty strings.
                if (parts.length == 0) {
                    CLog.w("S3Downloader", "cleanExpiredDrives: unexpected file " + f.getName());
                } else {
                    // A null trip state means the trip manager no longer knows this drive, so its
                    // result file is orphaned.
                    if (model.getTripManager().getTripState(parts[0]) == null) {
                        // if this gz doesn't match a known trip anymore then delete the local gz.
                        if (f.delete()) {
                            CLog.i("S3Downloader", "Deleted expired trip result " + f.getName());
                        } else {
                            CLog.e("S3Downloader", "Error deleting expired trip result " + f.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * A pending file is deleted once a result file with the same name exists; the boolean returned
     * by delete is not checked.
     */
    private void cleanPendingFiles() throws Exception {
        // delete any pending files we find that match
        Context context = model.getContext();
        File pendingDir = context.getDir("pending", Context.MODE_PRIVATE);
        File[] pendingFiles = pendingDir.listFiles();
        for (File p : pendingFiles) {
            File target = new File(getResultsDir(), p.getName());
            if (target.exists()) {
                p.delete();
            }
        }
    }

    private SQLiteDatabase getDatabase() {
        return TripDbHelper.getDatabase(getModel().getContext());
    }

    private synchronized File getDownloadsDir() {
        if (downloadsDir == null) {
            downloadsDir = getModel().getContext().getDir("downloads", Context.MODE_PRIVATE);
        }
        return downloadsDir;
    }

    private synchronized File getResultsDir() {
        if (resultsDir == null) {
            resultsDir = getModel().getContext().getDir("results", Context.MODE_PRIVATE);
        }
        return resultsDir;
    }

    /**
     * Returns null, not an empty list, when no row matches or the query throws; callers test for
     * null.
     */
    private List<String> getDrivesNeedingDownload() {
        Cursor c = null;
        List<String> readyToDownload = null;
        try {
            c = getDatabase().query("trips",
                    tripColumns,
                    "hide=0 and state=0 and tag_only=0 and hash is null",
                    null,
                    null,
                    null,
                    null,
                    null
            );
            while (c.moveToNext()) {
                if (readyToDownload == null) {
                    readyToDownload = new ArrayList<>();
                }

                readyToDownload.add(c.getString(0)); // drive id column
            }
        } catch (Exception ex) {
            CLog.e("S3Downloader", "getProcessedDrivesNeedingDownload " + ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return readyToDownload;
    }

    boolean hasDrivesToDownload() {
        InternalConfiguration c = InternalConfiguration.get(model.getContext());
        // The configuration flag is checked first, so the database is not queried while S3
        // downloads are disabled.
        return c.isS3DownloadEnabled() && getDrivesNeedingDownload() != null;
    }

    /**
     * When downloads are disabled, REMOTE is still posted and NO_ACTION is returned. When enabled,
     * REMOTE is posted only if the user is still authenticated after the download.
     */
    NetworkResultStatus refresh() {
        InternalConfiguration c = InternalConfiguration.get(model.getContext());

        if (c.isS3DownloadEnabled()) {
            NetworkResult downloadResult = downloadTrips();
            if (model.isAuthenticated()) {
                BusProvider.getInstance().post(TripListChange.REMOTE);
            } else {
                CLog.w("S3Downloader", "User logged out while we were downloading");
            }
            return downloadResult.status;
        } else {
            CLog.di("S3Downloader","refresh", "S3 Downloads disabled");
            BusProvider.getInstance().post(TripListChange.REMOTE);
            return NetworkResultStatus.NO_ACTION;
        }

    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange change) {
        // Only DEREGISTERED deletes every file in the results directory; other auth changes leave
        // them.
        if (change == AuthStateChange.DEREGISTERED) {
            FileUtils.cleanDir("S3Downloader", getResultsDir());
        }
    }

    /**
     * The bucket name embeds the configured AWS token between fixed prefix and suffix text.
     */
    private String getBucketName() {
        return "cmt-" + InternalConfiguration.get(model.getContext()).getAwsToken() + "-mobile-results";
    }

    private NetworkResult downloadTrips() {
        AwsTokens tokens = AwsTokens.get();
        if (tokens == null) {
            CLog.e("S3Downloader", "No tokens");
            return new NetworkResult(NetworkResultStatus.CLIENT_ERROR);
        }
        AmazonS3Client s3 = new AmazonS3Client(new BasicSessionCredentials(tokens.accessKey,
                tokens.secretKey,
                tokens.sessionToken
                ));

        // The user secret is the S3 key prefix for this user's objects.
        String user = ((SdkSecretsProvider)(UserManager.get(model.getContext()).getSecretsProvider())).getUserSecret();
        if (user == null) {
            CLog.w("S3Downloader", "Cannot uploadAndDeleteOneFile without valid userID");
            return new NetworkResult(NetworkResultStatus.CLIENT_ERROR);
        }

        NetworkResultStatus status = NetworkResultStatus.NO_ACTION;

        successCount = 0;
        Map<String, String> serverDirectory = getDirectoryListing(user, s3);
        // A failed listing returns NETWORK_FAILURE before any database row is touched.
        if (serverDirectory == null) {
            return new NetworkResult(NetworkResultStatus.NETWORK_FAILURE,successCount,0);
        }

        // Mismatched hashes are nulled before the download query, so trips whose server copy
        // changed are downloaded again in this same pass.
        clearMismatchedHashes(serverDirectory);

        // now look through database for missing downloads
        List<String> toDownload = getDrivesNeedingDownload();
        if (toDownload == null) {
            // no need to do anything
            return new NetworkResult(NetworkResultStatus.NO_ACTION,successCount,0);
        }

        // essentially randomize the download order
        Collections.shuffle(toDownload);

        int denied = 0;
        int netfail = 0;
        int missing = 0;
        MapDataReader mdr = new MapDataReader(model.getContext());
        // status keeps only the last attempted download's result. If every trip is absent from the
        // listing, it stays NO_ACTION.
        for (String driveId : toDownload) {
            if (serverDirectory.containsKey(driveId)) {
                status = downloadDrive(user, driveId, s3);
                if (status == NetworkResultStatus.CREDENTIALS_EXPIRED) {
                    denied++;
                }
                if (status == NetworkResultStatus.NETWORK_FAILURE) {
                    netfail++;
                }
                // The polyline is cached after every attempt on a listed trip, whether or not the
                // download succeeded.
                model.getTripManager().cachePolyline(driveId,mdr,true);
            } else {
                // A non-null hash takes the trip out of the download query. If the object later
                // appears on the server, its ETag differs from "MISSING", so clearMismatchedHashes
                // nulls it again.
                setHash(driveId, "MISSING"); // so we stop trying to download nonexisting file over and over
                missing++;
            }
        }

        CLog.i("S3Downloader","trips=" + toDownload.size() + " success=" + successCount + " credFail=" + denied + " netFail=" + netfail);

        // For example, with 5 trips of which 2 are missing and 3 denied, 3 == 5 - 2, so
        // NETWORK_FAILURE is returned. The denied > 0 guard keeps an all-missing run (0 == 0) from
        // counting.
        if (denied > 0 && denied == toDownload.size() - missing) {
            // every download was denied
            status = NetworkResultStatus.NETWORK_FAILURE;
        }

        return new NetworkResult(status,successCount,0);
    }

    /**
     * Scans every trip row. Only rows that have a hash and appear in the listing are compared, and
     * a differing ETag resets the hash to null.
     */
    private void clearMismatchedHashes(Map<String, String> serverDirectory) {
        Cursor c = null;
        try {
            c = getDatabase().query("trips",
                    tripColumns,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );
            while (c.moveToNext()) {
                String driveId = c.getString(0);
                String dbHash = c.getString(1);
                if (dbHash != null && serverDirectory.containsKey(driveId)) {
                    String s3Hash = serverDirectory.get(driveId);
                    if (!dbHash.equals(s3Hash)) {
                        CLog.i("S3Downloader","mobile results changed for " + driveId);
                        // hash changed
                        setHash(driveId,(String) null);
                    }
                }

            }


        } catch (Exception ex) {
            CLog.e("S3Downloader", "nullOnHashMismatch " + ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private NetworkResultStatus downloadDrive(String user, String tripId, AmazonS3Client s3) {
        boolean gotIt = false;
        NetworkResultStatus status = NetworkResultStatus.SUCCESS;
        // download to temp file
        String tempFileName = UUID.randomUUID().toString();
        File results = new File(getDownloadsDir(), tempFileName + ".gz");
        String uploadFrom = tripId + ".gz";
        String hash = null;
        try {
            ObjectMetadata metadata = s3.getObject(new GetObjectRequest(getBucketName(), user + "/" + uploadFrom), results);
            // Only a non-null metadata result counts as a success, and its ETag becomes the stored
            // hash.
            if (metadata != null) {
                gotIt = true;
                hash = metadata.getETag();
                successCount++;
            }
        } catch (AmazonS3Exception e) {
            int statusCode = e.getStatusCode();
            String errorCode = e.getErrorCode();
            // A 400 or 403 returns CREDENTIALS_EXPIRED at once. Any partial temp file stays in the
            // downloads directory until the cleanup task clears it. Other S3 status codes fall
            // through to NETWORK_FAILURE.
            if (statusCode == 403 || statusCode == 400) {
                return NetworkResultStatus.CREDENTIALS_EXPIRED;
            }
        } catch (AmazonServiceException f) {
            CLog.e("S3Downloader", "getObject service failure", f);
        } catch (AmazonClientException g) {
            CLog.w("S3Downloader", "getObject client failure " + g.getMessage());
        } catch (Exception h) {
            CLog.e("S3Downloader", "getObject failure", h);
        }

        if (!gotIt) {
            status = NetworkResultStatus.NETWORK_FAILURE;
        } else {
            // first make sure we can save the hash
            // and then move the file into the results dir
            status = saveHash(tripId, hash);
            if (status == NetworkResultStatus.SUCCESS) {
                // Locks on the single File instance cached by getResultsDir, which serialises
                // moves into the results directory.
                synchronized (getResultsDir()) {
                    if (!results.renameTo(new File(getResultsDir(), tripId + ".gz"))) {
                        // some kind of file system problem maybe
                        CLog.e("S3Downloader", "Failed to move downloaded driveID=" + tripId);
                        setHash(tripId, (String) null);
                        status = NetworkResultStatus.LOCAL_FAILURE;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Unlike setHash, this reports a database failure as LOCAL_FAILURE so downloadDrive can keep
     * the file out of the results directory.
     */
    private NetworkResultStatus saveHash(String tripId, String hash) {
        NetworkResultStatus status;
        try {
            ContentValues values = new ContentValues();
            values.put("hash", hash);
            synchronized (hashLock) {
                getDatabase().update("trips", values,
                        "drive_id = ?",
                        new String[]{tripId});
            }
            status = NetworkResultStatus.SUCCESS;
        } catch (Exception e) {
            CLog.e("S3Downloader", "Failed to insert/update file hash", e);
            status = NetworkResultStatus.LOCAL_FAILURE;
        }
        return status;
    }

    /**
     * Failures are only logged; callers such as the "MISSING" marker and the mismatch reset carry
     * on regardless.
     */
    private void setHash(String tripId, String hash) {
        try {
            ContentValues values = new ContentValues();
            if (hash == null) {
                values.putNull("hash");
            } else {
                values.put("hash", hash);
            }
            synchronized (hashLock) {
                getDatabase().update("trips", values,
                        "drive_id = ?",
                        new String[]{tripId});
            }
        } catch (Exception e) {
            CLog.e("S3Downloader", "Failed to update file hash: " + tripId + " hash=" + hash, e);
        }
    }

    /**
     * Follows truncated listings page by page. Any failure returns null instead of a partial map,
     * and a client failure also invalidates the cached AWS tokens.
     */
    private Map<String, String> getDirectoryListing(String user, AmazonS3Client s3) {
        Map<String, String> directory = null;

        try {
            directory = new HashMap<>();
            String scoped = user + "/";
            ObjectListing ol = s3.listObjects(getBucketName(), scoped);
            addHashes(scoped, directory, ol.getObjectSummaries());
            while (ol.isTruncated()) {
                ol = s3.listNextBatchOfObjects(ol);
                addHashes(scoped, directory, ol.getObjectSummaries());
            }
        } catch (AmazonServiceException e) {
            CLog.e("S3Downloader", "getDirectoryListing service failure", e);
            directory = null;
        } catch (AmazonClientException e) {
            CLog.w("S3Downloader", "getDirectoryListing client failure " + e.getMessage());
            AwsTokens.invalidate();
            directory = null;
        } catch (Exception ex) {
            CLog.e("S3Downloader", "getDirectoryListing", ex);
            directory = null;
        }
        return directory;
    }

    /**
     * The user parameter receives the scoped prefix. For example, the key "u1/abc123.gz" with
     * prefix "u1/" maps "abc123" to its ETag, and keys without ".gz" are logged and skipped.
     */
    private void addHashes(String user, Map<String, String> directory, List<S3ObjectSummary> summaries) throws Exception {
        for (S3ObjectSummary os : summaries) {
            String key = os.getKey();
            String eTag = os.getETag();
            String tripId = key.replace(user, "");
            if (tripId.contains(".gz")) {
                directory.put(tripId.replace(".gz", ""), eTag);
            } else {
                CLog.w("S3Downloader", "addHashes: unexpected file " + tripId);
            }
        }
    }


}
