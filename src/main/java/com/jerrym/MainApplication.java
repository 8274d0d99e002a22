/*
 * Sets up the app process. It owns one ReactNativeHost, which loads the core React Native package
 * and FenriMexPackage from the "index" JS module. On creation it registers the SDK's activity
 * lifecycle callbacks around an AppAnalyticsManager built on this application.
 */
package com.jerrym;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.talvario.sdk.AppAnalyticsManager;
import com.talvario.sdk.CmtActivityLifecycleCallbacks;

import java.util.Arrays;
import java.util.List;

import FenriMex.FenriMexPackage;

public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the host loads the JS bundle packaged in the app rather
            // than one served by a development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // MainReactPackage supplies React Native's core modules, and FenriMexPackage adds
            // FenriMexModule beside them.
            return Arrays.asList(new MainReactPackage(), new FenriMexPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs right after super.onCreate, so the lifecycle events of the activities the app
        // starts afterwards reach these callbacks.
        registerActivityLifecycleCallbacks(new CmtActivityLifecycleCallbacks(new AppAnalyticsManager(this)));
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
