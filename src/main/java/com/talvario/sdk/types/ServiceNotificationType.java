package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Warnings the SDK asks the app to show. The Parcel form is the ordinal.
 */
public enum ServiceNotificationType implements Parcelable {
    GOOGLE_PLAY_SERVICE,
    GPS,
    GPS_PERMISSION,
    GPS_FAILURE,
    NETLOC,
    NETLOC_PERMISSION,
    BTLE_DISABLED,
    BTLE_TAG_IMPACT_ALERT,
    PANIC_BUTTON,
    SVR_ALERT,
    STANDBY_MODE,
    SUSPENDED_POWER_SAVE,
    SUSPENDED_LOW_BATTERY,
    BACKGROUND_RESTRICTED,
    ACTIVITY_RECOGNITION_PERMISSION_MISSING;

    /**
     * Standing warnings are shown at most once per window; alerts about a single event and the
     * standby notice, which carries its duration, are shown every time.
     */
    public static boolean shouldSuppressRepeats(ServiceNotificationType type) {
        switch (type) {
            case GPS_FAILURE:
            case BTLE_TAG_IMPACT_ALERT:
            case PANIC_BUTTON:
            case SVR_ALERT:
            case STANDBY_MODE:
                return false;
            default:
                return true;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<ServiceNotificationType> CREATOR = new Creator<ServiceNotificationType>() {
        @Override
        public ServiceNotificationType createFromParcel(Parcel in) {
            return values()[in.readInt()];
        }

        @Override
        public ServiceNotificationType[] newArray(int size) {
            return new ServiceNotificationType[size];
        }
    };
}
