/*
 * Keeps the SQLite datasets table in step with the trip files on disk; the table links each
 * dataset name to a drive id and an insert time. addDataset inserts rows, and mergeDatasets
 * renames rows after several files are combined. getLastDriveDataset reads the newest row, and
 * syncDatasetsTable drops rows whose files are gone from both the fil and uploads directories.
 * Table access goes through the shared DriveDb database and is serialized on the singleton
 * instance.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.util.StringUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manage list of uploaded datasets
 */
class DatasetTracker {
    private static final String TAG = "TickBackendNotifier";

    private final File uploadsDir;
    /**
     * Holds raw files, while uploadsDir holds compressed ones. A dataset counts as present while a
     * file with its base name exists in either directory.
     */
    private final File filDir;
    private final Context appContext;
    
    private static DatasetTracker instance;

    private DatasetTracker(Context context) {
        // getDir creates the directory when it does not exist yet.
        filDir = context.getDir("fil", Context.MODE_PRIVATE);
        uploadsDir = context.getDir("uploads", Context.MODE_PRIVATE);

        // set up the drive DB
        DriveDb.get(context);
        appContext = context.getApplicationContext();
    }

    static synchronized DatasetTracker getInstance(Context context) {
        if (instance == null) {
            instance = new DatasetTracker(context);
        }
        return instance;
    }

    // returns false on success, true otherwise
    private boolean notifyBackendViaAppServer() {
        AppServerNotifyDataUploadTask task = new AppServerNotifyDataUploadTask(appContext);
        // Any status other than SUCCESS counts as not notified.
        if (task.makeRequest()==NetworkResultStatus.SUCCESS) {
            CLog.i(TAG, "notifyBackendViaAppServer success");
            return false;
        }
        return true;
    }

    /**
     * Orders by ts descending with a limit of 1, so the most recently inserted row is returned.
     * Returns null when the table is empty or the query throws.
     */
    String getLastDriveDataset() {
        synchronized (this) {
            Cursor cur = null;
            try {
                cur = getDb().query("datasets", columns, null, null, null, null, "ts desc", "1");
                if (cur.getCount() == 0) {
                    CLog.di(TAG, "getLastDriveDataset", "no trips");
                } else {
                    cur.moveToNext();
                    String dataset = cur.getString(0);
                    CLog.di(TAG, "getLastDriveDataset", "driveId=" + StringUtils.getShortenedString(dataset));
                    return dataset;
                }
            } catch (Exception e) {
                CLog.e(TAG, "getLastDriveDataset", e);
            } finally {
                if (cur != null) cur.close();
            }
            return null;
        }
    }

    /**
     * Column order matters: callers read index 0 as dataset and index 1 as drive_id.
     */
    private final static String columns[] = { "dataset", "drive_id", "is_sent", "ts" };

    /**
     * Collects the base names first, outside the lock, then walks every row and deletes those with
     * no matching file. Example: file 1001 in fil and file 1000.bz2 in uploads give {1001, 1000},
     * so a row for 999 is removed while rows for 1000 and 1001 stay. When isDeleteTripAfterUpload
     * is set, the drive with the deleted row's drive id is also removed from DriveDb.
     */
    void syncDatasetsTable() {
        Set<String> filenames = new HashSet<String>();
        addFilenames(filenames, filDir.listFiles(), "raw");
        addFilenames(filenames, uploadsDir.listFiles(), "upload");

        InternalConfiguration config = InternalConfiguration.get(appContext);
        boolean deleteTripAfterUpload = config.isDeleteTripAfterUpload();

        synchronized (this) {
            Cursor cur = null;
            try {
                cur = getDb().query("datasets", columns, null, null, null, null, null);
                while (cur.moveToNext()) {
                    String dataset = cur.getString(0);
                    String driveId = cur.getString(1);
                    if (!filenames.contains(dataset)) {
                        int rows = getDb().delete("datasets", "dataset = ?", new String[] { dataset });
                        CLog.i(TAG, "Deleted row, dataset=" + dataset + " driveId=" + driveId + " rows=" + rows);

                        if (deleteTripAfterUpload) {
                            DriveDb.get(appContext).delete(driveId);
                        }
                    } else {
                        // Exists in db and on disk, so keep
                        CLog.v(TAG, "Keeping row, dataset=" + dataset + " driveId=" + driveId);
                    }
                }
            } catch (Exception e) {
                CLog.e(TAG, "syncDatasetsTable", e);
            } finally {
                if (cur != null) cur.close();
            }
        }
    }

    void addDataset(String dataset, String driveId) {
        CLog.i(TAG, "addDataset: inserting "+dataset+" "+driveId);
        // A null dataset or drive id skips the insert, though the call has already been logged.
        if (dataset == null || driveId == null) return;

        try {
            ContentValues cv = new ContentValues();
            cv.put("dataset", dataset);
            cv.put("drive_id", driveId);
            // This insert time is what getLastDriveDataset orders by.
            cv.put("ts", Clock.now());
            synchronized (this) {
                getDb().insert("datasets", null, cv);
            }
        } catch (Exception e) {
            CLog.e(TAG, "addDataset", e);
        }
    }

    /**
     * Reduces each name to the text before its first dot, e.g. 1000.bz2 becomes 1000, and keeps a
     * name without a dot whole. subdir only labels the log line.
     */
    private void addFilenames(Set<String> filenames, File[] files, String subdir) {
        String parts[];
        String baseName;
        for (File file : files) {
            String name = file.getName();
            if (name.contains(".") && (parts = name.split("[.]")).length > 0) {
                baseName = parts[0];
            } else {
                baseName = name;
            }
            CLog.v(TAG, "addFilenames " + subdir +" "+ baseName + " name=" + name);
            filenames.add(baseName);
        }
    }

    boolean notifyBackend(boolean forceExceedRateLimit) {
        return notifyBackendViaAppServer();
    }

    // for merging several datasets into one: each key dataset is renamed to its mapped value
    void mergeDatasets(Map<String, String> mergeList) {
        synchronized (this) {
            // Example: {1001 -> 1000} sets the dataset of the row named 1001 to 1000, leaving its
            // drive id and ts unchanged.
            for (Map.Entry<String, String> i : mergeList.entrySet()) {
                CLog.d(TAG, "merge "+i.getKey()+"->"+i.getValue());
                ContentValues cv = new ContentValues();
                cv.put("dataset", i.getValue());
                getDb().update("datasets", cv, "dataset = ?", new String[] { i.getKey() });
            }
        }
    }

    /**
     * Asks DriveDb for its database on every call rather than caching it here.
     */
    private SQLiteDatabase getDb() {
        return DriveDb.get(appContext).getDb();
    }
}
