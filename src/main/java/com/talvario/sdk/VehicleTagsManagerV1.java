/*
 * Older tag and vehicle API. It sends app-server requests as scheduled tasks and runs a Bluetooth
 * LE scan for tags. startTagScan builds the list of accepted advert UUIDs, resets the scanned-tag
 * set, and starts a thread that switches the LE scan on for 14 s and off for 1 s until stopTagScan
 * interrupts it. Each matching advert goes to onTagSpotted. That method either posts the tag
 * straight to the event bus or, when activated tags are to be reported, asks the server for the
 * tag's link state and adds the result to the shared scanned set before posting the set. A
 * successful vehicle upsert or tag assignment starts a sync.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.ScannedTagV1;
import com.talvario.sdk.types.ScannedTagsV1;
import com.talvario.sdk.types.SetVehicleTagV1Request;
import com.talvario.sdk.types.SetVehicleTagV1Response;
import com.talvario.sdk.types.TagsLinkStateRequest;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.UpsertVehicleV1Request;
import com.talvario.sdk.types.UpsertVehicleV1Response;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class VehicleTagsManagerV1 extends AbstractManager {

    /**
     * A public static flag that switches debugLog output on or off for every instance at once.
     */
    public static boolean DEBUG = false;
    /**
     * Each entry is compared byte by byte against advert bytes 9 to 24. The list is rebuilt on
     * every startTagScan.
     */
    private List<byte[]> companyUuids;
    private TagLeScanCallback scanCallback;
    private Thread dutyCycleThread;
    /**
     * Null before the first scan and after stopTagScan. onTagSpotted and its network callback read
     * this field into a local and drop the tag when it is null.
     */
    private ScannedTagsV1 scannedTags;
    private BluetoothAdapter adapter;

    VehicleTagsManagerV1(Model model) {
        super(model);
    }

    /**
     * Query the link state of the requested tags from the mobile app server
     *
     * @deprecated Use VehicleTagsManager.getTagsLinkState instead
     */
    @Deprecated
    public void getTagsLinkState(final TagsLinkStateRequest request, QueuedNetworkCallback<TagsLinkStateResponse> callback) {
        final GetTagsLinkStateTask task = new GetTagsLinkStateTask(request, callback, model);
        // The same callback object is passed both to the task and to runUniqueTask.
        model.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Assign a tag to a vehicle on the user's account.
     */
    @Deprecated
    public void setVehicleTag(SetVehicleTagV1Request request,
                              QueuedNetworkCallback<SetVehicleTagV1Response> network) {
        assertUserMightBeKnown();

        final SetVehicleTagTask task = new SetVehicleTagTask(request, network, model);
        model.getTaskScheduler().runUniqueTask(task, network);
    }

    /**
     * Start continuously scanning BLE advertisements for tags.
     *
     * @return true if the scan was started, false if no Bluetooth adapter is available.
     */
    @Deprecated
    public boolean startTagScan(boolean reportActivated) {
        CLog.i("VehicleTagsManagerV1", "startTagScan");

        // Build order: the generic constant first, then one UUID per configured company id from
        // TagUtils.getCompanyUuid, then DI_UUID when the TagUtils app check passes.
        companyUuids = new ArrayList<byte[]>();
        companyUuids.add(TagConstants.DRIVEWELL_GENERIC_UUID);

        List<Short> tagIds = getModel().getConfiguration().getTagCompanyIds();
        if (tagIds != null) {
            for (Short companyId: tagIds) {
                byte[] uuid = TagUtils.getCompanyUuid(companyId);
                companyUuids.add(uuid);
                CLog.i("VehicleTagsManagerV1", "startScanning: tag_company_id=" + companyId + " uuid=" + StringUtils.getHex(uuid));
            }
        }

        if (TagUtils.isDiscoveryInsureApp(getModel().getContext())) {
            companyUuids.add(TagConstants.DI_UUID);
        }

        // The set and the callback are reset before the adapter check, so they are fresh even when
        // this method returns false.
        scannedTags = new ScannedTagsV1();

        scanCallback = new TagLeScanCallback(reportActivated);

        adapter = TagUtils.getAdapter(getModel().getContext());
        // With no adapter, no duty-cycle thread is started.
        if (adapter == null)
            return false;

        dutyCycleThread = new Thread(new DutyCycleRunnable());
        dutyCycleThread.start();

        // post the currently connected tag, if any
        String connectedTag = model.getServiceManager().getConnectedTagMacAddress();
        if (connectedTag != null) {
            CLog.i("VehicleTagsManagerV1", "posting connected tag " + connectedTag);
            onTagSpotted(connectedTag, true, reportActivated);
        }

        return true;
    }

    /**
     * Stop continuously scanning BLE advertisements for tags.
     */
    @Deprecated
    public void stopTagScan() {
        CLog.i("VehicleTagsManagerV1", "stopTagScan");

        // If the interrupt lands during a sleep, the loop exits through its catch, which also
        // stops the LE scan, and scanning is stopped here as well.
        if (dutyCycleThread != null) {
            dutyCycleThread.interrupt();
        }
        if (adapter != null) {
            adapter.stopLeScan(scanCallback);
        }
        // Once scannedTags is null, link-state responses still in flight drop their result instead
        // of posting it.
        scanCallback = null;
        scannedTags = null;
    }

    /**
     * Create or update a vehicle on the user's account.
     *
     * @param isUpdate true to update an existing vehicle, false to add one
     */
    @Deprecated
    public void upsertVehicle(boolean isUpdate, final UpsertVehicleV1Request request,
                              QueuedNetworkCallback<UpsertVehicleV1Response> network) {
        final UpsertVehicleTask task = new UpsertVehicleTask(isUpdate, request, network,
                model);
        model.getTaskScheduler().runUniqueTask(task, network);
    }

    class TagLeScanCallback implements BluetoothAdapter.LeScanCallback {
        /**
         * Remembers non-matching addresses, so each unknown device is logged only once per scan
         * start.
         */
        final Set<String> seenAddresses = new HashSet<String>();
        final boolean reportActivated;

        TagLeScanCallback(boolean reportActivated) {
            this.reportActivated = reportActivated;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] rec) {
            // The address is lowercased with Locale.US, so one device gives one set key whatever
            // case the platform reports.
            final String address = device.getAddress().toLowerCase(Locale.US);
            boolean match_linkme = true;

            // first check if it's a linkme
            match_linkme = true;
            // The LINKME UUID is checked first. All 16 record bytes at offsets 9 to 24 must match
            // exactly.
            for (int i=0; i < 16; i++) {
                if (rec[i+9] != TagConstants.LINKME_UUID[i]) {
                    match_linkme = false;
                    break;
                }
            }

            // if it's not a linkme, see if it matches any of the company id uuid's
            boolean match_company = false;
            if (!match_linkme) {
                // Otherwise the company UUIDs are tried in list order, and the first full 16-byte
                // match ends the search.
                for (byte[] uuid : companyUuids) {
                    match_company = true;
                    for (int i = 0; i < 16; i++) {
                        if (rec[i + 9] != uuid[i]) {
                            match_company = false;
                            break;
                        }
                    }
                    if (match_company)
                        break;
                }
            }

            // Neither check matched, so the advert is ignored.
            if (!match_company && !match_linkme) {
                // unknown tag
                if (!seenAddresses.contains(address)) {
                    debugLog(address + " did not match");
                    seenAddresses.add(address);
                }
                return;
            }

            // the 128bit uuid of a tag advert is in bytes 9 through 24

            boolean isActivated = (rec[24] == (byte) 0x95);

            // Activation comes from record byte 24, the last UUID byte, compared with one fixed
            // value.
            debugLog("Spotted tag " + address + " with activation state " + isActivated);

            onTagSpotted(address, isActivated, reportActivated);
        }

    }

    class DutyCycleRunnable implements Runnable {

        @Override
        public void run() {
            // Each cycle lasts 15 s: 14000 ms scanning and 1000 ms idle, so the scan is on about
            // 93% of the time.
            int PERIOD_ON = 14000;
            int PERIOD_OFF = 1000;
            Thread.currentThread().setName("BluetoothDutyCycleThread");
            // The callback is captured once, so start and stop always use the same object even
            // after stopTagScan clears the field.
            final TagLeScanCallback callback = scanCallback;
            try {
                // An interrupt that arrives during a start or stop call makes the next sleep
                // throw, and one that arrives after the idle sleep ends the loop here. On every
                // way out, the scan is left stopped.
                for (;!Thread.interrupted();) {
                    debugLog("BluetoothDutyCycleThread on");
                    adapter.startLeScan(callback);
				    Thread.sleep(PERIOD_ON);
                    debugLog("BluetoothDutyCycleThread off");
				    adapter.stopLeScan(callback);
				    Thread.sleep(PERIOD_OFF);
                }
            } catch (InterruptedException e) {
                // this happens if stopTagScan is called
                adapter.stopLeScan(callback);
            }
        }

    }

    /**
     * Works in one of two modes, chosen by reportActivated: post each sighting directly, or look
     * up the link state once per address and collect the results.
     */
    void onTagSpotted(final String address, final boolean activated, final boolean reportActivated) {
        if (!reportActivated) {
            // if we are not scanning for activated tags, then just post the address and return
            ScannedTagV1 tag = new ScannedTagV1(address, activated, null, null, null);
            BusProvider.getInstance().post(tag);

            return;
        }

        final ScannedTagsV1 tags = scannedTags;
        if (tags == null) {
            debugLog("Finished scanning, so dropping " + address);
            return;
        }

        // The set is locked because both the scan callback thread and the network callback read
        // and change it.
        synchronized (tags) {
            if (tags.contains(address)) {
                debugLog("Scanned tag list already contains " + address);
                return;
            }
        }

        final QueuedNetworkCallback<TagsLinkStateResponse> cb =
                new NetworkCallback<TagsLinkStateResponse>() {
                    @Override
                    public void post(TagsLinkStateResponse result) {
                        if (result.isSuccess) {
                            // The vehicle is looked up in VehicleDb by the tag's address to fill
                            // the nickname and registration. Both stay null if no vehicle is
                            // found.
                            Vehicle v = VehicleDb.get(VehicleTagsManagerV1.this.model.getContext()).getVehicle(address);
                            final ScannedTagV1 scannedTag = new ScannedTagV1(address,
                                    activated, result.tags.get(0).isLinked,
                                    (v != null ? v.nickname : null),
                                    (v != null ? v.registration : null));

                            debugLog("scannedTag=" + scannedTag);

                            // Read again because the scan may have been stopped while the request
                            // was in flight.
                            final ScannedTagsV1 current = scannedTags;
                            if (current == null) {
                                debugLog("Finished scanning after network response, so dropping " +
                                        address);
                                return;
                            }

                            synchronized (current) {
                                current.add(scannedTag);
                            }

                            // The whole collected set is posted, not only the newly added tag.
                            BusProvider.getInstance().post(current);
                        } else {
                            CLog.w(NetworkCallback.TAG, "getTagsLinkState failed " + result);
                        }
                    }

                };
        // Goes through getTagsLinkState, so each lookup runs as a scheduled GetTagsLinkStateTask.
        getTagsLinkState(new TagsLinkStateRequest(address), cb);
    }
    
    // logs the message only if DEBUG is true
    private void debugLog(final String msg) {
        if (DEBUG)
            CLog.i("VehicleTagsManagerV1", msg);
    }

    /**
     * Runs the <code>upsertVehicle</code> API call asynchronously on
     * TaskScheduler's thread pool.
     */
    class UpsertVehicleTask extends AppServerAsyncTask<UpsertVehicleV1Request,
            UpsertVehicleV1Response> {

        final UpsertVehicleV1Request request;

        public UpsertVehicleTask(boolean isUpdate, final UpsertVehicleV1Request request,
                                 QueuedNetworkCallback<UpsertVehicleV1Response> network,
                                 Model model) {
            // isUpdate picks the update_vehicle path and otherwise the add_vehicle path. Both are
            // POSTs with the same request and response types.
            super(AppServerAsyncTask.HttpMethod.POST,
                    isUpdate ? "/mobile/v3/update_vehicle" :
                    "/mobile/v3/add_vehicle",
                    request, new TypeToken<UpsertVehicleV1Request>() {}.getType(),
                    new TypeToken<UpsertVehicleV1Response>() {}.getType(), network,
                    "UpsertVehicleTask", model);
            this.request = request;
        }

        @Override
        protected void onPostExecuteCallback(UpsertVehicleV1Response result) {
            // On success a sync is started. Its completion callback only logs needsReschedule.
            if (result.isSuccess) {
                CLog.i("UpsertVehicleTask", "SUCCESS: " + request);
                Syncher.get(model.getContext())
                        .sync(new SyncCallback() {
                            @Override public void finished(boolean needsReschedule) {
                                CLog.i("UpsertVehicleTask",
                                        "sync finished needsReschedule=" + needsReschedule);

                            }
                        });
            }
            else {
                CLog.i("UpsertVehicleTask", "FAILED: " + request);
            }
        }

    }

    class SetVehicleTagTask extends AppServerAsyncTask<SetVehicleTagV1Request,
            SetVehicleTagV1Response> {

        final SetVehicleTagV1Request request;

        public SetVehicleTagTask(SetVehicleTagV1Request request,
                                 QueuedNetworkCallback<SetVehicleTagV1Response> network, Model model) {
            super(AppServerAsyncTask.HttpMethod.POST, "/mobile/v3/set_vehicle_tag",
                    request, new TypeToken<SetVehicleTagV1Request>() {}.getType(),
                    new TypeToken<SetVehicleTagV1Response>() {}.getType(),
                    network, "SetVehicleTagTask", model);
            this.request = request;
        }

        @Override
        protected void doInBackgroundEndCallback(SetVehicleTagV1Response result) {
            // On success a sync is started, and its outcome is only logged. On failure only the
            // request is logged.
            if (result.isSuccess) {
                CLog.i("SetVehicleTagTask", "SUCCESS: " + request);
                Syncher.get(model.getContext()).sync(new SyncCallback() {
                    @Override
                    public void finished(boolean needsReschedule) {
                        CLog.i("SetVehicleTagTask",
                                "sync finished needsReschedule=" + needsReschedule);
                    }
                });
            }
            else {
                CLog.i("SetVehicleTagTask", "FAILED: " + request);
            }
        }
    }

    class GetTagsLinkStateTask extends AppServerAsyncTask<TagsLinkStateRequest,
            TagsLinkStateResponse> {

        public GetTagsLinkStateTask(TagsLinkStateRequest request,
                                    QueuedNetworkCallback<TagsLinkStateResponse> network,
                                    Model model) {
            // Adds no result handling of its own, so the response reaches only the supplied
            // callback.
            super(AppServerAsyncTask.HttpMethod.POST,
                    "/mobile/v3/get_tags_link_state",
                    request, new TypeToken<TagsLinkStateRequest>() {}.getType(),
                    new TypeToken<TagsLinkStateResponse>() {}.getType(), network,
                    "GetTagsLinkStateTask", model);
        }
    }

}
