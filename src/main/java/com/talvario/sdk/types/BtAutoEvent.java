package com.talvario.sdk.types;

import android.content.Intent;

/**
 * A bonded car-audio or hands-free device connected or disconnected. mac is the hashed address.
 */
public class BtAutoEvent {
    private static final String EXTRA_CONNECTED = "com.talvario.extra.BT_AUTO_CONNECTED";
    private static final String EXTRA_MAC = "com.talvario.extra.BT_AUTO_MAC";

    public final boolean isConnected;
    public final String mac;

    public BtAutoEvent(boolean isConnected, String mac) {
        this.isConnected = isConnected;
        this.mac = mac;
    }

    /**
     * @return the event carried by an intent made by toIntent, or null if it carries none
     */
    public static BtAutoEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_CONNECTED)) {
            return null;
        }
        return new BtAutoEvent(intent.getBooleanExtra(EXTRA_CONNECTED, false), intent.getStringExtra(EXTRA_MAC));
    }

    public Intent toIntent(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_CONNECTED, isConnected);
        intent.putExtra(EXTRA_MAC, mac);
        return intent;
    }

    @Override
    public String toString() {
        return "BtAutoEvent{isConnected=" + isConnected + ", mac=" + mac + '}';
    }
}
