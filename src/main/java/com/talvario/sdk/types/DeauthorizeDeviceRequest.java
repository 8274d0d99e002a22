/*
 * Request body carrying the id of the device to deauthorize, with a toString that shows the id.
 */
package com.talvario.sdk.types;

public class DeauthorizeDeviceRequest {

    public DeauthorizeDeviceRequest(String deviceId) {
        this.deviceId = deviceId;
    }


    public String deviceId;

    @Override
    public String toString() {
        return "DeauthorizeDeviceRequest [deviceId=" + deviceId + "]";
    }


}
