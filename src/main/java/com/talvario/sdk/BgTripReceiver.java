/*
 * Forwards system broadcasts and internal wake-up requests to BgTripDetector as queued events.
 * onReceive passes each received intent through when a feature flag is on, and times how long the
 * detector takes to finish it. bootstrap enqueues a bootstrap intent unconditionally, while poke
 * calls bootstrap at most once per five-minute window of uptime. Both bootstrap paths share the
 * static lastBootstrapUptime, guarded by the class lock.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class BgTripReceiver extends BroadcastReceiver {

    // Tracks when the last bootstrap took place
    private static long lastBootstrapUptime = 0;

    private static final long BG_SCANNING_TIMEOUT_KITKAT_MILLIS =
            TimeUnit.MINUTES.toMillis(5);

    // Bootstraps unconditionally.
    protected static void bootstrap(String trigger, Context context) {
        synchronized (BgTripReceiver.class) {
            // Setting the timestamp here as well means a direct bootstrap also suppresses pokes
            // for the next five minutes.
            lastBootstrapUptime = SystemClock.uptimeMillis();
        }
        // This command only logs its sequence number once the detector finishes the event.
        SequencedCommand seqCmd = new SequencedCommand() {
            @Override
            public void execute() {
                CLog.d("BgTripReceiver", "finished id=" + sequence);
            }
        };

        BgTripDetector detector = BgTripDetector.getInstance(context);

        final Intent intent = new Intent("com.talvario.bgtripdetector.action.ACTION_BOOTSTRAP");
        detector.enqueueEvent(intent, seqCmd);

        CLog.d("BgTripReceiver", "bootstrap, trigger=" + trigger);
    }

    /* Bootstraps, unless a bootstrap already took place within the timeout.
     */
    protected static void poke(String trigger, Context context) {
        boolean doBootstrap = true;
        synchronized (BgTripReceiver.class) {
            long uptime = SystemClock.uptimeMillis();
            // Example: last bootstrap at uptime 1,000,000 ms. A poke at 1,200,000 gives 200,000 ≤
            // 300,000 and is skipped; a poke at 1,300,001 bootstraps.
            if (lastBootstrapUptime != 0 && (uptime - lastBootstrapUptime) <= BG_SCANNING_TIMEOUT_KITKAT_MILLIS) {
                CLog.v("BgTripReceiver", "Skipping poke, trigger=" + trigger);
                doBootstrap = false;
            } else {
                CLog.i("BgTripReceiver", "poke->bootstrap, trigger=" + trigger);
                // The timestamp is claimed inside the lock, so two concurrent pokes cannot both
                // pass; bootstrap then sets it again.
                lastBootstrapUptime = uptime;
            }
        }

        // bootstrap runs outside the lock, and it takes the lock again itself.
        if(doBootstrap) {
            bootstrap(trigger, context);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // With the flag off, the broadcast is dropped before the SDK is initialised.
        if(!FeatureFlags.getInstance(context).isOptionH()) {
            CLog.v("BgTripReceiver", "onReceive: dropping " + action);
            return;
        }
        // elapsedRealtime includes deep sleep, so the duration is real time until the detector
        // finishes the event.
        final long startTime = SystemClock.elapsedRealtime();

        Sdk.init(context, "BgTripReceiver", intent);

        SequencedCommand seqCmd = new SequencedCommand() {
            @Override
            public void execute() {
                long duration = SystemClock.elapsedRealtime() - startTime;
                CLog.d("BgTripReceiver", "finished id=" + sequence + " duration=" + duration);
                // Events taking over five seconds are logged again as warnings, with the common
                // action prefix stripped.
                if (duration > 5*1000) {
                    CLog.w("BgTripReceiver", "finished id=" + sequence + " duration=" + duration + " " + String.valueOf(action).replace("com.talvario.bgtripdetector.", ""));
                }
            }
        };

        BgTripDetector detector = BgTripDetector.getInstance(context);
        detector.enqueueEvent(intent, seqCmd);

        CLog.d("BgTripReceiver", "start id=" + seqCmd.sequence + " " + String.valueOf(action).replace("com.talvario.bgtripdetector.", ""));
    }

}
