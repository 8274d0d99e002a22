/*
 * Applies TrustKit's pinned SSL socket factory and trust manager to an OkHttp client builder, both
 * looked up for the host of the configured endpoint.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.Configuration;
import com.datatheorem.android.trustkit.TrustKit;

import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Configures certificate pinning on OkHttp clients via TrustKit.
 */
class TrustKitWrapper {

    private final TrustKit trustKit;

    TrustKitWrapper(Context context) {
        // TrustKit reads its pinning policy from the app's network security configuration.
        trustKit = TrustKit.initializeWithNetworkSecurityConfiguration(context);
    }

    void configureSsl(OkHttpClient.Builder builder, Configuration configuration) {
        URL url = null;
        try {
            // A malformed endpoint is logged and the builder is left unchanged, so the client
            // keeps OkHttp's default SSL setup.
            url = new URL(configuration.getEndpoint());
        } catch (MalformedURLException e) {
            CLog.e("TrustKitInstance", e.toString());
            return;
        }

        String host = url.getHost();

        SSLSocketFactory sslSocketFactory = trustKit.getSSLSocketFactory(host);
        X509TrustManager trustManager = trustKit.getTrustManager(host);

        builder.sslSocketFactory(sslSocketFactory, trustManager);
    }

}
