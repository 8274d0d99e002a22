package com.talvario.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.LatLng;
import com.talvario.sdk.types.TripListResponse;
import com.talvario.sdk.util.PolylineEncoding;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Trip list and trip results: the app-server stand-in writes each uploaded trip's results
 * into the bucket of moto_server, the S3 stand-in, which the SDK's own S3 client reaches by its
 * default endpoint through the hosts file and trust store of the surefire argLine.
 */
@RunWith(RobolectricTestRunner.class)
public class TripResultsJobsTest extends JobsBase {
    /**
     * Must be the bucket the app server's putResults writes to, whose name it builds from its
     * config's aws_token.
     */
    private static final String BUCKET = "cmt-standin-mobile-results";
    /**
     * The first trip's start and end fixes as route() prints them: lat,lng to two decimals, points
     * split by a space; ROUTE_B is the same for the second trip.
     */
    private static final String ROUTE_A = "42.36,-71.06 42.37,-71.05";
    private static final String ROUTE_B = "51.50,-0.12 51.51,-0.13";
    private static Process sMoto;
    /**
     * Null until trips() first records; index 0 is ROUTE_A's trip, index 1 ROUTE_B's.
     */
    private static List<String> sTrips;

    @BeforeClass
    public static void startS3() throws Exception {
        // Port 443 is where the SDK's S3 client goes by its default https endpoint; stderr is
        // merged into stdout and both go to the log that the failure message below names.
        sMoto = new ProcessBuilder("moto_server", "-H", "127.0.0.1", "-p", "443",
                "-c", "src/test/resources/s3/cert.pem", "-k", "src/test/resources/s3/key.pem")
                .redirectErrorStream(true).redirectOutput(new File("target/moto_server.log")).start();
        // Up to 300 tries with 100 ms pauses, about 30 s; the first connect that succeeds returns
        // at once, and try-with-resources closes the probe socket.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        // Reached only when all 300 tries failed; JUnit then runs none of the class's tests.
        throw new AssertionError("moto_server does not answer on 127.0.0.1:443, see target/moto_server.log");
    }

    @AfterClass
    public static void stopS3() throws InterruptedException {
        sMoto.destroy();
        // Blocks until the process has exited, so it does not outlive the class.
        sMoto.waitFor();
    }

    @Before
    public void up() throws Exception {
        // before the SDK starts, so that its passive location listener takes the trips' fixes
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        boot("1001", "246810");
    }

    /** Two trips on their own routes, recorded and uploaded once a class; their drive ids. */
    private static List<String> trips() throws Exception {
        // Records only on the first call in the class; later calls, from any test, get the same
        // ids back.
        if (sTrips == null) {
            sTrips = List.of(driveId(recordTrip(new double[]{42.36, -71.06}, new double[]{42.37, -71.05})),
                    driveId(recordTrip(new double[]{51.50, -0.12}, new double[]{51.51, -0.13})));
        }
        return sTrips;
    }

    private static TripListResponse pull(Delay delay) {
        return await(cb -> sModel.getTripManager().pullTripList(delay, cb));
    }

    private static String route(List<LatLng> points) {
        // Locale.US keeps a dot as decimal mark whatever the JVM's locale, and %.2f rounds, so a
        // point at 42.364,-71.058 prints as 42.36,-71.06.
        return points.stream().map(p -> String.format(Locale.US, "%.2f,%.2f", p.lat, p.lng)).collect(Collectors.joining(" "));
    }

    private static String scoredRoute(String driveId) {
        return route(new MapDataReader(sApp).getScoredDrive(driveId).points);
    }

    private static String polylineRoute(String driveId) {
        String polyline = sModel.getTripManager().getPolyline(driveId, new MapDataReader(sApp), true);
        // The polyline comes URL-encoded, so it is URL-decoded before being turned back into
        // points.
        return route(PolylineEncoding.decode(URLDecoder.decode(polyline, StandardCharsets.UTF_8)));
    }

    private static String key(String driveId) {
        // Has to match the key putResults writes: user id, slash, drive id, .gz.
        return ((SdkSecretsProvider) UserManager.get(sApp).getSecretsProvider()).getUserSecret() + "/" + driveId + ".gz";
    }

    private static String hash(String driveId) {
        // Holds the object's ETag after a download, or MISSING when the listed drive had no
        // results object.
        return DatabaseUtils.stringForQuery(TripDbHelper.getDatabase(sApp),
                "select hash from trips where drive_id = ?", new String[]{driveId});
    }

    private static Object resultsFile(String driveId) throws IOException {
        File f = new File(dir("results"), driveId + ".gz");
        // fileKey identifies the file rather than its path; the tests take a changed key as a sign
        // the file was written again, and a missing file throws NoSuchFileException.
        return Files.readAttributes(f.toPath(), BasicFileAttributes.class).fileKey();
    }

    /** The S3 client of the SDK's library, for the test's own changes to the bucket. */
    private static AmazonS3Client s3() {
        return new AmazonS3Client(new BasicAWSCredentials("standin", "standin"));
    }

    @Test
    public void uploadedTripsResultsAreDownloadedAndDrawn() throws Exception {
        List<String> ids = trips();
        assertTrue(pull(Delay.FORCED).isSuccess);
        assertEquals(ROUTE_A, scoredRoute(ids.get(0)));
        assertEquals(ROUTE_B, scoredRoute(ids.get(1)));
        assertEquals(ROUTE_A, polylineRoute(ids.get(0)));
    }

    @Test
    public void resultsAreDownloadedAgainOnlyWhenTheirETagChanges() throws Exception {
        String a = trips().get(0);
        pull(Delay.FORCED);
        Object first = resultsFile(a);
        // The ETag in the bucket is unchanged, so this pull must keep the file.
        pull(Delay.NONE);
        assertEquals("same ETag: kept", first, resultsFile(a));
        AmazonS3Client s3 = s3();
        // Saves a's results under a side key, since the other tests share trip a.
        s3.copyObject(BUCKET, key(a), BUCKET, "kept-" + a);
        // Overwrites a's object with b's results; the content differs, so the ETag does too, and
        // the next pull must download it and store it as a's hash.
        String eTag = s3.copyObject(BUCKET, key(trips().get(1)), BUCKET, key(a)).getETag();
        pull(Delay.NONE);
        assertNotEquals(first, resultsFile(a));
        assertEquals(eTag, hash(a));
        assertEquals(ROUTE_B, scoredRoute(a));
        // Puts a's results back; their ETag again differs from the stored one, so the last pull
        // downloads them and the route is A again.
        s3.copyObject(BUCKET, "kept-" + a, BUCKET, key(a));
        pull(Delay.NONE);
        assertEquals(ROUTE_A, polylineRoute(a));
    }

    @Test
    public void listedTripWithoutResultsIsMarkedMissingAndNotAskedForAgain() throws Exception {
        // The shared trips exist before c; c is never added to sTrips, so no other test sees it.
        trips();
        String c = driveId(recordTrip(new double[]{48.85, 2.35}));
        // Leaves c in the drive list with nothing to download.
        s3().deleteObject(BUCKET, key(c));
        pull(Delay.FORCED);
        assertEquals("MISSING", hash(c));
        assertNull(new MapDataReader(sApp).getScoredDrive(c));
        // isDriveSyncing being false shows c is not queued for another try.
        assertFalse("nothing left to download", sModel.getTripManager().isDriveSyncing());
    }
}
