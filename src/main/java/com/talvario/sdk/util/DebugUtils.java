package com.talvario.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.CLog;

public class DebugUtils {
    /**
     * Show a toast on screen. Do not use for long messages!
     *
     * @param context the application context.
     * @param tag     the log tag for this toast.
     * @param msg     the message to show.
     * @param vibrate indicates whether the phone should vibrate.
     */
    public static void toast(final Context context, final String tag, final String msg, final boolean vibrate) {
        // Posting to the main looper lets this be called from any thread, since a Toast needs a
        // Looper thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The message is logged even when toasts are disabled.
                CLog.i(tag, "toast " + msg);

                // Toasts are shown only when the configuration allows them
                if (AppConfiguration.getConfiguration(context).canShowToasts()) {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    // Vibrating without the VIBRATE permission throws a SecurityException, so the
                    // permission check comes first. The vibration lasts 3000 ms.
                    if (vibrate && ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                        Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        vibe.vibrate(3000);
                    }
                }
            }
        });
    }
}
