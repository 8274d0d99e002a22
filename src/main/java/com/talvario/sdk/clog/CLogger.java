/*
 * Appends log lines to clog/current.log under the app's files dir and hands full files to the
 * upload queue. write opens the file lazily, needsRotation checks its size, and rotate closes it
 * and renames it into the pending folder that CLogUploader reads.
 */
package com.talvario.sdk.clog;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes device-log lines to the current log file; rotate() moves it to the pending folder, from
 * where UploadDeviceLogsWorker ships it.
 */
public class CLogger {
    /**
     * 1 MiB; rotation is due only when the file is strictly larger than 1,048,576 bytes.
     */
    static final long MAX_FILE_BYTES = 1024 * 1024;

    private final File mDir;
    private final File mCurrent;
    private Writer mWriter;

    public CLogger(Context context) {
        mDir = new File(context.getFilesDir(), "clog");
        mCurrent = new File(mDir, "current.log");
    }

    public void write(CLogLine line) throws IOException {
        if (mWriter == null) {
            mDir.mkdirs();
            // Opens in append mode, so lines from earlier runs stay; after rotate, the next write
            // creates a fresh current.log.
            mWriter = new FileWriter(mCurrent, true);
        }
        mWriter.write(line.toString());
        mWriter.write('\n');
    }

    public void flush() throws IOException {
        if (mWriter != null) {
            mWriter.flush();
        }
    }

    public boolean needsRotation() {
        // Measures bytes on disk, so text still held in the writer's buffer is not counted until
        // flush.
        return mCurrent.length() > MAX_FILE_BYTES;
    }

    public void rotate() throws IOException {
        if (mWriter != null) {
            mWriter.close();
            mWriter = null;
        }
        // mDir's parent is filesDir, so this resolves to the same clog/pending folder the uploader
        // lists.
        File pending = CLogUploader.getPendingDir(mDir.getParentFile());
        pending.mkdirs();
        if (mCurrent.exists() && !mCurrent.renameTo(new File(pending, System.currentTimeMillis() + ".log"))) {
            throw new IOException("cannot rotate " + mCurrent);
        }
    }
}
