/*
 * Snapshot of this app's UID-level received and transmitted byte counts, paired with milliseconds
 * since boot. getTuple reads both TrafficStats counters and the boot clock, and returns null after
 * logging if any step throws.
 */
package com.talvario.sdk.tuple;

import android.net.TrafficStats;
import android.os.SystemClock;

import com.talvario.sdk.CLog;

public class NetworkActivityTuple extends Tuple {
    private static final String TAG = "NetworkActivityRecorder";
    /**
     * Read once when the class loads and reused by every getTuple call.
     */
    final static int sProcessUid = android.os.Process.myUid();
    public final long msSinceBoot;
    public final long rxBytes;
    public final long txBytes;

    public NetworkActivityTuple(long msSinceBoot, long rxBytes, long txBytes) {
        this.msSinceBoot = msSinceBoot;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    public static NetworkActivityTuple getTuple() {
        try {
            final int sProcessUid = NetworkActivityTuple.sProcessUid;
            final long rxBytes = TrafficStats.getUidRxBytes(sProcessUid);
            final long txBytes = TrafficStats.getUidTxBytes(sProcessUid);
            // Two snapshots can be subtracted: rx 5000 then 7000 bytes at 1000 then 3000 ms gives
            // 2000 bytes over 2000 ms.
            return new NetworkActivityTuple(SystemClock.elapsedRealtime(), rxBytes, txBytes);
        } catch (Exception e) {
            CLog.e(TAG, "getTuple", e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "NetworkActivityTuple{" + "msSinceBoot=" + msSinceBoot + ", rxBytes=" + rxBytes
                + ", txBytes=" + txBytes + "} " + super.toString();
    }
}
