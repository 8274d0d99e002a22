/*
 * Reports whether the device is interactive, using PowerManager.isInteractive on API 20 and later
 * and the deprecated isScreenOn below that. The PowerManager is looked up once, in the
 * constructor.
 */
package com.talvario.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.RequiresApi;

class PowerStateChecker {
    private final PowerManager powerManager;

    PowerStateChecker(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Deprecated
    private boolean isScreenOn() {
        return powerManager.isScreenOn();
    }

    @TargetApi(20)
    @RequiresApi(20)
    private boolean isInteractive() {
        return powerManager.isInteractive();
    }

    boolean isDeviceActive() {
        boolean active;
        if (Build.VERSION.SDK_INT >= 20) {
            active = isInteractive();
        } else {
            active = isScreenOn();
        }
        return active;
    }
}
