/*
 * Moves finished trip files from the input directory into bzip2 files in the output directory and
 * tells the DatasetTracker how dataset names changed. compressPending first checks, up to three
 * times one second apart, that the newest input file is not the tracker's last dataset. It always
 * leaves that newest file in place. The remaining files are concatenated into bulk archives when
 * bulkLimit is positive, or compressed one by one if bulk mode is off or throws. Files whose names
 * do not parse as a timestamp are deleted outright; the rest are deleted only after their data is
 * written.
 */
package com.talvario.sdk;

import com.talvario.sdk.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.bzip2.CBZip2OutputStream;

class FileCompressor {
    private static final String TAG = "TickCompressor";
    private final File inputDir;
    private final File outputDir; // where to write uploads
    private final DatasetTracker datasetTracker;
    /**
     * Uncompressed byte count at which a bulk archive is closed; zero or less disables bulk mode.
     */
    private final long bulkLimit;

    FileCompressor(DatasetTracker datasetTracker, File inputDir, File outputDir, long bulkLimit) {
        this.datasetTracker = datasetTracker;
        this.inputDir = inputDir;
        this.outputDir = outputDir;
        this.bulkLimit = bulkLimit;
    }

    /**
     * Compress any files that are still pending, and move to the upload dir.
     * Waits while the newest file in the fil dir is still the last drive dataset,
     * then compresses all but that newest file.
     * @return true if compressed, false if there was nothing to compress or gave up waiting
     */
    boolean compressPending() {
        List<TimestampedFile> tripFiles = new ArrayList<>();
        boolean okay;

        // Each pass lists and parses the directory again, so a file added or finished between
        // checks is seen on the next check.
        loop0:
        for (int i = 0; i < 3; i++) {
            File[] files = inputDir.listFiles();
            traceStage("run: before compression");

            if (files == null) {
                CLog.w(TAG, "FIL dir is null");
                return false;
            }
            if (files.length == 0) {
                CLog.w(TAG, "FIL dir is empty");
                return false;
            }

            tripFiles.clear();

            // we shouldn't have .bz2 files here, but be resilient
            for (File file : files) {
                TimestampedFile timestampedFile = TimestampedFile.fromFile(file, TAG);
                // A name that does not parse as a number, or a file that is missing or unreadable,
                // is deleted here and never compressed.
                if (timestampedFile == null) {
                    CLog.e(TAG, "Failed to include " + file.getName() + ", deleting");
                    file.delete();
                } else {
                    tripFiles.add(timestampedFile);
                }
            }

            if (tripFiles.size() == 0) {
                CLog.w(TAG, "FIL dir: no files left to compress");
                return false;
            }

            // Sorts by ascending createTime, so the last element has the largest timestamp in its
            // name.
            Collections.sort(tripFiles);
            TimestampedFile lastFile = tripFiles.get(tripFiles.size() - 1);

            String lastDataset = datasetTracker.getLastDriveDataset();
            // Proceeds when the tracker has no dataset or the newest file is not named as its last
            // dataset. On the third failed check the method returns false without touching any
            // file.
            okay = lastDataset == null || !lastFile.file.getName().equals(lastDataset);

            if (okay) {
                CLog.v(TAG, "waitForFilterEngine, ready i=" + i);
                break loop0;
            } else if (i == 2) {
                CLog.w(TAG, "waitForFilterEngine, not ready " + FileUtils.getDirList(inputDir));
                return false;
            } else {
                CLog.v(TAG, "waitForFilterEngine, not ready i=" + i);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    CLog.e(TAG, "run", e);
                }
            }
        }

        // don't compress the last (live) file
        tripFiles.remove(tripFiles.size() - 1);

        // Stays false unless the whole bulk pass, including the deletes and the merge, completes;
        // a false value sends control to fallbackCompress.
        boolean writtenBulk = false;

        // try bulk method first
        if (bulkLimit > 0) {
            OutputStream out = null;
            try {
                Map<String,String> mergeList = new HashMap<String,String>();
                String lastDatasetName = null;
                long totalWritten = 0;

                // Files are appended in timestamp order, and each archive is named after the first
                // file written into it. mergeList maps every source name to its archive's name.
                // Example with bulkLimit 1000 and files A, B and C of 600, 600 and 300 bytes: A
                // and B go into A.bz2, which closes at 1200, then C opens C.bz2, giving A->A, B->A
                // and C->C.
                for (TimestampedFile timestampedFile : tripFiles) {

                    // need to open a new output file?
                    if (out == null) {
                        lastDatasetName = timestampedFile.file.getName();
                        File f1 = new File(outputDir, timestampedFile.file.getName() + ".bz2");
                        OutputStream bzos = new FileOutputStream(f1);
                        out = bzos;
                        bzos.write("BZ".getBytes()); // compatible with bzip2
                        out = new BufferedOutputStream(new CBZip2OutputStream(bzos), 3);
                        CLog.d(TAG, "opened output file " + f1.getName());
                        totalWritten = 0;
                    }

                    byte[] buffer = new byte[64 * 1024];
                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(timestampedFile.file));
                    try {
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            totalWritten += read;
                            writtenBulk = false;
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        in.close();
                    }
                    CLog.d(TAG, "Wrote " + timestampedFile.file + " to " + lastDatasetName + " total=" + totalWritten);
                    mergeList.put(timestampedFile.file.getName(), lastDatasetName);

                    // The check runs after each whole file, so an archive can pass bulkLimit by up
                    // to one file, and a single file larger than the limit gets an archive of its
                    // own.
                    if (totalWritten >= bulkLimit) {
                        CLog.d(TAG, "closed output file " + lastDatasetName + " in loop");
                        out.close();
                        out = null;
                    }
                }

                if (out != null) {
                    CLog.d(TAG, "closed output file " + lastDatasetName + " outside loop");
                    out.close();
                    out = null;
                }

                // Sources are deleted only after every archive has closed without an exception.
                for (TimestampedFile file : tripFiles) {
                    file.file.delete();
                }

                // Renames the tracker rows so each dataset names the archive that now holds its
                // data.
                datasetTracker.mergeDatasets(mergeList);
                writtenBulk = true;
            } catch (Exception e) {
                // On any exception the open archive is closed quietly, and control falls through
                // to fallbackCompress for the same file list.
                CLog.e(TAG, "bulk", e);
                FileUtils.closeQuietly(out);
            }
        }

        if (!writtenBulk) {
            fallbackCompress(tripFiles);
        }

        traceStage("run: after compression");
        // Returns true once compression has been attempted, even if some files failed and remain
        // for a later run.
        return true;
    }

    private void traceStage(String stage) {
    }

    /**
     * Gives each file up to three compressFile attempts, pausing one second after each failure. An
     * exception on one file does not stop the others.
     */
    private void fallbackCompress(List<TimestampedFile> tripFiles) {
        // fallback method - all individual files
        CLog.i(TAG, "fallback: start");
        for (TimestampedFile source : tripFiles) {
            try {
                boolean status = false;
                for (int i = 0; i < 3; i++) { // up to 3 attempts
                    status = compressFile(source.file);
                    if (status) {
                        CLog.i(TAG, "compressAndMoveOneFile OK file=" + source.file.getName());
                        break;
                    } else {
                        // back off then try again
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e2) {
                            CLog.e(TAG, "fallback", e2);
                        }
                    }
                }
                // The source is kept for the next run unless one of the 3 attempts succeeded.
                if (status) {
                    source.file.delete();
                }
            } catch (Exception e) {
                CLog.e(TAG, "fallback", e);
            }
        }

        CLog.v(TAG, "fallback: end");
    }

    /**
     * Writes source to outputDir under its own name plus .bz2, prefixed with the two header bytes,
     * and returns false on any I/O failure. An empty source produces no archive but returns true,
     * so the caller deletes it as done.
     */
    private boolean compressFile(File source) {
        try {
            long size = source.length();
            if (size == 0) {
                CLog.d(TAG, "skipping empty filter engine file " + source.getName());
                return true;
            }

            File outf = new File(outputDir, source.getName() + ".bz2");

            FileOutputStream fos = new FileOutputStream(outf);
            OutputStream out = fos;
            try {
                // The two bytes go to fos before the compressor wraps it, giving the same layout
                // as the bulk path.
                fos.write("BZ".getBytes());

                BufferedInputStream in = new BufferedInputStream(new FileInputStream(source));
                try {
                    out = new BufferedOutputStream(new CBZip2OutputStream(fos), 3);
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Closing out finishes the compressed stream. Setting out to null makes
                // closeQuietly in finally do nothing after a normal close, while after an error it
                // closes whichever stream out holds.
                out.close();
                out = null;
            } finally {
                FileUtils.closeQuietly(out);
            }
        } catch (FileNotFoundException e) {
            CLog.e(TAG, "FileNotFoundException reading file " + source.getName(), e);
            return false;
        } catch (IOException e) {
            CLog.e(TAG, "IOException compressing file " + source.getName(), e);
            return false;
        }
        return true;
    }
}
