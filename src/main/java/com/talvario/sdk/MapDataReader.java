/*
 * Loads map-ready trip data from the app's private storage and turns it into trip objects with
 * bounding boxes. Scored trips are read as gzip JSON from the "results" directory by
 * getScoredDrive and decoded by parseScoredTrip, which keeps only timestamped waypoints. Pending
 * trips are read line by line from the "pending" directory by getPendingDrive, with one JSON
 * location per line. Both paths share the single Gson instance configured in the constructor.
 * IOExceptions and parse errors end in a null return instead of propagating.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.BoundingBox;
import com.talvario.sdk.types.CompressionType;
import com.talvario.sdk.types.DateDeserializer;
import com.talvario.sdk.types.DateSerializer;
import com.talvario.sdk.types.LatLng;
import com.talvario.sdk.types.MapEvent;
import com.talvario.sdk.types.MapEventDeserializer;
import com.talvario.sdk.types.MapScoredTrip;
import com.talvario.sdk.types.MapUnscoredTrip;
import com.talvario.sdk.types.MapWaypoint;
import com.talvario.sdk.types.SimpleLocation;
import com.talvario.sdk.types.TimeZoneDeserializer;
import com.talvario.sdk.types.TimeZoneSerializer;
import com.talvario.sdk.types.TripResultsJson;
import com.talvario.sdk.util.FileUtils;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public class MapDataReader {

    private static final String TAG = "MapDataReader";

    final Context context;
    /**
     * Shared by both readers. Custom adapters handle Date, TimeZone and MapEvent, and the
     * underscore naming policy maps a Java field such as fooBar to the JSON key foo_bar, while
     * fields already written in snake_case map to themselves.
     */
    final Gson gson;

    public MapDataReader(Context context) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        gsonBuilder.registerTypeAdapter(MapEvent.class, new MapEventDeserializer());
        gson = gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        this.context = context;
    }

    /**
     * Decodes one scored-trip JSON document. Waypoints without a timestamp are dropped from the
     * waypoint list, the polyline and the bounds alike, so the box covers exactly the points that
     * are kept. Any exception, including a null waypoints or events array hit by the loops, is
     * logged with the drive id and yields null.
     */
    MapScoredTrip parseScoredTrip(String driveId, String json) {
        try {
            List<MapWaypoint> filtered = new ArrayList<MapWaypoint>();
            List<LatLng> latlng = new ArrayList<LatLng>();

            TripResultsJson.JsonMapData jsonMapData = gson.fromJson(json, TripResultsJson.JsonMapData.class);

            // The first kept point seeds all four bounds, so the zeros are only placeholders, and
            // a trip with no timestamped waypoint gets a box of all zeros. Example: points (10,20)
            // then (12,18) give minLat 10, minLng 18, maxLat 12, maxLng 20.
            boolean initialised = false;
            float minLat = 0.0f, maxLat = 0.0f, minLng = 0.0f, maxLng = 0.0f;
            for (TripResultsJson.JsonWaypoint obj : jsonMapData.waypoints) {
                if (obj.ts != null) {
                    filtered.add(new MapWaypoint(obj.lat, obj.lon, obj.ts,
                            obj.avg_moving_speed_kmh, obj.max_speed_kmh,
                            obj.speed_limit_kmh,
                            obj.phone_motion, obj.display_code, obj.prepended));
                    latlng.add(new LatLng(obj.lat, obj.lon));
                    if (!initialised) {
                        initialised = true;
                        maxLat = minLat = obj.lat;
                        maxLng = minLng = obj.lon;
                    }
                    if (obj.lat > maxLat) {
                        maxLat = obj.lat;
                    }
                    if (obj.lat < minLat) {
                        minLat = obj.lat;
                    }
                    if (obj.lon < minLng) {
                        minLng = obj.lon;
                    }
                    if (obj.lon > maxLng) {
                        maxLng = obj.lon;
                    }
                }
            }

            for (MapEvent event : jsonMapData.events) {
            }

            // Arguments go in the order min latitude, min longitude, max latitude, max longitude,
            // the same order getPendingDrive uses. Events are passed through as parsed.
            return new MapScoredTrip(new BoundingBox(minLat, minLng, maxLat, maxLng),
                    jsonMapData.events, filtered, latlng);
        } catch (Exception e) {
            CLog.e(TAG, "cannot parse drive " + driveId + " results", e);
            return null;
        }
    }

    /**
     * Reads the gzip-compressed file named by the drive id from the private "results" directory
     * and hands its text to parseScoredTrip. Returns null when the read throws, when no text comes
     * back, or when parsing fails.
     */
    public MapScoredTrip getScoredDrive(String driveId) {
        File dirResults = context.getDir("results", Context.MODE_PRIVATE);

        String json;
        try {
            json = FileUtils.readFileToString(TAG, dirResults, driveId, CompressionType.GZIP);
            CLog.i(TAG, "readFile " + driveId + " size=" + (json != null ? json.length() : -1));
        } catch (IOException e1) {
            // A read failure returns null in every case, but the warning is only logged for ids
            // without a colon.
            if (!driveId.contains(":")) {
                CLog.w(TAG, "cannot read scored drive " + driveId + " file");
            }
            return null;
        }

        if (json == null) {
            return null;
        }

        return parseScoredTrip(driveId, json);
    }

    /**
     * Rebuilds an in-progress trip from the "pending" directory, where each line holds one JSON
     * location. The result carries a bounding box and a polyline over every parsed line, plus up
     * to the 250 most recent locations that pass checkIntegrity, oldest first.
     */
    public MapUnscoredTrip getPendingDrive(String driveId) {
        File dirPending = context.getDir("pending", Context.MODE_PRIVATE);

        final ArrayDeque<SimpleLocation> latestVisuals = new ArrayDeque<SimpleLocation>();
        // Sliding window size: after 260 valid locations the deque holds valid locations 11
        // through 260, because each addLast that pushes the size past 250 is followed by
        // removeFirst.
        final int maxNumLatestVisuals = 250;

        List<LatLng> waypoints = new ArrayList<LatLng>();
        float northmostLat = 0.0f;
        float southmostLat = 0.0f;
        float eastmostLng = 0.0f;
        float westmostLng = 0.0f;

        boolean firstLocation = true;

        try {
            String pendingFilename = driveId+".gz";
            File pendingFile = new File(dirPending, pendingFilename);
            // The gzip name is tried first. Only when it is absent is the bare drive id tried, and
            // this flag decides whether the stream is wrapped for decompression.
            boolean isGzip = true;
            if (!pendingFile.exists()) {
                // try the non-gzipped filename
                pendingFile = new File(dirPending, driveId);
                isGzip = false;
            }
            if (!pendingFile.exists()) {
                CLog.w(TAG, "Could not find visuals file for drive " + driveId);
                return null;
            }

            InputStream fis = new FileInputStream(pendingFile);
            // The finally block closes the outermost stream even when reading throws, so the file
            // is released before the outer catch logs and returns null.
            try {
            if (isGzip){
                fis = new GZIPInputStream(fis);
            }
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            String line = br.readLine();
            while (line != null) {
                try {
                    // A line that is not valid JSON throws JsonSyntaxException, caught below, so
                    // it is skipped without touching the window, polyline or bounds. Any other
                    // exception ends the whole read.
                    SimpleLocation loc = gson.fromJson(line, SimpleLocation.class);
                    // The integrity check only controls the recent-locations window. The point
                    // still feeds the polyline and the bounds below.
                    if (loc.checkIntegrity()) {
                        latestVisuals.addLast(loc);
                        if (latestVisuals.size() > maxNumLatestVisuals) {
                            latestVisuals.removeFirst();
                        }
                    }

                    // Coordinates are doubles here, but the bounds are kept as floats, so each
                    // extreme is rounded to float precision.
                    double lat = loc.getLatitude();
                    double lng = loc.getLongitude();
                    waypoints.add(new LatLng(lat, lng));
                    // initialise the bounds from the first point
                    if(firstLocation) {
                        firstLocation = false;
                        northmostLat = (float) loc.getLatitude();
                        southmostLat = (float) loc.getLatitude();
                        westmostLng = (float) loc.getLongitude();
                        eastmostLng = (float) loc.getLongitude();
                    }
                    if (loc.getLatitude() > northmostLat) {
                        northmostLat = (float) loc.getLatitude();
                    }
                    if (loc.getLatitude() < southmostLat) {
                        southmostLat = (float) loc.getLatitude();
                    }
                    if (loc.getLongitude() < westmostLng) {
                        westmostLng = (float) loc.getLongitude();
                    }
                    if (loc.getLongitude() > eastmostLng) {
                        eastmostLng = (float) loc.getLongitude();
                    }
                } catch (JsonSyntaxException e) {
                    // skip the malformed line
                }
                line = br.readLine();
            }
            br.close();
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            CLog.e(TAG, e.toString(), e);
            return null;
        }

        // If no line parsed, the bounds stay at zero and both lists are empty. The deque is copied
        // into a list in insertion order, oldest first.
        return new MapUnscoredTrip(new BoundingBox(
                southmostLat, westmostLng, northmostLat, eastmostLng), new ArrayList<SimpleLocation>(latestVisuals), waypoints);
    }
}
