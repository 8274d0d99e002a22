package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jerrym.AndroidHost;
import com.talvario.sdk.internal.types.PhoneImpactData;
import com.talvario.sdk.util.Sp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Impact alerts, driver live tracking and stolen-vehicle alerts. */
@RunWith(RobolectricTestRunner.class)
public class SafetyJobsTest extends JobsBase {

    @Before
    public void up() throws Exception {
        // boot returns at once after the first call, so every test shares one app, server, model
        // and signed-in user, and the server's request log grows across tests.
        boot("1001", "246810");
    }

    /**
     * Counts requests equal to the whole string, including those made by earlier tests, so a test
     * that can follow another one takes a baseline first.
     */
    private static long count(String request) {
        return sServer.getRequests().stream().filter(request::equals).count();
    }

    @Test
    public void impactIsPostedOnceAndOnlyAVerifiedOneReachesTheApp() {
        Sp.get().edit().putString("impact_alert_lifespan_ms", "300").commit();
        // Detection is allowed and the service started first, and the test waits until it runs
        // before feeding any impact.
        sModel.getConfiguration().setDriveDetectionAllowedByClient(true, "User");
        MockTripManager.get(sApp).startService();
        settle(() -> CmtService.isRunning());
        AndroidHost.settle(sApp);
        // A CopyOnWriteArrayList because the receiver adds to it while the settle condition reads
        // it.
        List<String> told = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(sApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getStringExtra("com.talvario.extra.EXTRA_IMPACT_JSON"));
            }
        }, new IntentFilter("com.talvario.action.ACTION_IMPACT_DETECTED"));

        long now = System.currentTimeMillis();
        // The first impact (id 1) has to be posted exactly once before the second is fed, so the
        // final count of two splits cleanly between them.
        ImpactManagerObservable.getInstance().onReceivePhoneOnlyImpact(new PhoneImpactData(1.0, 80, 0, 1, 1L, 3, now));
        settle(() -> count("POST /mobile/v3/impact_alert 200") == 1);
        AndroidHost.settle(sApp);
        ImpactManagerObservable.getInstance().onReceivePhoneOnlyImpact(new PhoneImpactData(3.5, 120, 0, 1, 2L, 3, now));
        settle(() -> !told.isEmpty());
        // Both impacts were posted, but only one broadcast arrives and it carries impact_id 2 with
        // cmt_verified true, so id 1 reached the server yet never reached the app.
        assertEquals("only the server-verified impact is told", 1, told.size());
        assertTrue(told.get(0), told.get(0).contains("\"cmt_verified\":true") && told.get(0).contains("\"impact_id\":2"));
        assertEquals(2, count("POST /mobile/v3/impact_alert 200"));
        // Stops the service so later tests don't start with it running.
        MockTripManager.get(sApp).stopService();
        settle(() -> !CmtService.isRunning());
    }

    @Test
    public void driverLocationIsPostedOnRequest() {
        simulateFix(51.5, -0.12);
        // The fix is simulated first so that a location is there when the push message asks for
        // one.
        LiveTracker.get(new DefaultCoreEnv(sApp)).onPushMessage(10, 180, null);
        settle(() -> count("POST /mobile/v3/post_driver_location 200") == 1);
        shadowOf(sApp).denyPermissions("android.permission.ACCESS_FINE_LOCATION");
    }

    @Test
    public void endLocationsOfTwoTagsWaitingTogetherAreBothPosted() {
        simulateFix(51.5, -0.12);
        LiveTracker tracker = LiveTracker.get(new DefaultCoreEnv(sApp));
        // Two tags scheduled back to back; waiting for two posts shows that neither schedule
        // replaced the other.
        tracker.scheduleReliableUpload("c0:ff:ee:00:00:01");
        tracker.scheduleReliableUpload("c0:ff:ee:00:00:02");
        settle(() -> count("POST /mobile/v3/post_tag_location 200") == 2);
        shadowOf(sApp).denyPermissions("android.permission.ACCESS_FINE_LOCATION");
    }

    @Test
    public void stolenVehicleBeaconIsReportedOncePerSuppressPeriod() {
        // With every location permission denied the alert is still posted once.
        shadowOf(sApp).denyPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        SvrTagHandler svr = SvrTagHandler.getInstance(sApp);
        svr.handleTag(new BeaconTag("c0:ff:ee:00:00:02", new byte[]{0, 0, -62}, -60));
        settle(() -> count("POST /mobile/v3/stolen_vehicle_alert 200") == 1);
        // The same tag a second time; the settle lets any second post land before the count is
        // checked.
        svr.handleTag(new BeaconTag("c0:ff:ee:00:00:02", new byte[]{0, 0, -62}, -60));
        AndroidHost.settle(sApp);
        assertEquals("suppressed within svr_suppress_period", 1, count("POST /mobile/v3/stolen_vehicle_alert 200"));
    }

    @Test
    public void twoStolenVehicleBeaconsAwaitingAFixAreBothReported() throws Exception {
        shadowOf(sApp).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // The baseline covers the alert that the suppression test may already have posted.
        long before = count("POST /mobile/v3/stolen_vehicle_alert 200");
        SvrTagHandler svr = SvrTagHandler.getInstance(sApp);
        AndroidHost.settle(sApp); // the clock starts again each test: a later ts than another test's SVR
        svr.handleTag(new BeaconTag("c0:ff:ee:00:00:03", new byte[]{0, 0, -62}, -60));
        AndroidHost.settle(sApp);
        svr.handleTag(new BeaconTag("c0:ff:ee:00:00:04", new byte[]{0, 0, -62}, -60));
        // Firing each scheduled alarm by hand stands in for their timeouts running out, so the two
        // waiting alerts are sent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) sApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            try {
                alarm.operation.send();
            } catch (PendingIntent.CanceledException e) {
                // a cancelled timeout never reaches SvrReceiver
            }
        }
        // The settle result is ignored here; the assertion below is the one that fails, with its
        // message.
        AndroidHost.settle(sApp, () -> count("POST /mobile/v3/stolen_vehicle_alert 200") == before + 2);
        assertEquals("both alerts uploaded", before + 2, count("POST /mobile/v3/stolen_vehicle_alert 200"));
    }
}
