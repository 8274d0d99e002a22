/*
 * Groups the kinds of device state change, each an enum whose getDeviceStateType returns one fixed
 * type string shared by all its constants, together with a process-wide flag marking a fake
 * environment. Callers can handle any of these enums through DeviceStateChange and use the type
 * string to tell which kind a value is.
 */
package com.talvario.sdk.types;

public class Device {

    /**
     * Enumerate all acceptable device states
     */
    public interface DeviceStateChange {
        /**
         * Returns the category key; every constant of one enum gives the same key, so the constant
         * itself carries the actual state.
         */
        String getDeviceStateType();
    }

    public static final String DEVICE_STATE_TYPE_NETWORK = "network_state";
    public enum NetworkState implements DeviceStateChange {
        CONNECTED, DISCONNECTED;
        @Override
        public String getDeviceStateType() {
            return DEVICE_STATE_TYPE_NETWORK;
        }
    }

    public static final String DEVICE_STATE_TYPE_GPS_PROVIDER = "gps_provider_state";
    public enum GPSProviderChange implements DeviceStateChange {
        ENABLED , DISABLED;
        @Override
        public String getDeviceStateType() {
            return DEVICE_STATE_TYPE_GPS_PROVIDER;
        }
    }
    public static final String DEVICE_STATE_TYPE_NETLOC_PROVIDER = "netloc_provider_state";
    public enum NetlocProviderChange implements DeviceStateChange {
        ENABLED , DISABLED;
        @Override
        public String getDeviceStateType() {
            return DEVICE_STATE_TYPE_NETLOC_PROVIDER;
        }
    }
    public static final String DEVICE_STATE_TYPE_WIFI = "WiFi_state";
    public enum WiFiState implements DeviceStateChange {
        ON , OFF, UNKNOWN;
        @Override
        public String getDeviceStateType() {
            return DEVICE_STATE_TYPE_WIFI;
        }
    }
    public static final String DEVICE_STATE_TYPE_BLUETOOTH = "bluetooth_state";
    public enum BluetoothState implements DeviceStateChange {
        ON , OFF;
        @Override
        public String getDeviceStateType() {
            return DEVICE_STATE_TYPE_BLUETOOTH;
        }
    }
    public static final String DEVICE_STATE_TYPE_LOCATION_PERMISSION = "gps_permission_state";
    public enum LocationPermissionState implements DeviceStateChange {
        ALWAYS ,
        WHEN_IN_USE ,
        PERMISSION_DENIED ,
        SYSTEM_DISABLED;
        @Override
        public String getDeviceStateType() {
            return DEVICE_STATE_TYPE_LOCATION_PERMISSION;
        }
    }
    public static final String DEVICE_STATE_TYPE_ACTIVITY_RECOGNITION_PERMISSION = "activity_recognition_permission_state";
    public enum ActivityRecognitionPermissionState implements DeviceStateChange {
        DENIED, GRANTED;
        @Override
        public String getDeviceStateType() {
            return DEVICE_STATE_TYPE_ACTIVITY_RECOGNITION_PERMISSION;
        }
    }

    /**
     * Static, so one value applies to the whole process; it is set through the synchronized setter
     * and read without locking.
     */
    private static boolean isFakeEnvironment;

    public static synchronized void setIsFakeEnvironment(boolean isFakeEnvironment){
        Device.isFakeEnvironment = isFakeEnvironment;
    }

    public static boolean isFakeEnvironment() {
        return isFakeEnvironment;
    }
}
