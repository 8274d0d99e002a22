/*
 * Tests the fleet schedule, device settings, config fetch and sync for fleet and tag user 1003,
 * and then the rules they rest on: standby periods, server config keys and when a fetch is due.
 * Before each test the SDK fixture is started, and the application and Configuration are taken
 * from it. The fixture is stopped once, after the class. Results are read from the fixture
 * server's requests per endpoint, from stored entries, and from Robolectric's shadow alarm
 * manager. Tests that overwrite stored schedules or config put them back in finally, so later
 * tests see the fixture's values.
 */
package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.jerrym.AndroidHost;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriverSchedule;
import com.talvario.sdk.types.FleetSchedule;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.util.Sp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Fleet schedule, device settings, config fetch and sync for the fleet and tag user (1003), then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConfigSyncJobsTest {
    /**
     * One hour in milliseconds, 3,600,000, used to build schedule bounds and time windows.
     */
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private Context mApp;
    private Configuration mConfig;

    @Before
    public void setUp() throws Exception {
        SdkFixture.start("1003", "112358");
        mApp = SdkFixture.sApp;
        mConfig = SdkFixture.sModel.getConfiguration();
    }

    @After
    public void quiet() {
        AndroidHost.quiet(mApp);
    }

    @AfterClass
    public static void tearDown() {
        SdkFixture.stop();
    }

    private static List<JsonObject> sent(String endpoint) {
        return SdkFixture.sServer.getRequests(endpoint);
    }

    private List<NonStartReasons> reasons() {
        // Built from a new DefaultCoreEnv on each call, so every check reads the current non-start
        // reasons.
        return NonStartManager.get(new DefaultCoreEnv(mApp)).getNonStartReasons();
    }

    private DriverSchedule duty() {
        AtomicReference<DriverSchedule> got = new AtomicReference<>();
        // The off-duty state comes back through a callback; the result is null if settle returns
        // before the callback runs.
        SdkFixture.sModel.getServiceManager().loadOffDuty(got::set);
        AndroidHost.settle(mApp, () -> got.get() != null);
        return got.get();
    }

    /**
     * Returns the needsReschedule flag passed to finished, or null if finished was not called
     * before settle returned.
     */
    private Boolean run(java.util.function.Consumer<SyncCallback> call) {
        AtomicReference<Boolean> done = new AtomicReference<>();
        call.accept(new SyncCallback() {
            @Override
            void finished(boolean needsReschedule) {
                done.set(needsReschedule);
            }
        });
        AndroidHost.settle(mApp, () -> done.get() != null);
        return done.get();
    }

    @Test
    public void fleetScheduleIsFetchedAndArmsAnAlarmForThePeriodBoundary() {
        FleetScheduleManager fleet = FleetScheduleManager.get(mApp);
        assertTrue(mConfig.isFleetUser());
        // The schedule is fetched after the fixture starts, so the test waits for it instead of
        // reading it at once.
        assertTrue(AndroidHost.settle(mApp, () -> fleet.getSchedule() != null));
        assertFalse(sent("get_drive_recording_schedule").isEmpty());
        assertTrue(Sp.get().getString("RECORDING_SCHEDULE_JSON", "").contains("2030-01-04T18:00:00Z"));
        FleetSchedule schedule = fleet.getSchedule();
        assertFalse(schedule.inStandby);
        assertEquals(Instant.parse("2030-01-04T18:00:00Z").toEpochMilli(), schedule.endTime.getTime());
        assertFalse(fleet.isOffDuty());
        assertFalse(reasons().contains(NonStartReasons.FLEET_OFF_DUTY));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().filter(a -> a.type == AlarmManager.ELAPSED_REALTIME).findFirst().get();
        // Expected trigger is the elapsed time now, plus the time left until the schedule end,
        // plus 5000 ms. With the end two hours away, that is elapsedRealtime + 7,200,000 + 5,000.
        // The 60000 ms tolerance covers the time between arming the alarm and this check.
        assertEquals(SystemClock.elapsedRealtime() + schedule.endTime.getTime() - Clock.now() + 5000, alarm.getTriggerAtMs(), 60000);
    }

    @Test
    public void deviceSettingsReachTheServerAndSentEventsAreCleared() {
        DeviceSettingsManager settings = SdkFixture.sModel.getDeviceSettingsManager();
        settings.setNotifyOnNewResults(false);
        settings.setFirebaseId("fcm-1003");
        // The two setters may each cause a post, so any recorded body that carries both the token
        // and the false notifications flag satisfies the wait.
        assertTrue(AndroidHost.settle(mApp, () -> sent("update_device_settings").stream().anyMatch(b ->
                b.has("push_token") && "fcm-1003".equals(b.get("push_token").getAsString()) && !b.get("use_notifications_for_new_results").getAsBoolean())));
        assertFalse(settings.isNotifyOnNewResults());
        assertFalse(settings.hasGyro());
        List<JsonObject> posts = sent("update_device_settings");
        JsonObject last = posts.get(posts.size() - 1);
        // Spaces are stripped from the list text and quotes from the JSON array, so [A, B] and
        // ["A","B"] both become [A,B] before comparing.
        assertEquals(reasons().toString().replace(" ", ""), last.get("non_start_reasons").toString().replace("\"", ""));
        String sentEvents = String.valueOf(last.get("device_events"));
        // the client clears what it sent once the server's answer is back
        assertTrue("sent events are cleared", AndroidHost.settle(mApp, () -> {
            List<DeviceEventTuple> pending = DeviceEventsManager.getInstance(mApp).getPendingEvents();
            // An event counts as still pending if its name and ts appear as JSON in what was sent;
            // a null pending list counts as cleared.
            return pending == null || pending.stream().noneMatch(t -> sentEvents.contains("\"" + t.event + "\",\"ts\":" + t.ts));
        }));
        // Turned back on so later tests start with new-result notifications enabled.
        settings.setNotifyOnNewResults(true);
    }

    @Test
    public void configFetchStoresTheServerConfigAndReappliesItOnlyWhenChangedOrCleared() {
        ConfigFetcher fetcher = ConfigFetcher.getInstance(mApp);
        String proxy = "http://127.0.0.1:" + SdkFixture.sServer.getPort();
        assertEquals(proxy, Sp.get().getString("proxy_server_base_url", null));
        assertTrue(mConfig.isDriveDetectionAllowedByServer());
        assertFalse(fetcher.isFetchDue());
        Sp.get().edit().putString("proxy_server_base_url", "changed here").commit();
        int fetched = sent("get_config").size();
        // A direct fetch makes one get_config request but leaves the locally changed URL in place.
        // Only the scheduled fetch below puts the server's value back.
        assertFalse(fetcher.fetchConfig().needsReschedule);
        assertEquals(fetched + 1, sent("get_config").size());
        assertEquals("changed here", Sp.get().getString("proxy_server_base_url", null));
        fetcher.scheduleConfigFetch(false, true);
        assertTrue(AndroidHost.settle(mApp, () -> proxy.equals(Sp.get().getString("proxy_server_base_url", null))));
    }

    @Test
    public void pokeSyncsThenBacksOffWhileSyncAndTheWorkerAlwaysRun() {
        Syncher syncher = Syncher.get(mApp);
        // Removing the back-off timestamp lets the first poke run regardless of earlier tests.
        Sp.get().edit().remove(Syncher.allowPokeTsKey).commit();
        int profiles = sent("get_profile").size();
        int vehicles = sent("get_vehicles_v2").size();
        int tags = sent("get_vehicles").size();
        int settings = sent("update_device_settings").size();
        assertFalse(run(syncher::poke));
        assertEquals(profiles + 1, sent("get_profile").size());
        assertEquals(vehicles + 1, sent("get_vehicles_v2").size());
        assertEquals(tags + 1, sent("get_vehicles").size());
        assertTrue(sent("update_device_settings").size() > settings);
        long allowed = Sp.get().getLong(Syncher.allowPokeTsKey, 0) - Clock.now();
        // The next allowed poke must fall between half an hour minus a minute and one and a half
        // hours ahead, for example 45 minutes.
        assertTrue(allowed > HOUR / 2 - 60000 && allowed <= 3 * HOUR / 2);

        // Within the back-off a poke sends no get_profile. A sync sends one anyway, and so does
        // the scheduled work, which brings the count to three.
        assertFalse(run(syncher::poke));
        assertEquals(profiles + 1, sent("get_profile").size());
        assertFalse(run(syncher::sync));
        assertEquals(profiles + 2, sent("get_profile").size());
        syncher.scheduleWork(false);
        assertTrue(AndroidHost.settle(mApp, () -> sent("get_profile").size() == profiles + 3));
    }

    @Test
    public void aBackOffMoreThanADayAheadIsIgnored() {
        // Two days ahead is more than the one-day limit, so the stored back-off is ignored and the
        // poke syncs.
        Sp.get().edit().putLong(Syncher.allowPokeTsKey, Clock.now() + 2 * 24 * HOUR).commit();
        int profiles = sent("get_profile").size();
        assertFalse(run(Syncher.get(mApp)::poke));
        assertEquals(profiles + 1, sent("get_profile").size());
    }

    /**
     * Writes a standby_time array from consecutive start and end pairs in epoch ms, as ISO
     * instants. It needs an even count; an odd one throws ArrayIndexOutOfBoundsException on the
     * last pair.
     */
    private void schedule(long... bounds) {
        StringBuilder json = new StringBuilder("{\"standby_time\":[");
        for (int i = 0; i < bounds.length; i += 2) {
            json.append(i > 0 ? "," : "").append("{\"start\":\"").append(Instant.ofEpochMilli(bounds[i]))
                    .append("\",\"end\":\"").append(Instant.ofEpochMilli(bounds[i + 1])).append("\"}");
        }
        Sp.get().edit().putString("RECORDING_SCHEDULE_JSON", json.append("]}").toString()).commit();
    }

    @Test
    public void offDutyPeriodsSuspendRecordingUntilThePeriodEndAlarmRecomputes() throws Exception {
        FleetScheduleManager fleet = FleetScheduleManager.get(mApp);
        String saved = Sp.get().getString("RECORDING_SCHEDULE_JSON", null);
        // Truncated to whole seconds so the written bounds carry no millisecond part and endTime
        // can be compared exactly with now plus whole hours.
        long now = Clock.now() / 1000 * 1000;
        try {
            // Now lies inside the first period, so the driver is off duty until that period ends
            // at now + HOUR.
            schedule(now - HOUR, now + HOUR, now + 2 * HOUR, now + 3 * HOUR);
            mApp.sendBroadcast(new Intent(mApp, FleetScheduleReceiver.class)
                    .setAction("com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_PERIOD_ENDED"));
            assertTrue(AndroidHost.settle(mApp, fleet::isOffDuty));
            assertEquals(now + HOUR, fleet.getSchedule().endTime.getTime());
            assertTrue(reasons().contains(NonStartReasons.FLEET_OFF_DUTY));
            assertEquals(DriverSchedule.OFF_DUTY, duty());

            // Now lies between periods; firing the ELAPSED_REALTIME alarm's PendingIntent
            // recomputes, giving on duty until the next period starts at now + 2 HOUR.
            schedule(now - 2 * HOUR, now - HOUR, now + 2 * HOUR, now + 3 * HOUR);
            shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                    .filter(a -> a.type == AlarmManager.ELAPSED_REALTIME).findFirst().get().operation.send();
            assertTrue(AndroidHost.settle(mApp, () -> !fleet.isOffDuty()));
            assertEquals(now + 2 * HOUR, fleet.getSchedule().endTime.getTime());
            assertFalse(reasons().contains(NonStartReasons.FLEET_OFF_DUTY));
            assertEquals(DriverSchedule.ON_DUTY, duty());

            // With only past periods the schedule has no end time. A standby_time that is a string
            // instead of an array leaves no schedule at all, and the driver is not off duty.
            schedule(now - 2 * HOUR, now - HOUR);
            fleet.checkScheduleChange();
            assertNull(fleet.getSchedule().endTime);
            Sp.get().edit().putString("RECORDING_SCHEDULE_JSON", "{\"standby_time\":\"soon\"}").commit();
            fleet.checkScheduleChange();
            assertNull(fleet.getSchedule());
            assertFalse(fleet.isOffDuty());
        } finally {
            // Puts the fixture's schedule back and recomputes, so the off-duty state does not leak
            // into other tests.
            Sp.get().edit().putString("RECORDING_SCHEDULE_JSON", saved).commit();
            fleet.checkScheduleChange();
        }
    }

    @Test
    public void serverConfigValuesAreStoredByTypeAndTheKillSwitchStopsDetection() {
        Map<String, String> config = new HashMap<>();
        config.put("drive_detection_enabled", "FALSE");
        config.put("min_battery_level_to_start_trip", "20");
        // A null value is expected to remove the stored key. "FALSE" is stored as boolean false,
        // and "20" is kept as text but read as the int 20.
        config.put("valid_countries", null);
        Sp.get().edit().putString("valid_countries", "US").commit();
        mConfig.setServerConfiguration(config);
        try {
            assertFalse(Sp.get().contains("valid_countries"));
            assertFalse(Sp.get().getBoolean("drive_detection_enabled", true));
            assertEquals("20", Sp.get().getString("min_battery_level_to_start_trip", null));
            assertEquals(20, AppConfiguration.getConfiguration().getMinBatteryLevelToStartTrip());
            assertFalse(mConfig.isDriveDetectionAllowedByServer());
            assertFalse(UserManager.get(mApp).isDriveDetectionActive());
            assertTrue(reasons().contains(NonStartReasons.REMOTE_DRIVE_DETECTOR_DISABLED));
        } finally {
            // Restores detection and the battery threshold for the tests that follow.
            mConfig.setServerConfiguration(Map.of("drive_detection_enabled", "true", "min_battery_level_to_start_trip", "15"));
        }
    }

    @Test
    public void configFetchIsDueWithoutARecentSuccessEitherSideOfNow() {
        ConfigFetcher fetcher = ConfigFetcher.getInstance(mApp);
        long last = Sp.get().getLong("configuration_fetch_last_ms", 0);
        try {
            // A success 2 hours old is not due, 4 hours old is due, and 4 hours in the future is
            // also due. A success just now becomes due once the restart flag is cleared.
            Sp.get().edit().putLong("configuration_fetch_last_ms", System.currentTimeMillis() - 2 * HOUR).commit();
            assertFalse(fetcher.isFetchDue());
            Sp.get().edit().putLong("configuration_fetch_last_ms", System.currentTimeMillis() - 4 * HOUR).commit();
            assertTrue(fetcher.isFetchDue());
            Sp.get().edit().putLong("configuration_fetch_last_ms", System.currentTimeMillis() + 4 * HOUR).commit();
            assertTrue(fetcher.isFetchDue());
            Sp.get().edit().putLong("configuration_fetch_last_ms", System.currentTimeMillis()).commit();
            fetcher.clearRestartFlag();
            assertTrue(fetcher.isFetchDue());
        } finally {
            // Restores the last fetch time and sets RESTART_FLAG back to true for the tests that
            // follow.
            Sp.get().edit().putLong("configuration_fetch_last_ms", last).putBoolean("RESTART_FLAG", true).commit();
        }
    }
}
