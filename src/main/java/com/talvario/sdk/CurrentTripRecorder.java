/*
 * Streams trip locations to one file per drive and compresses that file when the drive ends.
 * Callers enqueue TripLocationEntry objects, and a single lazily started thread takes them from
 * the queue. When the drive id changes, processEntry opens a new file in the private "pending"
 * directory, then appends each location as a JSON line. An entry with a null location closes the
 * file: it writes a gzip copy thinned to a preferred maximum line count and deletes the raw file.
 * Only that thread touches writer, currentFile and driveId.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.SimpleLocation;
import com.talvario.sdk.util.FileUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

class CurrentTripRecorder {
    private static final String TAG = "CurrentTripRecorder";

    /**
     * enqueue clears this before each add, so waiting entries are replaced rather than
     * accumulated.
     */
    private final LinkedBlockingQueue<TripLocationEntry> queue = new LinkedBlockingQueue<>();

    private final Context context;
    private File pendingDir;
    private String driveId;
    private File currentFile;
    private OutputStreamWriter writer;
    private Thread thread;

    private CurrentTripRecorder(Context context) {
        this.context = context.getApplicationContext();
    }

    private synchronized File getPendingDir() {
        if (pendingDir == null) {
            pendingDir = context.getDir("pending", Context.MODE_PRIVATE);
        }
        return pendingDir;
    }

    private void openCurrentDriveFile() {
        CLog.v(TAG, "openCurrentDriveFile");
        // The file is named after the drive id, and FileOutputStream truncates any existing file
        // of that name. On failure both fields stay null, so writeLine drops locations until the
        // next drive.
        currentFile = new File(getPendingDir(), driveId);
        try {
            writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(currentFile)));
        } catch (FileNotFoundException e) {
            CLog.e(TAG, "Could not open current drive file", e);
            writer = null;
            currentFile = null;
        }
    }

    private class StateChangeProcessor implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    TripLocationEntry tripLocationEntry = queue.take();
                    processEntry(tripLocationEntry);
                } catch (InterruptedException e) {
                    CLog.w(TAG, "StateChangeProcessor interrupted");
                    return;
                }
            }
        }
    }

    /**
     * Discards any entries still waiting, so only the newest is processed next. For example, if
     * three locations arrive while a file is being compressed, only the third is written. The
     * processor thread is created once, under the instance lock, on the first call.
     */
    void enqueue(TripLocationEntry tripLocationEntry) {
        int size = queue.size();
        if (size > 0) {
            CLog.w(TAG, "clearing queue, size=" + size);
            queue.clear();
        }
        queue.add(tripLocationEntry);
        synchronized (this) {
            if (thread == null) {
                CLog.i(TAG, "Starting StateChangeProcessor");
                thread = new Thread(new StateChangeProcessor(), "CurrentTripProcessor");
                thread.start();
            }
        }
    }

    void clearPendingDir() {
        FileUtils.cleanDir(TAG, getPendingDir());
    }

    static synchronized CurrentTripRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new CurrentTripRecorder(context);
        }
        return instance;
    }

    private static CurrentTripRecorder instance;

    private void processEntry(TripLocationEntry entry) {
        // A different drive id, or no open drive, closes and compresses the previous file and
        // opens a new one; the entry's location then becomes the new file's first line. A null
        // location for the current drive ends that drive and writes nothing.
        if (driveId == null || !driveId.equals(entry.driveId)) {
            // new drive - close the previous file and open a new one
            closeCurrentDriveFile();
            driveId = entry.driveId;
            openCurrentDriveFile();
        } else {
            // drive id's match
            if (entry.location == null) {
                // drive is over; close the file
                closeCurrentDriveFile();
                CLog.i(TAG, "Closed " + driveId);
                driveId = null;
                return;
            }
        }
        String json = GsonHelper.getGson().toJson(entry.location, SimpleLocation.class);
        writeLine(json);
    }

    private void writeLine(String json) {
        if (writer != null) {
            try {
                writer.write(json + "\n");
                // Flushing after every line keeps the file complete up to the last location if the
                // process dies mid-drive.
                writer.flush();
            } catch (IOException e) {
                CLog.e(TAG, "writeToCurrentDriveFile", e);
            }
        }
    }

    private void compressCurrentDriveFile() throws IOException {
        CLog.v(TAG, "compressCurrentDriveFileWithFiltering");

        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(currentFile)));
        /* Find out how long the file is */
        String line;
        int lines_total = 0;
        try {
            line = reader.readLine();
            while (line != null) {
                lines_total++;
                line = reader.readLine();
            }
        } finally {
            reader.close();
        }

        /* if more than X lines in the file */
        float skip = 1.0f;
        int max_locations = Sp.getPreferenceAsPositiveInteger(Sp.get(), 250, "max_view_locations", "250");
        if (lines_total > max_locations) {
            skip = (1.0f * lines_total) / max_locations;
        }
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(currentFile)));
        int lines_read = 0;
        float next_id = 0.f;

        /* Write lines to a file called the drive id + .gz in the same directory */
        File current_gz_file = new File(getPendingDir(), driveId + ".gz");
        FileOutputStream gz_out = null;
        BufferedWriter writer = null;
        try {
            gz_out = new FileOutputStream(current_gz_file);
            writer = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(gz_out)));

            line = reader.readLine();
            while (line != null) {
                if (lines_read == 0 || lines_read == lines_total - 1 || lines_read == Math.floor(next_id)) {
                    writer.write(line + "\n");
                    next_id += skip;
                }
                lines_read++;
                line = reader.readLine();
            }
        } finally {
            // Closing the writer also finishes the gzip stream and closes gz_out. gz_out is closed
            // directly only when wrapping it failed.
            try {
                reader.close();
            } finally {
                if (writer != null) {
                    writer.close();
                } else if (gz_out != null) {
                    gz_out.close();
                }
            }
        }

        CLog.v(TAG, "compressCurrentDriveFileWithFiltering before=" + lines_total + " after=" + lines_read + " skip=" + skip);

        // The raw file is removed only after the compressed copy has been fully written; an
        // earlier IOException leaves it in place.
        currentFile.delete();
    }

    /**
     * Closing the writer first makes every buffered line visible to the compression pass. The
     * finally block clears writer and currentFile whatever happens, so a failed compression leaves
     * no stale handle for the next drive.
     */
    private void closeCurrentDriveFile() {
        CLog.v(TAG, "closeCurrentDriveFile");
        try {
            if (writer != null) {
                writer.flush();
                writer.close();
                compressCurrentDriveFile();
            }
        } catch (FileNotFoundException e) {
            CLog.w(TAG, "closeCurrentDriveFile " + e.getMessage());
        } catch (IOException e) {
            CLog.e(TAG, "closeCurrentDriveFile writer close", e);
        } finally {
            writer = null;
            currentFile = null;
        }
    }

    public void deleteDrive(String driveId) {
        // Removes both the compressed and the raw form of a drive's file. The message is logged
        // only when at least one of them was deleted.
        boolean gz_success = new File(getPendingDir(), driveId + ".gz").delete();
        boolean old_simple_success = new File(getPendingDir(), driveId).delete();
        if (gz_success || old_simple_success) {
            CLog.i(TAG, "delete driveId=" + driveId + " raw=" + old_simple_success + " gzip=" + gz_success);
        }
    }
}
