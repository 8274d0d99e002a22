/*
 * Links a vehicle to a nearby Bluetooth tag through a chain of callbacks. beginLinkingTag stores
 * the session fields and starts a background low-energy scan; BeaconScanCallback classifies each
 * advertisement by its UUID, and onTagScanned with evaluateScannedTags picks a qualifying tag,
 * falling back to a connected version-2 tag. checkTagLinkState asks the backend whether the tag
 * may be linked, connecting over GATT first for tags flagged isNewInactiveUUID, before the
 * listener gets onTagLinkingConfirm. confirmLinkingTag then sends the link request, writes the
 * returned instructions and authorizes the tag. Listener results reach the main thread, and
 * finishLinkingTag clears the shared session state.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.talvario.sdk.internal.types.SetVehicleTagRequest;
import com.talvario.sdk.internal.types.SetVehicleTagResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ScannedTag;
import com.talvario.sdk.types.ScannedTags;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.TagsLinkStateRequest;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleTagLinkingError;
import com.talvario.sdk.types.VehicleTagLinkingListener;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The VehicleTagLinker class links a vehicle with a nearby Bluetooth tag by scanning
 * for the tag and confirming that it is correct. It gives confirmation of pairing and
 * optionally lets the phone make the tag blink/beep.
 */
public class VehicleTagLinker {

    /**
     * Log tag passed to every CLog call in this class.
     */
    private static final String TAG = "VehicleTagLinker";
    /**
     * Number of UUID bytes compared in each advertisement check in onLeScan.
     */
    private static final int UUID_SIZE_BYTES = 16;
    /**
     * Index in the raw scan record where the 16 UUID bytes begin, so UUID byte i is read at
     * scanRecord[i + 9]; for example UUID byte 15 is scanRecord[24].
     */
    private static final int BEACON_UUID_OFFSET = 9;
    /**
     * Required value of UUID byte 1 for the SVR match in onLeScan; the other SVR positions are
     * compared against the constant tables instead.
     */
    private static final byte SVR_BYTE = (byte) 0xE3;
    public static boolean DEBUG = false;

    /**
     * Listener of the current session; a non-null value marks a session in progress, and
     * beginLinkingTag finishes the old session first when it is set.
     */
    private VehicleTagLinkingListener listener;
    /**
     * Callback given to startLeScan; a fresh one is made by each startTagScan, and stopScan sets
     * it to null.
     */
    private BeaconScanCallback leScanCallback;
    /**
     * Thread running DutyCycleTask; stopScan interrupts it to end the scan loop.
     */
    private Thread scanThread;
    /**
     * Tags seen in the current scan; null once scanning stops, which is how onTagScanned knows to
     * drop late advertisements.
     */
    private ScannedTags scannedTags;
    private Handler mainHandler;
    /**
     * Short vehicle ID of the session; failure reporting and reportScanFailure do nothing while it
     * is null.
     */
    private Long pendingVehicleId;
    /**
     * Wall-clock start of the scan, the base for the elapsed seconds in evaluateScannedTags.
     */
    private Long scanStartTimeMillis;
    /**
     * When non-null, only a tag with this MAC is accepted; scanned MACs are lower-cased, so the
     * match needs this value in lower case too.
     */
    private String requiredMacAddress;
    /**
     * Tag chosen for linking; most later steps and callbacks check it and stop when it has been
     * cleared.
     */
    private ScannedTag pendingScannedTag;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Company UUIDs built by startTagScan, tried last in onLeScan after the fixed UUID constants.
     */
    private List<byte[]> scanUuids;
    /**
     * GATT characteristic that blink, beep and server-signed instruction payloads are written to;
     * set in onServicesDiscovered.
     */
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic authCharacteristic;
    /**
     * Set by connectToTag; indicateLinkingTag and the instruction writes need it, so they only
     * work for tags reached over GATT.
     */
    private TagSynchronousAccess tagSyncAccess;
    private TagAuthorizer tagAuthorizer;

    /**
     * Null until the backend answers checkTagLinkState; indicateLinkingTag ignores requests while
     * either flag is null.
     */
    private Boolean supportsBlink;
    private Boolean supportsBeep;

    private Context context;
    private Configuration configuration;
    private VehicleDb vehicleDb;
    /**
     * True while linkVehicleToTag is re-linking the previous tag, which turns its success and
     * error paths into an activation failure.
     */
    private boolean restoringPrevTag = false;
    /**
     * MAC of the tag linked to the vehicle before this session, taken from the Vehicle and used by
     * restorePreviousTag.
     */
    private String prevLinkMacAddress;
    /**
     * MAC to the Clock.now value until which scans ignore that tag; entries live across sessions
     * and are removed lazily by isScanTimedOut.
     */
    private HashMap<String, Long> scanTimeouts;
    /**
     * Kept as a field so the GATT callback object stays referenced while connected;
     * finishLinkingTag drops it.
     */
    private ConnectionStateHandler connectionStateHandler;
    private final SharedPreferences preferences;
    private final TagStatusManager tagStatusManager;
    private final TagController tagController;
    private BtScanBootstraper scanBootstrapper;


    /**
     * Set when onTagLinkingConfirm is sent and reset by confirmLinkingTag and failWithError, so
     * finishLinkingTag puts a scan timeout only on a tag that was offered but neither confirmed
     * nor failed.
     */
    private boolean linkingConfirmed = false;

    /**
     * Why a scanned tag was not chosen; stored in TagScanMetaData and written to the log, NONE
     * being the default.
     */
    enum TAG_REASON_FOR_REJECTION {
        UNKNOWN_TAG,
        SCANNING_WAS_STOPPED,
        TAG_LINKING_WAS_STOPPED,
        LOCAL_TAG_SCAN_TIMEOUT,
        GLOBAL_SCAN_TIMEOUT,
        ANOTHER_TAG_FOUND_WITH_STRONGER_SIGNAL,
        INSUFFICIENT_SIGNAL_STRENGTH,
        SERVER_REJECTION_ALREADY_LINKED,
        SERVER_REJECTION_UNKNOWN_ERROR,
        CANNOT_FIND_TAG_SERVICES,
        FAILED_TO_RECEIVE_CHALLENGE_FROM_TAG,
        ERROR_RECEIVING_CHALLENGE_FROM_TAG,
        ERROR_REACHING_BACKEND,
        NONE
    }

    /**
     * Why a tag was chosen, recorded the same way as the rejection reasons.
     */
    enum TAG_REASON_FOR_LINKING {
        EXCEEDS_REQUIRED_SIGNAL_STRENGTH,
        SERVER_VALIDATES_TAG_CAN_BE_LINKED,
        NONE
    }

    /**
     * Latest classification per lower-cased MAC for the current scan; stopScan clears it, so
     * reasons recorded after a scan has stopped only reach the log.
     */
    private final Map<String, TagScanMetaData> scanMetaData = new HashMap<String, TagScanMetaData>();

    /**
     * Runs the scan on its own thread: starts the LE scan, sleeps for the configured window,
     * stops, and tries the connected-tag fallback when nothing was chosen.
     */
    private class DutyCycleTask implements Runnable {

        final boolean extendedScan;

        DutyCycleTask(boolean extendedScan) {
            this.extendedScan = extendedScan;
        }

        @Override
        public void run() {
            Thread.currentThread().setName("BluetoothDutyCycleThread");
            // Configured seconds turned into milliseconds, so a 10-second setting gives a 10000 ms
            // window, or 15000 ms for an extended scan.
            long tagActivationScanningTimeoutMs = InternalConfiguration.get(context).getTagActivationScanningTimeoutSec() * 1000L;
            if (extendedScan) {
                // a tag connection was dropped for this scan, so scan a few seconds longer
                tagActivationScanningTimeoutMs += 5000;
            }

            CLog.di(TAG, "BluetoothDutyCycleTask", "tagActivationScanningTimeoutMs=" + tagActivationScanningTimeoutMs);
            // Kept in a local because stopScan sets leScanCallback to null, and the interrupt
            // handler must stop the scan with the same callback it started.
            final BeaconScanCallback callback = leScanCallback;
            try {
                // stopScan interrupts scanThread; when that is this thread, the flag is set by the
                // stopScan call inside the loop, so the next check ends the loop after one window.
                while (!Thread.interrupted()) {
                    CLog.i(TAG, "BluetoothDutyCycleThread on");
                    bluetoothAdapter.startLeScan(callback);
                    Thread.sleep(tagActivationScanningTimeoutMs);
                    CLog.i(TAG, "BluetoothDutyCycleThread off");
                    stopScan();
                    // Skips the fallback when evaluateScannedTags already chose a tag during the
                    // window.
                    if (pendingScannedTag == null) {
                        // during the scan no tags were found, we may have a simultaneous connected V2 that
                        // we can fallback onto for the linking steps but only post stopScan

                        tryConnectedV2Tag();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt while sleeping ends the scan here instead of through stopScan.
                CLog.i(TAG, "BluetoothDutyCycleThread " + e.getMessage());
                bluetoothAdapter.stopLeScan(callback);
            }
        }
    }

    /**
     * Classifies each advertisement by its UUID bytes; synchronized on the callback so
     * advertisements are handled one at a time.
     */
    private class BeaconScanCallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public synchronized void onLeScan(final BluetoothDevice bluetoothDevice, int rssi,
                                          byte[] scanRecord) {
            // Lower-cased with a fixed locale so the same MAC always keys scanMetaData,
            // scanTimeouts and the requiredMacAddress comparison alike.
            String mac = bluetoothDevice.getAddress().toLowerCase(Locale.US);

            // A fresh record per advertisement; storeScanMetaData decides whether it replaces the
            // stored one.
            final TagScanMetaData scanMetaData = TagScanMetaData.create(mac);

            CLog.v(TAG, "onLeScan sees mac=" + mac +
                " scanRecord=" + StringUtils.getHex(scanRecord, ":"));

            // is sleeping tag
            boolean isSleeping = false;
            boolean uuidMatches = true;
            // Compares all 16 UUID bytes with INACTIVATE_UUID; any other UUID marks the tag as
            // activated in its metadata.
            for (int i = 0; i < UUID_SIZE_BYTES && uuidMatches; i++) {
                if (scanRecord[i + BEACON_UUID_OFFSET] != TagConstants.INACTIVATE_UUID[i]) {
                    uuidMatches = false;
                }
            }
            if (uuidMatches) {
                isSleeping = true;
            } else {
                scanMetaData.markActivated();
            }

            // is generic DriveWell tag UUID?
            if (!isSleeping) {
                uuidMatches = true;
                // Only UUID bytes 3 through 14 are compared with the constant; byte 0 is tested
                // next against three accepted values, and bytes 1, 2 and 15 may take any value.
                for (int i = 3; i < UUID_SIZE_BYTES - 1 && uuidMatches; i++) {
                    if (scanRecord[i + BEACON_UUID_OFFSET] !=
                            TagConstants.DRIVEWELL_GENERIC_UUID[i]) {
                        uuidMatches = false;
                    }
                }
                uuidMatches = uuidMatches && (
                        scanRecord[0 + BEACON_UUID_OFFSET] == 0x34 ||
                                scanRecord[0 + BEACON_UUID_OFFSET] == 0x35 ||
                                scanRecord[0 + BEACON_UUID_OFFSET] == 0x36);
                if (uuidMatches) {
                    CLog.v(TAG, "Found Generic DriveWell tag");
                    scanMetaData.markDrivewellGeneric();
                    isSleeping = true;
                }
            }

            // is SVR tag UUID?
            if (!isSleeping) {
                uuidMatches = true;
                // Checks UUID bytes 0 through 14; byte 1 must equal SVR_BYTE, and every other byte
                // may match the same position of any of the three SVR constants, so a mix taken
                // from different constants also passes.
                for (int i = 0; i < UUID_SIZE_BYTES - 1 && uuidMatches; i++) {
                    if (i == 1) {
                        if (scanRecord[i + BEACON_UUID_OFFSET] != SVR_BYTE) {
                            uuidMatches = false;
                        }
                    } else if (scanRecord[i + BEACON_UUID_OFFSET] !=
                            TagConstants.SVR_UUID_ACTIVE[i] &&
                            scanRecord[i + BEACON_UUID_OFFSET] !=
                                    TagConstants.SVR_UUID_PARKED[i] &&
                            scanRecord[i + BEACON_UUID_OFFSET] !=
                                    TagConstants.SVR_UUID_INACTIVE[i]) {
                        uuidMatches = false;
                    }
                }
                if (uuidMatches) {
                    CLog.v(TAG, "Found SVR beacon");
                    scanMetaData.markSvrTag();
                    isSleeping = true;
                }
            }

            // is beacon UUID?
            if (!isSleeping) {
                uuidMatches = true;
                // Exact match of all 16 bytes against LINKME_UUID.
                for (int i = 0; i < UUID_SIZE_BYTES && uuidMatches; i++) {
                    if (scanRecord[i + BEACON_UUID_OFFSET] !=
                            TagConstants.LINKME_UUID[i]) {
                        uuidMatches = false;
                    }
                }
                if (uuidMatches) {
                    CLog.v(TAG, "Found LINKME beacon");
                    scanMetaData.markLinkmeBeacon();
                    isSleeping = true;
                }
            }

            // is company ID UUID?
            if (!isSleeping && scanUuids.size() > 0) {
                CLog.v(TAG, "uuids size="+scanUuids.size());
                int idx = 0;
                while (idx < scanUuids.size() && !isSleeping) {
                    byte[] companyUuid = scanUuids.get(idx);
                    // Copy of the advertised UUID built only for the log line below.
                    byte[] scanUuid = new byte[TagConstants.DRIVEWELL_GENERIC_UUID.length];
                    for (int i = 0; i < UUID_SIZE_BYTES; i++) {
                        scanUuid[i] = scanRecord[i + BEACON_UUID_OFFSET];
                    }
                    uuidMatches = true;
                    for (int i = 0; i < UUID_SIZE_BYTES && uuidMatches; i++) {
                        if (scanRecord[i + BEACON_UUID_OFFSET] != companyUuid[i]) {
                            uuidMatches = false;
                        }
                    }
                    CLog.v(TAG, "testing companyUuid=" +
                            StringUtils.getHex(companyUuid) + " scanUuid=" +
                            StringUtils.getHex(scanUuid) + " match=" + uuidMatches);
                    if (uuidMatches) {
                        CLog.v(TAG, "Found company_id match");
                        isSleeping = true;
                        scanMetaData.markCompanyMatch();
                    }
                    idx++;
                }
            }

            // Unrecognised advertisements are still stored with UNKNOWN_TAG so their rejection is
            // logged once.
            if (!isSleeping) {
                scanMetaData.setRejectionReason(TAG_REASON_FOR_REJECTION.UNKNOWN_TAG);
            }

            // Stored before the match result is used, so later reason updates for this MAC find an
            // entry.
            storeScanMetaData(scanMetaData);

            if (isSleeping) {
                // byte 15 of the UUID is 0x96 when woken up with the button
                boolean wokeUpWithButton = (scanRecord[24] == (byte) 0x96);

                // Only recognised tags go on; the button flag and RSSI travel in the ScannedTag
                // made there.
                onTagScanned(mac, wokeUpWithButton, bluetoothDevice, rssi);
            }
        }
    }

    /**
     * GATT callbacks for the connection made by connectToTag; read and write results go to
     * tagSyncAccess, and service discovery leads to the confirm prompt.
     */
    protected class ConnectionStateHandler extends BluetoothGattCallback {

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // tagSyncAccess is cleared by finishLinkingTag, so callbacks arriving after the
            // session ended are ignored.
            if (tagSyncAccess != null) {
                tagSyncAccess.readNotify(characteristic, status);
            }

            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (tagSyncAccess != null) {
                tagSyncAccess.writeNotify(characteristic, status);
            }

            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Service discovery starts on each connect; onServicesDiscovered continues the linking
            // flow.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                CLog.i(TAG, "Connected. Discovering services...");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                CLog.i(TAG, "Received GATT Disconnect for tag: " + gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // Looks up the tag service by its fixed UUID; without it the tag cannot be written, so
            // linking fails with a read error.
            final BluetoothGattService service = gatt
                    .getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
            if (service == null) {
                CLog.e(TAG, "Cannot find tag service");
                recordRejectionReason(
                        TAG_REASON_FOR_REJECTION.CANNOT_FIND_TAG_SERVICES,
                        pendingScannedTag.mac);
                failWithError(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
                return;
            }
            // Both characteristics are looked up by fixed UUIDs inside that service and kept for
            // later writes and authorization.
            commandCharacteristic = service.getCharacteristic(
                    UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
            authCharacteristic = service.getCharacteristic(
                    UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce"));

            // The authorizer is built from the connected device's address, the auth characteristic
            // and the same synchronous access object, and readChallengeAndLink and
            // checkAuthorizeComplete use it later.
            tagAuthorizer = new TagAuthorizer(context, gatt.getDevice().getAddress(),
                    authCharacteristic, tagSyncAccess);

            CLog.i(TAG, "Finished service discovery");
            // Uses the beep and blink flags checkTagLinkState stored from the backend before it
            // called connectToTag.
            notifyLinkingConfirm(supportsBeep, supportsBlink);
        }

    }

    /**
     * Uses the vehicle's current tag MAC as the required MAC, so a vehicle that already has a tag
     * only accepts that tag.
     */
    public void beginLinkingTag(
        VehicleTagLinkingListener listener,
        Vehicle vehicle
    ) {
        beginLinkingTag(listener, vehicle, vehicle.tagMacAddress);
    }

    /**
     * Starts a session: validates arguments, finishes any running session, stores the vehicle,
     * required MAC and previous tag, then starts scanning; failures reach the listener, not the
     * caller.
     */
    public void beginLinkingTag(VehicleTagLinkingListener listener,  final Vehicle vehicle, String requiredMacAddress) {
        synchronized (this) {
            if (listener == null) {
                throw new IllegalArgumentException("delegate must not be null");
            }
            if (vehicle == null) {
                throw new IllegalArgumentException("pendingVehicle must not be null");
            }

            // Throws rather than starting a scan, because every later step keys on this ID.
            Long shortIdBoxed = vehicle.shortVehicleId;
            if (shortIdBoxed == null) {
                throw new IllegalArgumentException("shortVehicleId must not be null");
            }

            CLog.i(TAG, "Starting beginLinkingTag for shortVehicleId: " +
                    shortIdBoxed);

            // finish any linking that is still in progress
            if (this.listener != null) {
                finishLinkingTag();
            }
            this.listener = listener;
            pendingVehicleId = shortIdBoxed;
            this.requiredMacAddress = requiredMacAddress;

            // Saved so restorePreviousTag can re-link it if activating the new tag fails.
            prevLinkMacAddress = vehicle.tagMacAddress;

            linkingConfirmed = false;
            // Paired with notifyLinkingEnd in finishLinkingTag.
            scanBootstrapper.notifyLinkingStart();

            // startTagScan returns false only when no Bluetooth adapter is available; the listener
            // then gets a no-tags or tag-not-found error.
            if (!startTagScan()) {
                reportScanFailure();
            }
        }
    }

    /**
     * See {@link #beginLinkingTag(VehicleTagLinkingListener, Vehicle)} and {@link #beginLinkingTag(VehicleTagLinkingListener, Vehicle, String)}
     * @param shortVehicleId - the short vehicle ID to link to
     */
    public void beginLinkingTag(VehicleTagLinkingListener listener, Long shortVehicleId) {
        beginLinkingTag(listener, shortVehicleId, null);
    }

    /**
     * See {@link #beginLinkingTag(VehicleTagLinkingListener, Vehicle)} and {@link #beginLinkingTag(VehicleTagLinkingListener, Vehicle, String)}
     */
    public void beginLinkingTag(VehicleTagLinkingListener listener, Long shortVehicleId, String requiredMacAddress) {
        synchronized (this) {
            // A null lookup result reaches the null check in the Vehicle overload and throws
            // IllegalArgumentException.
            final Vehicle pendingVehicle = vehicleDb.getVehicle(shortVehicleId);
            beginLinkingTag(listener, pendingVehicle, requiredMacAddress);
        }
    }

    /**
     * Indicate that you're ready to confirm linking based on the feedback from
     * onTagLinkingConfirm.
     */
    public void confirmLinkingTag() {
        // Ignored when no session is running or no tag has been chosen yet.
        synchronized (this) {
            if (listener == null || pendingScannedTag == null) {
                return;
            }

            // Cleared here so finishLinkingTag will not put a scan timeout on a tag the user
            // confirmed.
            linkingConfirmed = false;
            if (pendingScannedTag.isNewInactiveUUID) {
                CLog.i(TAG,
                        String.format(
                                "confirmLinkingTag found inactive tag %s",
                                String.valueOf(pendingScannedTag)));
                // Tags flagged isNewInactiveUUID must send a challenge read from the tag over
                // GATT, so this runs on a new thread instead of the caller's.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readChallengeAndLink();
                    }
                }).start();
            } else {
                CLog.i(TAG,
                        String.format(
                                "confirmLinkingTag found active tag %s",
                                String.valueOf(pendingScannedTag)));
                // Already active tags are linked directly with no challenge.
                linkVehicleToTag(new SetVehicleTagRequest(pendingVehicleId,
                        pendingScannedTag.mac, null));
            }
        }
    }

    /**
     * You should always call finishLinkingTag to cleanup this class.
     */
    public void finishLinkingTag() {
        // Safe to call with no session running; every field is cleared and notifyLinkingEnd always
        // runs.
        synchronized (this) {
            CLog.i(TAG, String.format(
                    "Received finishLinkingTag. Linking state: bluetoothGatt=%s, pendingVehicleId=%s, pendingScannedTag=%s",
                    String.valueOf(bluetoothGatt), String.valueOf(pendingVehicleId),
                    String.valueOf(pendingScannedTag)));
            // Scanning stops first so no more advertisements or evaluations touch the state being
            // cleared below.
            stopScan();

            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            }

            // time out the offered tag if the user never confirmed it
            if(linkingConfirmed) {
                // For example, with the timeout preference at 30 seconds, the offered MAC is then
                // skipped by scans for the next 30000 ms.
                if (pendingScannedTag != null) {
                    startTagScanTimeout(pendingScannedTag.mac);
                }
            }

            tagAuthorizer = null;
            commandCharacteristic = null;
            listener = null;
            scanStartTimeMillis = null;
            scannedTags = null;
            pendingScannedTag = null;
            pendingVehicleId = null;
            tagSyncAccess = null;
            bluetoothGatt = null;
            connectionStateHandler = null;
            supportsBeep = null;
            supportsBlink = null;
            prevLinkMacAddress = null;
            restoringPrevTag = false;
            linkingConfirmed = false;
            scanBootstrapper.notifyLinkingEnd();
        }
    }

    /**
     * Start blinking / beeping.
     */
    public void indicateLinkingTag(boolean blink, boolean beep) {
        // Only works once a tag reached over GATT has its access object and the backend's
        // capability flags; otherwise the call is silently ignored.
        if (listener == null || tagSyncAccess == null || pendingScannedTag == null
                || supportsBeep == null || supportsBlink == null) {
            return;
        }

        CLog.i(TAG,
                String.format(
                        "Received indicateLinkingTag: Requested: {blink=%s, beep=%s} Available: {blink=%s, beep=%s}",
                        String.valueOf(blink), String.valueOf(beep), String.valueOf(supportsBlink),
                        String.valueOf(supportsBeep)));

        // Asking for an indication the backend did not report as supported fails the whole session
        // rather than sending a partial command.
        if ((blink && !supportsBlink) || (beep && !supportsBeep)) {
            failWithError(VehicleTagLinkingError.ERROR_UNSUPPORTED_INDICATION_MODE);
            return;
        }

        // One two-byte buffer is reused; the beep command overwrites both bytes, so when both are
        // requested blink is written first, and a failed blink write means no beep is sent.
        byte[] payload = new byte[2];
        if (blink) {
            payload[0] = 0x13;
            payload[1] = 1;
            if (!tagSyncAccess.write(commandCharacteristic, payload,
                    TagSynchronousAccess.WriteMode.Authenticated)) {
                failWithError(VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                return;
            }
            CLog.i(TAG, "Sent blink command bytes: " + StringUtils.getHex(payload));
        }
        if (beep) {
            payload[0] = 0x14;
            payload[1] = 0;
            if (!tagSyncAccess.write(commandCharacteristic, payload,
                    TagSynchronousAccess.WriteMode.Authenticated)) {
                failWithError(VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                return;
            }
            CLog.i(TAG, "Sent beep command bytes: " + StringUtils.getHex(payload));
        }
    }

    /**
     * Collaborators are passed in so they can be replaced; the main-thread handler is what
     * listener callbacks from background threads are posted through.
     */
    protected VehicleTagLinker(Context context, SharedPreferences preferences
        , Configuration config, VehicleDb vehicleDb, TagStatusManager tagStatusManager
        , TagController tagController, BtScanBootstraper scanBootstrapper
    ) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.configuration = config;
        this.vehicleDb = vehicleDb;
        this.restoringPrevTag = false;
        this.scanTimeouts = new HashMap<String, Long>();
        this.preferences = preferences;
        this.tagStatusManager = tagStatusManager;
        this.tagController = tagController;
        this.scanBootstrapper = scanBootstrapper;
    }

    /**
     * Builds the linker from the shared per-context instances of each collaborator.
     */
    public VehicleTagLinker(Context context) {
        this(context, Sp.get(context), AppConfiguration.getConfiguration(context), VehicleDb.get(context),
            TagStatusManager.get(context), TagController.get(context), BtScanBootstraper.get(context));
    }

    /**
     * Sends the link request and handles the reply; the same path serves first linking and
     * restoring the previous tag, told apart by restoringPrevTag.
     */
    protected void linkVehicleToTag(SetVehicleTagRequest setVehicleTagRequest) {
        vehicleDb.linkVehicleToTag(setVehicleTagRequest, new Observer<SetVehicleTagResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
                // no-op
            }

            @Override
            public void onNext(SetVehicleTagResponse resp) {
                // The session may have been finished while the request was in flight;
                // failWithNetworkError then does nothing because pendingScannedTag is null.
                if (pendingScannedTag == null || pendingVehicleId == null) {
                    // Bail out
                    failWithNetworkError(null);
                    return;
                }

                // A successful restore still reports ERROR_ACTIVATION_COMMANDS_FAILED, since the
                // tag being linked was not activated and only the old link was put back.
                if (restoringPrevTag) {
                    CLog.i(TAG, "Successfully restored prev tag: " + resp.tagMacAddress);
                    failWithError(VehicleTagLinkingError.ERROR_ACTIVATION_COMMANDS_FAILED);
                    return;
                }

                if (pendingScannedTag.isNewInactiveUUID) {
                    // Each instruction's data value is Base64-decoded and written in list order
                    // with ServerSigned mode; any exception, such as a missing list or bad Base64,
                    // is reported as a write failure.
                    try {
                        List<Map<String, String>> instructions = resp.instructions;
                        for (int idx = 0; idx < instructions.size(); idx++) {
                            Map<String, String> pair = instructions.get(idx);
                            byte[] signedPayload = Base64.decode(pair.get("data"),
                                    Base64.NO_WRAP);
                            if (!tagSyncAccess.write(commandCharacteristic, signedPayload,
                                    TagSynchronousAccess.WriteMode.ServerSigned)) {
                                failWithError(VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                                return;
                            }
                        }
                    } catch (Exception ex) {
                        failWithError(VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                        return;
                    }

                    // Waits one second on the main handler, then runs the authorization check on a
                    // new thread so its tag reads stay off the main thread.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    checkAuthorizeComplete();
                                }
                            }).start();
                        }
                    }, 1000); // small delay between writing to the tag and authorizing it
                } else {
                    // Tags not flagged isNewInactiveUUID need no writes, so the server's answer
                    // completes linking.
                    notifyLinkingComplete();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (pendingScannedTag == null || pendingVehicleId == null) {
                    // Bail out
                    failWithNetworkError(null);
                    return;
                }

                // An error while restoring also ends as an activation failure, not a network
                // error, since the new tag's activation already failed.
                if (restoringPrevTag) {
                    CLog.i(TAG, "Probably failed to restore old tag: " + prevLinkMacAddress);
                    failWithError(VehicleTagLinkingError.ERROR_ACTIVATION_COMMANDS_FAILED);
                } else {
                    failWithNetworkError(e);
                }
            }

            @Override
            public void onComplete() {
                // no-op
            }
        });
    }

    /**
     * Decides from the scan so far whether to choose the strongest tag; it runs only when
     * onTagScanned accepts an advertisement, so a quiet scan is ended by DutyCycleTask instead.
     */
    private synchronized void evaluateScannedTags() {
        // Integer division, so 1999 ms counts as 1 second.
        long elapsedSecs = (System.currentTimeMillis() - scanStartTimeMillis) / 1000;

        // the required RSSI drops by 5 for every elapsed second, down to -82
        long rssiTestThreshold = -55 - 5 * elapsedSecs;
        // Examples: 2 s gives -65, 5 s gives -80, 6 s would give -85 and is clamped to -82.
        if (rssiTestThreshold < -82) {
            rssiTestThreshold = -82;
        }

        // After more than 8 whole seconds, that is from 9 s, every tag still listed is marked as
        // timed out and the connected-tag fallback gets the last chance.
        if (elapsedSecs > 8) {
            // stop scanning after timeout has elapsed with no tags nearby
            if (scannedTags != null && scannedTags.tags.size() > 0) {
                for (ScannedTag scannedTag : scannedTags.tags) {
                    recordRejectionReason(TAG_REASON_FOR_REJECTION.GLOBAL_SCAN_TIMEOUT,
                            scannedTag.mac);
                }
            }

            stopScan();
            tryConnectedV2Tag();
        } else if (elapsedSecs > 1) {
            // check for a matching tag
            if (scannedTags != null) {
                ScannedTag scannedTag = scannedTags.getHighestRssi();

                // Only the strongest tag is tested. With no required MAC it needs rssi at or above
                // the threshold, e.g. -68 passes at 3 s where the threshold is -70 and -72 does
                // not; a required MAC is accepted at any RSSI but only when that tag is the
                // strongest.
                if ((requiredMacAddress == null && scannedTag.rssi >= rssiTestThreshold) ||
                        scannedTag.mac.equals(requiredMacAddress)) {
                    // Scanning stops before the backend call so no other tag replaces
                    // pendingScannedTag.
                    stopScan();

                    pendingScannedTag = scannedTag;
                    recordLinkingReason(
                            TAG_REASON_FOR_LINKING.EXCEEDS_REQUIRED_SIGNAL_STRENGTH,
                            pendingScannedTag.mac);
                    checkTagLinkState(pendingScannedTag);
                } else {
                    // When the strongest tag fails, all listed tags are marked too weak and
                    // scanning goes on for later advertisements.
                    for (ScannedTag tag : scannedTags.tags) {
                        recordRejectionReason(
                                TAG_REASON_FOR_REJECTION.INSUFFICIENT_SIGNAL_STRENGTH, tag.mac);
                    }

                    CLog.i(TAG,
                            "Rejected top tag with RSSI " + scannedTag.rssi + " searching for "
                                    + rssiTestThreshold);
                }
            }
        }
    }

    /**
     * Fallback when the scan chose nothing: uses a version-2 tag already connected through
     * TagStatusManager, or reports the scan failure.
     */
    private synchronized void tryConnectedV2Tag() {
        // Returns when a tag is already chosen or the session has ended, which keeps the
        // DutyCycleTask and timeout paths from both acting.
        if (pendingScannedTag != null || pendingVehicleId == null) {
            return;
        }

        // Preference key read with a default of true, so the fallback is on unless the preference
        // is set false.
        boolean v2LinkingCompat = preferences.getBoolean("enable_v2_linking_compatibility_mode", true);
        if (v2LinkingCompat) {
            CLog.i(TAG, "Looking for connected V2 tags for compat linking...");
            TagSummary summary = tagStatusManager.getConnectedTagSummary();
            if (summary != null && summary.hardwareVersion.major == 2) {
                String mac = summary.mac;
                // fixed in-range RSSI for the connected tag
                final ScannedTag v2Tag = new ScannedTag(mac,false, null, -10);
                // The connected tag is accepted only when no MAC is required or it matches the
                // required one; otherwise the scan failure is reported.
                if (requiredMacAddress == null || mac.equals(requiredMacAddress)) {
                    CLog.i(TAG, "Found connected V2 for compat linking: " + v2Tag.toString());
                    pendingScannedTag = v2Tag;
                    // The backend check is posted to the main thread, while the tag is marked
                    // chosen right away under the lock.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkTagLinkState(v2Tag);
                        }
                    });
                    return;
                }
            }
        }
        reportScanFailure();
    }


    /**
     * Does nothing once the session is cleared, so scans ending after finishLinkingTag send no
     * error.
     */
    private void reportScanFailure() {

        if(pendingVehicleId == null) {
            // Do not send errors or retries
            return;
        }

        // The error tells whether any tag was being looked for or one required MAC was not seen.
        if(requiredMacAddress == null) {
            failWithError(VehicleTagLinkingError.SCANNING_ERROR_NO_TAGS_FOUND);
        } else {
            failWithError(VehicleTagLinkingError.SCANNING_ERROR_TAG_NOT_FOUND);
        }
    }

    /**
     * Runs on a background thread from confirmLinkingTag; reads a challenge through TagAuthorizer
     * and sends it Base64-encoded with the link request.
     */
    private void readChallengeAndLink() {
        // The session may have been finished before this thread ran.
        if (pendingScannedTag == null) {
            recordRejectionReason(TAG_REASON_FOR_REJECTION.TAG_LINKING_WAS_STOPPED,
                    null);
            failWithError(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
            return;
        }

        CLog.i(TAG, "In readChallengeAndSetVehicleTag...");
        byte[] challenge;
        try {
            challenge = tagAuthorizer.readChallenge();
            // A null challenge and an exception both fail with a read error, only their recorded
            // reasons differ.
            if (challenge == null) {
                CLog.i(TAG, "Failed to read challenge");
                recordRejectionReason(
                        TAG_REASON_FOR_REJECTION.FAILED_TO_RECEIVE_CHALLENGE_FROM_TAG,
                        pendingScannedTag.mac);
                failWithError(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
                return;
            }
        } catch (Exception e) {
            CLog.e(TAG, e.getMessage(), e);
            recordRejectionReason(
                    TAG_REASON_FOR_REJECTION.ERROR_RECEIVING_CHALLENGE_FROM_TAG,
                    pendingScannedTag.mac);
            failWithError(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
            return;
        }

        CLog.i(TAG, "Got challenge from " + pendingScannedTag.mac);
        String challengeB64 = Base64.encodeToString(challenge, Base64.NO_WRAP);
        linkVehicleToTag(new SetVehicleTagRequest(pendingVehicleId, pendingScannedTag.mac,
                challengeB64));
    }

    /**
     * Re-links the previous MAC with no challenge; the restoringPrevTag flag makes
     * linkVehicleToTag report the outcome as an activation failure.
     */
    private void restorePreviousTag() {
        // Only logged; the request is still sent with the null MAC.
        if (prevLinkMacAddress == null) {
            CLog.i(TAG,
                    "prevLinkMacAddress is null. Either this tag was not previously linked, or the previous tag has been lost");
        }

        restoringPrevTag = true;
        linkVehicleToTag(new SetVehicleTagRequest(pendingVehicleId, prevLinkMacAddress, null));
    }

    /**
     * Opens a GATT connection with auto-connect on and creates the synchronous access object on
     * it; the handler's connect and service discovery callbacks continue the flow.
     */
    private void connectToTag() {
        CLog.i(TAG, "Trying to connect to found tag " + pendingScannedTag.mac);

        connectionStateHandler = new ConnectionStateHandler();
        this.bluetoothGatt = pendingScannedTag.device.connectGatt(null, true, connectionStateHandler);

        tagSyncAccess = new TagSynchronousAccess();
        tagSyncAccess.init(pendingScannedTag.mac, bluetoothGatt);
    }


    /**
     * Builds the UUID list, resets the scan state and starts DutyCycleTask; returns false only
     * when no Bluetooth adapter is found.
     */
    private boolean startTagScan() {
        scanUuids = new ArrayList<byte[]>();

        CLog.v(TAG, "startTagScan");

        List<Short> tagCompanyIds = configuration.getTagCompanyIds();

        StringBuilder sb = new StringBuilder();

        // Each configured company ID becomes a 16-byte UUID via TagUtils; the log text starts with
        // ": " and separates later entries with ", ".
        if (tagCompanyIds != null) {
            for (Short id : tagCompanyIds) {
                byte[] uuid = TagUtils.getCompanyUuid(id);
                scanUuids.add(uuid);
                if(sb.length() > 0) {
                    sb.append(", tag_company_id=" + id + " uuid=" + StringUtils.getHex(uuid));
                } else {
                    sb.append(": tag_company_id=" + id + " uuid=" + StringUtils.getHex(uuid));
                }
            }
        }

        CLog.i(TAG, "startScanning" + sb.toString());

        // One more constant UUID is scanned for when this TagUtils app check returns true.
        if (TagUtils.isDiscoveryInsureApp(context)) {
            scanUuids.add(TagConstants.DI_UUID);
        }

        // The tag list and start time are reset before the adapter check, so evaluation always
        // starts from an empty list and a new base time.
        scannedTags = new ScannedTags();
        scanStartTimeMillis = System.currentTimeMillis();
        leScanCallback = new BeaconScanCallback();
        bluetoothAdapter = TagUtils.getAdapter(context);
        if (bluetoothAdapter == null) {
            return false;
        }

        // disconnect the tag connection before scanning for its advertising beacon
        boolean isConnected = TagController.isConnected();
        // A connected tag is disconnected first, and the scan runs 5 seconds longer so the tag can
        // start advertising again.
        if (isConnected) {
            CLog.w(TAG, "Disconnected immediately before scanning for tags");
            tagController.disconnectTag();
        }

        // Schedule duty cycle scans
        DutyCycleTask job = new DutyCycleTask(isConnected);
        scanThread = new Thread(job);
        scanThread.start();

        return true;
    }

    /**
     * Interrupts the scan thread, stops the LE scan and drops the callback, tag list and metadata;
     * onTagScanned treats the null tag list as scan stopped.
     */
    private void stopScan() {
        CLog.i(TAG, "stopTagScan");

        if (scanThread != null) {
            scanThread.interrupt();
        }

        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }

        leScanCallback = null;
        scannedTags = null;
        scanMetaData.clear();
    }

    /**
     * Refreshes the vehicle list from the backend after linking; the result is only logged.
     */
    private void syncVehiclesFromBackend() {
        vehicleDb.getVehicles(new Observer<Vehicles>() {
            @Override
            public void onSubscribe(Disposable d) {
                // no-op
            }

            @Override
            public void onNext(Vehicles result) {
                CLog.i(TAG,
                        "Synced vehicles from backend upon linking tag with vehicles "
                                + result.toString());
            }

            @Override
            public void onError(Throwable e) {
                CLog.e(TAG, "Unable to sync vehicles from backend upon linking tag ", e);
            }

            @Override
            public void onComplete() {
                // no-op
            }
        });
    }

    /**
     * An entry whose time has passed is removed and the MAC is allowed again; otherwise the MAC
     * stays blocked until Clock.now exceeds the stored value.
     */
    private boolean isScanTimedOut(String mac) {
        if (scanTimeouts.containsKey(mac)) {
            Long timeoutUntil = scanTimeouts.get(mac);

            if (Clock.now() > timeoutUntil) {
                scanTimeouts.remove(mac);
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the timeout in seconds from a string preference, default "0". Zero disables it, a
     * negative value is logged and treated as zero, and a positive value blocks the MAC, e.g. 30
     * gives now + 30000.
     */
    private boolean startTagScanTimeout(String mac) {
        int timeoutSec = Integer.parseInt(preferences.getString("tag_activation_negative_indication_timeout_seconds", "0"));
        if (timeoutSec == 0) {
            CLog.v(TAG, String.format("Not scan timing out tag %s - config is set to 0", mac));
            return false;
        } else if (timeoutSec > 0) {
            long now = Clock.now();
            long scanTimeoutUntil = now + timeoutSec * 1000;
            CLog.i(TAG, String.format(Locale.US, "Scan timing out %s until %d", mac, scanTimeoutUntil));
            // skip this MAC address in scans until scanTimeoutUntil has passed
            scanTimeouts.put(mac, scanTimeoutUntil);
            return true;
        } else {
            CLog.e(TAG,
                    String.format(Locale.US, "Got a bad value for scan timeout seconds: %d",
                            timeoutSec));
            // treat as 0
            return false;
        }
    }

    /**
     * Reports the chosen tag's MAC when there is one, or null when no tag was chosen yet.
     */
    private void notifyLinkingFailed(VehicleTagLinkingError error) {
        if (pendingVehicleId == null || listener == null) {
            return;
        }

        CLog.i(TAG, "Sending onTagLinkingFailed with error " + error.toString());

        if(pendingScannedTag == null) {
            listener.onTagLinkingFailed(pendingVehicleId, null, error);
        } else {
            listener.onTagLinkingFailed(pendingVehicleId, pendingScannedTag.mac, error);
        }
    }

    /**
     * Marks the tag as offered and tells the listener which indications it can request; off the
     * main thread the call is posted, and the posted task checks again that the session is still
     * running.
     */
    private void notifyLinkingConfirm(final boolean supportsBeep, final boolean supportsBlink) {
        if (listener == null || pendingScannedTag == null) {
            return;
        }

        CLog.i(
                TAG,
                String.format(
                        "Sending onTagLinkingConfirm for tag %s with beep=%s, blink=%s",
                        String.valueOf(pendingScannedTag),
                        String.valueOf(supportsBeep),
                        String.valueOf(supportsBlink)));
        linkingConfirmed = true;
        // On the main thread the listener is called directly, so it runs before this method
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onTagLinkingConfirm(pendingScannedTag.mac, supportsBeep, supportsBlink);
            return;
        }
        mainHandler.post(new Runnable() {
            public void run() {
                if (listener != null && pendingScannedTag != null) {
                    listener.onTagLinkingConfirm(pendingScannedTag.mac, supportsBeep, supportsBlink);
                }
            }
        });
    }

    /**
     * Reports completion on the main thread when the session is still running, then refreshes
     * vehicles from the backend whether or not the listener was called.
     */
    private void notifyLinkingComplete() {
        if (pendingScannedTag != null && pendingVehicleId != null && listener != null) {
            // If not on main thread, post to main thread
            CLog.i(
                    TAG,
                    String.format(
                            "Sending onTagLinkingComplete for tag %s with vehicle=%s",
                            String.valueOf(pendingScannedTag),
                            String.valueOf(pendingVehicleId)));
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onTagLinkingComplete(pendingVehicleId, pendingScannedTag.mac);
            } else {
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (pendingScannedTag != null && pendingVehicleId != null && listener != null) {
                            listener.onTagLinkingComplete(pendingVehicleId, pendingScannedTag.mac);
                        }
                    }
                });
            }
        }

        syncVehiclesFromBackend();
    }

    /**
     * Runs on a background thread after the instruction writes: the authorization result is only
     * logged, and isTagActivated decides between completion and restoring the previous tag.
     */
    private void checkAuthorizeComplete() {
        CLog.i(TAG, "in checkAuthorizeComplete...");

        if (tagAuthorizer.authorizeTag() == TagAuthorizer.AuthorizeResult.SUCCESS) {
            CLog.i(TAG, "Successfully authorized newly linked tag");
        } else {
            CLog.w(TAG, "Failed to authorize newly linked tag");
        }

        // Check that have successfully linked
        if (tagSyncAccess.isTagActivated()) {
            CLog.i(TAG, "Tag is successfully activated");
            notifyLinkingComplete();
        } else {
            CLog.i(TAG, "Tag was not successfully activated. Restoring old tag: "
                    + prevLinkMacAddress);
            restorePreviousTag();
        }
    }

    /**
     * Asks the backend whether this tag may be linked; a yes stores the capability flags and
     * either connects over GATT or offers the tag, and a no fails with already linked or unknown
     * error.
     */
    private void checkTagLinkState(final ScannedTag tag) {
        vehicleDb.getTagLinkState(new TagsLinkStateRequest(tag.mac),
                new Observer<TagsLinkStateResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // no-op
                    }

                    @Override
                    public void onNext(TagsLinkStateResponse resp) {
                        // The session may have ended while the request was in flight; the reply is
                        // then only recorded, not reported.
                        if (pendingScannedTag == null) {
                            recordRejectionReason(TAG_REASON_FOR_REJECTION.TAG_LINKING_WAS_STOPPED,
                                    tag.mac);
                            return;
                        }

                        CLog.i(TAG, "onTagsLinkStateResponse " + resp);

                        // Only the first entry of the reply is read, since the request names a
                        // single MAC.
                        if (resp.tags.get(0).canLink) {
                            supportsBlink = resp.tags.get(0).supportsBlink;
                            supportsBeep = resp.tags.get(0).supportsBeep;

                            recordLinkingReason(
                                    TAG_REASON_FOR_LINKING.SERVER_VALIDATES_TAG_CAN_BE_LINKED,
                                    pendingScannedTag.mac);

                            // Tags flagged isNewInactiveUUID are connected first, and the confirm
                            // prompt follows service discovery; other tags are offered with beep
                            // and blink both off.
                            if (pendingScannedTag.isNewInactiveUUID) {
                                connectToTag();
                            } else {
                                notifyLinkingConfirm(false, false);
                            }
                        } else {
                            if (resp.tags.get(0).isLinked) {
                                recordRejectionReason(
                                        TAG_REASON_FOR_REJECTION.SERVER_REJECTION_ALREADY_LINKED,
                                        tag.mac);
                                failWithError(VehicleTagLinkingError.SERVER_ERROR_TAG_ALREADY_LINKED);
                            } else {
                                recordRejectionReason(
                                        TAG_REASON_FOR_REJECTION.SERVER_REJECTION_UNKNOWN_ERROR,
                                        tag.mac);
                                failWithError(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (pendingScannedTag == null) {
                            recordRejectionReason(TAG_REASON_FOR_REJECTION.TAG_LINKING_WAS_STOPPED,
                                    tag.mac);
                            return;
                        }
                        recordRejectionReason(TAG_REASON_FOR_REJECTION.ERROR_REACHING_BACKEND,
                                pendingScannedTag.mac);

                        CLog.w(TAG, "onTagsLinkStateResponse " + e);

                        failWithNetworkError(e);
                    }

                    @Override
                    public void onComplete() {
                        // no-op
                    }
                });
    }

    /**
     * Wraps an accepted advertisement, drops it if scanning stopped or its MAC is timed out, and
     * otherwise adds it and runs an evaluation.
     */
    private void onTagScanned(String mac, boolean wokeUpWithButton, BluetoothDevice bluetoothDevice, int rssi) {
        ScannedTag scannedTag = new ScannedTag(mac, wokeUpWithButton, bluetoothDevice, rssi);

        CLog.i(TAG, "scannedTag=" + scannedTag);

        // Bail out if scanning is stopped
        ScannedTags tags = scannedTags;
        if (tags == null) {
            recordRejectionReason(TAG_REASON_FOR_REJECTION.SCANNING_WAS_STOPPED, mac);

            return;
        }

        if (isScanTimedOut(scannedTag.mac)) {
            recordRejectionReason(TAG_REASON_FOR_REJECTION.LOCAL_TAG_SCAN_TIMEOUT, mac);
            return;
        }

        tags.add(scannedTag);

        evaluateScannedTags();
    }

    /**
     * Drops errors once the session is cleared, resets linkingConfirmed so finishLinkingTag puts
     * no timeout on the tag, and delivers the error on the main thread.
     */
    private void failWithError(final VehicleTagLinkingError error) {
        if (pendingVehicleId == null || listener == null) {
            return;
        }

        linkingConfirmed = false;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyLinkingFailed(error);
            return;
        }
        // The posted task checks again because finishLinkingTag may run before it does.
        mainHandler.post(new Runnable() {
            public void run() {
                if (pendingVehicleId != null && listener != null) {
                    notifyLinkingFailed(error);
                }
            }
        });
    }

    /**
     * A null throwable means the network was unavailable; an AppServerResponseException is mapped
     * by its errorMessage text, and anything else becomes SERVER_ERROR_UNKNOWN. Nothing is
     * reported while no tag is chosen.
     */
    private void failWithNetworkError(Throwable t) {
        if (pendingScannedTag == null) {
            return;
        }
        if (t == null) {
            CLog.i(TAG, "Failing with unreachable network");
            failWithError(VehicleTagLinkingError.SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE);
        } else {
            CLog.i(TAG, "Failing with network error " + t);
            if (t instanceof AppServerResponseException) {
                AppServerResponseException err = (AppServerResponseException) t;

                if (err.errorMessage.equals("TAG_ALREADY_IN_USE")) {
                    failWithError(VehicleTagLinkingError.SERVER_ERROR_TAG_ALREADY_LINKED);
                } else if (err.errorMessage.equals("UNKNOWN_TAG")) {
                    failWithError(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN_TAG);
                } else if (err.errorMessage.equals("NETWORK_ERROR")) {
                    failWithError(
                            VehicleTagLinkingError.SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE);
                } else {
                    CLog.w(TAG, "Unhandled error message " + err.errorMessage);
                    failWithError(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN);
                }
            } else {
                failWithError(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN);
            }
        }
    }

    /**
     * Logs only when the reason changes, so repeated calls for the same tag log once; a MAC with
     * no stored metadata is still logged.
     */
    private void recordLinkingReason(TAG_REASON_FOR_LINKING reason, String mac) {
        TagScanMetaData metaData = scanMetaData.get(mac);
        if (metaData == null) {
            CLog.w(TAG, "Tag selected for linking: " + mac + " " + reason);
        } else if (metaData.linkingReason != reason) {
            metaData.setLinkingReason(reason);
            CLog.i(TAG, "Tag selected for linking: " + mac + " " + metaData);
        }
    }

    /**
     * Same rule as recordLinkingReason, for rejection reasons.
     */
    private void recordRejectionReason(TAG_REASON_FOR_REJECTION reason, String mac) {
        TagScanMetaData metaData = scanMetaData.get(mac);
        if (metaData == null) {
            CLog.i(TAG, "(missing tag scan meta-data) Tag rejected for linking: " + mac + " "
                    + reason);
        } else if (metaData.rejectionReason != reason) {
            metaData.setRejectionReason(reason);
            CLog.i(TAG, "Tag rejected for linking: " + mac + " " + metaData);
        }
    }

    /**
     * Replaces the stored record only when some field differs, so a tag advertising the same UUID
     * repeatedly logs once; a fresh record whose reasons are still NONE replaces a stored one
     * carrying a reason.
     */
    private void storeScanMetaData(TagScanMetaData scannedTagMetaData) {
        TagScanMetaData prevScan = scanMetaData.get(scannedTagMetaData.scannedMac);
        if (!scannedTagMetaData.equals(prevScan)) {
            CLog.i(TAG, "Initial tag scan state: " + scannedTagMetaData);
            scanMetaData.put(scannedTagMetaData.scannedMac, scannedTagMetaData);
        }
    }

    /**
     * Per-MAC classification of one advertisement plus the reasons recorded later; the mark
     * methods return the object so calls can be chained.
     */
    public static class TagScanMetaData {
        private String scannedMac = null;
        private boolean tagActivated = false;
        private boolean drivewellGeneric = false;
        private boolean linkmeBeacon = false;
        private TAG_REASON_FOR_LINKING linkingReason = TAG_REASON_FOR_LINKING.NONE;
        private boolean companyMatch = false;
        private boolean svrTag = false;
        private TAG_REASON_FOR_REJECTION rejectionReason = TAG_REASON_FOR_REJECTION.NONE;

        private TagScanMetaData(String scannedMac) {
            this.scannedMac = scannedMac;
        }

        /**
         * Compares every field, so two records are equal only when MAC, each flag and both reasons
         * match; storeScanMetaData relies on this to skip repeats.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if ((obj instanceof TagScanMetaData) == false) {
                return false;
            }
            TagScanMetaData meta = (TagScanMetaData) obj;

            if (this.tagActivated != meta.tagActivated) {
                return false;
            }
            if (this.drivewellGeneric != meta.drivewellGeneric) {
                return false;
            }
            if (this.linkmeBeacon != meta.linkmeBeacon) {
                return false;
            }
            if (this.companyMatch != meta.companyMatch) {
                return false;
            }
            if (this.svrTag != meta.svrTag) {
                return false;
            }
            if (this.scannedMac.equals(meta.scannedMac) == false) {
                return false;
            }
            if (this.linkingReason != meta.linkingReason) {
                return false;
            }
            if (this.rejectionReason != meta.rejectionReason) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int hash;
            hash = this.scannedMac.hashCode();
            hash = hash * 31 + (tagActivated ? 1 : 0);
            hash = hash * 31 + (drivewellGeneric ? 1 : 0);
            hash = hash * 31 + (linkmeBeacon ? 1 : 0);
            hash = hash * 31 + linkingReason.hashCode();
            hash = hash * 31 + (companyMatch ? 1 : 0);
            hash = hash * 31 + (svrTag ? 1 : 0);
            hash = hash * 31 + rejectionReason.hashCode();

            return hash;
        }

        @Override
        public String toString() {
            String formatted = String
                    .format(
                            "{scanned_mac_address=%1$s, tag_is_activated=%2$s, is_drivewell_generic_tag=%3$s, is_linkme_beacon=%4$s, tag_matches_company=%5$s, is_svr_tag=%6$s, reason_rejected=%7$s, reason_for_linking=%8$s}",
                            this.scannedMac, this.tagActivated, this.drivewellGeneric,
                            this.linkmeBeacon, this.companyMatch, this.svrTag,
                            this.rejectionReason.name(),
                            this.linkingReason.name());
            return formatted;
        }

        /**
         * The only way to build a record outside the constructor, always starting with all flags
         * false and both reasons NONE.
         */
        static TagScanMetaData create(String mac) {
            return new TagScanMetaData(mac);
        }

        private TagScanMetaData markLinkmeBeacon() {
            this.linkmeBeacon = true;

            return this;
        }

        private TagScanMetaData markCompanyMatch() {
            this.companyMatch = true;

            return this;
        }

        private TagScanMetaData markSvrTag() {
            this.svrTag = true;

            return this;
        }

        private TagScanMetaData markActivated() {
            this.tagActivated = true;

            return this;
        }

        private TagScanMetaData markDrivewellGeneric() {
            this.drivewellGeneric = true;

            return this;
        }

        private TagScanMetaData setRejectionReason(TAG_REASON_FOR_REJECTION reason) {
            this.rejectionReason = reason;

            return this;
        }

        private TagScanMetaData setLinkingReason(TAG_REASON_FOR_LINKING reason) {
            this.linkingReason = reason;

            return this;
        }
    }
}
