/*
 * Handles incoming push messages through the SDK's intent service, and initializes the SDK when
 * the service is created. For each notification it supplies a helper that gives the icon, the
 * app-name title, MainActivity as the activity class and the PUSH_CHANNEL channel. The helper
 * creates that channel itself when asked.
 */
package com.jerrym;

import android.app.Activity;
import android.content.Context;

import com.talvario.sdk.NotificationHelper;
import com.talvario.sdk.PushMessageIntentService;
import com.talvario.sdk.Sdk;

/**
 * Receives the app's push messages; the SDK is set up first, as in its own receivers.
 */
public class PushMessageService extends PushMessageIntentService {
    /**
     * Channel id that both getNotificationChannelId and setupNotificationChannel use, so the
     * notifications are posted to the channel that gets created.
     */
    static final String CHANNEL = "PUSH_CHANNEL";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate and passes this service and the label "PushMessageService".
        Sdk.init(this, "PushMessageService");
    }

    @Override
    public NotificationHelper getNotificationHelper(Context context) {
        // A fresh anonymous helper is built on each call and bound to the context passed in.
        return new NotificationHelper(context) {
            @Override
            public int getIcon() {
                return R.drawable.notification_icon;
            }

            @Override
            public Class<? extends Activity> getMainActivityClass() {
                return MainActivity.class;
            }

            @Override
            public String getContentTitle() {
                return getContext().getString(R.string.app_name);
            }

            @Override
            public String getNotificationChannelId() {
                return CHANNEL;
            }

            @Override
            public void setupNotificationChannel() {
                // Shares ServiceNotifications.createChannel, so the push channel gets default
                // importance and takes its name from R.string.push_channel.
                ServiceNotifications.createChannel(getContext(), CHANNEL, R.string.push_channel);
            }
        };
    }

    @Override
    public String getTargetView(String targetView) {
        // Identity mapping: the target view from the message is returned unchanged.
        return targetView;
    }
}
