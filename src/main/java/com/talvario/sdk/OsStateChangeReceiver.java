/*
 * Reacts to OS battery, boot, power and Bluetooth connection broadcasts by updating the SDK's
 * battery, stillness and Bluetooth-scan components. For battery events it records the low flag and
 * re-checks the battery. Power and Bluetooth changes mark the device as not still and restart the
 * Bluetooth scan if its interval has elapsed. Bluetooth connect and disconnect events are also
 * forwarded with the device to BtAutoManager.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OsStateChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "OsStateChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent, context or action cannot be switched on, so the broadcast is dropped.
        if(intent == null || context == null || intent.getAction() == null)
            return;
        Sdk.init(context, TAG, intent);
        String action = intent.getAction();
        CLog.v(TAG, "onReceive " + action);
        switch (action) {
            case Intent.ACTION_BATTERY_OKAY:
                BatteryMonitor.get(context).setPhoneBatteryLow(false);
                BatteryMonitor.get(context).checkBatteryOk(true);
                BtScanBootstraper.get(context).restartIfElapsed();
                break;
            case Intent.ACTION_BATTERY_LOW:
                BatteryMonitor.get(context).setPhoneBatteryLow(true);
                BatteryMonitor.get(context).checkBatteryOk(true);
                BtScanBootstraper.get(context).restartIfElapsed();
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                BatteryMonitor.get(context).discardBatteryPoint();
                break;
            // A2DP and headset connection changes share one branch; both carry the same state and
            // device extras.
            case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
            case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                CLog.v(TAG, "Received " + action);
                DefaultCoreEnv env = new DefaultCoreEnv(context);
                TagServices tagServices = new TagServices(context);
                BtScanBootstraper.get(env,tagServices).restartIfElapsed();

                StillnessDetector.get(context).setNotStill(StillnessDetector.Trigger.BT_AUTO);

                // handle bluetooth connection state
                try {
                    // The literal matches the shared profile state extra key, so one lookup works
                    // for both A2DP and headset intents; -1 marks a missing extra.
                    final String EXTRA_STATE="android.bluetooth.profile.extra.STATE"; // same for a2dp
                    int btState = intent.getIntExtra(EXTRA_STATE, -1);
                    // Only the final CONNECTED and DISCONNECTED states are forwarded, and
                    // intermediate connecting or disconnecting states are ignored. A missing
                    // extras bundle throws here and is caught and logged below.
                    if (btState == BluetoothA2dp.STATE_CONNECTED || btState==BluetoothA2dp.STATE_DISCONNECTED) {
                        BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            String msg = btState == BluetoothA2dp.STATE_CONNECTED ? "connected" : "disconnected";
                            CLog.d(TAG, "Bt device " + msg);
                            BtAutoManager.getInstance(env,tagServices).onConnectionStateChanged(btState, device);
                        } else {
                            CLog.w(TAG, action + " null device state=" + btState);
                        }
                    }
                } catch (Exception ex) {
                    CLog.e(TAG, action, ex);
                }
                break;
            case Intent.ACTION_POWER_CONNECTED:
            case Intent.ACTION_POWER_DISCONNECTED:
                StillnessDetector.get(context).setNotStill(StillnessDetector.Trigger.POWER);
                BgTripReceiver.poke(TAG, context);
                BtScanBootstraper.get(context).restartIfElapsed();
                // Only unplugging discards the stored battery point, and connecting power keeps
                // it.
                if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                    BatteryMonitor.get(context).discardBatteryPoint();
                }
                break;
            default:
                CLog.d(TAG, "Unexpected action=" + action);
                break;
        }
    }
}
