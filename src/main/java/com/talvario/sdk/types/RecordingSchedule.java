package com.talvario.sdk.types;

import java.util.Date;
import java.util.List;

/**
 * Answer to get_drive_recording_schedule: the periods in which a fleet driver is off duty.
 */
public class RecordingSchedule {
    public List<StandbyTime> standbyTime;

    public static class StandbyTime {
        public Date start;
        public Date end;
    }
}
