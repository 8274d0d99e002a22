/*
 * Response listing devices with their nickname, authorization, last request and last upload dates
 * and whether each has a push token; it extends AppServerResponse and adds only the devices list.
 */
package com.talvario.sdk.types;

import java.util.Date;
import java.util.List;

public class DeviceSettingsResponse extends AppServerResponse {

    List<DeviceSettings> devices;

    /**
     * A non-static inner class, so each instance is tied to an enclosing DeviceSettingsResponse,
     * and it has no no-argument constructor.
     */
    class DeviceSettings {
        String deviceId;
        String deviceNickname;
        Date authorizedDate;
        Date lastRequestDate;
        Date lastUploadDate;
        boolean hasPushToken;


        public DeviceSettings(String deviceId, String deviceNickname, Date authorizedDate, Date lastRequestDate, Date lastUploadDate, boolean hasPushToken) {
            this.deviceId = deviceId;
            this.deviceNickname = deviceNickname;
            this.authorizedDate = authorizedDate;
            this.lastRequestDate = lastRequestDate;
            this.lastUploadDate = lastUploadDate;
            this.hasPushToken = hasPushToken;
        }

        @Override
        public String toString() {
            return "DeviceSettings [" +
                "deviceId=" + deviceId +
                ", deviceNickname=" + deviceNickname +
                ", authorizedDate=" + authorizedDate +
                ", lastRequestDate=" + lastRequestDate +
                ", lastUploadDate=" + lastUploadDate +
                ", hasPushToken=" + hasPushToken +
                "]";
        }
    }

    @Override
    public String toString() {
        // Prints the nested entries through each DeviceSettings toString.
        return "DeviceSettingsResponse [devices=" + devices + "]";
    }

}
