/*
 * Serializes telemetry records with Gson and hands them to the filter engine, either as a single
 * named value or as an entry appended to a named list. Most write methods return early on null
 * input, and several also require AppConfiguration flags, before calling push or pushSingle, which
 * both funnel into pushTuple. When FilterEngineManager.peekEngine returns null, the JSON is queued
 * in earlyTuples and flushed, in arrival order, ahead of the next tuple pushed once an engine
 * exists. Locations take a separate path straight to pushLoc and are dropped rather than queued,
 * while the config block goes through getOrCreateEngine and bypasses the queue.
 */
package com.talvario.sdk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import androidx.core.app.ActivityCompat;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.internal.types.NetworkEnvironment;
import com.talvario.sdk.internal.types.WiFiScanList;
import com.talvario.sdk.tuple.BatteryTuple;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.DockedStateTuple;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.NetworkActivityTuple;
import com.talvario.sdk.tuple.RawModeTuple;
import com.talvario.sdk.tuple.ServiceStateTuple;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.tuple.UITuple;
import com.talvario.sdk.tuple.UserActivity;
import com.talvario.sdk.tuple.UserActivityTransition;
import com.talvario.sdk.tuple.WiFiInfoTuple;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

class TupleWriter {

    // Tuples pushed before the filter engine is available
    private static final List<PendingTuple> earlyTuples = new ArrayList<>();
    /**
     * Most recent battery tuple seen by writeBatteryTuple, used to skip consecutive equal
     * readings; while it is null the next tuple is never treated as a duplicate.
     */
    private static BatteryTuple lastBatteryTuple;

    /**
     * Resets duplicate detection so the next battery tuple is treated as new even if it equals the
     * previous one.
     */
    static void clearLastBatteryTuple() {
        lastBatteryTuple = null; // Clear the last battery tuple
    }

    /**
     * Builds a ConfigTuple from shared preferences and pushes it as a single value under
     * config_block. It fetches the engine with getOrCreateEngine instead of peekEngine, so it is
     * never queued in earlyTuples and can reach the engine before tuples still waiting there.
     */
    static void pushConfigBlock(Context context) {
        ConfigTuple config = buildConfigTuple(context);
        String json = GsonHelper.getGson().toJson(config, new TypeToken<ConfigTuple>() {
        }.getType());
        CLog.v("TupleWriter", json);
        FilterEngineIF engine = FilterEngineManager.getOrCreateEngine(context);
        engine.pushJSON("config_block", json);
    }

    /**
     * List-entry variant: each call appends another entry under tuplename.
     */
    protected static <T> void push(String tuplename, T value, Type type) {
        pushTuple(false, tuplename, value, type);
    }

    /**
     * Single-value variant, routed to pushJSON instead of pushJSONListEntry.
     */
    protected static <T> void pushSingle(String tuplename, T value, Type type) {
        pushTuple(true, tuplename, value, type);
    }

    static void write(DeviceEventTuple fraud) {
        CLog.v("TupleWriter", "writing fraud tuple " + fraud);
        if (fraud == null) {
            return;
        }
        push("fraud", fraud, new TypeToken<DeviceEventTuple>() {
        }.getType());
    }

    static void writeUiTuple(UITuple ui) {
        CLog.v("TupleWriter", "writing ui tuple " + ui);
        if (ui == null) {
            return;
        }
        push("ui", ui, new TypeToken<UITuple>() {
        }.getType());
    }

    static void writeDockedStateTuple(DockedStateTuple ds) {
        CLog.v("TupleWriter", "writing dockedstate tuple " + ds);
        if (ds == null) {
            return;
        }
        push("docked_state", ds, new TypeToken<DockedStateTuple>() {
        }.getType());
    }

    static void writeBatteryTuple(BatteryTuple battery) {
        if (battery == null) {
            return;
        }

        // Check if the current battery tuple is the same as the last one
        if (lastBatteryTuple != null && lastBatteryTuple.equals(battery)) {
            CLog.d("TupleWriter", "skipping duplicate battery tuple " + battery);
            return; // Skip writing if it's the same as the last one
        }

        CLog.d("TupleWriter", "writing battery tuple " + battery);
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            push("battery", battery, new TypeToken<BatteryTuple>() {
            }.getType());
        }

        // Updated whether or not the tuple was pushed, so a reading first seen while logging was
        // off is skipped if it repeats after logging is turned on.
        lastBatteryTuple = battery; // Update the last battery tuple
    }

    static void writeUserActivity(UserActivity userActivity) {
        CLog.v("TupleWriter", "writing user activity tuple " + userActivity);
        if (userActivity == null) {
            return;
        }
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            push("user_activity", userActivity, new TypeToken<UserActivity>() {
            }.getType());
        }
    }

    static void writeTransition(UserActivityTransition userActivityTransition) {
        CLog.v("TupleWriter", "writing user activity transition tuple " + userActivityTransition);
        if (userActivityTransition == null) return;
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            push("user_activity_transition", userActivityTransition,
                    new TypeToken<UserActivityTransition>() {
                    }.getType());
        }
    }

    static void writeNetworkActivity(NetworkActivityTuple netTuple) {
        CLog.v("TupleWriter", "writing network activity tuple " + netTuple);
        if (netTuple == null) {
            return;
        }
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            push("network_activity", netTuple, new TypeToken<NetworkActivityTuple>() {
            }.getType());
        }
    }

    static void writeWifiScan(WiFiScanList tuple) {
        CLog.v("TupleWriter", "writing wifiscan tuple " + tuple);
        if (tuple == null) {
            return;
        }
        // Wi-Fi tuples need both the general telematics flag and the Wi-Fi flag; if either is off
        // the tuple is discarded without a log line.
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled() && AppConfiguration.isWiFiLoggingEnabled()) {
            push("wifiscan", tuple, new TypeToken<WiFiScanList>() {
            }.getType());
        }
    }

    static void writeWifiInfo(WiFiInfoTuple tuple) {
        CLog.v("TupleWriter", "writing wifiinfo tuple " + tuple);
        if (tuple == null) {
            return;
        }
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled() && AppConfiguration.isWiFiLoggingEnabled()) {
            push("wifiInfo", tuple, new TypeToken<WiFiInfoTuple>() {
            }.getType());
        }
    }

    static void writeNetworkEnvironment(NetworkEnvironment tuple) {
        CLog.v("TupleWriter", "writing NetworkEnvironment tuple " + tuple);
        if (tuple == null) {
            return;
        }
        // Unlike most tuples, net_env is pushed without checking isPhoneTelematicsLoggingEnabled.
        push("net_env", tuple, new TypeToken<NetworkEnvironment>() {
        }.getType());
    }

    /**
     * With logging enabled, a HIGH recording level first pushes the config block and a Wi-Fi
     * snapshot tagged start; any other level pushes a snapshot tagged stop. The start_stop tuple
     * itself follows through pushSingle, so it goes to pushJSON rather than being appended as a
     * list entry.
     */
    static void writeStartStop(Context c, StartStopTuple tuple) {
        CLog.v("TupleWriter", "writing start_stop tuple " + tuple);
        if (tuple == null) {
            return;
        }

        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            if (tuple.level == RecordingLevel.HIGH) {
                pushConfigBlock(c);
                writeWifiState(c, "start");
            } else {
                writeWifiState(c, "stop");
            }

            pushSingle("start_stop", tuple, new TypeToken<StartStopTuple>() {
            }.getType());
        }
    }

    static void writeRawModeTuple(RawModeTuple tuple) {
        CLog.v("TupleWriter", "writing raw_mode_calculation tuple " + tuple);
        if (tuple == null) {
            return;
        }
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            push("raw_mode_calculation", tuple, new TypeToken<RawModeTuple>() {
            }.getType());
        }
    }

    /**
     * Records the Wi-Fi connection state and, when permitted, a list of nearby access points. The
     * WiFiInfoTuple is built and handed to writeWifiInfo on every call, while the scan needs
     * ACCESS_WIFI_STATE plus the minimal network-location permission.
     */
    static void writeWifiState(Context c, String type) {
        ConnectionManager cm = ConnectionManager.get(c);
        boolean isWiFiConnected = cm.isWiFiConnected();

        Boolean isWifiEnabled = null;
        Boolean hasAccessWifiStatePermission = ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
        if (hasAccessWifiStatePermission) {
            WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);

            isWifiEnabled = wm.isWifiEnabled();

            if (hasAccessWifiStatePermission && PermissionUtils.hasMinimalNetLocPermission(c)) {

                // Reads wifi_max_logger_ap_num with 5 as the default; if the result is 0 or less
                // the scan is skipped, otherwise it caps how many access points WiFiScanList
                // keeps.
                final int maxAps = Sp.getPreferenceAsPositiveInteger(Sp.get(), 5,
                        "wifi_max_logger_ap_num",
                        "5");
                if (maxAps > 0) {

                    WiFiScanList wifiScanList = new WiFiScanList(wm.getScanResults(), wm.getConnectionInfo(), maxAps);

                    writeWifiScan(wifiScanList);
                }
            }
        }
        // isWifiEnabled is null when the permission is missing
        WiFiInfoTuple wiFiInfoTuple = new WiFiInfoTuple(type, isWiFiConnected, isWifiEnabled);
        writeWifiInfo(wiFiInfoTuple);
    }

    private static ConfigTuple buildConfigTuple(Context c) {
        SharedPreferences sp = Sp.get(c);
        return new ConfigTuple(c, sp);
    }

    /**
     * Deferred push: the tuple name, its JSON, and whether replay should use pushJSON or
     * pushJSONListEntry.
     */
    private static class PendingTuple {

        PendingTuple(boolean single, String name, String json) {
            this.single = single;
            this.name = name;
            this.json = json;
        }

        final boolean single;
        final String name;
        final String json;
    }

    /**
     * Serializes first, so the JSON is fixed at call time whatever the engine state. With an
     * engine, queued tuples are replayed in insertion order, each through the engine call matching
     * its own single flag, the queue is emptied, and only then is the current tuple pushed.
     * Example: two ui entries queued, then a battery push with an engine present sends ui, ui,
     * battery and logs Wrote 2 early tuples.
     */
    private static <T> void pushTuple(boolean single, String tuplename, T value, Type type) {
        String json = GsonHelper.getGson().toJson(value, type);
        FilterEngineIF engine = FilterEngineManager.peekEngine();
        if (engine != null) {
            int count = 0;
            synchronized (earlyTuples) {
                if (earlyTuples.size() > 0) {
                    count = earlyTuples.size();
                    for (PendingTuple tp : earlyTuples) {
                        if (tp.single) {
                            engine.pushJSON(tp.name, tp.json);
                        } else {
                            engine.pushJSONListEntry(tp.name, tp.json);
                        }
                    }
                }
                // Cleared inside the same lock as the replay, so a tuple queued by another thread
                // waits until after the clear and is not lost.
                earlyTuples.clear();
            }

            if (count > 0) {
                CLog.i("TupleWriter", "Wrote " + count + " early tuples");
            }

            if (single) {
                engine.pushJSON(tuplename, json);
            } else {
                engine.pushJSONListEntry(tuplename, json);
            }
        } else { // store early tuples
            // Stores the single flag with the JSON so replay uses the same engine call this push
            // would have used.
            synchronized (earlyTuples) {
                earlyTuples.add(new PendingTuple(single, tuplename, json));
            }
            CLog.v("TupleWriter", "Saving early tuple " + tuplename);
        }
    }

    /**
     * Locations bypass Gson and the queue: fields go straight to pushLoc, altitude narrowed to
     * float and the last argument true only for GPS-sourced fixes. With no engine the fix is
     * dropped and only logged.
     */
    static void writeLocation(Location loc) {
        if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
            FilterEngineIF engine = FilterEngineManager.peekEngine();
            if (engine != null) {
                engine.pushLoc(loc.lat, loc.lon, loc.sp, loc.b, (float) loc.alt, loc.acc, loc.epoch, loc.source == LocationSource.GPS);
            } else {
                CLog.i("TupleWriter", "Dropping Location record");
            }
        }
    }

    static void writeServiceStateTuple(ServiceStateTuple tuple) {
        CLog.v("TupleWriter", "writing ServiceState tuple " + tuple);
        if (tuple == null) {
            return;
        }
        // Pushed regardless of the telematics logging flag.
        push("service_state", tuple, new TypeToken<ServiceStateTuple>() {
        }.getType());
    }
}
