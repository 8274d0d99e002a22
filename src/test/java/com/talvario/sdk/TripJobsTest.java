/*
 * Exercises trip upload, analytics events, the trip list, labels, local trip queries and
 * TickUploader passes, booting account 1001 before each test. The model, app and server come from
 * JobsBase statics. recordedTrip records one trip only on its first call and keeps its drive id
 * and uploaded text in static fields, so every test sees the same upload whatever order they run
 * in. The upload tests plant files in the uploads and fil directories and run sync, which drives
 * one uploader pass and waits for its reschedule flag.
 */
package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripLabel;
import com.talvario.sdk.types.TripLabelsResponse;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.TripListResponse;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.AppServerUtil;
import com.talvario.sdk.util.Sp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Trip upload, analytics events, trip list, labels and local trip queries. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest extends JobsBase {
    /**
     * Null until the first recordedTrip call, then shared by all tests of the class.
     */
    private static String sDriveId;
    /**
     * The uploaded trip text, searched for the analytics events sent with it.
     */
    private static String sUploaded;

    @Before
    public void up() throws Exception {
        boot("1001", "246810");
    }

    /** Records one manual trip until it is uploaded. */
    private static String recordedTrip() throws Exception {
        // Only the first caller records, because each recording adds another upload to the server.
        if (sDriveId == null) {
            sModel.getConfiguration().setDriveDetectionAllowedByClient(true, "User");
            // The tap is logged before recording so that it goes out with the trip, where the
            // first test finds label share and value 7.
            new AppAnalyticsManager(sApp).logTap(new AppAnalyticsScreen("trips"), "share", 7);
            sUploaded = recordTrip();
            sDriveId = driveId(sUploaded);
        }
        return sDriveId;
    }

    @Test
    public void finishedTripIsUploadedThroughTheProxyWithItsEventsThenDeleted() throws Exception {
        String driveId = recordedTrip();
        // The first upload's key must end in .bz2, so files go up compressed.
        String key = sServer.getUploads().keySet().iterator().next();
        assertTrue(key, key.endsWith(".bz2"));
        assertTrue(sUploaded.contains("\"action\":\"cmt_tap\",\"label\":\"share\",\"value\":7"));
        assertTrue(sUploaded.contains("\"action\":\"cmt_stop_drive\""));
        // After upload the trip is no longer among the pending summaries.
        for (TripSummary pending : DriveDb.get(sApp).getPendingDriveSummaries()) {
            assertFalse("delete_trip_after_upload", driveId.equals(pending.driveId));
        }
    }

    @Test
    public void pullTripListListsTheUploadedTripAndKeepsTheSequence() throws Exception {
        String driveId = recordedTrip();
        // Removing the stored sequence makes the next pull list every trip. It then stores the
        // returned sequence, so the second pull gets nothing newer.
        AppServerUtil.removeSequenceNumber("com.talvario.drivewell.DRIVE_LIST_SEQUENCE");
        TripListResponse list = await(cb -> sModel.getTripManager().pullTripList(Delay.FORCED, cb));
        assertTrue(list.isSuccess);
        assertTrue(list.drives.stream().anyMatch(d -> d.driveId.equals(driveId)));
        assertTrue(list.processingSequence > 0);
        assertEquals(list.processingSequence, AppServerUtil.getSequenceNumber("com.talvario.drivewell.DRIVE_LIST_SEQUENCE"));
        TripListResponse again = await(cb -> sModel.getTripManager().pullTripList(Delay.FORCED, cb));
        assertTrue("only trips after the sequence", again.drives == null || again.drives.isEmpty());
    }

    @Test
    public void localQueriesReadTheStoredTrip() throws Exception {
        String driveId = recordedTrip();
        // Pulling first puts the trip in local storage, which the loads below read asynchronously;
        // settle waits for each callback.
        JobsBase.<TripListResponse>await(cb -> sModel.getTripManager().pullTripList(Delay.FORCED, cb));
        AtomicReference<TripList> list = new AtomicReference<>();
        sModel.getTripManager().loadTripList(list::set);
        settle(() -> list.get() != null);
        assertTrue(list.get().trips.stream().anyMatch(t -> t.driveId.equals(driveId) && t.tripState == TripState.COMPLETE));
        AtomicReference<ProcessedTripSummary> last = new AtomicReference<>();
        sModel.getTripManager().loadMostRecentTrip(last::set);
        settle(() -> last.get() != null);
        assertEquals(driveId, last.get().driveId);
        AtomicReference<TripList> byTag = new AtomicReference<>();
        // No trip carries this tag, so the filtered list is empty rather than null.
        sModel.getTripManager().loadFilteredTripList("c0:ff:ee:00:00:01", byTag::set);
        settle(() -> byTag.get() != null);
        assertTrue(byTag.get().trips.isEmpty());
        assertEquals(TripState.COMPLETE, sModel.getTripManager().getTripState(driveId));
        assertNull(sModel.getTripManager().getTripState("no-such-trip"));
        // The trip has no results file, so there is no polyline.
        assertNull("no results file to draw", sModel.getTripManager().getPolyline(driveId, new MapDataReader(sApp), true));
    }

    @Test
    public void labelsArePushedWithTheSequenceAndPulledBack() {
        TripManager trips = sModel.getTripManager();
        trips.setBusinessPrivateMode("label-trip", true, "client visit");
        trips.setUserTransportationMode("driven-trip", UserTransportationMode.DRIVER);
        // Each label change marks the label dirty until it is pushed, so waiting for an empty set
        // waits for the push.
        settle(() -> trips.getDirtyLabels().isEmpty());
        // A second change to the same trip makes it dirty and pushes it again.
        trips.setUserTransportationMode("label-trip", UserTransportationMode.PASSENGER);
        settle(() -> trips.getDirtyLabels().isEmpty());
        long sequence = AppServerUtil.getSequenceNumber("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE");
        assertTrue(sequence > 0);
        // Clearing local labels means the values asserted below must come back from the server.
        assertTrue(trips.resetDriveLabels());
        assertNull(trips.getDriveLabel("label-trip"));
        TripLabelsResponse pulled = await(cb -> trips.pullTripLabels(Delay.FORCED, cb));
        // The pull answers with the same sequence the pushes stored, as nothing newer was sent.
        assertEquals(sequence, pulled.labelSequence);
        TripLabel label = trips.getDriveLabel("label-trip");
        // Both changes to label-trip survive: the business flag and note from the first push, the
        // passenger mode from the second.
        assertEquals(Boolean.TRUE, label.business);
        assertEquals("client visit", label.businessNote);
        assertEquals(UserTransportationMode.PASSENGER, label.userTransportationMode);
        assertEquals(UserTransportationMode.DRIVER, trips.getDriveLabel("driven-trip").userTransportationMode);
    }

    @Test
    public void aServerTripWithoutAStartPositionIsStored() {
        TripManager trips = sModel.getTripManager();
        DateTimePosition end = new DateTimePosition(new Date(), 42.36f, -71.06f);
        // The summary has no start position, and storing it must still succeed and keep its state.
        trips.recordDriveList(List.of(new TripSummary("no-start-trip", 1L, false, null, null, end, 1f,
                TripState.WAITING_FOR_RESULTS, null)), 1L, "test");
        assertEquals(TripState.WAITING_FOR_RESULTS, trips.getTripState("no-start-trip"));
    }

    @Test
    public void theLabelOfATripStillRecordingCanBeCleared() {
        TripManager trips = sModel.getTripManager();
        DateTimePosition here = new DateTimePosition(new Date(), 42.36f, -71.06f);
        trips.recordDriveList(List.of(new TripSummary("recording-trip", -1L, true, null, here, here, 0f,
                TripState.RECORDING, null)), -1L, "test");
        // Clearing the mode of a trip still recording stores a null mode, and that label is still
        // pushed.
        trips.setUserTransportationMode("recording-trip", null);
        assertNull(trips.getDriveLabel("recording-trip").userTransportationMode);
        settle(() -> trips.getDirtyLabels().isEmpty());
    }

    @Test
    public void uploadStatusDecidesWhetherAFileIsKept() throws Exception {
        recordedTrip();
        // Reusing the uploaded file's name makes the server answer 409. The pass then deletes the
        // file and asks for no reschedule.
        String name = sServer.getUploads().keySet().iterator().next().replaceAll(".*/", "");
        File conflict = new File(dir("uploads"), name);
        Files.write(conflict.toPath(), "already there".getBytes());
        assertFalse("409: the server has it", sync());
        assertFalse(conflict.exists());

        File rejected = new File(dir("uploads"), (System.currentTimeMillis() / 1000 + 5) + ".bz2");
        Files.write(rejected.toPath(), "rejected".getBytes());
        // A bad API key gets 401. The pass asks to run again and keeps the file, and the key is
        // restored at once so later passes authenticate.
        Sp.get().edit().putString("api_key", "bad-key").commit();
        boolean again = sync();
        Sp.get().edit().putString("api_key", "standin-api-key").commit();
        assertTrue("401 keeps the file for later", again && rejected.exists());

        // Turning off proxy-only sends the pass to S3, where without a region nothing uploads and
        // the file stays.
        Sp.get().edit().putBoolean("only_upload_via_proxy", false).commit();
        boolean s3 = sync();
        Sp.get().edit().putBoolean("only_upload_via_proxy", true).commit();
        assertTrue("S3 without a region uploads nothing", s3 && rejected.exists());

        ConnectivityManager cm = (ConnectivityManager) sApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the pass defers and keeps the file; the network is put back
        // before the last pass uploads and deletes it.
        shadowOf(cm).setActiveNetworkInfo(null);
        boolean offline = sync();
        shadowOf(cm).setActiveNetworkInfo(network);
        assertTrue("no network: deferred", offline && rejected.exists());
        assertFalse(sync());
        assertFalse(rejected.exists());
    }

    @Test
    public void aTripFileThatCannotBeCompressedIsKeptForTheNextSync() throws Exception {
        recordedTrip();
        // Files 1 and 2 are raw tick files; a directory already at uploads/1.bz2 makes compressing
        // file 1 fail, so it is kept.
        File raw = new File(dir("fil"), "1");
        Files.write(raw.toPath(), "tick".getBytes());
        File newest = new File(dir("fil"), "2");
        Files.write(newest.toPath(), "tick".getBytes());
        File blocked = new File(dir("uploads"), "1.bz2");
        assertTrue(blocked.mkdir());
        sync();
        assertTrue(raw.exists());
        // With the blocker gone, the next pass compresses file 1 and removes the raw file.
        assertTrue(blocked.delete());
        sync();
        assertFalse(raw.exists());
        // File 2 is removed by hand, as the assertions only cover file 1.
        newest.delete();
    }

    /**
     * One TickUploader pass on its own thread, as TickUploadWorker runs it; true when it asks to be
     * rescheduled. The main looper stands still meanwhile, so no timer of the SDK starts a refresh
     * that would read the prefs the test has changed.
     */
    private static boolean sync() throws InterruptedException {
        // Stays null until the pass reports, which happens on another thread.
        AtomicReference<Boolean> again = new AtomicReference<>();
        TickUploader.get(sApp).sync(new TickUploadCallback() {
            @Override
            void finished(boolean needsReschedule) {
                again.set(needsReschedule);
            }
        });
        // Polls up to 200 times at 50 ms, about 10 s in all.
        for (int i = 0; i < 200 && again.get() == null; i++) {
            Thread.sleep(50);
        }
        // If no report came, this is null and unboxing it to boolean throws, failing the test.
        return again.get();
    }
}
