/*
 * Implements Model by capturing the context, configuration, user manager and task scheduler once
 * in the constructor, answering authentication, network and time queries live, and returning null
 * for every feature manager, the account manager and the model config. Most lifecycle callbacks do
 * nothing; onCreate only logs the user id, while onStart and onStop register and unregister this
 * instance on the shared bus, so they are meant to be called in pairs. getGson builds a new
 * configured Gson on each call instead of caching one.
 */
package com.talvario.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorCodeDeserializer;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DateDeserializer;
import com.talvario.sdk.types.DateSerializer;
import com.talvario.sdk.types.ModelConfiguration;
import com.talvario.sdk.types.TimeZoneDeserializer;
import com.talvario.sdk.types.TimeZoneSerializer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.TimeZone;

/**
 * Simple, stateless model.
 */
public class SimpleModel implements Model {
    final Context context;
    final Configuration configuration;
    final UserManager userManager;
    final RemoteTaskScheduler taskScheduler;
    /**
     * Bound to the main looper when the object is built, so work posted through getMainHandler
     * always runs on the UI thread, whatever thread constructed the model.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SimpleModel(Context context) {
        this.context = context;
        // The configuration is read once here; later changes are not seen through getConfiguration
        // on this instance.
        configuration = AppConfiguration.getConfiguration(context);
        userManager = UserManager.get(context);
        taskScheduler = RemoteTaskScheduler.get(context);
    }

    @Override
    public com.talvario.sdk.AccountManager getAccountManager() {
        return null;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public DeviceSettingsManager getDeviceSettingsManager() {
        return null;
    }

    @Override
    public FriendManager getFriendManager() {
        return null;
    }

    @Override
    public Gson getGson() {
        // A new GsonBuilder is configured on each call, so every caller gets its own Gson instance
        // and nothing is cached between calls.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(
                Date.class, new DateDeserializer());
        gsonBuilder.registerTypeAdapter(
                Date.class, new DateSerializer());
        gsonBuilder.registerTypeAdapter(
                TimeZone.class, new TimeZoneDeserializer());
        gsonBuilder.registerTypeAdapter(
                TimeZone.class, new TimeZoneSerializer());
        gsonBuilder.registerTypeAdapter(
                AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
        // Field names are mapped to snake case, for example a Java field userId reads and writes
        // the JSON key "user_id".
        gsonBuilder.setFieldNamingPolicy(
                FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        return gsonBuilder.create();
    }

    @Override
    public LeaderboardManager getLeaderboardManager() {
        return null;
    }

    @Override
    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public ModelConfiguration getModelConfig() {
        return null;
    }

    @Override
    public ScoreManager getScoreManager() {
        return null;
    }

    @Override
    public RemoteTaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    @Override
    public long getTime() {
        // Wall clock time in milliseconds since the epoch, so it can jump if the device clock is
        // changed.
        return System.currentTimeMillis();
    }

    @Override
    public TelematicsServiceManager getServiceManager() {
        return null;
    }

    @Override
    public SupportManager getSupportManager() {
        return null;
    }

    @Override
    public TripManager getTripManager() {
        return null;
    }

    @Override
    public VehicleTagsManager getVehicleTagsManager() {
        return null;
    }

    @Override
    public VehicleTagsManagerV1 getVehicleTagsManagerV1() {
        return null;
    }

    @Override
    public boolean isForeground() {
        // Always false here; this model has no foreground tracking.
        return false;
    }

    @Override
    public boolean isAuthenticated() {
        return userManager.isAuthenticated();
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which yields false
        // rather than an exception.
        return (networkInfo != null) && networkInfo.isConnected();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // A fresh UserManager.get call is used here instead of the userManager field; both are
        // given the same context.
        CLog.i("SimpleModel", "userID=" + UserManager.get(context).getUserID());
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onStart() {
        // Registering makes this instance reachable by bus events until onStop unregisters it;
        // each onStart needs a matching onStop.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onTrimMemory(int level) {

    }

    @Override
    public void toast(String tag, String message, int duration) {
        CLog.i(tag, "toast: "+message);
        // Toast.makeText needs a thread with a Looper, so callers on background threads can post
        // through getMainHandler first.
        Toast.makeText(context, message, duration).show();
    }
}
