/*
 * Holds one detected impact for reporting. The constructor copies magnitude and duration out of an
 * ImpactData, stamps the creation time from Clock, and stores the caller's timestamps, drive id
 * and non-start reasons. Subclasses supply the impact id, the time-delta logic and toString, and
 * updateImpactTimeDelta must run before getImpactTimeDelta returns a current value.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.Clock;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.NonStartReasons;

import java.util.ArrayList;
import java.util.List;

public abstract class ImpactAlert {
    private static final String TAG = "ImpactAlert";

    final int sequence;
    private final Integer durationMs;
    private final Double planarMagnitude;
    // timestamps of the impact
    private final transient long createTs; // timestamp when this alert is created
    /**
     * Transient, like createTs, ticks and isTagImpact, so Java serialization and Gson's default
     * settings skip it; subclasses still read it to compute the time delta.
     */
    final transient long elapsedRealtimeSec; // elapsed realtime of the impact, in seconds
    private final Long phoneTs; // wall clock time of impact
    private final Long filterengineTs;
    public transient String ticks;
    transient boolean isTagImpact; // is this ImpactAlert from an impact on a tag

    /**
     * Starts empty and gets at most one entry, from the constructor's location; a null location
     * leaves it empty.
     */
    private final List<LatLonTs> locations = new ArrayList<>();
    private final String driveId;

    private final List<NonStartReasons> nonStartReasons;

    ImpactAlert(int sequence, ImpactData impactData, long elapsedRealtimeSec, long phoneTs, long filterengineTs, Location location, boolean isTagImpact, String driveId, List<NonStartReasons> nonStartReasons) {
        this.createTs = Clock.now();
        this.sequence = sequence;
        this.durationMs = impactData.durationMs;
        this.planarMagnitude = impactData.planarMagnitude;
        this.elapsedRealtimeSec = elapsedRealtimeSec;
        this.phoneTs = phoneTs;
        this.filterengineTs = filterengineTs;
        this.nonStartReasons = nonStartReasons;
        this.isTagImpact = isTagImpact;
        this.driveId = driveId;
        if (location != null) {
            locations.add(new LatLonTs(location));
        }
    }

    /**
     * The time at which this alert was created
     * */
    public long getCreateTs() {
        return createTs;
    }

    public Integer getDurationMs() {
        return durationMs;
    }

    public Long getPhoneTs() {
        return phoneTs;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean isTagImpact(){
        return isTagImpact;
    }

    public abstract void updateImpactTimeDelta();

    public abstract long getImpactTimeDelta();

    public abstract long getImpactId();

    @Override
    public abstract String toString();

    private class LatLonTs {
        public final double lat;
        public final double lon;
        public final float sp;
        public final float acc;
        public final long ts;

        private LatLonTs(Location loc) {
            lat = loc.lat;
            lon = loc.lon;
            sp = loc.sp;
            acc = loc.acc;
            // Integer division by 1000 truncates, so 1,699,999 becomes 1,699.
            ts = loc.ts / 1000;
        }
    }

}
