/*
 * Owns one process-wide filter engine. The first getOrCreateEngine or getInstance call builds the
 * manager, which loads the native library once. It then initializes the engine with app-private
 * directories and applies a configuration read from shared preferences. In a fake environment a
 * stub engine is used instead, and neither initialization nor configuration runs.
 * readConfiguration rebuilds the settings and reconfigures the engine only when they differ from
 * the last applied ones, which a static field records. A main-thread ticker logs the engine clock
 * every ten minutes.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talvario.FilterEngine.FilterEngine;
import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.FilterEngine.FilterEngineStub;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.util.ConfigUtil;
import com.talvario.sdk.util.Sp;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Manages loading the FilterEngine native library and initializing and configuring it.
 */

class FilterEngineManager {

    /**
     * Set only inside getOrCreateEngine; every static accessor synchronizes on the class.
     */
    private static FilterEngineManager instance;

    private static final long clockIntervalMs = TimeUnit.MINUTES.toMillis(10);

    /**
     * Guarded by the class lock, so the library loads at most once per process even if several
     * managers are created.
     */
    private static boolean nativeLibLoaded = false;

    private final Context context;
    private final Configuration configuration;
    private final FilterEngineIF engine;
    private final Handler handler;
    /**
     * Static, so the last applied settings survive across instances. It is null before any
     * configuration, which makes the first readConfiguration always reconfigure.
     */
    private static FilterConfig lastConfig = null;


    FilterEngineManager(Context context, Configuration configuration, boolean fakeEnvironment) {
        this.context = context;
        this.configuration = configuration;
        if (!fakeEnvironment) {
            CLog.i("FilterEngine", "Loading native libraries");
            engine = new FilterEngine();

            // Load the library only once.
            synchronized (FilterEngineManager.class) {
                if (!nativeLibLoaded) {
                    System.loadLibrary("filterengine");
                    nativeLibLoaded = true;
                }
            }

            // Initialization runs before configuration, and this first configuration has raw data
            // disabled.
            initializeEngine();

            readConfiguration(false);
        } else {
            CLog.w("FilterEngine", "Skipping loading of native libraries");
            engine = new FilterEngineStub();
        }

        logClockTime();

        // The ticker runs on the main looper and reposts itself. The constructor has already
        // logged once, so the first tick comes ten minutes after construction.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(clockTicker, clockIntervalMs);
    }

    @Deprecated
    synchronized static FilterEngineIF peekEngine() {
        // Unlike getOrCreateEngine, this never creates the manager and returns null before it
        // exists.
        if (instance == null) {
            CLog.d("FilterEngine", "FilterEngine has not been initialized yet");
            return null;
        }

        return instance.getEngine();
    }

    private void initializeEngine() {
        CLog.i("FilterEngine", "initialize");
        File rawDir = context.getDir("fil", Context.MODE_PRIVATE);
        File etcDir = context.getDir("etc", Context.MODE_PRIVATE);
        // The engine gets the app-private fil and etc directories with a trailing slash, a
        // 900-packet raw store size and the release-mode flag.
        int DEFAULT_RAW_PACKETS_TO_STORE = 900;
        engine.initialize(rawDir.getAbsolutePath() + "/",
                etcDir.getAbsolutePath() + "/",
                DEFAULT_RAW_PACKETS_TO_STORE,
                configuration.isReleaseMode());
    }

    private final Runnable clockTicker = new Runnable() {
        @Override
        public void run() {
            logClockTime();
            handler.postDelayed(clockTicker, clockIntervalMs);
        }
    };

    void logClockTime() {
        long clock = engine.getClock();
        CLog.i("FilterEngine", "current filterengine clock time in epoch milliseconds " + clock);
    }

    FilterEngineIF getEngine() {
        return engine;
    }

    synchronized static FilterEngineIF getOrCreateEngine(Context context) {
        if (instance == null) {
            // AppConfiguration is the default for FilterEngine initialization
            Configuration configuration = AppConfiguration.getConfiguration(context);
            boolean fakeEnvironment = Device.isFakeEnvironment();
            instance = new FilterEngineManager(context, configuration, fakeEnvironment);
        }

        return instance.getEngine();
    }

    synchronized static FilterEngineManager getInstance(Context context) {
        // Called for its side effect, so instance is non-null on return.
        getOrCreateEngine(context);
        return instance;
    }

    void readConfiguration(boolean enableRawData) {
        CLog.v("FilterEngine", "readConfiguration");
        FilterConfig newConfig = new FilterConfig(enableRawData);
        // newConfig is never null, so a null lastConfig compares unequal and triggers configure.
        if (!newConfig.equals(lastConfig)) {
            engine.configure(newConfig.enableGyro, newConfig.enableMag, newConfig.enablePressure, newConfig.enableGrav,
                    newConfig.enableRawData, newConfig.jsonTree, newConfig.defaultSampleRate,
                    newConfig.gyroDataFormatString);
            CLog.i("FilterEngine", "FilterEngine config has changed so FilterEngine reconfigured. " +
                    "Old config: [" + lastConfig + "] New config: [" + newConfig + "]");
            lastConfig = newConfig;
        } else {
            CLog.i("FilterEngine", "FilterEngine config has not changed so current configuration" +
                    " kept");
        }
    }

    /**
     * Snapshot of engine settings, mostly read from shared preferences when built; equality over
     * all fields decides whether readConfiguration reconfigures.
     */
    private static class FilterConfig {
        final boolean enableGyro;
        final boolean enableMag;
        final boolean enablePressure;
        final boolean enableGrav;
        final boolean enableRawData;
        final String jsonTree;
        final int defaultSampleRate;
        final String gyroDataFormatString;

        FilterConfig(boolean enableRawData) {
            // gyro is always enabled
            enableGyro = true;
            enableMag = Sp.get().getBoolean("sensor_mag_enabled", AppConfiguration.PREF_RECORD_MAGNETOMETER_DEFAULT);
            enablePressure = Sp.get().getBoolean("sensor_pressure_enabled", AppConfiguration.PREF_RECORD_PRESSURE_DEFAULT);
            enableGrav = false;

            this.enableRawData = enableRawData;

            // Read the JSON config for FilterEngine.
            jsonTree = Sp.get().getString("filterengine_config_json", "");

            // Validate the JSON config.
            ConfigUtil.validateFeJsonConfigString(jsonTree);

            // The -1 and %.3f values are the fallbacks used when these preferences are absent.
            defaultSampleRate = Sp.getPreferenceAsInteger(Sp.get(), -1, "accel_gyro_sample_rate_hz", "-1");
            gyroDataFormatString = Sp.get().getString("filterengine_gyro_data_format_string", "%.3f");
        }

        @Override
        public boolean equals(Object o) {
            // self check
            if (this == o) return true;
            // null check
            if (o == null) return false;
            // type check and cast
            if (getClass() != o.getClass()) return false;
            FilterConfig filterConfig = (FilterConfig) o;

            // Every field is compared, including the full JSON string, so a change in any one of
            // these preferences, or in the raw-data flag, triggers reconfiguration.
            if (enableGyro != filterConfig.enableGyro) return false;
            if (enableMag != filterConfig.enableMag) return false;
            if (enablePressure != filterConfig.enablePressure) return false;
            if (enableGrav != filterConfig.enableGrav) return false;
            if (enableRawData != filterConfig.enableRawData) return false;
            if (defaultSampleRate != filterConfig.defaultSampleRate) return false;
            if (!Objects.equals(gyroDataFormatString, filterConfig.gyroDataFormatString))
                return false;
            return Objects.equals(jsonTree, filterConfig.jsonTree);
        }

        @Override
        public String toString() {
            return "{" +
                    "enableGyro=" + enableGyro +
                    ", enableMag=" + enableMag +
                    ", enablePressure=" + enablePressure +
                    ", enableGrav=" + enableGrav +
                    ", enableRawData=" + enableRawData +
                    ", jsonTree=" + jsonTree +
                    ", defaultSampleRate=" + defaultSampleRate +
                    ", gyroDataFormatString=" + gyroDataFormatString +
                    '}';
        }
    }
}
