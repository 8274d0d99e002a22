/*
 * Specializes ImpactAlert for impacts reported by a tag. The constructor forwards the shared
 * values with the tag flag set to true, copies the tag's MAC address, trip count and connection
 * count from the TagTrip, and uses the TagImpactData count as the impact id. The time delta is
 * filled in only when updateImpactTimeDelta runs.
 */
package com.talvario.sdk.internal.types;

import android.os.SystemClock;

import com.talvario.sdk.TagTrip;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

public class ImpactAlertTag extends ImpactAlert {

    private String tagMacAddress;
    public final int tagImpactId;
    /**
     * Stays 0 until updateImpactTimeDelta is first called.
     */
    private long tagTimeDelta; // seconds between the impact and the last update
    private long tripNumber; // see TagTrip.java for more information
    private int tagConnectionNumber; //  see TagTrip.java for more information

    public ImpactAlertTag(
            int sequence,
            TagTrip tagTrip,
            TagImpactData tran,
            long tagImpactSeconds,
            long phoneTs,
            long filterengineTs,
            Location location,
            String driveId,
            List<NonStartReasons> nonStartReasons
    )
    {
        // tagImpactSeconds becomes elapsedRealtimeSec, so it must be on the
        // SystemClock.elapsedRealtime clock in seconds for the delta to be meaningful.
        super(sequence, tran, tagImpactSeconds, phoneTs, filterengineTs, location, true, driveId, nonStartReasons );
        this.tagMacAddress = tagTrip.tagMacAddress;
        this.tripNumber = tagTrip.tripCount;
        this.tagConnectionNumber = tagTrip.tagConnectionCount;
        this.tagImpactId = tran.count;
    }

    public long getImpactId(){
        return tagImpactId;
    }

    @Override
    public long getImpactTimeDelta(){
        return tagTimeDelta;
    }

    public String getMacAddress(){
        return this.tagMacAddress;
    }

    @Override
    public void updateImpactTimeDelta() {
        // Integer division truncates: 125,900 ms gives 125 s, and with an impact at 100 s the
        // delta is 25.
        long nowInSec = SystemClock.elapsedRealtime()/1000; // now
        tagTimeDelta = nowInSec - this.elapsedRealtimeSec;
    }

    @Override
    public String toString() {
        return "{" +
                "sequence=" + sequence +
                ", phoneTs=" + getPhoneTs() +
                ", macAddress='" + tagMacAddress + '\'' +
                ", tripNumber=" + tripNumber +
                ", tagConnectionNumber=" + tagConnectionNumber +
                ", tagImpactId=" + tagImpactId +
                ", tagTimeDelta=" + tagTimeDelta +
                ", durationMs=" + getDurationMs() +
                '}';
    }
}
