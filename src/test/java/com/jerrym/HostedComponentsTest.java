/*
 * Checks the Android components the app hosts for the SDK under Robolectric. These are the
 * manifest entries for services and receivers, push messages handed to PushMessageService, the
 * session records written when an activity starts and stops, and the standby warning notification.
 * Before each test the SDK fixture is started for account 1001 with its auth code, and after it
 * the host is quieted. The fixture is stopped once, after all tests in the class. Results are read
 * back from the fixture server's recorded requests per endpoint, from the shadow notification
 * manager, or from files under the app's "fil" directory.
 */
package com.jerrym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.RemoteMessage;
import com.talvario.sdk.SdkFixture;
import com.talvario.sdk.StandbyModeManager;
import com.talvario.sdk.ServiceNotificationReceiver;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** The components the app hosts for the SDK, on the SDK started for user 1001. */
@RunWith(RobolectricTestRunner.class)
public class HostedComponentsTest {
    private Context mApp;

    @Before
    public void setUp() throws Exception {
        SdkFixture.start("1001", "246810");
        // Read after start, so each test uses the application the fixture has just started on.
        mApp = SdkFixture.sApp;
    }

    @After
    public void quiet() {
        AndroidHost.quiet(mApp);
    }

    @AfterClass
    public static void tearDown() {
        SdkFixture.stop();
    }

    @Test
    public void theManifestRegistersEverySdkReceiverAndService() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String service : new String[] {"FenriMex.FenriMexService", "com.talvario.sdk.BtScan4Service",
                "com.talvario.sdk.NewResultsSync", "com.jerrym.PushMessageService"}) {
            // Resolving by explicit class name gives null when the manifest lacks the service, and
            // the failure message names that class.
            assertNotNull(service, pm.resolveService(new Intent().setClassName(mApp, service), 0));
        }
        // Receiver names are short and get the com.talvario.sdk. prefix below; an empty match list
        // means the manifest does not declare that receiver.
        for (String receiver : new String[] {"AuthReceiver", "AutoStartReceiver", "OsStateChangeReceiver", "BgTripReceiver",
                "BtScan8Receiver", "FleetScheduleReceiver", "StandbyModeReceiver", "SvrReceiver", "PushNotificationActionReceiver"}) {
            assertFalse(receiver, pm.queryBroadcastReceivers(new Intent().setClassName(mApp, "com.talvario.sdk." + receiver), 0).isEmpty());
        }
        assertFalse(pm.queryBroadcastReceivers(new Intent().setComponent(new ComponentName(mApp, ServiceNotifications.class)), 0).isEmpty());
        // get(0) needs at least one service answering the messaging event in this package; an
        // empty list throws instead of failing the assertion, and only the first match is
        // compared.
        assertEquals(PushMessageService.class.getName(), pm.queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(mApp.getPackageName()), 0).get(0).serviceInfo.name);
        assertFalse(pm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(mApp.getPackageName()), 0).isEmpty());
    }

    private static NotificationManager nm() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(nm());
    }

    private static RemoteMessage.Builder push() {
        return new RemoteMessage.Builder("app@fcm.googleapis.com");
    }

    @Test
    public void pushCommandsDispatchAndNewResultsFetchesTheTripList() {
        PushMessageService service = Robolectric.buildService(PushMessageService.class).create().get();
        // Counted before the push so the condition only holds for a request made after it, not for
        // ones sent while the fixture started.
        int configs = SdkFixture.sServer.getRequests("get_config").size();
        // The command rides in the cmt_command data entry as JSON naming fetch_config, and the
        // test expects it to lead to a get_config request.
        service.onMessageReceived(push().addData("cmt_command", "{\"name\":\"fetch_config\"}").build());
        assertTrue(AndroidHost.settle(mApp, () -> SdkFixture.sServer.getRequests("get_config").size() > configs));

        int lists = SdkFixture.sServer.getRequests("get_drive_list").size();
        // The NEW_RESULTS collapse key is expected to cause a get_drive_list request and a
        // notification on PushMessageService.CHANNEL.
        service.onMessageReceived(push().setCollapseKey("NEW_RESULTS").addData("custom_text", "New results").build());
        assertTrue(AndroidHost.settle(mApp, () -> SdkFixture.sServer.getRequests("get_drive_list").size() > lists));
        assertTrue(notifications().getAllNotifications().stream().anyMatch(n -> PushMessageService.CHANNEL.equals(n.getChannelId())));
    }

    /**
     * Walks every regular file under the "fil" directory, reads each whole with the platform
     * charset, and returns true on the first regex find. The argument is a regular expression, not
     * literal text. A file that cannot be read counts as no match, and a directory that cannot be
     * walked gives false.
     */
    private boolean engineFileHas(String text) {
        try (Stream<java.nio.file.Path> files = Files.walk(mApp.getDir("fil", Context.MODE_PRIVATE).toPath())) {
            return files.filter(Files::isRegularFile).anyMatch(f -> {
                try {
                    return Pattern.compile(text).matcher(new String(Files.readAllBytes(f))).find();
                } catch (java.io.IOException e) {
                    return false;
                }
            });
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Test
    public void activityStartAndStopReachAppAnalytics() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        // The [^}]* part keeps the match inside one JSON object, so ui_session_id must belong to
        // that same cmt_start_session record and begin with a digit.
        assertTrue("the start carries its session's id", engineFileHas("cmt_start_session\"[^}]*\"ui_session_id\":\\d"));
        activity.stop();
        assertTrue(engineFileHas("cmt_end_session"));
    }

    @Test
    public void standbyWarningIsPostedOnTheWarningChannel() {
        // Five standby minutes are expected to post notification 19040; setting zero minutes below
        // is expected to remove it again.
        StandbyModeManager.get(mApp).setStandbyMinutes(5);
        assertTrue(AndroidHost.settle(mApp, () -> notifications().getNotification(19040) != null));
        Notification warning = notifications().getNotification(19040);
        assertEquals(ServiceNotificationReceiver.CMT_WARNING_CHANNEL, warning.getChannelId());
        assertEquals(mApp.getString(R.string.service_notification_standby), warning.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(nm().getNotificationChannel(ServiceNotificationReceiver.CMT_WARNING_CHANNEL));
        StandbyModeManager.get(mApp).setStandbyMinutes(0);
        assertTrue(AndroidHost.settle(mApp, () -> notifications().getNotification(19040) == null));
    }

    @Test
    public void theLauncherActivityLoadsWithItsDependencies() throws Exception {
        // Passing true to forName runs MainActivity's static initialisation, so a dependency that
        // cannot load fails here rather than at launch.
        assertNotNull(Class.forName(MainActivity.class.getName(), true, getClass().getClassLoader()));
    }
}
