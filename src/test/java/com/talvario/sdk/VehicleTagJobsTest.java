/*
 * Runs the SDK's vehicle and tag calls against the app server: upsertVehicle answers on the Otto
 * bus, the others through callbacks or Rx, and the local vehicle cache is read back with
 * loadLinkedVehicles. Tag linking is played out on Robolectric's shadow Bluetooth adapter, which
 * feeds a built advertisement to the linker's scan callbacks and confirms when asked. A vehicle
 * linked to TAG is made once per class and kept in sLinked, so later tests reuse that link.
 * Background work is awaited through WorkManager states, some TagStatusManager calls run on
 * onWorker's own thread, and blacklist expiry is driven by the shadow system clock.
 */
package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Parcel;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.squareup.otto.Subscribe;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.internal.types.TagAuthorizationRequest;
import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.SetVehicleTagV1Request;
import com.talvario.sdk.types.SetVehicleTagV1Response;
import com.talvario.sdk.types.TagsLinkStateRequest;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.UpsertVehicleResponse;
import com.talvario.sdk.types.UpsertVehicleV1Request;
import com.talvario.sdk.types.UpsertVehicleV1Response;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleLocations;
import com.talvario.sdk.types.VehicleTagLinkingError;
import com.talvario.sdk.types.VehicleTagLinkingListener;
import com.talvario.sdk.types.VehicleType;
import com.talvario.sdk.types.VehicleV1;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.Sp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Vehicles, vehicle locations, tag linking, the v1 tag calls, tag connection and tag tracking. */
@RunWith(RobolectricTestRunner.class)
public class VehicleTagJobsTest extends JobsBase {
    /**
     * Must be in the app server's tag list, since its linkTag refuses any other MAC; it is lower
     * case here, the scan and push paths upper-case it, and the server compares ignoring case.
     */
    private static final String TAG = "c0:ff:ee:00:00:01";
    /**
     * Null until linkedVehicle's link has been asserted.
     */
    private static Vehicle sLinked;

    @Before
    public void up() throws Exception {
        boot("1003", "112358");
    }

    private static Vehicle vehicle(long shortVehicleId, String nickname) {
        // An id of 0 makes upsertVehicle add the vehicle, and the app server then assigns the id.
        return new Vehicle(shortVehicleId, null, "REG-1", "VIN123", "Make", "Model", nickname, 1f,
                VehicleType.CAR, false, 0, 2, null, null, null, null, false, null, null, null);
    }

    /** upsertVehicle as an app calls it: the answer comes on the bus. */
    private static UpsertVehicleResponse upsert(Vehicle v) {
        AtomicReference<UpsertVehicleResponse> out = new AtomicReference<>();
        // Otto calls the @Subscribe method for each UpsertVehicleResponse posted while the object
        // is registered; registering before upsertVehicle keeps an early answer from being lost.
        Object subscriber = new Object() {
            @Subscribe
            public void on(UpsertVehicleResponse r) {
                out.set(r);
            }
        };
        BusProvider.getInstance().register(subscriber);
        sModel.getVehicleTagsManager().upsertVehicle(v);
        settle(() -> out.get() != null);
        // Unregistered once the answer is in, so a later upsert's answer is not written into this
        // call's reference.
        BusProvider.getInstance().unregister(subscriber);
        return out.get();
    }

    private static List<Vehicle> cached() {
        AtomicReference<Vehicles> out = new AtomicReference<>();
        sModel.getVehicleTagsManager().loadLinkedVehicles(out::set);
        settle(() -> out.get() != null);
        return out.get().vehicles;
    }

    /** A vehicle linked to the stand-in's first tag through VehicleTagLinker, once a class. */
    private static Vehicle linkedVehicle() throws Exception {
        if (sLinked == null) {
            // The answer lists all the user's vehicles, so the new one is picked by nickname; with
            // more than one Tagged, the first wins.
            Vehicle added = upsert(vehicle(0, "Tagged")).vehicles.stream()
                    .filter(v -> "Tagged".equals(v.nickname)).findFirst().get();
            // A successful link reports the MAC; a failure gives a VehicleTagLinkingError, fails
            // here and leaves sLinked null.
            assertEquals(TAG, link(added, TAG));
            sLinked = added;
        }
        return sLinked;
    }

    /** Links as a linking screen does: begin, a tag advertises, confirm; gives the outcome. */
    private static Object link(Vehicle v, String mac) throws Exception {
        // Granted before beginLinkingTag starts its scan.
        shadowOf(sApp).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN");
        // Set to the MAC on completion or to the VehicleTagLinkingError on failure; offered gets
        // the MAC when the linker asks for confirmation.
        AtomicReference<Object> outcome = new AtomicReference<>();
        AtomicReference<String> offered = new AtomicReference<>();
        VehicleTagsManager tags = sModel.getVehicleTagsManager();
        tags.beginLinkingTag(new VehicleTagLinkingListener() {
            @Override public void onTagLinkingConfirm(String m, boolean beep, boolean blink) { offered.set(m); }
            @Override public void onTagLinkingComplete(Long id, String m) { outcome.set(m); }
            @Override public void onTagLinkingFailed(Long id, String m, VehicleTagLinkingError e) { outcome.set(e); }
        }, v);
        BluetoothAdapter adapter = ((BluetoothManager) sApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // An advertisement fed before the linker registers its LE scan callback would reach no
        // one.
        settle(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // 30 bytes, zero apart from the 16 bytes of TagConstants.DRIVEWELL_GENERIC_UUID copied in
        // at offset 9.
        byte[] beacon = new byte[30];
        System.arraycopy(TagConstants.DRIVEWELL_GENERIC_UUID, 0, beacon, 9, 16);
        Thread.sleep(2100);
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks()) {
            // getRemoteDevice rejects addresses with lower-case hex digits, hence toUpperCase;
            // each registered callback gets the device at RSSI -40.
            cb.onLeScan(adapter.getRemoteDevice(mac.toUpperCase()), -40, beacon);
        }
        // The linker either asks to confirm or reports an outcome without asking.
        settle(() -> offered.get() != null || outcome.get() != null);
        if (offered.get() != null) {
            tags.confirmLinkingTag();
            settle(() -> outcome.get() != null);
        }
        // Called after success and failure alike, so the next link starts a new session.
        tags.finishLinkingTag();
        return outcome.get();
    }

    static boolean done(Class<?> worker) {
        // Looks up work tagged with the worker's class name; work that succeeded earlier in the
        // same test also counts.
        try {
            return WorkManager.getInstance(sApp).getWorkInfosByTag(worker.getName()).get().stream()
                    .anyMatch(w -> w.getState() == WorkInfo.State.SUCCEEDED);
        } catch (Exception e) {
            // Rethrown unchecked so done can be used where no checked exception is allowed, as in
            // settle's condition.
            throw new IllegalStateException(e);
        }
    }

    private static <T> T onWorker(Callable<T> call) throws Exception {
        // Waits at most 30 s: a slower call fails with TimeoutException, and an exception inside
        // the call comes back wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get(30, TimeUnit.SECONDS);
    }

    @Test
    public void upsertAddsWhenTheIdIsZeroElseUpdatesAndSearchLeavesTheCache() {
        UpsertVehicleResponse added = upsert(vehicle(0, "Van"));
        assertTrue(added.isSuccess);
        Vehicle van = added.vehicles.stream().filter(v -> "Van".equals(v.nickname)).findFirst().get();
        assertNotEquals("the stand-in assigns the id", 0, van.shortVehicleId);
        // The same id makes this an update: the list keeps its size and the cache shows the new
        // nickname.
        UpsertVehicleResponse updated = upsert(vehicle(van.shortVehicleId, "Van 2"));
        assertTrue(updated.isSuccess);
        assertEquals(added.vehicles.size(), updated.vehicles.size());
        assertTrue(cached().stream().anyMatch(v -> v.shortVehicleId == van.shortVehicleId && "Van 2".equals(v.nickname)));

        // The user has no vehicle with this id, so the app server answers 400 UNKNOWN_VEHICLE with
        // a message naming it.
        UpsertVehicleResponse unknown = upsert(vehicle(987654, "Ghost"));
        assertFalse(unknown.isSuccess);
        assertEquals(400, unknown.httpCode);
        assertTrue(unknown.errorResult.errorMessage.contains("987654"));

        // The app server searches the vehicles of every account for a nickname equal to Van 2,
        // ignoring case, so one match also means no other account uses it.
        Object found = JobsBase.<Vehicles>rx(o -> sModel.getVehicleTagsManager().searchVehicles(new HashMap<>(Map.of("nickname", "Van 2")), o));
        assertEquals(1, ((Vehicles) found).vehicles.size());
        Vehicles pulled = await(cb -> sModel.getVehicleTagsManager().pullVehicles(Delay.NONE, cb));
        // The cache holds exactly what pullVehicles brings, so the search added nothing to it.
        assertEquals(pulled.vehicles.size(), cached().size());
    }

    @Test
    public void tagIsLinkedThroughTheLinkerAndAnUnknownTagIsRefused() throws Exception {
        Vehicle v = linkedVehicle();
        assertTrue(cached().stream().anyMatch(c -> c.shortVehicleId == v.shortVehicleId && TAG.equalsIgnoreCase(c.tagMacAddress)));
        TagsLinkStateResponse state = await(cb -> sModel.getVehicleTagsManager().getTagsLinkState(new TagsLinkStateRequest(TAG), cb));
        // Linkable by this user because the holding vehicle is one of its own; beep support comes
        // from the app server's data for TAG.
        assertTrue(state.tags.get(0).isLinked && state.tags.get(0).canLink && state.tags.get(0).supportsBeep);
        Vehicle other = upsert(vehicle(0, "Other")).vehicles.stream().filter(x -> "Other".equals(x.nickname)).findFirst().get();
        // The app server refuses a MAC outside its tag list with TAG_REJECTED, which the linker is
        // expected to report as SERVER_ERROR_UNKNOWN.
        assertEquals(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN, link(other, "c0:ff:ee:00:00:99"));
    }

    @Test
    public void v1CallsReachTheLegacyEndpoints() {
        VehicleTagsManagerV1 v1 = sModel.getVehicleTagsManagerV1();
        v1.stopTagScan(); // a scan that never started stops quietly
        TagsLinkStateResponse state = await(cb -> v1.getTagsLinkState(new TagsLinkStateRequest("C0:FF:EE:00:00:02"), cb));
        assertTrue(state.tags.get(0).canLink && !state.tags.get(0).supportsBeep);
        // Read from an empty Parcel; the test then sets only nickname and, later, vehicleId.
        VehicleV1 car = VehicleV1.CREATOR.createFromParcel(Parcel.obtain());
        car.nickname = "Old car";
        // false adds: the app server answers with the vehicle it stored last, carrying its
        // assigned id.
        UpsertVehicleV1Response added = await(cb -> v1.upsertVehicle(false, new UpsertVehicleV1Request(car), cb));
        assertEquals("Old car", added.vehicle.nickname);
        // Copying the assigned id back lets the update (true) find the same vehicle.
        car.vehicleId = added.vehicle.vehicleId;
        car.nickname = "Old car 2";
        assertEquals("Old car 2", JobsBase.<UpsertVehicleV1Response>await(cb -> v1.upsertVehicle(true, new UpsertVehicleV1Request(car), cb)).vehicle.nickname);
        // The MAC travels beside the vehicle; the app server moves it into the vehicle before
        // linking and gives it back as sent.
        SetVehicleTagV1Response linked = await(cb -> v1.setVehicleTag(new SetVehicleTagV1Request(car, "C0:FF:EE:00:00:02"), cb));
        assertEquals(car.vehicleId, linked.vehicle.vehicleId);
        assertEquals("C0:FF:EE:00:00:02", linked.vehicle.tagMacAddress);
    }

    @Test
    public void tagLocationAnsweredToAPushIsReadBackAsVehicleLocation() throws Exception {
        // The app server reports locations only for this user's vehicles that hold a tag, so the
        // link is made first.
        linkedVehicle();
        simulateFix(42.36, -71.06);
        // The tag is named in upper case; the app server keys tag locations lower case.
        LiveTracker.get(new DefaultCoreEnv(sApp)).onPushMessage(10, 180, TAG.toUpperCase());
        settle(() -> done(LiveTrackingUploadWorker.class));
        VehicleLocations located = await(cb -> sModel.getVehicleTagsManager().pullVehicleLocations(Delay.NONE, cb));
        assertEquals(1, located.tags.size());
        // The MAC comes back as posted, so it is lowered for the comparison.
        assertEquals(TAG, located.tags.get(0).tagMacAddress.toLowerCase());
        assertEquals(42.36, located.tags.get(0).lat, 1e-4);
        assertEquals(-71.06, located.tags.get(0).lon, 1e-4);
        assertTrue(located.tags.get(0).epoch > 0);
    }

    @Test
    public void tagConnectionIsRegisteredAuthorizedAndARejectedTagBlacklisted() throws Exception {
        TagStatusManager status = TagStatusManager.get(sApp);
        // TAG is known to the app server, the second MAC is not, and the server answers it with
        // 400.
        status.setRegisterTagConnectionRequest(new TagConnectionRequest(TAG, 4, null, null, null, null, "AAEC"));
        status.setRegisterTagConnectionRequest(new TagConnectionRequest("c0:ff:ee:00:00:99", 1, null, null, null, null, null));
        assertFalse("200 stored, 4xx dropped: nothing left", onWorker(status::registerPendingTags));
        // Stored from the app server's 200 answer for TAG.
        assertEquals("00112233", status.loadServerResponse(TAG).sessionKeyHash);
        assertTrue(onWorker(() -> status.queryIfConnectable(TAG)));
        assertEquals(2117, TagDb.get(sApp).getCompanyId(TAG));

        AppServerTagAuthorizeTask ok = new AppServerTagAuthorizeTask(sApp, new TagAuthorizationRequest(TAG, new byte[16]));
        onWorker(ok::makeRequest);
        assertEquals("00112233", ok.getResponse().session_key_hash);
        String stranger = "c0:ff:ee:00:00:99";
        AppServerTagAuthorizeTask refused = new AppServerTagAuthorizeTask(sApp, new TagAuthorizationRequest(stranger, new byte[16]));
        onWorker(refused::makeRequest);
        // An unknown MAC gets 400 TAG_REJECTED.
        assertEquals(400, refused.getCode());
        // commit writes synchronously, so the 1 s setting is in place before the configuration is
        // read on the next line.
        Sp.get().edit().putString("tag_blacklist_server_rejection_sec", "1").commit();
        TagDb.get(sApp).blacklistTag(stranger, InternalConfiguration.get(sApp).getTagBlacklistTimeServerRejectionSeconds());
        assertTrue(TagDb.get(sApp).isTagBlacklisted(stranger));
        // Moves the shadow clock 2 s, past the 1 s set above, so the entry has expired.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertFalse("the configured time has passed", TagDb.get(sApp).isTagBlacklisted(stranger));
    }
}
