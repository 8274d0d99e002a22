/*
 * Declares the accessors through which SDK components reach shared services: the context, two
 * SharedPreferences instances, configuration, circuit breaker, local broadcasts, the filter engine
 * and its manager, user, connection, device events, session credentials and internal
 * configuration, plus the trip-recording flag and the list of non-start reasons. It holds no
 * behavior of its own.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.crypto.SessionCredentials;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NonStartReasons;

import java.util.List;

/**
 * Provides access to the SDK's core services and settings.
 */
public interface CoreEnv {
    boolean isTripRecordingEnabled();
    Context getContext();
    CircuitBreaker getCircuitBreaker();
    LocalBroadcastManager getLocalBroadcastManager();
    SharedPreferences getPersistedSp();
    SharedPreferences getSp();
    Configuration getConfiguration();
    FilterEngineIF getFilterEngine();
    FilterEngineManager getFilterEngineWrapper();
    List<NonStartReasons> getNonStartReasons();
    UserManager getUserManager();
    ConnectionManager getConnectionManager();
    SessionCredentials getSecretsProvider();
    DeviceEventsManager getEventsManager();
    InternalConfiguration getInternalConfiguration();
}
