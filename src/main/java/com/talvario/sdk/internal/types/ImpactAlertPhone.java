/*
 * Represents an impact the phone itself detected, adding a phone impact id and a
 * seconds-since-impact delta to ImpactAlert. The id is copied from PhoneImpactData at
 * construction. The delta stays 0 until updateImpactTimeDelta recomputes it from the base class's
 * elapsedRealtimeSec.
 */
package com.talvario.sdk.internal.types;

import android.os.SystemClock;

import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

/**
 * Impact detected by the phone. It always passes isTagImpact = false to the base class.
 */
public class ImpactAlertPhone extends ImpactAlert {

    public final long phoneImpactId;
    private long phoneTimeDelta; // seconds between the impact and the last update

    public ImpactAlertPhone(
            int sequence,
            PhoneImpactData data,
            long impactSeconds,
            long phoneTs,
            long filterengineTs,
            Location location,
            String driveId,
            List<NonStartReasons> nonStartReasons) {
        super(sequence, data, impactSeconds, phoneTs, filterengineTs, location, false, driveId, nonStartReasons);
        this.phoneImpactId = data.getId();
    }

    @Override
    public long getImpactId() {
        return phoneImpactId;
    }

    @Override
    public long getImpactTimeDelta() {
        return phoneTimeDelta;
    }

    @Override
    public void updateImpactTimeDelta() {
        // Both terms are whole seconds since boot: at 3,605,400 ms elapsed and elapsedRealtimeSec
        // 3600, this gives 3605 - 3600 = 5. Each call overwrites the previous delta.
        phoneTimeDelta = SystemClock.elapsedRealtime() / 1000 - this.elapsedRealtimeSec;
    }

    @Override
    public String toString() {
        return "{" +
                "sequence=" + sequence +
                ", phoneTs=" + getPhoneTs() +
                ", phoneImpactId=" + phoneImpactId +
                ", phoneTimeDelta=" + phoneTimeDelta +
                ", durationMs=" + getDurationMs() +
                '}';
    }
}
