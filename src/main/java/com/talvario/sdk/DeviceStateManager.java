/*
 * Relays device state changes from AnomalyListener to the app. On start it subscribes six
 * observers, one each for network, GPS provider, network-location provider, WiFi, Bluetooth and
 * location permission, and on stop it disposes them. Each change received is shown as a long
 * toast, logged and posted on the shared event bus. onStop relies on onStart having run first,
 * since the observers are created there.
 */
package com.talvario.sdk;

import android.widget.Toast;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Device;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Manages state of the local device, particularly tracking the state of various providers,
 * for instance network state, GPS, Network Location, WiFi, etc.
 *
 */
public class DeviceStateManager extends AbstractManager {

    private DeviceStateObserver<Device.NetworkState> networkStateObserver = null;
    private DeviceStateObserver<Device.GPSProviderChange> gpsProviderObserver = null;
    private DeviceStateObserver<Device.NetlocProviderChange> netlocProviderObserver = null;
    private DeviceStateObserver<Device.WiFiState> wifiStateObserver = null;
    private DeviceStateObserver<Device.BluetoothState> bluetoothStateObserver = null;
    private DeviceStateObserver<Device.LocationPermissionState> locationPermissionObserver = null;

    DeviceStateManager(Model model) {
        super(model);
    }

    @Override
    void onStart() {
        super.onStart();

        // Fresh observers are created on every start, so a start after a stop subscribes again
        // instead of reusing disposed ones.
        networkStateObserver = new DeviceStateObserver<>();
        gpsProviderObserver = new DeviceStateObserver<>();
        netlocProviderObserver = new DeviceStateObserver<>();
        wifiStateObserver = new DeviceStateObserver<>();
        bluetoothStateObserver = new DeviceStateObserver<>();
        locationPermissionObserver = new DeviceStateObserver<>();

        AnomalyListener.get(context).subscribeToNetworkState(networkStateObserver);
        AnomalyListener.get(context).subscribeToGPSProviderChanges(gpsProviderObserver);
        AnomalyListener.get(context).subscribeToNetlocProviderChanges(netlocProviderObserver);
        AnomalyListener.get(context).subscribeToWiFiState(wifiStateObserver);
        AnomalyListener.get(context).subscribeToBluetoothState(bluetoothStateObserver);
        AnomalyListener.get(context).subscribeToGPSPermissionState(locationPermissionObserver);
    }

    @Override
    void onStop() {
        super.onStop();

        networkStateObserver.disposeIfActive();
        gpsProviderObserver.disposeIfActive();
        netlocProviderObserver.disposeIfActive();
        wifiStateObserver.disposeIfActive();
        bluetoothStateObserver.disposeIfActive();
        locationPermissionObserver.disposeIfActive();
    }

    private class DeviceStateObserver<T extends Device.DeviceStateChange> implements Observer<T> {

        private Disposable disposable = null;

        @Override
        public void onSubscribe(Disposable d) {
            // The subscription handle kept here is what disposeIfActive later uses to unsubscribe.
            disposable = d;
        }

        @Override
        public void onNext(T deviceStateChange) {
            // The change's toString feeds both the toast and the log line before the same object
            // is posted on the bus for app subscribers.
            model.toast("DeviceStateManager", deviceStateChange.toString(), Toast.LENGTH_LONG);
            CLog.i("DeviceStateManager",
                    "Received " + deviceStateChange.getDeviceStateType() + " change: " + deviceStateChange.toString());

            // App may want to be notified of device state.
            BusProvider.getInstance().post(deviceStateChange);
        }

        @Override
        public void onError(Throwable e) {
            // Errors are only logged; the observer is not subscribed again.
            CLog.e("DeviceStateManager", "device state observer", e);
        }

        @Override
        public void onComplete() {
            // ignored
        }

        public void disposeIfActive() {
            // Skips disposal when the subscription is already disposed, and assumes onSubscribe
            // has already supplied the handle.
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }
}
