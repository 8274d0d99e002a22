package com.talvario.sdk.types;

import java.util.List;

/**
 * Optional app listener for the telematics service's state, set in ModelConfiguration.
 */
public interface TelematicsServiceListener {
    void onRecordingLevelChanged(RecordingLevel level);

    void onBatteryStateChange(BatteryState state);

    void onTagStateChange(TagStateChange change);

    void onTripListChanged(List<TripSummary> trips);
}
