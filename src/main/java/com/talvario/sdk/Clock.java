package com.talvario.sdk;

import android.os.SystemClock;

import com.talvario.FilterEngine.FilterEngineIF;

/**
 * Time functions that allow for testing/mocking of the system clock (ie for unit tests of all types).
  */
public class Clock {

    private static Clock instance;

    /**
     * Only -1 marks real time; any value of zero or more is mocked elapsed time.
     */
    private long mockElapsedNanos; // negative means that we're not mocked

    /** Wall clock time in milliseconds at the reference point. */
    private long startWallMillis;

    /** Nanoseconds since boot at the reference point. */
    private long bootNanos;

    // not public
    private Clock() {
        mockElapsedNanos = -1;

        startWallMillis = System.currentTimeMillis();
        bootNanos = sinceBootNanos();

        CLog.v("Clock", "abs_start_ms=" + startWallMillis + " since_boot_ns=" + bootNanos);
    }

    private long sinceBootNanos() {
        return (mockElapsedNanos >= 0) ? mockElapsedNanos : SystemClock.elapsedRealtimeNanos();
    }

    protected static synchronized void addMockElapsedRealTimeMillis(long newTimeMillis) {
        if ( instance == null )
            instance = new Clock();
        // The first mocked step starts from zero instead of adding to the -1 marker.
        if ( instance.mockElapsedNanos == -1 ) {
            // starting mock time from zero
            instance.bootNanos = 0;
            instance.mockElapsedNanos = newTimeMillis * 1000000;
        } else {
            instance.mockElapsedNanos += newTimeMillis * 1000000;
        }
    }

    private long sinceBootMillis() {
        return (mockElapsedNanos >= 0) ? (mockElapsedNanos / 1000000) : SystemClock.elapsedRealtime();
    }

    /**
     * @see SystemClock#elapsedRealtime()
     * @return milliseconds since device boot
     */
    public static synchronized long elapsedRealtime() {
        if ( instance == null )
            instance = new Clock();
        return instance.sinceBootMillis();
    }

    /**
     * Returns the filter engine's clock when an engine is available and the clock is not mocked,
     * otherwise {@link #now()}.
     */
    public static long getFilterEngineClock() {
        boolean mocked;
        synchronized (Clock.class) {
            if ( instance == null )
                instance = new Clock();
            mocked = instance.mockElapsedNanos >= 0;
        }

        FilterEngineIF fe = FilterEngineManager.peekEngine();
        // Mocked time overrides the engine clock, so tests see only the mocked value.
        if ( fe != null && !mocked ) {
            return fe.getClock(); // try using the FE time
        }
        return Clock.now();
    }

    /**
     * Same as Java Date/System.currentTimeMillis, but updated with server time, etc.
     * @return milliseconds elapsed since Jan 1st, 1970
     */
    public static synchronized long now() {
        if ( instance == null )
            instance = new Clock();

        // Mocked time counts from bootNanos, e.g. startWallMillis 1000 with 5 ms mocked past bootNanos gives 1005.
        return instance.toWallClock(instance.sinceBootNanos());
    }

    protected static synchronized void setMockElapsedRealTimeMillis(long newTimeMillis) {
        if ( instance == null )
            instance = new Clock();

        // Zeroing bootNanos and re-reading the wall clock makes the mocked elapsed time count from
        // now.
        instance.bootNanos = 0;
        instance.startWallMillis = System.currentTimeMillis();
        instance.mockElapsedNanos = newTimeMillis * 1000000;
    }
    /**
     * @see SystemClock#uptimeMillis()
     * @return milliseconds since device boot
     */
    public static synchronized long uptimeMillis() {
        if ( instance == null )
            instance = new Clock();

        if (instance.mockElapsedNanos >= 0) {
            return instance.sinceBootMillis();
        } else {
            return SystemClock.uptimeMillis();
        }

    }

    private long toWallClock(long elapsedNanos) {
        // E.g. bootNanos 2,000,000,000 and elapsedNanos 5,000,000,000 add 3000 ms to
        // startWallMillis.
        long elapsedMillis = (elapsedNanos - bootNanos) / 1000000;
        return startWallMillis + elapsedMillis;
    }

    static synchronized void setTimeFromServer(long wallClockMillis) {
        long oldClock = now(); // also creates the instance if needed

        if ( instance == null ) instance = new Clock();
        instance.startWallMillis = wallClockMillis;
        // Pairs the server time with the current boot reference, so later now() calls return
        // server time plus time elapsed since this call; under a mock the mocked elapsed value is
        // used as the reference.
        instance.bootNanos = instance.sinceBootNanos();

        CLog.i("Clock", "setTimeFromServer old=" + oldClock + " new=" + now());
    }

}
