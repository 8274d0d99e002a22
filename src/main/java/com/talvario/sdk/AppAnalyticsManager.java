package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.AppAnalyticsEvent;
import com.talvario.sdk.types.AppAnalyticsException;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.reflect.TypeToken;

import java.util.Random;

/**
 * Builds user analytics events and queues each one as a JSON string in the engine's "app_events"
 * list; every event carries the current uiSessionId and a wall-clock timestamp.
 */
public class AppAnalyticsManager {
    // The tag used for loggin.
    public static final String TAG = "AppAnalyticsManager";
    // Identifies the current foreground "session", used for analytics purpose.
    // It is set when the app enters the foreground and set back to null when it exits.
    private Integer uiSessionId = null;
    protected Context mContext;

    /**
     * Standard CTOR.
     */
    public AppAnalyticsManager(Context context) {
        mContext = context;
    }

    /**
     * Helper function to make user events that are used to track onDrive or offDrive events.
     */
    void stopDriveEvent(String screen) {
         // The screen name goes into the label slot and the screen argument stays null, so drive
         // events are logged as non-screen-specific.
         sendAnalyticsEvent(null, "cmt_stop_drive", screen, null);
    }

    void startDriveEvent(String screen) {
        sendAnalyticsEvent(null, "cmt_start_drive", screen, null);
    }

    /**
     * Logs the start of a foreground (that is, receiving user input) instance of the app.
     */
    public void logAppDidEnterForeground() {
        CLog.d(TAG, "App entered foreground");
        // Ids are in 0 to Integer.MAX_VALUE - 1, drawn from a fresh Random each time, so two
        // sessions can share an id.
        synchronized (this) {
            // This is a new session we just created...
            uiSessionId = new Random().nextInt(Integer.MAX_VALUE);
        }
        // The new id is assigned first, so the start event carries the id of the session it opens.
        sendAnalyticsEvent(null, "cmt_start_session", null, null);
        TupleWriter.pushConfigBlock(mContext);
    }

    /**
     * Logs the end of a foreground (that is, receiving user input) instance of the app.
     */
    public void logAppDidExitForeground() {
        CLog.d(TAG, "App exited foreground");
        // Sent before the id is cleared, so the end event still carries the id of the session it
        // closes; later events carry null.
        sendAnalyticsEvent(null, "cmt_end_session", null, null);
        synchronized (this) {
            uiSessionId = null;
        }
    }

    /**
     * Logs a custom user event.
     *
     * @param screen         - The screen associated with the event, or null for
     *                       non-screen-specific events
     * @param action The action of the user event
     * @param label          - The label associated with the event or null if not required
     * @param value          - The value associated with the event or null if not required
     */
    public void logCustomEvent(final AppAnalyticsScreen screen, final String action, final String label, final Integer value) {
        sendAnalyticsEvent(screen, action, label, value);
    }

    /**
     * Logs a result.
     *
     * @param screen - The screen associated with the result, or null for
     *               non-screen-specific events
     * @param phrase - The label of the result.
     * @param points - The value associated with the result.
     */
    public void logResult(final AppAnalyticsScreen screen, final String phrase, final Integer points) {
        sendAnalyticsEvent(screen, "cmt_result", phrase, points);
    }

    /**
     * Logs the start of a screen to user analytics.
     *
     * @param screen - The screen corresponding to the analytics event
     */
    public void logScreenDidAppear(final AppAnalyticsScreen screen) {
        sendAnalyticsEvent(screen, "cmt_screen_appear", null, null);
    }

    /**
     * Logs the end of a screen to user analytics.
     *
     * @param screen - The screen corresponding to the analytics event
     */
    public void logScreenDidDisappear(final AppAnalyticsScreen screen) {
        sendAnalyticsEvent(screen, "cmt_screen_disappear", null, null);
    }

    /**
     * Logs a tap to user analytics.
     *
     * @param screen         - The screen associated with the tap event, or null for
     *                       non-screen-specific events
     * @param label          - The label associated with the tap event or null if not required
     * @param value          - The value associated with the tap event or null if not required
     */
    public void logTap(final AppAnalyticsScreen screen, final String label, final Integer value) {
        sendAnalyticsEvent(screen, "cmt_tap", label, value);
    }

    /**
     * Generates a user event and queues it for upload.
     * @param screen         - The screen associated with the event, or null for
     *                       non-screen-specific events
     * @param action The action of the user event
     * @param label          - The label associated with the event or null if not required
     * @param value          - The value associated with the event or null if not required
     */
    private void sendAnalyticsEvent(final AppAnalyticsScreen screen,
                                             final String action, final String label, final Integer value) {
        try {
            // A null screen is allowed, and this branch avoids calling getCategory on it.
            if (null == screen) {
                CLog.v(TAG, String.format("Null Appanalytics screen, action: %s, label: %s, value: %s, uiSessionId: %s", action, label,
                        String.valueOf(value), String.valueOf(uiSessionId)));
            } else {
                CLog.v(TAG, String.format("category: %s, action: %s, label: %s, value: %s, uiSessionId: %s", screen.getCategory(), action, label,
                        String.valueOf(value), String.valueOf(uiSessionId)));
            }
            long currentTimeMillisecs = System.currentTimeMillis();
            AppAnalyticsEvent event = new AppAnalyticsEvent(screen, action, label, value, uiSessionId, currentTimeMillisecs);
            // Only AppAnalyticsException is caught and logged; any other exception from building
            // or queueing the event reaches the caller.
            FilterEngineManager.getOrCreateEngine(mContext)
                    .pushJSONListEntry("app_events",
                            GsonHelper.getGson().toJson(event, new TypeToken<AppAnalyticsEvent>(){}.getType()));
        } catch (AppAnalyticsException e) {
            CLog.i(TAG, "Unable to log user analytics event " + e.getMessage());
        }
    }
}
