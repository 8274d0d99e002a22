/*
 * Samples screen and lock state, call state, audio route and volume, and dock state. Each is
 * recorded only when it differs from the last sampled value, unless reset has turned on redundant
 * logging. Screen and dock changes go through TupleWriter; audio and call changes are pushed as
 * JSON list entries into the filter engine. Output is written only while phone telematics logging
 * is enabled, but the last value is updated either way. A state first seen while logging is off is
 * therefore not recorded later unless it changes. recordAll runs all four samplers in turn.
 */
package com.talvario.sdk;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.talvario.sdk.tuple.AudioTuple;
import com.talvario.sdk.tuple.DockedStateTuple;
import com.talvario.sdk.tuple.TelephoneTuple;
import com.talvario.sdk.tuple.UITuple;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.TagUtils;
import com.google.gson.reflect.TypeToken;

class DistractionMonitor {
    private static DistractionMonitor instance;

    private final Context context;
    private final TelephonyManager telephonyManager;
    private final AudioManager audioManager;
    private final KeyguardManager keyguardManager;

    /**
     * Last values seen by each sampler; null means nothing has been seen yet, so the next sample
     * is recorded.
     */
    private UITuple.UIEvent lastUiEvent = null;
    private AudioTuple lastAudioTuple = null;
    private TelephoneTuple.TelephoneEvent lastTelephoneEvent = null;
    private DockedStateTuple lastDockedState = null;

    private final PowerStateChecker screenState;

    /**
     * Set by reset from internal configuration; when true, every sample is recorded whether or not
     * it changed.
     */
    private boolean logRedundant = false;

    /**
     * getInstance passes the application context, from which the system services and the
     * screen-state checker are obtained.
     */
    private DistractionMonitor(Context appContext) {
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        audioManager = (AudioManager) appContext.getSystemService(appContext.AUDIO_SERVICE);
        keyguardManager = (KeyguardManager) appContext.getSystemService(appContext.KEYGUARD_SERVICE);
        screenState = new PowerStateChecker(appContext);
        context = appContext.getApplicationContext();
    }

    static synchronized DistractionMonitor getInstance(Context appContext) {
        if (instance == null) {
            instance = new DistractionMonitor(appContext.getApplicationContext());
        }
        return instance;
    }

    private void checkDockState() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
        // Registering a null receiver returns the current sticky dock intent without registering
        // anything. With no sticky intent the state stays 0, the value of
        // EXTRA_DOCK_STATE_UNDOCKED, so the tuple reads not docked.
        Intent stickyIntent = context.registerReceiver(null, filter);
        int state = 0;
        if (stickyIntent != null) {
            state = stickyIntent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
        }
        boolean carDock = state == Intent.EXTRA_DOCK_STATE_CAR;
        DockedStateTuple tuple = new DockedStateTuple(state != Intent.EXTRA_DOCK_STATE_UNDOCKED, carDock);
        if (logRedundant || ( ! tuple.equals(lastDockedState))) {
            if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
                TupleWriter.writeDockedStateTuple(tuple);
                CLog.v("DistractionMonitor", "dockedState " + tuple);
            }
            lastDockedState = tuple;
        }
    }

    void recordAudioState() {
        boolean wiredHeadsetOn = audioManager.isWiredHeadsetOn();
        boolean speakerphoneOn = audioManager.isSpeakerphoneOn();
        boolean a2dpOn = audioManager.isBluetoothA2dpOn();
        BluetoothAdapter btAdapter = TagUtils.getAdapter(context);
        // Any headset profile state other than disconnected, such as connecting, counts as on.
        boolean btHeadsetOn = (btAdapter != null
                && btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_DISCONNECTED);

        // the voice call volume is the fallback if music is not playing
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL); // as a fallback
        boolean isMusicActive = audioManager.isMusicActive();
        if (isMusicActive) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // Route priority is wired headset, then speakerphone, then A2DP, then Bluetooth headset;
        // DEFAULT applies only when none of these is on. Example: with both speakerphone and A2DP
        // on, the route is SPEAKERPHONE.
        AudioTuple.AudioRoute route = AudioTuple.AudioRoute.DEFAULT;
        if (wiredHeadsetOn) {
            route = AudioTuple.AudioRoute.HEADPHONES;
        } else {
            if (speakerphoneOn) {
                route = AudioTuple.AudioRoute.SPEAKERPHONE;
            } else {
                if (a2dpOn) {
                    route = AudioTuple.AudioRoute.BLUETOOTHA_2DP;
                } else {
                    if (btHeadsetOn) {
                        route = AudioTuple.AudioRoute.BLUETOOTH_HEADSET;
                    }
                }
            }
        }
        AudioTuple audioTuple = new AudioTuple(route, volume, isMusicActive);

        if (logRedundant || ( ! audioTuple.equals(lastAudioTuple))) {
            lastAudioTuple = audioTuple;

            String json = GsonHelper.getGson().toJson(audioTuple, new TypeToken<AudioTuple>() { } .getType());

            if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
                FilterEngineManager.getOrCreateEngine(context).pushJSONListEntry("audio_state", json);
                CLog.v("DistractionMonitor", "audio_state " + audioTuple);
            }
        }
    }

    void recordScreenState() {
        boolean locked = keyguardManager.isKeyguardLocked();
        boolean screenOn = screenState.isDeviceActive();

        CLog.v("DistractionMonitor", "recordScreenChange locked=" + locked + " screenOn=" + screenOn);

        UITuple.UIEvent event;
        // Example: screen on while the keyguard is locked gives SCREEN_ON_LOCKED.
        if (screenOn) {
            event = locked ? UITuple.UIEvent.SCREEN_ON_LOCKED : UITuple.UIEvent.SCREEN_ON_UNLOCKED;
        } else {
            event = locked ? UITuple.UIEvent.SCREEN_OFF_LOCKED : UITuple.UIEvent.SCREEN_OFF_UNLOCKED;
        }
        if (logRedundant || lastUiEvent != event) {
            if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
                TupleWriter.writeUiTuple(new UITuple(event));
                CLog.v("DistractionMonitor", "ui " + event);
            }
            lastUiEvent = event;
        }
    }

    void recordCallState() {
        // Any call-state code other than idle, off-hook or ringing leaves CALL_STATE_UNAVAILABLE.
        TelephoneTuple.TelephoneEvent event = TelephoneTuple.TelephoneEvent.CALL_STATE_UNAVAILABLE;
        switch (telephonyManager.getCallState()) {
            case TelephonyManager.CALL_STATE_IDLE:
                event = TelephoneTuple.TelephoneEvent.CALL_STATE_IDLE;
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                event = TelephoneTuple.TelephoneEvent.CALL_STATE_OFFHOOK;
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                event = TelephoneTuple.TelephoneEvent.CALL_STATE_RINGING;
                break;
            default:
                break;
        }

        if (logRedundant || event != lastTelephoneEvent) {
            lastTelephoneEvent = event;
            TelephoneTuple telephoneTuple = new TelephoneTuple(event);
            String json = GsonHelper.getGson().toJson(telephoneTuple, new TypeToken<TelephoneTuple>() { } .getType());
            if (AppConfiguration.isPhoneTelematicsLoggingEnabled()) {
                FilterEngineManager.getOrCreateEngine(context).pushJSONListEntry("call_state", json);
                CLog.v("DistractionMonitor", "call_state " + telephoneTuple);
            }
        }
    }

    /**
     * The dock cache is not cleared here, so an unchanged dock state is still skipped after a
     * reset.
     */
    void reset(boolean driving) {
        // forget the last recorded states so that the next records are written again
        lastUiEvent = null;
        lastTelephoneEvent = null;
        lastAudioTuple = null;

        logRedundant = InternalConfiguration.get(context).isLoggingRedundantDistractionEvents();
    }

    /**
     * Each sampler reads and caches its own state independently, so the order only sets the
     * sequence of output.
     */
    void recordAll() {
        recordScreenState();
        recordCallState();
        recordAudioState();
        checkDockState();
    }
}
