/*
 * Immutable record of one log line; toString renders it as the text CLogger writes into the log
 * file.
 */
package com.talvario.sdk.clog;

/**
 * One queued device-log line.
 */
public class CLogLine {
    public final long ts;
    public final String severity;
    public final String tag;
    public final long threadId;
    public final String text;
    public final boolean forceFlush;

    public CLogLine(long ts, String severity, String tag, long threadId, String text, boolean forceFlush) {
        this.ts = ts;
        this.severity = severity;
        this.tag = tag;
        this.threadId = threadId;
        this.text = text;
        this.forceFlush = forceFlush;
    }

    @Override
    public String toString() {
        // Example: ts 1000, "I", "Net", thread 7 and "ok" give "1000 I Net [7] ok"; forceFlush is
        // not printed.
        return ts + " " + severity + " " + tag + " [" + threadId + "] " + text;
    }
}
