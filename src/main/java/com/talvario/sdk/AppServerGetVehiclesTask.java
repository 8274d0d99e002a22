/*
 * Fetches the vehicle list from the server and hands it to VehicleDb, which is obtained once in
 * the constructor; network errors are only logged.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.Vehicles;
import com.google.gson.reflect.TypeToken;

class AppServerGetVehiclesTask extends AppServerTask<Void, Vehicles> {
    AppServerGetVehiclesTask(Context context) {
        super(context, null, null, new TypeToken<Vehicles>() {}.getType(), TAG);
        vehicleDb = VehicleDb.get(context);
    }

    @Override
    protected void handleNetworkError(NetworkException e) {
        CLog.v(TAG, "handleNetworkError");
    }


    @Override
    protected NetworkResultStatus handleResult(Vehicles response) {
        CLog.v(TAG, "handleResult " + response);
        // The list from the reply goes to VehicleDb as a whole, and the task reports SUCCESS once
        // that call returns.
        vehicleDb.setVehicles(response.vehicles);
        return NetworkResultStatus.SUCCESS;
    }

    @Override
    protected String getPath() {
        return GET_VEHICLES_POST_PATH;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private final VehicleDb vehicleDb;

    private static final String TAG = "AppServerGetVehiclesTask";

    private static final String GET_VEHICLES_POST_PATH = "/mobile/v3/get_vehicles_v2";
}
