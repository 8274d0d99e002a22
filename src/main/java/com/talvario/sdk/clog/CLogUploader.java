/*
 * Posts each pending device-log file to the server and deletes it once the server accepts it.
 * upload lists the pending folder, which it shares with CLogger through getPendingDir, and walks
 * it in name order. Its boolean tells UploadDeviceLogsWorker whether to report success or ask for
 * a retry.
 */
package com.talvario.sdk.clog;

import android.content.Context;

import com.talvario.sdk.AppServerUploader;
import com.talvario.sdk.CLog;
import com.talvario.sdk.DefaultCoreEnv;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Ships the rotated device logs to the app server, oldest first.
 */
public class CLogUploader {
    static final String PATH = "/mobile/v3/upload_device_logs";

    private final Context mContext;

    public CLogUploader(Context context) {
        mContext = context.getApplicationContext();
    }

    static File getPendingDir(File filesDir) {
        return new File(filesDir, "clog/pending");
    }

    private File[] getPendingFiles() {
        File[] files = getPendingDir(mContext.getFilesDir()).listFiles();
        // listFiles returns null when the folder is missing, so no folder means zero files, and
        // upload then returns true.
        return files == null ? new File[0] : files;
    }

    public int getPendingFileCount() {
        return getPendingFiles().length;
    }

    /** @return false when a file should be tried again later */
    public boolean upload() {
        AppServerUploader uploader = new AppServerUploader(new DefaultCoreEnv(mContext));
        File[] files = getPendingFiles();
        // Names are millisecond timestamps set by CLogger.rotate, so names of equal length sort
        // oldest first.
        java.util.Arrays.sort(files);
        for (File file : files) {
            HttpURLConnection conn = null;
            try {
                conn = uploader.doPostToDefaultEndpoint(PATH + "?name=" + file.getName(), file, "text/plain", false);
                int code = conn.getResponseCode();
                conn.disconnect();
                CLog.i("CLogUploader", "uploaded " + file.getName() + " code=" + code);
                // A 5xx answer stops the run and keeps this file and all later ones; any code
                // below 500, 4xx included, deletes the file.
                if (code >= 500) {
                    return false;
                }
                file.delete();
            } catch (IOException e) {
                if (conn != null) {
                    conn.disconnect();
                }
                CLog.w("CLogUploader", "upload failed " + e.getMessage());
                // An IO error likewise stops the run and keeps the file for the next attempt.
                return false;
            }
        }
        return true;
    }
}
