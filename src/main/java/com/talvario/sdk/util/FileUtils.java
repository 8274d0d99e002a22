/*
 * File helpers that clear directories, report their contents and ages, and load JSON assets. They
 * also read and write text files and compress files with gzip or bzip2. compressFile and
 * readFileToString share one bzip2 convention: compressFile writes the two bytes "BZ" before the
 * Ant bzip2 stream, and readFileToString consumes those two bytes before decoding, so the two must
 * change together. Both readers use joinLines, which drops line separators from the returned text.
 * readFileToString locks on the directory File object, so it only excludes callers that lock the
 * same instance.
 */
package com.talvario.sdk.util;

import android.content.Context;

import com.talvario.sdk.CLog;
import com.talvario.sdk.types.CompressionType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.apache.tools.bzip2.CBZip2OutputStream;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils for file management
 */
public class FileUtils {
    /**
     * Depth-first: children are deleted before their parent, because a directory must be empty
     * before File.delete can remove it. Every successful delete counts, directories included. A
     * directory holding two files returns 3; deletes that fail are not counted.
     */
    private static int cleanAndRemoveDir(File file) {
        int count = 0;
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                count += cleanAndRemoveDir(child);
            }
        }
        if (file.delete())
            count++;
        return count;
    }

    /**
     * Removes everything inside file but keeps file itself. The returned count includes removed
     * subdirectories and their contents.
     */
    public static int cleanDir(String tag, File file) {
        String dirName = file.getName();
        int count = 0;
        for (File f : file.listFiles()) {
            count += cleanAndRemoveDir(f);
        }
        CLog.v(tag, "deleted " + count + " files from " + dirName);
        return count;
    }

    public static void dumpDirList(String tag, File dir, String msg) {
        CLog.i(tag, msg + ": " + getDirList(dir));
    }

    /**
     * Returns the largest now minus lastModified in milliseconds among the entries, or 0 for an
     * empty directory.
     */
    public static long getAgeOfOldestFile(File dir) {
        long now = System.currentTimeMillis();
        long age = 0L;
        for (File f : dir.listFiles()) {
            long fileAge = now - f.lastModified();
            if (fileAge > age)
                age = fileAge;
        }
        return age;
    }

    /**
     * Produces text such as "[a.log,age=1200][b.log,age=50]" with ages in milliseconds, or "empty"
     * when the directory has no entries.
     */
    public static String getDirList(File dir) {
        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis();
        File[] files = dir.listFiles();
        for (File file : files) {
            long age = now - file.lastModified();
            sb.append("[" + file.getName() + ",age=" + age + "]");
        }
        if (files.length == 0)
            return "empty";
        return sb.toString();
    }

    public static int getFileCount(String tag, File dir) {
        try {
            // Any exception here, including a null from listFiles, is logged and reported as 0
            // files.
            return dir.listFiles().length;
        } catch (Exception ex) {
            CLog.w(tag, "getFileCount ex=" + ex.getMessage());
            return 0;
        }
    }


    /**
     * Reads the whole asset into a buffer sized by available(). It returns null on an I/O error,
     * and also on invalid JSON because obj then stays null.
     */
    public static JSONObject loadJSONFromAsset(Context context, String fileName) {
        String json;
        try {
            InputStream is = context.getAssets().open(fileName);

            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Read a file, possibly compressed, into a string.
     * With CompressionType.UNKNOWN the plain file name is tried first, then the name with .gz,
     * then the name with .bz2. Returns null if none of them exists.
     */
    public static String readFileToString(String tag, File dir, String fileName, CompressionType compType) throws IOException {
        // Holding the lock on dir serializes reads only among callers that use the same File
        // instance.
        synchronized (dir) {
            File file = null;
            // With UNKNOWN, the first existing candidate in the order plain, .gz, .bz2 wins, and
            // its type then selects the decoder below. Example: if only "x.gz" exists, fileName
            // "x" is read as GZIP.
            if (compType == CompressionType.UNKNOWN) {
                file = new File(dir, fileName);
                if (file.exists()) {
                    compType = CompressionType.NONE;
                } else {
                    file = new File(dir, fileName + ".gz");
                    if (file.exists()) {
                        compType = CompressionType.GZIP;
                    } else {
                        file = new File(dir, fileName + ".bz2");
                        if (file.exists()) {
                            compType = CompressionType.BZIP2;
                        } else {
                            CLog.w(tag, "File does not exist name=" + fileName);
                            return null;
                        }
                    }
                }
            } else if (compType == CompressionType.GZIP) {
                file = new File(dir, fileName + ".gz");
            } else if (compType == CompressionType.BZIP2) {
                file = new File(dir, fileName + ".bz2");
            } else if (compType == CompressionType.NONE) {
                file = new File(dir, fileName);
            }

            CLog.d(tag, "readFile " + file.getAbsolutePath() + " exists=" + file.exists());

            // For an explicit compression type, a missing file throws FileNotFoundException here;
            // only UNKNOWN returns null for a missing file.
            InputStream inputStream = new FileInputStream(file);
            try {
                if (compType == CompressionType.GZIP) {
                    inputStream = new GZIPInputStream(inputStream);
                }
                if (compType == CompressionType.BZIP2) {
                    // skip the "BZ" header written by compressFile
                    inputStream.read();
                    inputStream.read();
                    inputStream = new CBZip2InputStream(inputStream);
                }
                // InputStreamReader without a charset decodes with the platform default, unlike
                // readPlaintextFileAsString, which always uses UTF-8.
                return joinLines(new BufferedReader(new InputStreamReader(inputStream)));
            } finally {
                // joinLines has normally closed the chain already; this close also covers a
                // failure in wrapping or in the header reads before joinLines runs.
                inputStream.close();
            }
        }
    }

    /**
     * Read a file to a string
     * @param file to be read
     * @return the lines of the file joined without line separators
     * @throws IOException
     */
    public static String readPlaintextFileAsString(File file) throws IOException {
        // Decodes as UTF-8 and, through joinLines, returns the content without line separators.
        return joinLines(new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)));
    }

    /**
     * Concatenates lines without separators, so "a\nb" becomes "ab". It closes the reader, so the
     * caller must not reuse it.
     */
    private static String joinLines(BufferedReader reader) throws IOException {
        StringBuffer sb = new StringBuffer();
        String inputLine = reader.readLine();
        while (inputLine != null) {
            sb.append(inputLine);
            inputLine = reader.readLine();
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Write string to file
     * @param file
     * @param stringContent
     * @throws IOException
     */
    public static void writeStringToPlaintextFile(File file, String stringContent) throws IOException {
        // FileOutputStream replaces any existing content; try-with-resources closes the writer,
        // and with it the file stream, even when the write throws.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(stringContent);
        }
    }

    /**
     * Compress a file into the given output file, using gzip for CompressionType.GZIP and
     * bzip2 (with a "BZ" header) for any other type.
     */
    static public void compressFile(String tag, File inputFile, File outputFile, CompressionType compressionType) {
        // All three handles are kept in locals so the finally block can close whatever was opened
        // before a failure.
        OutputStream outputStream = null;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            // Any existing output file is removed before writing.
            if (outputFile.exists()) {
                CLog.w(tag, "compress file found existing file name=" + outputFile);
                outputFile.delete();
            }

            int length;
            // Data is copied through a 64 KiB buffer.
            byte buffer[] = new byte[64 * 1024];
            inputStream = new BufferedInputStream(new FileInputStream(inputFile));

            if (compressionType == CompressionType.GZIP) {
                fos = new FileOutputStream(outputFile);
                outputStream = new BufferedOutputStream(new GZIPOutputStream(fos));
            } else {
                fos = new FileOutputStream(outputFile);
                // The "BZ" magic is written straight to the file stream, ahead of the compressor,
                // because readFileToString skips exactly these two bytes. Every type other than
                // GZIP, including NONE and UNKNOWN, produces bzip2.
                fos.write("BZ".getBytes());
                // The second argument is the bzip2 block-size level (1 to 9, in units of 100 000
                // bytes).
                outputStream = new BufferedOutputStream(new CBZip2OutputStream(fos, 3));
            }
            // read returns -1 at end of stream, which ends the copy.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            inputStream.close();
            // Closing the outer stream finishes the compressed data and closes fos through the
            // chain; the quiet closes in finally then only matter after a failure.
            outputStream.close();
            CLog.d(tag, "compressed OK in=" + inputFile.getName() + " out=" + outputFile.getName());
        } catch (FileNotFoundException e) {
            // Failures are logged, not thrown, so a caller learns of them only from the output
            // file; a partly written output file stays on disk.
            CLog.w(tag, "FileNotFoundException reading file " + inputFile);
        } catch (IOException ex) {
            CLog.w(tag, "IOException compressing file " + inputFile.getName() + " ex=" + ex.toString());
        } catch (Exception ex) {
            CLog.w(tag, "Exception compressing file " + inputFile.getName() + " ex=" + ex.toString());
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            closeQuietly(fos);
        }
    }

    /**
     * Accepts null and swallows IOException, so it can run in finally blocks after partial setup.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

}
