/*
 * Optionally applies a TrustKitWrapper's SSL configuration to OkHttp builders, only when TrustKit
 * is on the classpath and not disabled. The first get(Context, Configuration, boolean) call fixes
 * the configuration and disable flag for the process, and later calls ignore their arguments. The
 * no-argument get throws until that first call.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.Configuration;

import okhttp3.OkHttpClient;

/**
 * This singleton only manages TrustKitWrapper, which depends on an external jar
 * and is only used when that jar is present.
 */
public class TrustKitManager {
    private static TrustKitManager instance;

    private final TrustKitWrapper trustKit;
    private final Configuration configuration;

    private TrustKitManager(Context context, Configuration configuration, boolean disableTrustKit) {
        this.configuration = configuration;

        // A disabled manager leaves trustKit null, so addSslSocketFactory becomes a logged no-op.
        if (disableTrustKit) {
            CLog.i("TrustKitManager", "TrustKit disabled for testing");
            trustKit = null;
            return;
        }

        TrustKitWrapper trustKitTest;
        try {
            // The class probe avoids constructing the wrapper when the TrustKit jar is absent.
            Class.forName("com.datatheorem.android.trustkit.TrustKit");
            trustKitTest = new TrustKitWrapper(context);
            CLog.i("TrustKitManager", "Using TrustKit");
        } catch (ClassNotFoundException e) {
            trustKitTest = null;
            CLog.i("TrustKitManager", "Not using TrustKit");
        }
        trustKit = trustKitTest;
    }

    protected static synchronized TrustKitManager get(Context context, Configuration configuration, boolean disableTrustKit) {
        if (instance == null) {
            instance = new TrustKitManager(context, configuration, disableTrustKit);
        }
        return instance;
    }

    public void addSslSocketFactory(OkHttpClient.Builder builder) {
        // Builders are left untouched whenever no wrapper was created.
        if (trustKit != null) {
            CLog.v("TrustKitManager", "addSslSocketFactory: applying");
            trustKit.configureSsl(builder, configuration);
        } else {
            CLog.v("TrustKitManager", "addSslSocketFactory: skipped");
        }
    }

    protected static synchronized TrustKitManager get() {
        if (instance == null) {
            throw new IllegalArgumentException("TrustKitManager: must use get(Context) at least once before using this method");
        }
        return instance;
    }
}
