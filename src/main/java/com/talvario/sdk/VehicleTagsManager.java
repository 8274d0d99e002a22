package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TagsLinkStateRequest;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.UpsertVehicleResponse;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleLocations;
import com.talvario.sdk.types.VehicleTagLinkingListener;
import com.talvario.sdk.types.Vehicles;

import io.reactivex.Observer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The methods in this class can be used to obtain information about all of a user's
 * tag-enabled vehicles, including the ability to link a vehicle to a new tag.
 */
public class VehicleTagsManager extends AbstractManager {
    /**
     * Opened once per manager from the inherited context and used for every vehicle query and
     * update below.
     */
    private final VehicleDb vehicleDb;
    private VehicleTagLinker tagLinker;

    VehicleTagsManager(Model model) {
        super(model);
        vehicleDb = VehicleDb.get(context);
    }

    /**
     * Created on first use rather than in the constructor; the instance lock makes concurrent
     * first callers share one linker.
     */
    private synchronized VehicleTagLinker getTagLinker() {
        if (tagLinker == null) {
            tagLinker = new VehicleTagLinker(getModel().getContext());
        }
        return tagLinker;
    }

    /**
     * Start process of linking first available new tag.
     */
    public void beginLinkingTag(VehicleTagLinkingListener listener, Long deviceId) {
        getTagLinker().beginLinkingTag(listener, deviceId);
    }

    /**
     * Confirm (to the user interface) that the server accepted the new tag link
     */
    public void confirmLinkingTag() {
        getTagLinker().confirmLinkingTag();
    }

    /** @hide */
    @Override
    void cleanUp() {
        super.cleanUp();
    }

    /**
     * Finish tag pairing.
     */
    public void finishLinkingTag() {
        getTagLinker().finishLinkingTag();
    }

    /**
     * Query the link state of the requested tags from the mobile app server
     */
    public void getTagsLinkState(final TagsLinkStateRequest request,
                                 QueuedNetworkCallback<TagsLinkStateResponse> callback) {
        BusResponseObserver<TagsLinkStateResponse> observer =
                new BusResponseObserver<>("GetTagsLinkStateTask", new TagsLinkStateResponse(), callback);
        vehicleDb.getTagLinkState (request, observer);
    }

    public void indicateLinkingTag(boolean link_state, boolean pickup_failed) {
        getTagLinker().indicateLinkingTag(link_state, pickup_failed);
    }

    /**
     * Same as {@link #loadLinkedVehicles(Callback)}, but does not call back
     */
    public void loadLinkedVehicles() {
        // With a null callback the cached vehicles are still posted to the event bus.
        loadLinkedVehicles(null);
    }

    /**
     * Load all vehicles' current location from the mobile backend.
     *
     * @param delay Not used
     * @param callback Notified of the result
     */
    public void pullVehicleLocations(Delay delay, QueuedNetworkCallback<VehicleLocations> callback) {
        assertUserMightBeKnown();
        BusResponseObserver<VehicleLocations> observer =
                new BusResponseObserver<>("GetVehicleLocationsTask", new VehicleLocations(), callback);
        vehicleDb.getVehicleLocations(observer);
    }

    /**
     * Sync vehicles from a user's account down to the phone.
     *
     * @param delay Not used
     * @param callback Notified of the result
     */
    public void pullVehicles(Delay delay, QueuedNetworkCallback<Vehicles> callback) {
        assertUserMightBeKnown();

        BusResponseObserver<Vehicles> observer =
                new BusResponseObserver<>("GetVehiclesTask", new Vehicles(), callback);
        vehicleDb.getVehicles(observer);
    }

    public void searchVehicles(Map<String, String> searchParams, Observer<Vehicles> callback) {
        vehicleDb.searchVehicles(searchParams, callback);
    }

    /**
     * Update a vehicle's name, description, registration, or vehicle icon, add or remove a linked tag, or unlink.
     *
     * <pre>{@code
     * // runs when the activity becomes visible
     * protected void onResume() {
     *     ...
     *     // register "this" as an OttoListener (see onWhateverResponse methods below)
     *     bus.register(this);
     *
     *     // in your concrete activity
     *     Vehicle request = ...
     *     vehicleTagsManager.upsertVehicle(request);
     * }
     *
     * // handle the UpsertVehicleResponse event
     * &#64;Subscribe
     * public void onUpsertVehicleResponse(UpsertVehicleResponse response) {
     *     bus.unregister(this);
     *     if (response.isSuccess) {
     *         // the vehicles returned after a successful API call
     *         List<Vehicle> allVehicles = response.vehicles;
     *     } else {
     *         // else, complain to the end user
     *     }
     * }
     * }</pre>
     *
     * @param request Provide a {@link Vehicle} with appropriate values
     */
    public void upsertVehicle(final Vehicle request) {
        // Every outcome posts exactly one UpsertVehicleResponse on the bus, so subscribers waiting
        // for it always get an answer.
        vehicleDb.putVehicle(request, new OnNextObserver<Vehicles>() {
            @Override
            public void onNext(Vehicles vehicles) {
                // A success always reports httpCode 200 and carries the full vehicle list from the
                // server.
                AppServerResponse response = new UpsertVehicleResponse(vehicles.vehicles);
                response.isSuccess = true;
                response.httpCode = 200;
                BusProvider.getInstance().post(response);
            }
            @Override
            public void onError(Throwable e) {
                // Failures carry no vehicle list.
                AppServerResponse response = new UpsertVehicleResponse(null);
                // Only this error type supplies a server status and error result. For errors that
                // are neither this nor IOException, the response is posted without httpCode or the
                // error result being set.
                if (e instanceof AppServerResponseException) {
                    AppServerResponseException arse = (AppServerResponseException) e;
                    response.httpCode = arse.httpCode;
                    response.errorResult = arse;
                    response.isSuccess = false;
                } else if (e instanceof IOException) {
                    // -1 marks a failure with no HTTP status from the server.
                    response.httpCode = -1;
                }
                BusProvider.getInstance().post(response);
            }
        });
    }

    /**
     * Start process of linking first available new tag.
     *
     * @param deviceId Optional, can be null
     */
    public void beginLinkingTag(VehicleTagLinkingListener listener, Long deviceId, String vin) {
        getTagLinker().beginLinkingTag(listener, deviceId, vin);
    }

    /**
     * Start process of linking first available new tag.
     */
    public void beginLinkingTag(VehicleTagLinkingListener listener, Vehicle vehicle) {
        // The VIN is passed as null for this overload.
        getTagLinker().beginLinkingTag(listener, vehicle, null);
    }

    /**
     * Same as {@link #pullVehicles(Delay, QueuedNetworkCallback)}, except that this reads the cached
     * vehicles. The result is posted to the event bus and also sent to callback.
     *
     * @param callback Receives the result, can be null
     */
    public void loadLinkedVehicles(final Callback<Vehicles> callback) {
        assertUserMightBeKnown();

        // The result goes to the bus first and then to the callback. The callback is null when
        // called from the no-argument overload.
        vehicleDb.getCachedVehicles(new OnNextObserver<List<Vehicle>>() {
            @Override
            public void onNext(List<Vehicle> vehicles) {
                Vehicles result = new Vehicles(vehicles);
                BusProvider.getInstance().post(result);
                VehicleTagsManager.this.sendToCallback(callback, result);
            }
        });
    }
}
