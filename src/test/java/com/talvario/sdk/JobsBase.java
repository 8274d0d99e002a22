package com.talvario.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.jerrym.AndroidHost;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.NetworkCallback;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.junit.After;
import org.junit.AfterClass;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import appserver.AppServer;
import io.reactivex.Observer;
import io.reactivex.observers.DisposableObserver;

/** The SDK started once a class as FenriMexModule starts it, signed in to the stand-in. */
abstract class JobsBase {
    static Application sApp;
    static AppServer sServer;
    static AppModel sModel;

    /** Builds and starts the SDK on the first call of a class and signs in the account. */
    static void boot(String account, String authCode) throws Exception {
        if (sApp != null) {
            return;
        }
        SdkFixture.start(account, authCode);
        sApp = SdkFixture.sApp;
        sServer = SdkFixture.sServer;
        sModel = SdkFixture.sModel;
        assertTrue("signed in", UserManager.get(sApp).isAuthenticated());
    }

    @After
    public void quiet() {
        AndroidHost.quiet(sApp);
    }

    @AfterClass
    public static void stopServer() {
        SdkFixture.stop();
    }

    /**
     * Records one manual trip, as FenriMexModule's start/stopRecordingManually do, with a GPS fix
     * at each {latitude, longitude} given, until it is uploaded; the text of the files it uploaded.
     */
    static String recordTrip(double[]... fixes) throws Exception {
        Set<String> before = sServer.getUploads().keySet();
        MockTripManager trips = MockTripManager.get(sApp);
        trips.startService();
        AndroidHost.settle(sApp);
        trips.startMockDrive(DriveStartStopMethod.MANUAL);
        AndroidHost.settle(sApp);
        for (double[] fix : fixes) {
            simulateFix(fix[0], fix[1]);
            AndroidHost.settle(sApp);
        }
        trips.stopMockDrive(DriveStartStopMethod.MANUAL);
        trips.stopService();
        settle(() -> sServer.getUploads().size() > before.size()
                && dir("uploads").list().length == 0 && !CmtService.isRunning());
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, byte[]> upload : new TreeMap<>(sServer.getUploads()).entrySet()) {
            byte[] bz2 = upload.getValue();
            if (!before.contains(upload.getKey())) {
                text.append(new String(new CBZip2InputStream(new ByteArrayInputStream(bz2, 2, bz2.length)).readAllBytes()));
            }
        }
        return text.toString();
    }

    /** The drive id of the last trip in an uploaded text. */
    static String driveId(String uploaded) {
        Matcher m = Pattern.compile("\"start_stop\":\\{[^}]*\"drive_id\":\"([^\"]+)\"").matcher(uploaded);
        String id = null;
        while (m.find()) {
            id = m.group(1);
        }
        assertNotNull(uploaded, id);
        return id;
    }

    static File dir(String name) {
        return sApp.getDir(name, Context.MODE_PRIVATE);
    }

    /** Grants the fine-location permission and hands the location service a GPS fix, now. */
    static void simulateFix(double latitude, double longitude) {
        shadowOf(sApp).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) sApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    static void settle(BooleanSupplier done) {
        assertTrue("timed out", AndroidHost.settle(sApp, done));
    }

    /** What an Rx call gave: its value, or its error. */
    static <T> Observer<T> observer(AtomicReference<Object> out) {
        return new DisposableObserver<T>() {
            @Override public void onNext(T value) { out.compareAndSet(null, value); }
            @Override public void onError(Throwable e) { out.compareAndSet(null, e); }
            @Override public void onComplete() { }
        };
    }

    /** Runs a call that answers a NetworkCallback, and waits for its result. */
    static <T> T await(Consumer<NetworkCallback<T>> call) {
        AtomicReference<T> out = new AtomicReference<>();
        call.accept(new NetworkCallback<T>() {
            @Override public void post(T result) { out.set(result); }
        });
        settle(() -> out.get() != null);
        return out.get();
    }

    /** Waits for the first value or error of an Rx call. */
    static <T> Object rx(Consumer<Observer<T>> call) {
        AtomicReference<Object> out = new AtomicReference<>();
        call.accept(JobsBase.<T>observer(out));
        settle(() -> out.get() != null);
        return out.get();
    }
}
