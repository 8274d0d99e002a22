/*
 * Drives the bridge module as a React Native host would. It starts AndroidHost, builds a
 * ReactApplicationContext on the Robolectric application and takes the first native module from
 * FenriMexPackage. It then calls that module's methods in an app's order and prints how each
 * promise settled. Each call waits on its own promise before the next starts, so later calls see
 * the state earlier ones left. For example, the last getUserID runs after deauthenticate.
 */
package com.jerrym;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        AndroidHost.start(RuntimeEnvironment.getApplication());
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The cast relies on FenriMexModule being the first entry of createNativeModules; a
        // different order would throw ClassCastException here.
        mModule = (FenriMexModule) new FenriMexPackage().createNativeModules(context).get(0);
        // Server URL, api key, account ID and auth code all come from system properties, with the
        // shown defaults when a property is unset.
        String server = System.getProperty("server", "http://localhost:8080");

        call("initSDK", p -> mModule.initSDK(JavaOnlyMap.of("apiKey", System.getProperty("apiKey", "standin-api-key"), "serverURL", server), p));
        call("authenticate", p -> mModule.authenticate(JavaOnlyMap.of("accountID", System.getProperty("accountID", "1001"), "authCode", System.getProperty("authCode", "246810")), p));
        call("isUserAuthenticated", mModule::isUserAuthenticated);
        call("enableTripRecording", mModule::enableTripRecording);
        // The argument is in seconds, not milliseconds: epoch milliseconds divided by 1000, plus
        // 150, puts the standby end 150 seconds from now.
        call("setStandbyUntilDate", p -> mModule.setStandbyUntilDate(System.currentTimeMillis() / 1000 + 150, p));
        call("getStandbyUntilDate", mModule::getStandbyUntilDate);
        call("clearStandbyUntilDate", mModule::clearStandbyUntilDate);
        // Read a second time so the printout shows the value after clearStandbyUntilDate, next to
        // the one printed before it.
        call("getStandbyUntilDate", mModule::getStandbyUntilDate);
        call("getUserID", mModule::getUserID);
        call("getDeviceID", mModule::getDeviceID);
        call("getSDKVersion", mModule::getSDKVersion);
        call("startRecordingManually", mModule::startRecordingManually);
        AndroidHost.settle(context);
        AndroidHost.settle(context);
        call("stopRecordingManually", mModule::stopRecordingManually);
        call("deauthenticate", mModule::deauthenticate);
        call("getUserID", mModule::getUserID);
        call("throwNativeError", mModule::throwNativeError);
    }

    /**
     * Gives each call a fresh promise and hands settle the promise's settled flag as its
     * condition; the printout comes after settle returns, whether or not the promise settled.
     */
    private void call(String name, java.util.function.Consumer<RecordingPromise> method) {
        RecordingPromise promise = new RecordingPromise();
        method.accept(promise);
        AndroidHost.settle(RuntimeEnvironment.getApplication(), () -> promise.settled);
        System.out.println(name + ": " + promise);
    }
}
