/*
 * Serves feature switches from a lazily created singleton. No code here writes the fields after
 * they are initialised, so each getter returns its field's initial value.
 */
package com.talvario.sdk;

import android.content.Context;

/**
 * Feature flags; all currently enabled.
 */
class FeatureFlags {

    private static FeatureFlags instance;

    private boolean alphaEnabled = true;
    private boolean betaEnabled = true;
    private boolean gammaEnabled = true;
    private boolean deltaEnabled = true;
    private boolean epsilonEnabled = true;
    private boolean zetaEnabled = true;
    private boolean etaEnabled = true;
    private boolean thetaEnabled = true;
    private boolean wifiEnabled = true;

    static synchronized FeatureFlags getInstance(Context context) {
        if (instance == null) {
            instance = new FeatureFlags(context);
        }
        return instance;
    }

    /**
     * The context is not read, though getInstance still passes one in.
     */
    FeatureFlags(Context context) {

    }

    /**
     * Getter names do not follow the Greek field names: isOptionH reads eta, isEnabled alpha,
     * isGeofenceEnabled beta, isNetLocEnabled gamma, isUserActivityEnabled delta,
     * isUserActivityTransitionEnabled epsilon, isPassiveLocationEnabled zeta and isBtAutoEnabled
     * theta.
     */
    boolean isOptionH() {
        return etaEnabled;
    }
    boolean isUserActivityTransitionEnabled() {
        return epsilonEnabled;
    }
    boolean isNetLocEnabled() {
        return gammaEnabled;
    }
    boolean isEnabled() {
        return alphaEnabled;
    }
    boolean isGeofenceEnabled() {
        return betaEnabled;
    }
    boolean isUserActivityEnabled() {
        return deltaEnabled;
    }
    boolean isPassiveLocationEnabled() {
        return zetaEnabled;
    }
    boolean isBtAutoEnabled() {
        return thetaEnabled;
    }
    boolean isWifiEnabled() {
        return wifiEnabled;
    }

}
