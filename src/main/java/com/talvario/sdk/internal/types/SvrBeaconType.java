/*
 * Beacon states with conversions to and from the integer codes 0, 1 and 2, plus a helper that
 * serialises one tag event as a one-element JSON array.
 */
package com.talvario.sdk.internal.types;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum SvrBeaconType {

    ACTIVE, PARKED, INACTIVE;

    /*
        ACTIVE   = 0
        PARKED   = 1
        INACTIVE = 2
    */
    public static SvrBeaconType getBeaconType(int cmVehicleParkState) {
        // -1 and any code outside 0 to 2 fall through to ACTIVE, so getBeaconType(7) returns
        // ACTIVE.
        switch (cmVehicleParkState) {
            case 0:
                return ACTIVE;
            case 1:
                return PARKED;
            case 2:
                return INACTIVE;
            case -1:
            default:
                return ACTIVE; // default to ACTIVE
        }

    }

    public static int getBeaconTypeAsInt(SvrBeaconType svrBeaconType) {
        // Switching on a null enum throws NullPointerException, so the argument must be non-null.
        switch (svrBeaconType) {
            case ACTIVE:
                return 0;
            case PARKED:
                return 1;
            case INACTIVE:
                return 2;
            default:
                return 0; // if nothing matches then return ACTIVE
        }

    }

    /**
     * For PARKED the output has the form [{"tag_mac_address":…,"phone_ts":…,"type":"PARKED"}].
     * HashMap fixes no key order, and Gson's default settings leave out a null MAC address.
     */
    public static String getJson(String tagMacAddress, long phoneTs, SvrBeaconType svrBeaconType){
        Gson gson = new GsonBuilder().create();

        Map<String,Object> jsonKv = new HashMap<>();
        jsonKv.put("tag_mac_address",tagMacAddress);
        // phoneTs is written exactly as passed, with no unit conversion.
        jsonKv.put("phone_ts",phoneTs);
        jsonKv.put("type",svrBeaconType.toString());

        List<Map<String,Object>> steps = new ArrayList<>();
        steps.add(jsonKv);

        return gson.toJson(steps);
    }
}
