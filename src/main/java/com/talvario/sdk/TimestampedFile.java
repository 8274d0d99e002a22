/*
 * Pairs a file with the numeric timestamp taken from its name, so trip files sort oldest first.
 * fromFile returns null for any file whose name does not parse or that is missing or unreadable.
 */
package com.talvario.sdk;

import java.io.File;

class TimestampedFile implements Comparable<TimestampedFile> {
    final File file;
    final long createTime;

    TimestampedFile(File file, long createTime) {
        this.file = file;
        this.createTime = createTime;
    }

    @Override
    public int compareTo(TimestampedFile o) {
        // Orders by createTime ascending, and equal timestamps compare as 0.
        if (createTime < o.createTime) {
            return -1;
        } else if (createTime == o.createTime) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public String toString() {
        return "[file=" + file.getName() + ", createTime=" + createTime + "]";
    }

    static TimestampedFile fromFile(File file, String debugTag) {
        long createTime;
        try {
            // Every .bz2 occurrence is removed before parsing: 12345.bz2 and 12345 both give
            // 12345, while 12345.tmp throws and yields null.
            createTime = Long.parseLong(file.getName().replace(".bz2", ""));
        } catch (NumberFormatException e) {
            CLog.e(debugTag, "Failed to parse timestamp from upload file=" + file.getName(), e);
            return null;
        }

        if (!file.exists()) {
            CLog.e(debugTag, "Non-existent upload file=" + file.getName());
            return null;
        } else if (!file.canRead()) {
            CLog.e(debugTag, "Cannot read upload file=" + file.getName());
            return null;
        } else {
            return new TimestampedFile(file, createTime);
        }
    }
}
