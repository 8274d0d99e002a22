package com.jerrym;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.talvario.sdk.types.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import FenriMex.FenriMexModule;
import FenriMex.FenriMexPackage;

/**
 * Does the React Native host's part: loads the TalvaRio module from FenriMexPackage and calls its
 * JS methods in the order an app does, against the app server at -Dserver (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private FenriMexModule mModule;

    @Test
    public void run() {
        // Robolectric is a fake environment: the SDK then runs on its filter-engine stand-in.
        Device.setIsFakeEnvironment(true);
        // Android starts the manifest's providers before the app runs; Robolectric leaves that to us.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.jerrym.androidx-startup");
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        mModule = (FenriMexModule) new FenriMexPackage().createNativeModules(context).get(0);
        String server = System.getProperty("server", "http://127.0.0.1:8080");

        call("initSDK", p -> mModule.initSDK(JavaOnlyMap.of("apiKey", System.getProperty("apiKey", "standin-api-key"), "serverURL", server), p));
        call("authenticate", p -> mModule.authenticate(JavaOnlyMap.of("accountID", System.getProperty("accountID", "1001"), "authCode", System.getProperty("authCode", "246810")), p));
        call("isUserAuthenticated", mModule::isUserAuthenticated);
        call("enableTripRecording", mModule::enableTripRecording);
        call("setStandbyUntilDate", p -> mModule.setStandbyUntilDate(System.currentTimeMillis() / 1000 + 150, p));
        call("getStandbyUntilDate", mModule::getStandbyUntilDate);
        call("clearStandbyUntilDate", mModule::clearStandbyUntilDate);
        call("getStandbyUntilDate", mModule::getStandbyUntilDate);
        call("getUserID", mModule::getUserID);
        call("getDeviceID", mModule::getDeviceID);
        call("getSDKVersion", mModule::getSDKVersion);
        call("startRecordingManually", mModule::startRecordingManually);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        call("stopRecordingManually", mModule::stopRecordingManually);
        call("deauthenticate", mModule::deauthenticate);
        call("getUserID", mModule::getUserID);
        call("throwNativeError", mModule::throwNativeError);
    }

    private void call(String name, java.util.function.Consumer<RecordingPromise> method) {
        RecordingPromise promise = new RecordingPromise();
        method.accept(promise);
        for (int i = 0; i < 100 && !promise.settled; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!promise.settled) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        System.out.println(name + ": " + promise);
    }
}
