package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.jerrym.AndroidHost;
import com.squareup.otto.Subscribe;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.BatteryState;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.DriverSchedule;
import com.talvario.sdk.types.Heartbeat;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.StandbyEndDate;
import com.talvario.sdk.types.TagSummaries;
import com.talvario.sdk.util.Sp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** SDK start, the app's lifecycle, the service, standby, battery and mock trips for a phone-only user (1001), then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * Preference key that mock trips check before they start.
     */
    private static final String DEV_TRIPS = "allow_developers_to_start_trips_for_testing";
    private Context mApp;
    private TelematicsServiceManager mService;
    private final List<Object> mPosted = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // start returns early once its model exists, so every test shares one SDK, server and
        // user; this only copies the fixture's fields.
        SdkFixture.start("1001", "246810");
        mApp = SdkFixture.sApp;
        mService = SdkFixture.sModel.getServiceManager();
    }

    @After
    public void quiet() {
        AndroidHost.quiet(mApp);
    }

    @AfterClass
    public static void tearDown() {
        SdkFixture.stop();
    }

    @Subscribe public void on(AuthStateChange e) { mPosted.add(e); }
    @Subscribe public void on(Heartbeat e) { mPosted.add(e); }
    @Subscribe public void on(BatteryState e) { mPosted.add(e); }

    private List<NonStartReasons> reasons() {
        // A fresh DefaultCoreEnv each call, so the reasons reflect preferences and configuration
        // as they are at that moment.
        return NonStartManager.get(new DefaultCoreEnv(mApp)).getNonStartReasons();
    }

    /** Recorded device events not yet sent, and those the stand-in got, as EVENT@ts. */
    private List<String> events() {
        // Every "device_events" entry from each update_device_settings body, written as EVENT@ts.
        List<String> all = SdkFixture.sServer.getRequests("update_device_settings").stream()
                .filter(b -> b.has("device_events")).flatMap(b -> b.getAsJsonArray("device_events").asList().stream())
                .map(e -> e.getAsJsonObject().get("event").getAsString() + "@" + e.getAsJsonObject().get("ts"))
                .collect(Collectors.toList());
        // A null pending list counts as empty, and a pending event already in the server list is
        // skipped. Example: server has APP_INSTALLED@5, pending has APP_INSTALLED@5 and
        // STANDBY_ON@9, giving [APP_INSTALLED@5, STANDBY_ON@9].
        List<DeviceEventTuple> pending = DeviceEventsManager.getInstance(mApp).getPendingEvents();
        for (DeviceEventTuple t : pending == null ? new ArrayList<DeviceEventTuple>() : pending) {
            if (!all.contains(t.event + "@" + t.ts)) {
                all.add(t.event + "@" + t.ts);
            }
        }
        return all;
    }

    private long count(String event) {
        // Matching on event + "@" keeps an event whose name only begins with the same text from
        // being counted.
        return events().stream().filter(e -> e.startsWith(event + "@")).count();
    }

    /**
     * The settle result is ignored, so a load that times out returns null and the caller's
     * assertion fails instead.
     */
    private <T> T load(Consumer<Callback<T>> call) {
        AtomicReference<T> got = new AtomicReference<>();
        call.accept(got::set);
        AndroidHost.settle(mApp, () -> got.get() != null);
        return got.get();
    }

    @Test
    public void sdkInitRunsOnceAndSchedulesTheBackgroundJobsOnFirstInstall() throws Exception {
        // A second init must record nothing new: the first-install flag stays false, the three
        // unique works exist, and APP_INSTALLED and LIBRARY_INITIALIZED are each counted once.
        Sdk.init(mApp, "again");
        assertFalse(Sp.getPersisted(mApp).getBoolean("SDK_FIRST_INSTALL", true));
        for (String work : new String[] {"Syncher-recurring", "BatteryChargingWorker", "ConfigFetcher"}) {
            assertFalse(work, WorkManager.getInstance(mApp).getWorkInfosForUniqueWork(work).get().isEmpty());
        }
        assertEquals(1, count("APP_INSTALLED"));
        assertEquals(1, count("LIBRARY_INITIALIZED"));
    }

    @Test
    public void appModelLifecyclePostsAuthStateAndForegroundHeartbeats() {
        AppModel model = SdkFixture.sModel;
        model.onStop();
        assertFalse(mService.busRegistered);
        // Registered before onStart so the AuthStateChange and heartbeat posted during start and
        // resume are caught.
        BusProvider.getInstance().register(this);
        try {
            model.onStart();
            assertTrue(mService.busRegistered && model.getDeviceSettingsManager().busRegistered);
            model.onResume();
            assertTrue(AndroidHost.settle(mApp, () -> mPosted.contains(Heartbeat.FOREGROUND)));
            assertTrue(mPosted.contains(AuthStateChange.AUTHENTICATED));
            model.onPause();
            assertFalse(model.isForeground());
            model.onStop();
            model.onDestroy();
            assertFalse(mService.busRegistered || model.getTripManager().busRegistered);
        } finally {
            // Unregistered and started again whatever happens, because onDestroy leaves the shared
            // model stopped for the tests after this one.
            BusProvider.getInstance().unregister(this);
            model.onStart();
        }
    }

    @Test
    public void serviceManagerReportsStateRefreshesConfigAndShipsTheDeviceLog() {
        // Defaults of the signed-in user: LOW recording, no tag, no tag summaries, battery OK and
        // a standby end time of 0.
        assertEquals(RecordingLevel.LOW, mService.getRecordingLevel());
        assertFalse(mService.isTagConnected());
        assertNull(mService.getConnectedTagMacAddress());
        assertTrue(this.<TagSummaries>load(mService::loadTagSummaries).tags.isEmpty());
        assertEquals(BatteryState.OK, this.<BatteryState>load(mService::loadBatteryState));
        assertNotNull(this.<DriverSchedule>load(mService::loadOffDuty));
        assertEquals(0, this.<StandbyEndDate>load(mService::loadStandbyEndTime).endTime);

        // Baseline, because signing in at fixture start already fetched the configuration.
        int fetched = SdkFixture.sServer.getRequests("get_config").size();
        mService.forceConfigRefresh();
        assertTrue(AndroidHost.settle(mApp, () -> SdkFixture.sServer.getRequests("get_config").size() > fetched));

        mService.uploadDeviceLogs();
        // The log upload is found by its key, which starts with the user secret and ends in
        // ".log".
        assertTrue(AndroidHost.settle(mApp, () -> SdkFixture.sServer.getUploads().keySet().stream()
                .anyMatch(k -> k.startsWith(UserManager.get(mApp).getSecretsProvider().getUserSecret()) && k.endsWith(".log"))));
    }

    @Test
    public void standbyBlocksRecordingUntilItsAlarmEndsIt() throws Exception {
        // Taken before standby starts, so the alarm must lie within 5000 ms of before + 30 × 60000
        // = 1,800,000 ms.
        long before = Clock.now();
        long on = count("STANDBY_ON");
        long off = count("STANDBY_OFF");
        mService.setStandbyDurationMinutes(30);
        StandbyModeManager standby = StandbyModeManager.get(mApp);
        assertTrue(standby.isInStandby());
        assertEquals(30, mService.getStandbyDurationMinutes());
        assertTrue(reasons().contains(NonStartReasons.STANDBY_ENABLED));
        assertEquals(on + 1, count("STANDBY_ON"));
        // The first RTC alarm is taken as the standby end; the shadow can hold alarms of other
        // types too.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().filter(a -> a.type == AlarmManager.RTC).findFirst().get();
        assertEquals(standby.getStandbyEndTime(), alarm.getTriggerAtMs());
        assertEquals(before + 30 * 60000L, alarm.getTriggerAtMs(), 5000);

        // Sending the PendingIntent stands in for the alarm going off; standby then ends,
        // STANDBY_OFF is counted once and the duration reads 0.
        alarm.operation.send();
        assertTrue(AndroidHost.settle(mApp, () -> !standby.isInStandby()));
        assertEquals(off + 1, count("STANDBY_OFF"));
        assertEquals(0, this.<StandbyEndDate>load(mService::loadStandbyEndTime).endTime);
        assertEquals(0, mService.getStandbyDurationMinutes());
        assertFalse(reasons().contains(NonStartReasons.STANDBY_ENABLED));
    }

    private void battery(int level, int plugged) {
        // Scale 100 makes the level a percentage; plugged 0 means running on battery.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    @Test
    public void lowBatteryBlocksRecordingAndTheChargingWorkerWakesTheService() throws Exception {
        BatteryMonitor monitor = BatteryMonitor.get(mApp);
        // 14 unplugged blocks recording and 15 does not, while 5 on USB power is allowed, so being
        // plugged in overrides the level.
        battery(14, 0);
        assertFalse(monitor.isBatteryOkToRecordDrive());
        assertTrue(reasons().contains(NonStartReasons.LOW_BATTERY));
        assertEquals(BatteryState.LOW, this.<BatteryState>load(mService::loadBatteryState));
        battery(15, 0);
        assertTrue(monitor.isBatteryOkToRecordDrive());
        battery(5, BatteryManager.BATTERY_PLUGGED_USB);
        assertTrue(monitor.isBatteryOkToRecordDrive());
        assertFalse(reasons().contains(NonStartReasons.LOW_BATTERY));

        assertFalse(CmtService.isRunning());
        // Restored to "0" in the finally block, since the configuration is shared with later
        // tests.
        SdkFixture.sModel.getConfiguration().setServerConfiguration(Map.of("max_app_foreground_elapsed_ms", "1"));
        // The test driver marks the charging worker's constraints and period as met so it runs
        // now, and the service is expected to start.
        UUID charging = WorkManager.getInstance(mApp).getWorkInfosForUniqueWork("BatteryChargingWorker").get().get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(mApp).setAllConstraintsMet(charging);
        WorkManagerTestInitHelper.getTestDriver(mApp).setPeriodDelayMet(charging);
        try {
            assertTrue(AndroidHost.settle(mApp, CmtService::isRunning));
        } finally {
            SdkFixture.sModel.getConfiguration().setServerConfiguration(Map.of("max_app_foreground_elapsed_ms", "0"));
            // Stops the service the worker started so later tests begin with it stopped.
            MockTripManager.get(mApp).stopService();
            AndroidHost.settle(mApp, () -> !CmtService.isRunning());
        }
    }

    @Test
    public void aLowBatteryReportIsPostedAsLow() {
        BusProvider.getInstance().register(this);
        try {
            battery(14, 0);
            BatteryMonitor.get(mApp).reportBatteryState();
            assertTrue(AndroidHost.settle(mApp, () -> mPosted.stream().anyMatch(e -> e instanceof BatteryState)));
            assertEquals(BatteryState.LOW, mPosted.stream().filter(e -> e instanceof BatteryState).findFirst().get());
        } finally {
            BusProvider.getInstance().unregister(this);
            // Restored to full so later tests, such as the one expecting BatteryState.OK, are not
            // left on a low battery.
            battery(100, 0);
        }
    }

    @Test
    public void mockTripsNeedTheDeveloperSettingARunningServiceAndActiveDetection() {
        MockTripManager mock = MockTripManager.get(mApp);
        Sp.putSharedPreference(DEV_TRIPS, false, "test");
        try {
            // Each failing precondition is checked by its exception message in turn: the developer
            // setting off, then the service not running.
            mock.startMockDrive(DriveStartStopMethod.MANUAL);
            fail();
        } catch (CmtRuntimeException e) {
            assertTrue(e.getMessage().contains("Developer setting"));
        }
        Sp.putSharedPreference(DEV_TRIPS, true, "test");
        try {
            mock.startMockDrive(DriveStartStopMethod.MANUAL);
            fail();
        } catch (CmtRuntimeException e) {
            assertTrue(e.getMessage().contains("Service must be running"));
        }
        mock.startService();
        assertTrue(AndroidHost.settle(mApp, CmtService::isRunning));
        SdkFixture.sModel.getConfiguration().setServerConfiguration(Map.of("drive_detection_enabled", "false"));
        mock.startMockDrive(DriveStartStopMethod.MANUAL);
        // assertFalse on settle means the wait runs out without a drive starting while remote
        // detection is disabled.
        assertFalse(AndroidHost.settle(mApp, CmtService::isInDrive));
        SdkFixture.sModel.getConfiguration().setServerConfiguration(Map.of("drive_detection_enabled", "true"));
        mock.startMockDrive(DriveStartStopMethod.MANUAL);
        assertTrue(AndroidHost.settle(mApp, CmtService::isInDrive));
        assertEquals(RecordingLevel.HIGH, mService.getRecordingLevel());
        mock.stopMockDrive(DriveStartStopMethod.MANUAL);
        assertTrue(AndroidHost.settle(mApp, () -> !CmtService.isInDrive()));
        mock.startMockDrive(DriveStartStopMethod.MANUAL);
        assertTrue(AndroidHost.settle(mApp, CmtService::isInDrive));
        // Standby ends the running mock drive; it is set back to 0 before the service stops.
        mService.setStandbyDurationMinutes(10);
        assertTrue(AndroidHost.settle(mApp, () -> !CmtService.isInDrive()));
        mService.setStandbyDurationMinutes(0);
        mock.stopService();
        assertTrue(AndroidHost.settle(mApp, () -> !CmtService.isRunning()));
    }

    @Test
    public void expiryStartDateKillSwitchAndCountryEachBlockRecording() {
        // Each step compares the whole list, so exactly one reason must block at a time and the
        // previous cause must have been cleared.
        assertEquals(Collections.emptyList(), reasons());
        String expiry = "com.talvario.drivewell.PROFILE_EXPIRATION_TS";
        long saved = Sp.get().getLong(expiry, 0);
        long day = 86400000L;
        Sp.get().edit().putLong(expiry, System.currentTimeMillis() - day).commit();
        assertEquals(List.of(NonStartReasons.USER_AFTER_EXPIRED_DATE), reasons());
        assertFalse(UserManager.get(mApp).isDriveDetectionActive());
        // The expiry is put back and the recording start date moved a day ahead; writing 0 below
        // clears it.
        Sp.get().edit().putLong(expiry, saved).putLong("START_RECORDING_DATE_KEY", System.currentTimeMillis() + day).commit();
        assertEquals(List.of(NonStartReasons.USER_BEFORE_START_RECORDING_DATE), reasons());
        Sp.get().edit().putLong("START_RECORDING_DATE_KEY", 0).commit();

        SdkFixture.sModel.getConfiguration().setServerConfiguration(Map.of("drive_detection_enabled", "false"));
        assertEquals(List.of(NonStartReasons.REMOTE_DRIVE_DETECTOR_DISABLED), reasons());
        assertFalse(UserManager.get(mApp).isDriveDetectionActive());
        SdkFixture.sModel.getConfiguration().setServerConfiguration(Map.of("drive_detection_enabled", "true",
                "valid_countries", "US, CA"));
        // Reread so the country list "US, CA" is in effect before the country code is changed; FR
        // is then refused and CA accepted.
        ConnectionManager.get(mApp).readConfiguration();
        Sp.get().edit().putString("com.talvario.drivewell.countryCode", "FR").commit();
        assertEquals(List.of(NonStartReasons.INVALID_COUNTRY), reasons());
        Sp.get().edit().putString("com.talvario.drivewell.countryCode", "CA").commit();
        assertEquals(Collections.emptyList(), reasons());
        assertTrue(UserManager.get(mApp).isDriveDetectionActive());
    }

    @Test
    public void standbyEndsAfterTenSecondsOfGraceAndLongDurationsDoNotOverflow() {
        String end = "com.talvario.drivewell.PREF_STANDBY_END_TIME";
        DefaultCoreEnv env = new DefaultCoreEnv(mApp);
        // Five seconds past the end the stored end time survives construction; eleven seconds past
        // it is removed, so the grace lies between those two.
        Sp.get().edit().putLong(end, System.currentTimeMillis() - 5000).commit();
        new StandbyModeManager(env, NotificationDispatcher.getInstance(mApp));
        assertTrue(Sp.get().contains(end));
        Sp.get().edit().putLong(end, System.currentTimeMillis() - 11000).commit();
        new StandbyModeManager(env, NotificationDispatcher.getInstance(mApp));
        assertFalse(Sp.get().contains(end));

        long before = Clock.now();
        // 60 × 24 × 60 = 86,400 minutes; 86,400 × 60,000 = 5,184,000,000 ms, above the int maximum
        // 2,147,483,647, so a correct end time within 5 s of this shows the sum was done in long.
        StandbyModeManager.get(mApp).setStandbyMinutes(60 * 24 * 60);
        assertEquals(before + 60 * 24 * 60 * 60000L, StandbyModeManager.get(mApp).getStandbyEndTime(), 5000);
        StandbyModeManager.get(mApp).setStandbyMinutes(0);
        assertFalse(StandbyModeManager.get(mApp).isInStandby());
    }
}
