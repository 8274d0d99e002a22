/*
 * Declares the application-wide model: accessors for the context, configuration, Gson, clock,
 * network and foreground state, and the feature managers, plus lifecycle callbacks and a toast
 * helper. Implementations provide every manager, so callers reach features through one object.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ModelConfiguration;
import com.google.gson.Gson;

/**
 * Wrapper for the Model layer
 */
public interface Model {
	public abstract boolean isAuthenticated();
	public abstract Context getContext();
    public abstract AccountManager getAccountManager();
	public abstract DeviceSettingsManager getDeviceSettingsManager();
	public abstract Gson getGson();
	public abstract Configuration getConfiguration();
	public abstract TripManager getTripManager();
	/** returns a handler associated with the main UI thread */
	public abstract Handler getMainHandler();
	public abstract boolean isForeground();
	public abstract boolean isNetworkAvailable();
	public abstract long getTime();
	public abstract ScoreManager getScoreManager();
	public abstract FriendManager getFriendManager();
	public abstract LeaderboardManager getLeaderboardManager();
	public abstract TelematicsServiceManager getServiceManager();
	public abstract SupportManager getSupportManager();
	public abstract VehicleTagsManager getVehicleTagsManager();
	public abstract RemoteTaskScheduler getTaskScheduler();
	public abstract ModelConfiguration getModelConfig();
	
	/** deprecated */
	@Deprecated
	public abstract VehicleTagsManagerV1 getVehicleTagsManagerV1();
	
	/**
	 * These mirror Android's Activity lifecycle callbacks by name and parameters. onTrimMemory
	 * takes the same int level as ComponentCallbacks2.onTrimMemory.
	 */
	public abstract void onCreate(Bundle arg0);
	public abstract void onDestroy();
	public abstract void onPause();
	public abstract void onResume();
	public abstract void onSaveInstanceState(Bundle arg0);
	public abstract void onStart();
	public abstract void onStop();
	public abstract void onTrimMemory(int level);

	public abstract void toast(String tag, String msg, int duration);
}
