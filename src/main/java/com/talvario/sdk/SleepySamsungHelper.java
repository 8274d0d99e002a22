package com.talvario.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

/**
 * Builds intents for app settings and battery settings, preferring Samsung's
 * battery screen when it is available
 */
public class SleepySamsungHelper {
    /**
     * Holds only the application context, so the singleton does not retain an Activity.
     */
    private static SleepySamsungHelper instance;
    private final Context context;

    private SleepySamsungHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    private boolean canResolveIntent(Intent intent) {
        List<ResolveInfo> resolveInfo =
                context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // An empty list means the Samsung battery screen is not present on this device.
        return (resolveInfo.size() > 0);
    }

    /**
     * Obtains a singleton instance that references the provided context
     *
     * @param context any context; its application context is kept
     * @return the single instance
     */
    public static synchronized SleepySamsungHelper get(Context context) {
        if (instance==null) {
            instance = new SleepySamsungHelper(context);
        }
        return instance;
    }

    /**
     * Returns an intent to display app settings
     *
     * @return the settings intent
     */
    public Intent getAppSettingsIntent() {

        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package URI opens this app's own details page.
        appSettingsIntent.setData(Uri.parse("package:" + context.getPackageName()));

        return appSettingsIntent;
    }

    /**
     * Returns an intent to show battery settings.
     *
     * @return the settings intent
     */
    public Intent getBatterySettingsIntent() {
        Intent intent = new Intent();
        // Explicit component plus action. It is returned only if it resolves; otherwise a platform
        // settings intent is used.
        intent.setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
        intent.setAction("com.samsung.android.sm.ACTION_BATTERY");

        // try Samsung specific intent
        if (canResolveIntent(intent)) {
            // Before API 22, general settings is the fallback, since ACTION_BATTERY_SAVER_SETTINGS
            // was added in API 22.
            return intent;
        }

        // Samsung's screen is not available, use Android intents
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // battery saver settings screen
            return new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
        } else {
            // fall back to general settings
            return new Intent(Settings.ACTION_SETTINGS);
        }
    }

    /**
     * Displays the battery settings. If the battery settings are not accessible, displays
     * broader settings
     */
    public void displayBatterySettings(Activity context) {
        // Starts from the given Activity, not the stored application context. If the fallback
        // intent also fails to resolve, its ActivityNotFoundException propagates to the caller.
        try {
            context.startActivity(getBatterySettingsIntent());
        } catch (ActivityNotFoundException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Intent i = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                context.startActivity(i);
            } else {
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        }
    }
}
