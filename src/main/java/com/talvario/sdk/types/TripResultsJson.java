/*
 * Data holders for one trip's map result, read from JSON. Field names are snake_case and line up
 * with JSON keys, except tz, which @SerializedName maps from "utc_offset". JsonMapData groups the
 * trip-level values with its JsonWaypoint array and MapEvent list. Both nested types are
 * non-static inner classes, so creating them with new requires an enclosing TripResultsJson
 * instance.
 */
package com.talvario.sdk.types;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TripResultsJson {

    public class JsonWaypoint {
        public final float lat;
        public final float lon;
        public final Date ts;
        public final double avg_moving_speed_kmh;
        public final double max_speed_kmh;
        public final double speed_limit_kmh;
        public final int phone_motion;
        /**
         * The array is kept by reference, and toString prints its contents with Arrays.toString.
         */
        public final int[] display_code;
        /**
         * Must be supplied by the caller like every other field, since the constructor sets all of
         * them.
         */
        public final boolean prepended;

        public JsonWaypoint(float lat, float lon, Date ts,
                            double avg_moving_speed_kmh,
                            double max_speed_kmh,
                            double speed_limit_kmh,
                            int phone_motion,
                            int[] display_code,
                            boolean prepended) {
            // This explicit super() call adds nothing beyond the implicit call to the Object
            // constructor.
            super();
            this.lat = lat;
            this.lon = lon;
            this.ts = ts;
            this.avg_moving_speed_kmh = avg_moving_speed_kmh;
            this.max_speed_kmh = max_speed_kmh;
            this.speed_limit_kmh = speed_limit_kmh;
            this.phone_motion = phone_motion;
            this.display_code = display_code;
            this.prepended = prepended;
        }
        @Override
        public String toString() {
            return "JsonWaypoint [lat=" + lat + ", lon=" + lon + ", ts=" + ts
                    + ", avg_moving_speed_kmh=" + avg_moving_speed_kmh
                    + ", max_speed_kmh=" + max_speed_kmh + ", speed_limit_kmh=" + speed_limit_kmh
                    + ", phone_motion=" + phone_motion
                    + ", display_code=" + Arrays.toString(display_code)
                    + ", prepended=" + prepended + "]";
        }
    }

    public class JsonMapData 
    {
        public final long processing_sequence;
        public final float distance_mapmatched_km;
        public final float star_rating;
        /**
         * The JSON key "utc_offset" fills tz, which is a TimeZone, and TimeZoneDeserializer in
         * this package accepts both offset and region-ID strings.
         */
        @SerializedName("utc_offset") public final TimeZone tz;
        public final Date start_ts;
        public final Date end_ts;
        /**
         * Waypoints use an array while events use a List; both are stored by reference.
         */
        public final JsonWaypoint[] waypoints;
        public final List<MapEvent> events;

        public JsonMapData(long processing_sequence,
                           float distance_mapmatched_km,
                           float star_rating,
                           TimeZone tz,
                           Date start_ts,
                           Date end_ts,
                           JsonWaypoint[] waypoints,
                           List<MapEvent> events) {
            this.processing_sequence = processing_sequence;
            this.distance_mapmatched_km = distance_mapmatched_km;
            this.star_rating = star_rating;
            this.tz = tz;
            this.start_ts = start_ts;
            this.end_ts = end_ts;
            this.waypoints = waypoints;
            this.events = events;
        }
        @Override
        public String toString() {
            // Log output for this class is labelled "ViewDriveData", not JsonMapData, so search
            // logs for that label.
            return "ViewDriveData [processing_sequence=" + processing_sequence
                    + ", distance_mapmatched_km=" + distance_mapmatched_km
                    + ", star_rating=" + star_rating + ", tz=" + tz
                    + ", start_ts=" + start_ts + ", end_ts=" + end_ts
                    + ", waypoints=" + Arrays.toString(waypoints) + ", "
                    + "events=" + events
                    + "]";
        }
    }
}
