/*
 * Drives the React Native module through its promise-based methods under Robolectric, against a
 * local AppServer started for each test. Every call goes through call, which hands the method a
 * RecordingPromise and has AndroidHost.settle turn the main looper and due WorkManager work until
 * the promise settles. ok then checks for a resolution, and fails checks for a rejection whose
 * message is JSON with a numeric code. setUp must run AndroidHost.start before anything touches
 * the SDK. tearDown logs out, destroys the host and waits for the SDK's threads before stopping
 * the server.
 */
package FenriMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jerrym.AndroidHost;
import com.jerrym.MainActivity;
import com.jerrym.RecordingPromise;
import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;
import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.AppModel;
import com.talvario.sdk.Clock;
import com.talvario.sdk.CmtService;
import com.talvario.sdk.StandbyModeManager;
import com.talvario.sdk.UserManager;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.crypto.SessionCredentials;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.ServiceState;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import appserver.AppServer;

/** The TalvaRio module's jobs, as the React Native host calls them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FenriMexModuleTest {
    /**
     * All four are rebuilt in setUp for each test.
     */
    private Application mApp;
    private AppServer mServer;
    private ReactApplicationContext mContext;
    private FenriMexModule mModule;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Must come first: it marks the environment as fake for the SDK and installs the test
        // WorkManager before the server or module exist.
        AndroidHost.start(mApp);
        // Started on port 0; init and get read the actual port back with getPort.
        mServer = AppServer.start(0);
        mContext = new ReactApplicationContext(mApp);
        // The package's first native module is taken to be this module.
        mModule = (FenriMexModule) new FenriMexPackage().createNativeModules(mContext).get(0);
    }

    @After
    public void tearDown() {
        // Only a logged-in user is logged out, so the server session ends with the test.
        if (UserManager.get(mApp).getUserID() > 0) {
            call(mModule::deauthenticate);
        }
        // Destroy, settle, then quiet. The SDK's threads must finish before Robolectric resets the
        // environment, and the server stops only after they are done.
        mContext.onHostDestroy();
        AndroidHost.settle(mApp);
        AndroidHost.quiet(mApp);
        mServer.stop();
    }

    private RecordingPromise call(Consumer<Promise> method) {
        RecordingPromise p = new RecordingPromise();
        method.accept(p);
        // settle takes at most 100 steps of 100 ms looper time plus a 50 ms pause, so a pending
        // promise fails the test instead of hanging it.
        assertTrue("settles", AndroidHost.settle(mApp, () -> p.settled));
        return p;
    }

    private Object ok(Consumer<Promise> method) {
        RecordingPromise p = call(method);
        // The promise's toString is the failure message, so a rejection shows its details.
        assertFalse(p.toString(), p.isRejected());
        return p.value;
    }

    /** The rejection's JSON message, after checking its code. */
    private JsonObject fails(Consumer<Promise> method, int code) {
        RecordingPromise p = call(method);
        // The rejection code is always the module's class name; the numeric error code sits inside
        // the JSON message.
        assertEquals("FenriMexModule", p.code);
        JsonObject json = JsonParser.parseString(p.message).getAsJsonObject();
        assertEquals(p.message, code, json.get("code").getAsInt());
        return json;
    }

    private void init() {
        // serverURL points the SDK at the local server's port.
        ok(p -> mModule.initSDK(JavaOnlyMap.of("apiKey", "standin-api-key", "serverURL", "http://localhost:" + mServer.getPort()), p));
    }

    private Consumer<Promise> authenticate(String account, String code) {
        // Returned as a Consumer so it passes to ok and fails the same way a method reference
        // does.
        return p -> mModule.authenticate(JavaOnlyMap.of("accountID", account, "authCode", code), p);
    }

    private Configuration config() {
        return AppConfiguration.getConfiguration(mApp);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private String session() throws Exception {
        // getSecretsProvider is private, so it is invoked by reflection to read the live session
        // id.
        Method m = UserManager.class.getDeclaredMethod("getSecretsProvider");
        m.setAccessible(true);
        return ((SessionCredentials) m.invoke(UserManager.get(mApp))).getSessionId();
    }

    /** GET on the stand-in with that session: the answer's body. */
    private JsonObject get(String path, String session) throws Exception {
        // Sent straight to the server, bypassing the SDK, with the API key and session headers set
        // by hand.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + mServer.getPort() + "/mobile/v3/" + path).openConnection();
        c.setRequestProperty("X-Cmt-Api-Key", "standin-api-key");
        c.setRequestProperty("X-Cmt-Session-id", session);
        // A status of 400 or more is read from the error stream, so error bodies such as
        // error_code can be asserted.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JsonParser.parseString(new String(in.readAllBytes())).getAsJsonObject();
        }
    }

    @Test
    public void beforeInitSdkTheModuleRejectsOrAnswersDefaults() {
        // Each call has its own rejection code: 0 for initSDK, 1 for authenticate, 3 for enable, 5
        // for start, 6 for stop.
        fails(p -> mModule.initSDK(JavaOnlyMap.of("apiKey", "", "serverURL", "http://localhost:1"), p), 0);
        fails(authenticate("1001", "246810"), 1);
        JsonObject json = fails(mModule::enableTripRecording, 3);
        assertEquals("Failed to enable the trip recording", json.get("message").getAsString());
        assertEquals("java.lang.Exception: CMT data model is not initialized", json.get("cause").getAsString());
        fails(mModule::startRecordingManually, 5);
        fails(mModule::stopRecordingManually, 6);
        // Host lifecycle callbacks before initSDK must pass without throwing.
        mContext.onHostResume(Robolectric.buildActivity(Activity.class).get());
        mContext.onHostPause();
        mContext.onHostDestroy();
        // Before init the getters resolve with defaults instead of rejecting.
        assertEquals("0", ok(mModule::getUserID));
        assertEquals("unknown", ok(mModule::getDeviceID));
        assertEquals("unknown", ok(mModule::getSDKVersion));
        assertEquals(false, ok(mModule::isSDKInitialized));
        assertEquals(false, ok(mModule::isUserAuthenticated));

        init();
        assertEquals(true, ok(mModule::isSDKInitialized));
        assertEquals(config().getDeviceID(), ok(mModule::getDeviceID));
        assertEquals(config().getSdkVersion(), ok(mModule::getSDKVersion));
        assertFalse("unknown".equals(ok(mModule::getSDKVersion)));
    }

    @Test
    public void authenticateLogsInAndDeauthenticateLogsOutAtTheServer() throws Exception {
        init();
        // An empty code and a wrong code both reject with code 1.
        fails(authenticate("1001", ""), 1);
        fails(authenticate("1001", "000000"), 1);
        ok(authenticate("1001", "246810"));
        assertEquals("101", ok(mModule::getUserID));
        assertEquals(true, ok(mModule::isUserAuthenticated));
        String session = session();
        // Checks the login at the server itself: this session maps to short user id 101.
        assertEquals("101", get("get_profile", session).get("short_user_id").getAsString());
        // Already authenticated: resolves without asking the server.
        ok(authenticate("1001", "000000"));
        assertEquals(session, session());

        ok(mModule::deauthenticate);
        assertEquals("0", ok(mModule::getUserID));
        assertEquals(false, ok(mModule::isUserAuthenticated));
        // The server refuses the old session, so deauthenticate ended it there and not only on the
        // device.
        assertEquals("NOT_AUTHORIZED", get("get_profile", session).get("error_code").getAsString());
    }

    @Test
    public void enableTripRecordingAllowsDriveDetection() {
        init();
        // Turned off first, so the next assertion proves that enableTripRecording turned it back
        // on.
        config().setDriveDetectionAllowedByClient(false, "test");
        ok(mModule::enableTripRecording);
        assertTrue(config().isDriveDetectionAllowedByClient());
        assertNull(ok(mModule::enableMotionActivity));
    }

    @Test
    public void telematicsNeedsGyroscopeAccelerometerAndGps() {
        PackageManager pm = mApp.getPackageManager();
        // With all three features present the device qualifies; removing the accelerometer alone
        // makes it fail.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        assertEquals(true, ok(mModule::isTelematicsSupported));
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, false);
        assertEquals(false, ok(mModule::isTelematicsSupported));
    }

    @Test
    public void standbyLastsTheWholeMinutesUntilTheDate() {
        StandbyModeManager standby = StandbyModeManager.get(mApp);
        // Times are epoch seconds; before init the call resolves but starts no standby.
        ok(p -> mModule.setStandbyUntilDate(System.currentTimeMillis() / 1000 + 600, p));
        assertFalse("no standby before initSDK", standby.isInStandby());
        init();
        // 59 s is under one whole minute, so no standby starts.
        ok(p -> mModule.setStandbyUntilDate(System.currentTimeMillis() / 1000 + 59, p));
        assertFalse("under a minute", standby.isInStandby());

        // 150 s gives 2 whole minutes, so the end lies 120 000 ms past now; the lower bound allows
        // up to a second for the test's own running.
        ok(p -> mModule.setStandbyUntilDate(System.currentTimeMillis() / 1000 + 150, p));
        assertTrue(standby.isInStandby());
        long end = standby.getStandbyEndTime();
        // The SDK's clock runs on the emulated elapsed time, so measure against it.
        long left = end - Clock.now();
        assertTrue("" + left, left > 119_000 && left <= 120_000);
        // getStandbyUntilDate answers in seconds: the end in ms divided by 1000.
        assertEquals(end / 1000.0, (double) ok(mModule::getStandbyUntilDate), 0.001);
        ok(mModule::clearStandbyUntilDate);
        assertFalse(standby.isInStandby());
        assertNull(ok(mModule::getStandbyUntilDate));
    }

    @Test
    public void throwNativeErrorRejectsWithAnUnknownError() {
        // Code -1 is the module's unknown error.
        JsonObject json = fails(mModule::throwNativeError, -1);
        assertEquals("Test native error", json.get("message").getAsString());
        assertEquals("java.lang.Exception: CMT", json.get("cause").getAsString());
    }

    @Test
    public void hostLifecycleReachesTheModelAndTheSubscriberHearsRecordingLevels() throws Exception {
        // Otto wraps an event that no subscriber hears in a DeadEvent, so collecting these shows
        // when nothing listens for RecordingLevel.
        List<Object> dead = new ArrayList<>();
        Object deadSubscriber = new Object() {
            @Subscribe
            public void onDead(DeadEvent e) {
                if (e.event instanceof RecordingLevel) {
                    dead.add(e.event);
                }
            }
        };
        init();
        AppModel model = (AppModel) field(mModule, "mModel");
        // Registered before any post, so an unheard HIGH would be caught.
        BusProvider.getInstance().register(deadSubscriber);
        BusProvider.getInstance().post(RecordingLevel.HIGH);
        mContext.onHostResume(Robolectric.buildActivity(Activity.class).get());
        AndroidHost.settle(mApp);
        assertTrue(model.isForeground());
        mContext.onHostPause();
        AndroidHost.settle(mApp);
        assertFalse(model.isForeground());
        // HIGH, posted after init, had a listener, and resume and pause did not remove it.
        assertTrue(dead.isEmpty());
        mContext.onHostDestroy();
        AndroidHost.settle(mApp);
        // After onHostDestroy nothing hears LOW, so it arrives as a dead event.
        BusProvider.getInstance().post(RecordingLevel.LOW);
        // Unregistered so the collector does not outlive this test on the shared bus.
        BusProvider.getInstance().unregister(deadSubscriber);
        assertEquals(List.of(RecordingLevel.LOW), dead);
        assertEquals("stopped", false, field(model, "registeredOnBus"));
    }

    @Test
    public void afterHostDestroyTheSdkMustBeInitializedAgain() {
        init();
        mContext.onHostResume(Robolectric.buildActivity(Activity.class).get());
        mContext.onHostPause();
        mContext.onHostDestroy();
        AndroidHost.settle(mApp);
        // Destroying the host undoes initSDK: recording rejects with code 3 again until init runs.
        assertEquals(false, ok(mModule::isSDKInitialized));
        fails(mModule::enableTripRecording, 3);
        init();
        assertEquals(true, ok(mModule::isSDKInitialized));
    }

    @Test
    public void manualRecordingRecordsATripAndUploadsIt() throws Exception {
        init();
        ok(authenticate("1001", "246810"));
        ok(mModule::enableTripRecording);
        ok(mModule::startRecordingManually);
        // AndroidHost starts the services the app asks for on each step, so the service comes up
        // while this waits.
        assertTrue(AndroidHost.settle(mApp, CmtService::isRunning));
        // The same instance AndroidHost created, so its foreground notification can be read.
        CmtService service = (CmtService) AndroidHost.service(FenriMexService.class);
        assertEquals(FenriMexServiceListener.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("EXAMPLE_TELEMATICS", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertFalse("the drive starts 2 s later", CmtService.isInDrive());
        assertTrue(AndroidHost.settle(mApp, CmtService::isInDrive));
        assertEquals(DriveStartStopMethod.MANUAL, CmtService.getStartMethod());
        // One more settle lets the notification switch to the in-drive title.
        AndroidHost.settle(mApp);
        assertEquals("TalvaRio trip in progress", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));

        ok(mModule::stopRecordingManually);
        assertTrue(AndroidHost.settle(mApp, () -> !CmtService.isRunning()));
        assertFalse(CmtService.isInDrive());
        // A trip file must hold both the HIGH and the LOW recording-level entries with method
        // manual.
        assertTrue(AndroidHost.settle(mApp, () -> mServer.getUploads().values().stream().map(FenriMexModuleTest::unzip)
                .anyMatch(t -> t.contains("\"level\":\"HIGH\",\"method\":\"manual\"") && t.contains("\"level\":\"LOW\",\"method\":\"manual\""))));
        String session = session();
        // BooleanSupplier cannot throw checked exceptions, so failures are wrapped; the wait ends
        // once the server lists at least one drive.
        assertTrue(AndroidHost.settle(mApp, () -> {
            try {
                return get("get_drive_list?processing_sequence=0", session).getAsJsonArray("drives").size() > 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    @Test
    public void anExpiredProfileCannotRecord() {
        init();
        // Account 1002 logs in, but its profile is not active.
        ok(authenticate("1002", "135790"));
        ok(mModule::enableTripRecording);
        assertFalse(UserManager.get(mApp).isUserActive());
        ok(mModule::startRecordingManually);
        assertTrue(AndroidHost.settle(mApp, CmtService::isRunning));
        // Three one-second settles outlast the 2 s after which a manual drive began for an active
        // user, yet no drive starts.
        AndroidHost.settle(mApp);
        AndroidHost.settle(mApp);
        AndroidHost.settle(mApp);
        assertFalse(CmtService.isInDrive());
        ok(mModule::stopRecordingManually);
        assertTrue(AndroidHost.settle(mApp, () -> !CmtService.isRunning()));
    }

    @Test
    public void theNotificationFollowsTheServiceStateAndOpensTheApp() {
        // Checked before init: the channel exists without initSDK.
        NotificationChannel channel = mApp.getSystemService(NotificationManager.class).getNotificationChannel("EXAMPLE_TELEMATICS");
        assertEquals("ExampleTelematics", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        init();
        // The listener is built on a service created directly, not started through AndroidHost.
        FenriMexServiceListener listener = new FenriMexServiceListener(Robolectric.buildService(FenriMexService.class).get());
        Notification n = listener.getNotification(ServiceState.ACTIVE_IDLE);
        assertEquals("TalvaRio", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready to record your trips.", text(n));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Recording your trip.", text(listener.getNotification(ServiceState.ACTIVE_RECORDING)));

        // The SUSPENDED text depends on the cause: plain, then standby, then airplane mode, which
        // wins while standby is still set.
        assertEquals("Trips are not recorded right now.", text(listener.getNotification(ServiceState.SUSPENDED)));
        ok(p -> mModule.setStandbyUntilDate(System.currentTimeMillis() / 1000 + 600, p));
        assertEquals("Trip recording is paused.", text(listener.getNotification(ServiceState.SUSPENDED)));
        Settings.Global.putInt(mApp.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals("Airplane mode is on: trips are not recorded.", text(listener.getNotification(ServiceState.SUSPENDED)));
        ok(mModule::clearStandbyUntilDate);
    }

    /** An uploaded trip file: bzip2 after the "BZ" magic. */
    private static String unzip(byte[] b) {
        try {
            // Ant's CBZip2InputStream expects the stream after the two-byte BZ magic, so reading
            // starts at offset 2.
            return new String(new CBZip2InputStream(new ByteArrayInputStream(b, 2, b.length - 2)).readAllBytes());
        } catch (java.io.IOException e) {
            // Unchecked, so unzip can run inside a stream lambda.
            throw new IllegalStateException(e);
        }
    }

    private static String text(Notification n) {
        return n.extras.getString(Notification.EXTRA_TEXT);
    }
}
