/*
 * Records whether notifications are enabled globally, as the string ON or OFF. When they are
 * enabled it also records one state per notification channel and the name of the service listener
 * channel.
 */
package com.talvario.sdk.internal.types;

import android.app.NotificationChannel;

import java.util.ArrayList;
import java.util.List;

public class NotificationPermissionState {
    static final String PERMISSION_TRUE = "ON";
    static final String PERMISSION_FALSE = "OFF";
    final String permission;                        // enabled / disabled globally
    final List<NotificationChannelPermissionState> channels;   // enabled / disabled per channel. not reported if globally disabled.
    final String serviceListenerChannel;

    public NotificationPermissionState(boolean permission) {
        this.permission = permission?PERMISSION_TRUE:PERMISSION_FALSE;
        // The global-only constructor reports neither channels nor a listener channel.
        this.channels = null;
        this.serviceListenerChannel = null;
    }

    public NotificationPermissionState(boolean permission, List<NotificationChannel> channels, String serviceListenerChannel) {
        this.permission = permission?PERMISSION_TRUE:PERMISSION_FALSE;
        // Channel states are built only when notifications are on, and the list passed in must
        // then be non-null; when notifications are off the list is dropped even if one is
        // supplied.
        if (permission) {
            this.channels = new ArrayList<>(channels.size());
            for (NotificationChannel channel : channels) {
                // permission is always true inside this branch, so every channel state receives
                // true.
                this.channels.add(new NotificationChannelPermissionState(permission, channel));
            }
        } else {
            this.channels = null;
        }
        this.serviceListenerChannel = serviceListenerChannel;
    }

    @Override
    public String toString() {
        return "NotificationPermissionState [permission=" + permission + ", channels=" + channels + ", serviceListenerChannel=" + serviceListenerChannel + "]";
    }
}
