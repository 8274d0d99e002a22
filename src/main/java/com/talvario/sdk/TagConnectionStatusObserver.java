/*
 * Tracks a tag link as DISCONNECTED, POOR_CONNECTION or CONNECTED, and publishes the state and the
 * tag's MAC address through BehaviorSubjects delivered on the main thread. Every setStatus to a
 * state other than DISCONNECTED, and every sensing cycle in a live state, re-arms a 21-second
 * watchdog on a private HandlerThread. When the watchdog fires, CONNECTED drops to POOR_CONNECTION
 * and POOR_CONNECTION to DISCONNECTED, so 42 seconds of silence takes a connected tag down to
 * disconnected. get returns one shared instance, whose monitor guards status and the watchdog.
 */
package com.talvario.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.talvario.sdk.types.TagConnectionStatus;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

/* Tracks whether we are disconnected from the tag,
 *  connected but dropping packets, or connected and receiving packets.
 */
public class TagConnectionStatusObserver {
    private static final String TAG = "TagConnectionStatusObserver";

    private static TagConnectionStatusObserver instance;

    /**
     * Replays the latest state to new subscribers; the constructor supplies the first value,
     * DISCONNECTED.
     */
    private final BehaviorSubject<TagConnectionStatus> statusSubject = BehaviorSubject.create();
    private final BehaviorSubject<String> macAddressSubject = BehaviorSubject.create();

    /**
     * Mirror of the last published state, read and compared while holding the instance lock.
     */
    private TagConnectionStatus status;
    private final Handler handler;


    /**
     * Runs on the handler thread and locks the singleton, the same monitor the synchronized
     * methods use on it. Each firing steps the state down once, then setStatus arms it again
     * unless the state is now DISCONNECTED.
     */
    private Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            synchronized (instance) {
                CLog.w(TAG, "watchdog went off in state " + status);
                TagConnectionStatus newState = TagConnectionStatus.POOR_CONNECTION;
                if (status == TagConnectionStatus.POOR_CONNECTION) {
                    newState = TagConnectionStatus.DISCONNECTED;
                }
                setStatus(newState);
            }
        }
    };

    /**
     * status starts as null, so this setStatus always publishes DISCONNECTED and arms no watchdog.
     */
    TagConnectionStatusObserver() {
        HandlerThread t = new HandlerThread("TagConnectionStatusObserver");
        t.start();
        Looper looper = t.getLooper();
        handler = new Handler(looper);
        setStatus(TagConnectionStatus.DISCONNECTED);

    }

    public static synchronized TagConnectionStatusObserver get() {
        if (instance == null) {
            instance = new TagConnectionStatusObserver();
        }
        return instance;
    }

    /**
     * Acts only while DISCONNECTED; in any other state even a new MAC address is not recorded.
     */
    void onSensed(String macAddress) {
        CLog.v(TAG, "onSensed " + macAddress);
        synchronized (this) {
            if (this.status != TagConnectionStatus.DISCONNECTED) {
                return;
            }
            if (!macAddress.equals(this.macAddressSubject.getValue())) {
                macAddressSubject.onNext(macAddress);
            }

            setStatus(TagConnectionStatus.POOR_CONNECTION);
        }
    }

    /**
     * Re-arms the watchdog only in a live state; while disconnected it does nothing.
     */
    void reportSensingCycle() {
        extendWatchdogIfIn(TagConnectionStatus.CONNECTED);
        extendWatchdogIfIn(TagConnectionStatus.POOR_CONNECTION);
    }

    void onDisconnected() {
        CLog.v(TAG, "onDisconnected");
        setStatus(TagConnectionStatus.DISCONNECTED);
    }

    /**
     * The check and the state change take the lock separately.
     */
    void onDisconnecting() {
        CLog.v(TAG, "onDisconnecting");
        // ignore if no recent activity whatsoever.
        synchronized (this) {
            if (this.status == TagConnectionStatus.DISCONNECTED) {
                return;
            }
        }
        setStatus(TagConnectionStatus.POOR_CONNECTION);
    }

    public TagConnectionStatus getStatus() {
        return statusSubject.getValue();
    }

    public String getTagMacAddress() {
        return macAddressSubject.getValue();
    }

    /**
     * Each subscriber first receives the current state, then later changes, all on the main
     * thread.
     */
    public void subscribe(Observer<TagConnectionStatus> subscriber) {
        statusSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    public void subscribeToTagMacAddress(Observer<String> subscriber) {
        macAddressSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * The MAC address is updated in any state. An already connected tag just has its watchdog
     * pushed back; otherwise the state becomes POOR_CONNECTION.
     */
    void onConnecting(String macAddress) {
        CLog.v(TAG, "onConnecting");
        if (!macAddress.equals(this.macAddressSubject.getValue())) {
            CLog.i(TAG, "onConnecting " + macAddressSubject.getValue() + "->" + macAddress);
            macAddressSubject.onNext(macAddress);
        }
        synchronized (this) {
            if (!extendWatchdogIfIn(TagConnectionStatus.CONNECTED)) {
                setStatus(TagConnectionStatus.POOR_CONNECTION);
            }
        }
    }

    /**
     * Publishes only on an actual change, but cancels or re-arms the watchdog on every call. For
     * example, setting POOR_CONNECTION again restarts the 21 seconds.
     */
    private synchronized void setStatus(TagConnectionStatus status) {
        if (status != this.status) {
            CLog.i(TAG, "tag_connection_status state_changed " + this.status + " -> " + status);
            this.status = status;
            statusSubject.onNext(status);
        }

        handler.removeCallbacks(watchdog);
        if (status != TagConnectionStatus.DISCONNECTED) {
            handler.postDelayed(watchdog, 21000);
        }
    }

    void onConnected() {
        CLog.v(TAG, "onConnected");
        setStatus(TagConnectionStatus.CONNECTED);
    }

    /**
     * Returns whether the state matched and the watchdog was restarted.
     */
    private synchronized boolean extendWatchdogIfIn(TagConnectionStatus in) {
        boolean rc = false;
        if (in == this.status) {
            handler.removeCallbacks(watchdog);
            handler.postDelayed(watchdog, 21000);
            rc = true;
        }
        return rc;
    }
}
