/*
 * Base class a host app extends to supply the foreground notification for CmtService and to track
 * the service's lifecycle state. The constructor reads the app configuration and, on Android O and
 * later, registers a low-importance channel built from the subclass's channel id, name and
 * description. onStateChanged turns each ServiceState into an action: on NO_AUTH it stops the
 * service; when the configuration runs the service in the background it only records the state;
 * otherwise it builds the regular or fleet notification and calls startForeground. Recorded states
 * go through updateServiceState, which stores them under stateLock and writes a ServiceStateTuple
 * when the state differs from the last one.
 */
package com.talvario.sdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.talvario.sdk.tuple.ServiceStateTuple;
import com.talvario.sdk.types.AppImportance;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ServiceState;
import com.talvario.sdk.util.BatteryOptimizationUtils;

public abstract class CmtServiceListener {
    private static final String TAG = "CmtServiceListener";

    public final CmtService cmtService;
    /**
     * Last recorded state; null until the first updateServiceState call, so getServiceState can
     * return null.
     */
    private ServiceState currentState = null;
    /**
     * Guards every read and write of currentState, which happen only in getServiceState and
     * setCurrentState.
     */
    private final Object stateLock = new Object();
    private final Configuration configuration;

    public CmtServiceListener(CmtService service) {
        this.cmtService = service;
        configuration = AppConfiguration.getConfiguration(cmtService);
        // NotificationChannel exists only from API 26, so older devices skip channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(cmtService, getNotificationChannel(cmtService));
        }
    }

    private void createChannel(Context context, NotificationChannel channel) {
        // An override of getNotificationChannel may return null; then no channel is registered.
        if (channel == null) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * The builder uses the same channel id the constructor registered, so notifications built from
     * it post into that channel.
     */
    protected NotificationCompat.Builder getNotificationBuilder() {
        return new NotificationCompat.Builder(cmtService, getNotificationChannelId(cmtService));
    }

    @TargetApi(Build.VERSION_CODES.O)
    public NotificationChannel getNotificationChannel(Context context) {
        String channelId = getNotificationChannelId(context);
        CharSequence channelName = getNotificationChannelName(context);
        // Low importance shows the notification without making a sound.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(getNotificationChannelDescription(context));
        return channel;
    }

    /** @return The id of the notification, used for display. Must not be 0. */
    public abstract int getNotificationId();

    @Nullable
    public abstract Notification getNotification(ServiceState state);

    @Nullable
    public abstract Notification getFleetNotification(ServiceState state);

    @Nullable
    public abstract String getNotificationChannelId(Context context);

    @Nullable
    public abstract CharSequence getNotificationChannelName(Context context);

    @Nullable
    public abstract String getNotificationChannelDescription(Context context);

    public ServiceState getServiceState() {
        synchronized (stateLock) {
            return currentState;
        }
    }

    /**
     * Records ON_DESTROY with foreground false; as with any repeat, nothing is written if
     * ON_DESTROY is already the recorded state.
     */
    public void onDestroy() {
        updateServiceState(false, ServiceState.ON_DESTROY);
    }

    /**
     * Handle the service state transitions here by either starting up the notification,
     * or tearing it down and storing it away.
     *
     * @param state specifies which state to transition to
     */
    public void onStateChanged(ServiceState state) {
        CLog.v(TAG, "onStateChanged " + state);

        // Without authentication no notification is built: the state is recorded and the service
        // stops itself.
        if (state == ServiceState.NO_AUTH) {
            CLog.v(TAG, "onStateChanged: not authenticated");
            updateServiceState(false, state);
            CLog.i(TAG, "Stopping service: NOAUTH and not bound");
            cmtService.stopSelf();
            return;
        }

        // nothing to show, do a quick exit
        if (configuration.doesServiceRunInBackground()) {
            updateServiceState(false, state);
            return;
        }

        Notification notification;
        // Fleet users get getFleetNotification, everyone else getNotification; both may return
        // null.
        if (!configuration.isFleetUser()) {
            notification = getNotification(state);
        } else {
            notification = getFleetNotification(state);
        }
        // Returning here leaves the recorded state unchanged, so getServiceState still reports the
        // previous state and no tuple is written.
        if (notification == null) {
            CLog.w(TAG, "onStateChanged " + state + ": no notification provided");
            return;
        }

        // A mismatch is only logged; startForeground still runs with the notification as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getNotificationChannelId(cmtService).equals(notification.getChannelId())) {
                CLog.w(TAG, "getNotificationChannelId does not match notification channel ID");
            }
        }

        int notificationId = getNotificationId();
        // An id of 0 ends the transition before startForeground and leaves the recorded state
        // unchanged.
        if (notificationId == 0) {
            CLog.e(TAG, "onStateChanged " + state + " id=" + notificationId +
                    " noti=" + notification);
            return;
        }

        // The state is recorded as foreground only after startForeground has been called.
        cmtService.startForeground(getNotificationId(), notification);
        updateServiceState(true, state);
    }

    private void setCurrentState(@Nullable ServiceState state) {
        synchronized (stateLock) {
            currentState = state;
        }
    }

    /**
     * Deduplicates by state alone: calling onStateChanged(X) twice writes one tuple, and the
     * foreground flag is not compared, so the same state arriving with a different flag writes
     * nothing. Otherwise the state is stored and a tuple is written with the flag, the state and
     * the app importance at that moment.
     */
    private void updateServiceState(boolean foreground, ServiceState state) {
        if (state.equals(getServiceState())) {
            CLog.v(TAG, "logForeground: unchanged " + state);
            return;
        }
        setCurrentState(state);
        AppImportance importance = BatteryOptimizationUtils.getAppImportance();
        CLog.i(TAG, "serviceState: " + state + " importance=" + importance);
        TupleWriter.writeServiceStateTuple(new ServiceStateTuple(foreground, state, importance));
    }

}
