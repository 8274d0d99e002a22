/*
 * Implements CoreEnv by handing the wrapped Android Context to each subsystem's static accessor.
 * Callers reach event storage, users, connections, configuration, the filter engine, preferences
 * and credentials through this one object. No result is cached here, and every getter calls its
 * accessor again, so any reuse of instances depends on those accessors.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.crypto.SessionCredentials;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.util.Sp;

import java.util.List;

/**
 * Environment backed by a real Context.
 *
 * @see CoreEnv
 */
public class DefaultCoreEnv implements CoreEnv {

    /**
     * The single Context passed to every accessor below; it is fixed at construction.
     */
    final private Context context;

    public DefaultCoreEnv(Context context) {
        this.context = context;
    }

    @Override
    public DeviceEventsManager getEventsManager() {
        return DeviceEventsManager.getInstance(context);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(context);
    }

    @Override
    public UserManager getUserManager() {
        return UserManager.get(context);
    }

    @Override
    public ConnectionManager getConnectionManager() {
        return ConnectionManager.get(context);
    }

    @Override
    public InternalConfiguration getInternalConfiguration() {
        return InternalConfiguration.get(context);
    }

    @Override
    public List<NonStartReasons> getNonStartReasons() {
        return ServiceUtils.getNonStartReasons(context);
    }

    @Override
    public boolean isTripRecordingEnabled() {
        return ServiceUtils.isTripRecordingEnabled(context);
    }

    @Override
    public FilterEngineManager getFilterEngineWrapper() {
        return FilterEngineManager.getInstance(context);
    }

    @Override
    public FilterEngineIF getFilterEngine() {
        // Unlike getFilterEngineWrapper, this goes through getOrCreateEngine, so it returns the
        // engine itself rather than its manager.
        return FilterEngineManager.getOrCreateEngine(context);
    }

    @Override
    public CircuitBreaker getCircuitBreaker() {
        // The breaker is obtained from the internal configuration looked up for this context, not
        // directly from the context.
        return CircuitBreaker.get(InternalConfiguration.get(context));
    }

    @Override
    public SharedPreferences getPersistedSp() {
        return Sp.getPersisted(context);
    }

    @Override
    public SharedPreferences getSp() {
        return Sp.get(context);
    }

    @Override
    public Configuration getConfiguration() {
        return AppConfiguration.getConfiguration(context);
    }

    @Override
    public SessionCredentials getSecretsProvider() {
        // Credentials come from the user manager rather than from a separate store.
        return UserManager.get(context).getSecretsProvider();
    }
}
