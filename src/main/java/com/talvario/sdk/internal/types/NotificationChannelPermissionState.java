/*
 * Captures one notification channel's id, importance and effective permission as a printable
 * snapshot.
 */
package com.talvario.sdk.internal.types;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * One notification channel's state: ON when notifications are allowed and the channel is not
 * blocked.
 */
public class NotificationChannelPermissionState {
    final String id;
    final String permission;
    final int importance;

    public NotificationChannelPermissionState(boolean permission, NotificationChannel channel) {
        this.id = channel.getId();
        this.importance = channel.getImportance();
        // Both conditions must hold: with app permission true, a channel at IMPORTANCE_NONE still
        // yields PERMISSION_FALSE, and any channel yields it when permission is false.
        this.permission = permission && importance != NotificationManager.IMPORTANCE_NONE ?
                NotificationPermissionState.PERMISSION_TRUE : NotificationPermissionState.PERMISSION_FALSE;
    }

    @Override
    public String toString() {
        return "{id=" + id + ", permission=" + permission + ", importance=" + importance + "}";
    }
}
