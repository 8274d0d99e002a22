package com.talvario.sdk.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The SDK's one Otto bus. Events posted off the main thread are handed to the main thread, so
 * subscribers always run there.
 */
public class BusProvider {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final Bus sBus = new Bus(ThreadEnforcer.ANY) {
        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                sMainHandler.post(() -> super.post(event));
            }
        }
    };

    public static Bus getInstance() {
        return sBus;
    }
}
