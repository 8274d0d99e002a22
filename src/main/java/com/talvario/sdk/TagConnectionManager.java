/*
 * Drives the Bluetooth LE link to one tag at a time, from the connect request to the final
 * disconnect, on its own HandlerThread. Public calls and GATT callbacks become numbered messages
 * for TagHandler, which moves the state from CONNECTING through DISCOVERING, INITIALIZING and
 * CONNECTED, and later through DISCONNECTING to DISCONNECTED. Once the link is up it writes setup
 * commands, reads the tag status block, registers the connection with the server, pulls trip logs,
 * missing log ranges and impact logs, and may run a firmware update. connectionState and aborting
 * are shared across threads, so they are read and changed only through synchronized methods.
 * Command writes and log transfers go through synchronousAccess, which the GATT callbacks feed
 * with completions.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.internal.types.LogChunk;
import com.talvario.sdk.internal.types.LogChunkDesc;
import com.talvario.sdk.internal.types.RegisterTagConnection;
import com.talvario.sdk.internal.types.TagConnectionAttemptResult;
import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.internal.types.TagConnectionResponse;
import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.internal.types.TagInstruction;
import com.talvario.sdk.internal.types.TagPanicNotification;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.TagEncryptionMode;
import com.talvario.sdk.types.TagException;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.ImpactUtil;
import com.talvario.sdk.util.MathUtil;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.CompletableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Tag Connection Manager.
 *
 */
class TagConnectionManager {
    private static final String TAG = "TagConnectionManager";
    private final TagHandler handler;
    private final CoreEnv env;

    /**
     * These are the base delays before the handler acts on the connected and services-discovered
     * callbacks. Each is 100 ms when TagUtils.useBt5Apis() is true and 1000 ms otherwise, and
     * scaleDelay multiplies it by up to 3 after repeated failures.
     */
    private static final int connectDelayBaseMs = TagUtils.useBt5Apis() ? 100 : 1000;
    private static final int serviceDelayBaseMs = TagUtils.useBt5Apis() ? 100 : 1000;

    private final TagServices adapterProvider;
    private final TagStatusManager statusManager;

    // mac address of the current connection
    private String tagMacAddress;

    private BluetoothGatt gatt;
    private final TagGattCallback gattCallback;
    /**
     * Guarded by this. It is read through getConnectionState and changed only through
     * setConnectionState, so callback threads, the handler thread and outside callers all see one
     * value.
     */
    private TagConnectionState connectionState = TagConnectionState.DISCONNECTED;

    // characteristics
    private BluetoothGattCharacteristic commandCharacteristic;
    /**
     * onCharacteristicChanged compares these two by reference to route notifications.
     * closeConnection nulls them along with commandCharacteristic, so an object from an old
     * connection never matches.
     */
    private BluetoothGattCharacteristic accelCharacteristic = null;
    private BluetoothGattCharacteristic audioCharacteristic = null;

    /**
     * Set by abort and cleared only when the handler processes the next connect message (1000).
     * While it is set, isAbortingOrDisconnected returns true, so GATT callbacks and setup steps
     * stop early.
     */
    private boolean aborting = false;

    private final TagEventListener eventListener;
    private final TagDb tagDb;
    private final ImpactManagerObservable recordingSource;

    /**
     * Counts connection attempts that have not yet led to a lasting connection. startConnection
     * adds one per attempt and resets it to 0 for a different address. closeConnection resets it
     * after a CONNECTED session longer than 5000 ms. It scales the setup delays and the reconnect
     * back-off.
     */
    private int consecutiveFailures = 0;
    /**
     * Reference count of outstanding high-priority requests made through changeConnectionPriority.
     * It is reset to 0 by each startConnection and after a failed priority call.
     */
    private int highPriorityCount = 0;
    /**
     * First set from the platform level, then recomputed on each connect message against the
     * configured minimum SDK. While it is false, changeConnectionPriority does nothing.
     */
    private boolean priorityApiAvailable;

    private final PassThruRequester requester;
    private final TagConnectionWatchdog timeouts;

    /**
     * One report object is reused for every attempt. startConnection restarts it, the setup steps
     * mark their progress in it, and closeConnection publishes it as JSON and records success or
     * failure from it.
     */
    private final TagConnectionAttemptResult connectionAttemptResult;

    private final TagSynchronousAccess synchronousAccess;
    private final TagLogTransfer logTransfer;
    private final OtaFuManager otaUpdater;
    /**
     * attemptInstructions compares this with instruction.characteristic as an exact string. An
     * instruction must name the characteristic in this lower-case spelling to be routed to
     * session-key installation.
     */
    private static final String authCharacteristicUuid = "9736cbd5-3f0c-476b-8a39-ed0c72885bce";

    /**
     * Helper class holding the state needed to remember where impact log fetching
     * failed or was interrupted
     */
    static class ImpactLogOffset {
        /**
         * This is the absolute byte offset in the tag log where the next impact chunk is read. It
         * starts at lastStartOfTrip plus the alert's log offset and grows with each non-empty
         * chunk. closeConnection does not clear the object, so a later alert with the same
         * impactId and MAC resumes from here.
         */
        long offset;
        final int impactId;
        final String deviceMac;

        ImpactLogOffset(long logOffset, int impactId, String deviceMac) {
            this.offset = logOffset;
            this.impactId = impactId;
            this.deviceMac = deviceMac;
        }

        void addOffset(long inc) {
            this.offset += inc;
        }

        @Override
        public String toString() {
            return "[impactId=" + impactId + ", offset=" + offset + ", " + deviceMac + "]";
        }
    }

    /**
     * Carries a location from the caller's thread to the handler inside message 1018.
     */
    private static class LocationMessage {
        final Location location;

        LocationMessage(Location loc) {
            Clock.uptimeMillis();
            this.location = loc;
        }
    }

    /**
     * The outcome of one pullLog call. nextByteIndex is the offset just past the last chunk read,
     * or 0 when chunkCount is 0, so callers check hasChunks before using it.
     */
    private static class TripLogPullResult {
        final long nextByteIndex;
        final int chunkCount;

        TripLogPullResult(long nextByteIndex, int chunkCount) {
            this.nextByteIndex = nextByteIndex;
            this.chunkCount = chunkCount;
        }

        boolean hasChunks() {
            return chunkCount > 0;
        }

        @Override
        public String toString() {
            return "[nextByteIndex=" + nextByteIndex + ", chunkCount=" + chunkCount + "]";
        }
    }

    /**
     * Wires up the collaborators and builds the log transfer and OTA helpers on the shared
     * synchronousAccess. It then starts a dedicated HandlerThread whose looper runs TagHandler.
     * Every handler message, including the blocking setup and the log pulls, runs one after
     * another on that single thread.
     */
    TagConnectionManager(CoreEnv env,
                         TagServices adapterProvider,
                         TagEventListener eventListener,
                         TagStatusManager statusManager,
                         TagDb tagDb,
                         TagSynchronousAccess synchronousAccess,
                         ImpactManagerObservable startOfRecording,
                         PassThruRequester requester) {

        this.env = env;
        this.adapterProvider = adapterProvider;
        this.statusManager = statusManager;
        this.priorityApiAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        this.eventListener = eventListener;
        this.tagDb = tagDb;
        this.recordingSource = startOfRecording;
        this.requester = requester;
        this.timeouts = new TagConnectionWatchdog(this);
        this.connectionAttemptResult = new TagConnectionAttemptResult();

        this.gattCallback = new TagGattCallback();
        this.synchronousAccess = synchronousAccess;
        this.logTransfer = new TagLogTransfer(synchronousAccess);
        this.otaUpdater = new OtaFuManager(synchronousAccess);
        synchronousAccess.setLogTransferrer(logTransfer);

        // The thread is started and its looper fetched before TagHandler is built, because a
        // Handler needs a live Looper. getLooper waits until the thread has prepared one.
        HandlerThread t = new HandlerThread(TAG);
        t.start();
        Looper looper = t.getLooper();
        handler = new TagHandler(looper);

        // register for impact recording state changes on the handler thread
        handler.sendEmptyMessage(1021);
    }

    private void flagSeriesBreak() {
        env.getFilterEngine().flagTagSeriesBreak();
    }

    /**
     * Reads aborting and the state under the same lock, so the two values are consistent with each
     * other. It returns true while aborting and also in DISCONNECTING or DISCONNECTED.
     */
    private synchronized boolean isAbortingOrDisconnected() {
        boolean aborting = this.aborting;
        TagConnectionState state = getConnectionState();
        return aborting || state == TagConnectionState.DISCONNECTED || state == TagConnectionState.DISCONNECTING;
    }

    /**
     * Writes the two-byte command [0x10, 0x00] in authenticated mode. It does so only when the
     * tag_send_keepalive preference is on and the state is CONNECTED. Failures are logged and
     * swallowed, so the caller's periodic 1006 chain keeps running.
     */
    private void sendKeepAlive() {
        try {
            if (!Sp.get().getBoolean("tag_send_keepalive", AppConfiguration.PREF_TAG_SEND_KEEPALIVE_DEFAULT)) {
                CLog.v(TAG, "keepalive not active");
                return;
            }

            if (getConnectionState() != TagConnectionState.CONNECTED)
                return;

            byte[] packet = new byte[2];
            packet[0] = 0x10;
            packet[1] = 0x00;

            boolean ok = synchronousAccess.write(commandCharacteristic, packet, TagSynchronousAccess.WriteMode.Authenticated);
            CLog.i(TAG, "sendKeepAliveInstruction success=" + ok);
        } catch (Exception e) {
            CLog.e(TAG, "sendKeepAliveInstruction", e);
        }
    }

    /**
     * Builds a 17-byte packet. Byte 0 is 4, and bytes 1 to 16 come from the device ID with dashes
     * removed, read as 32 hex digits two per byte. For an ID starting "3f2c", bytes 1 and 2 become
     * 0x3f and 0x2c. Digits past the 32nd are ignored, and when the ID is shorter the remaining
     * bytes stay 0.
     */
    private boolean writeDeviceId() {
        String deviceId = env.getConfiguration().getDeviceID();
        deviceId = deviceId.replace("-", "");
        int len = deviceId.length();
        byte[] binaryDeviceId = new byte[17];
        CLog.i(TAG, "converting deviceid " + StringUtils.getShortenedString(deviceId) + " to binary");
        int b = 1;
        binaryDeviceId[0] = 4;
        // b advances on every pass, even past the end of the ID, so each pair of hex digits always
        // lands at its fixed byte position.
        for (int a = 0; a < 32; a += 2) {
            if (a < len) {
                binaryDeviceId[b] = (byte) ((Character.digit(deviceId.charAt(a), 16) << 4) + Character.digit(deviceId.charAt(a + 1), 16));
            }
            b++;
        }
        return synchronousAccess.write(commandCharacteristic, binaryDeviceId, TagSynchronousAccess.WriteMode.Authenticated);
    }

    /**
     * Queues message 1001 so closeConnection runs on the handler thread, after the messages
     * already queued ahead of it.
     */
    void requestDisconnect() {
        CLog.v(TAG, "disconnect requested");
        handler.sendEmptyMessage(1001);
    }

    // Public reads of state
    synchronized TagConnectionState getConnectionState() {
        return connectionState;
    }

    synchronized String getConnectedAddress() {
        return tagMacAddress;
    }

    /**
     * Writes [0x1f, 1] to enable or [0x1f, 0] to disable through the command characteristic, and
     * throws TagException when the write reports false. It runs on the caller's thread, not on the
     * handler.
     */
    void setWiFiAccessPoint(boolean enabled) throws Exception {
        CLog.v(TAG, "changeWiFiAccessPointState enable=" + enabled);
        byte[] packet = new byte[2];
        packet[0] = 0x1f;
        packet[1] = (byte) (enabled ? 0x01 : 0x00);
        final boolean success = synchronousAccess.write(commandCharacteristic, packet, TagSynchronousAccess.WriteMode.Authenticated);
        if (!success) throw new TagException("Write failed");

        CLog.i(TAG, "changeWiFiAccessPointState enable=" + enabled);
    }

    /**
     * start a connection by delivering a connect message to the handler
     *
     * @param macAddress the tag mac address
     */
    synchronized void connect(String macAddress) {
        // Only a fully DISCONNECTED manager accepts a connect. A repeat request while CONNECTING,
        // while the link is up, or while a close is still waiting on its delayed 1007 step is
        // logged and dropped.
        TagConnectionState state = getConnectionState();
        if (state != TagConnectionState.DISCONNECTED) {
            CLog.w(TAG, "Ignoring connect request while " + state);
            return;
        }

        // The state becomes CONNECTING here, before the message is handled, so a second connect
        // during the next second is already rejected. The MAC should be lower case: GATT callbacks
        // lower-case the device address and onConnected compares it with this exact string.
        setConnectionState(TagConnectionState.CONNECTING);
        Message msg = Message.obtain();
        msg.what = 1000;
        msg.obj = macAddress;
        // The handler picks this up one second later, and its case 1000 removes any other queued
        // connect message so only one start runs.
        handler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Works like requestDisconnect but delays the 1001 message. A closeConnection that runs in the
     * meantime removes it through removeCallbacksAndMessages.
     */
    void disconnectDelayed(long delayMs) {
        CLog.v(TAG, "disconnect requested with delayMs=" + delayMs);
        handler.sendEmptyMessageDelayed(1001, delayMs);
    }

    /**
     * Every location is posted to the handler. Case 1018 drops it unless the state is CONNECTED
     * and location posting was enabled for this tag, and setTagLocation then limits writes to one
     * per 10 seconds.
     */
    void onLocationReceived(Location loc) {
        CLog.v(TAG, "onLocationReceived " + loc);
        Message msg = Message.obtain();
        msg.what = 1018;
        msg.obj = new LocationMessage(loc);
        handler.sendMessage(msg);
    }

    /**
     * Compares and swaps under the lock but logs outside it. Only an actual change is logged, so
     * setting the same state twice is silent.
     */
    void setConnectionState(TagConnectionState registeringTag) {
        TagConnectionState old;
        boolean change = false;
        synchronized (this) {
            old = connectionState;
            if (connectionState != registeringTag) {
                connectionState = registeringTag;
                change = true;
            }
        }
        if (change)
            CLog.i(TAG, old + "->" + registeringTag);
    }

    /**
     * Used to abort the ongoing connection process in TagConnectionManager
     */
    synchronized void abort() {
        // Idempotent: a second abort before the next connect message returns without queueing
        // another disconnect.
        if (aborting)
            return;
        CLog.i(TAG, "aborting connection");
        aborting = true;
        requestDisconnect();
    }

    /**
     * Runs on the Bluetooth stack's callback threads. Connection and discovery events are
     * forwarded to TagHandler as messages. Read and write completions and notifications go
     * straight to synchronousAccess instead, because the handler thread may be busy inside
     * initialize or a log pull.
     */
    private class TagGattCallback extends BluetoothGattCallback {
        private static final String TAG = "TagGattCallback";

        /**
         * Read from preferences on each STATE_CONNECTED. Each accel notification checks it to
         * decide whether the raw packet goes to the filter engine.
         */
        private boolean telematicsLogging = true;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The address stays null when gatt or its device is missing. The handler then rejects
            // the event in onConnected or handleServicesDiscovered, because null never matches
            // tagMacAddress.
            String address = null;
            if (gatt != null) {
                BluetoothDevice device = gatt.getDevice();
                if (device != null) address = device.getAddress().toLowerCase(Locale.US);
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                CLog.i(TAG, "Connected to GATT server.");
                telematicsLogging = env.getSp().getBoolean("enable_tag_telematics_logging", AppConfiguration.PREF_ENABLE_TAG_TELEMATICS_LOGGING_DEFAULT);
                Message msg = Message.obtain();
                msg.what = 1008;
                msg.obj = address;
                // The handler starts setup after scaleDelay(connectDelayBaseMs). For example, with
                // a 1000 ms base and consecutiveFailures at 1, message 1008 arrives after 2000 ms.
                handler.sendMessageDelayed(msg, scaleDelay(connectDelayBaseMs));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                CLog.v(TAG, "onConnectionStateChange: STATE_DISCONNECTED");
                Message msg = Message.obtain();
                msg.what = 1002;
                msg.obj = address;
                handler.sendMessage(msg);
            } else {
                CLog.i(TAG, "onConnectionStateChange: ignoring profile state " + newState + " status= " + status + " currstate= " + getConnectionState());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // this is a response from gatt.discoverServices() after the onConnected state

            if (isAbortingOrDisconnected()) return;

            // Only a successful discovery moves setup forward. A failed status is only logged, and
            // the attempt is left to the timeout that onConnected set with timeouts.pet.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String address = null;

                if (gatt != null) {
                    BluetoothDevice device = gatt.getDevice();
                    if (device != null) address = device.getAddress().toLowerCase(Locale.US);
                }

                Message msg = Message.obtain();
                msg.what = 1003;
                msg.obj = address;
                // Discovery results are handled after scaleDelay(serviceDelayBaseMs). That is 100
                // ms on a first attempt with BT5 APIs, and up to three times the base after
                // repeated failures.
                handler.sendMessageDelayed(msg, scaleDelay(serviceDelayBaseMs));
            } else {
                CLog.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (isAbortingOrDisconnected()) return;

            // The read result goes to synchronousAccess whatever its status, but only a successful
            // read pets the timeout.
            synchronousAccess.readNotify(characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                timeouts.petWithDefaultTimeout("read");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (isAbortingOrDisconnected()) return;

            // Unlike reads, every write completion pets the timeout, whatever its status.
            synchronousAccess.writeNotify(characteristic, status);
            timeouts.petWithDefaultTimeout("write");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            if (isAbortingOrDisconnected()) return;

            // Notifications count as link activity only once CONNECTED. During setup they are
            // still decrypted and passed on to the log transfer.
            if (getConnectionState() == TagConnectionState.CONNECTED) {
                timeouts.petWithDefaultTimeout("charChanged");
                eventListener.onSensingCycle();
            }

            // decryptPacket runs before onLogNotify and before the routing below, so both later
            // steps read the characteristic after decryptPacket has handled it.
            synchronousAccess.decryptPacket(characteristic);
            synchronousAccess.onLogNotify(characteristic);

            // Accel notifications are routed by their first byte. An impact packet that fails to
            // parse is dropped. Any first byte other than the four handled here only reaches the
            // filter engine, and only while telematics logging is on.
            if (characteristic == accelCharacteristic) {
                byte[] bytes = characteristic.getValue();
                if (telematicsLogging) env.getFilterEngine().pushRawTagPacket(bytes, tagMacAddress);

                if (bytes[0] == 0x02) { // impact alert
                    final TagImpactData tagImpactAlert = ImpactUtil.parseImpact(bytes);
                    if (tagImpactAlert == null) return; //parse error

                    Message impactMsg = Message.obtain();
                    impactMsg.what = 1004;
                    impactMsg.obj = tagImpactAlert;
                    handler.sendMessage(impactMsg);
                } else if (bytes[0] == 0x05) { // disconnect request
                    CLog.i(TAG, "Tag requested we close connection now");
                    Message impactMsg = Message.obtain(handler, 1001);
                    impactMsg.sendToTarget();
                } else if (bytes[0] == 0x09) { // panic alert
                    CLog.i(TAG, "Tag sent PANIC ALERT");
                    try {
                        Message msg = Message.obtain();
                        msg.what = 1005;
                        msg.obj = new TagPanicNotification(bytes);
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        CLog.e(TAG, "Tag sent PANIC ALERT: failure", e);
                    }
                } else if (bytes[0] == 0x07) { // status
                    CLog.i(TAG, "Tag sent STATUS");
                    eventListener.onNotifyStatus(bytes);
                }
            } else if (characteristic == audioCharacteristic) {
                CLog.v(TAG, "Got audio stream data");
                eventListener.onConnectAttempt();
                env.getFilterEngine().pushJSONListEntry("tag_audio",
                        String.format("{ \"content_type\": \"%s\"," +
                                        "\"source\": \"%s\"," +
                                        "\"data\": [\"%s\"] }",
                                "audio/speex", "stalk_mic", Base64.encodeToString(characteristic.getValue(), Base64.NO_WRAP)
                        )
                );
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (isAbortingOrDisconnected()) return;

            CLog.i(TAG, "Got RSSI " + rssi + "," + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            CLog.i(TAG, "ONwrite");
            if (isAbortingOrDisconnected()) return;
        }
    }

    /**
     * Multiplies a base delay by consecutiveFailures + 1, clamped to the range 1 to 3. With a 1000
     * ms base: 0 failures gives 1000 ms, 1 failure gives 2000 ms, and 5 failures give 3000 ms.
     */
    private int scaleDelay(final int delay) {
        int scale = consecutiveFailures + 1;
        if (scale > 3) scale = 3;
        if (scale < 1) scale = 1;

        return delay * scale;
    }

    /**
     * Main message handler for TagConnectionManager.  This is a standard
     * Android message handler: sending it an event causes a callback to fire
     * on the handler thread.  This should be used for all state changes related to
     * the communication sequence, including tag disconnect events.
     */
    class TagHandler extends Handler {
        /**
         * The status block of the current connection. onStatusRead sets it, and startConnection
         * and closeConnection clear it. Handlers that use it first require CONNECTED, and the
         * registration handlers check it for null.
         */
        private TagStatus status;
        /**
         * Non-null once the first impact alert is accepted. Case 1020 logs an error and stops the
         * chain while it is null.
         */
        private ImpactLogOffset impactLogOffset;
        private boolean lastCanPullLog;
        private int pullLogCheckCount;
        private TagAuthorizer authorizer = null;

        private boolean locationPostingEnabled;

        /**
         * These defaults hold until the first connect message reloads both from the internal
         * configuration. connectionTimeoutMs also caps the reconnect back-off in closeConnection.
         */
        private long keepAlivePeriodMs;
        private long connectionTimeoutMs;

        // time of the last location setting
        private long lastLocationSetMs = 0;

        TagHandler(Looper looper) {
            super(looper);
            lastStartOfTrip = -1;

            this.keepAlivePeriodMs = 60000;
            this.connectionTimeoutMs = 10000;
            this.pullLogCheckCount = 0;

            locationPostingEnabled = false;
        }

        /**
         * Stays -1 until a status block supplies the start of the last trip, and onImpactNotify
         * ignores alerts while it is negative. initialize and closeConnection reset it so a value
         * from an earlier connection is never used.
         */
        private long lastStartOfTrip = -1;
        /**
         * initialize sets this when a firmware update was ready. Case 1014 tries the update only
         * while it is still false.
         */
        private boolean otaDone = false;
        private Disposable recordingDisposable;

        /**
         * Returns false when no link could be started, and the connect case then closes.
         * Per-connection state is reset first. For the same MAC with an existing gatt, the gatt is
         * reused through gatt.connect(); otherwise a new one is made with connectGatt. Each
         * gatt.connect or connectGatt path that succeeds raises the connection priority, and case
         * 1016 lowers it again.
         */
        private boolean startConnection(String address) {
            // The counter goes up before the attempt, so the scaleDelay calls below already
            // include it. For a different MAC it drops back to 0.
            consecutiveFailures++;
            connectionAttemptResult.startConnection(address);
            status = null;
            authorizer = null;
            highPriorityCount = 0;
            synchronousAccess.reopen();

            if (address.equals(tagMacAddress) && gatt != null) {
                synchronousAccess.init(tagMacAddress, gatt);
                if (getConnectionState() == TagConnectionState.CONNECTED) {
                    CLog.v(TAG, "already connected");
                    return true;
                }

                CLog.i(TAG, "Trying to use an existing Gatt for connection");
                if (gatt.connect()) {
                    changeConnectionPriority(true);
                    return true;
                } else {
                    CLog.w(TAG, "connect: could not reuse connection");
                    return false;
                }
            }

            // A different tag starts with a clean failure count, so its delays return to their
            // base values.
            if (!address.equals(tagMacAddress)) {
                consecutiveFailures = 0;
            }

            // getRemoteDevice is given the address in upper case, as Android requires, while
            // tagMacAddress keeps the caller's spelling.
            BluetoothDevice device = adapterProvider.getBluetoothAdapter().getRemoteDevice(address.toUpperCase(Locale.US));
            if (device == null) {
                CLog.w(TAG, "Device not found.  Unable to connect.");
                return false;
            }

            // autoConnect false requests a direct connection, and its events arrive on
            // gattCallback.
            gatt = device.connectGatt(env.getContext(), false, gattCallback);
            CLog.v(TAG, "connectGatt");

            if (gatt != null) {
                CLog.v(TAG, "Gatt->connect");

                tagMacAddress = address;

                synchronousAccess.init(tagMacAddress, gatt);

                changeConnectionPriority(true);

                // The connection must report in within scaleDelay(8000): 8000 ms for a new tag,
                // and up to 24000 ms after repeated failures on the same one.
                timeouts.pet(scaleDelay(8000), "init");

                CLog.i(TAG, "Initiate connection to " + address + " state=" + TagConnectionManager.this.getConnectionState());
                eventListener.onMacAddress(tagMacAddress);
                return true;
            } else {
                CLog.w(TAG, "Gatt was null");
                return false;
            }
        }

        /**
         * Runs for message 1008. It accepts the event only for the current MAC, with a gatt
         * present, while CONNECTING. It then moves to DISCOVERING and starts service discovery. A
         * duplicate or late STATE_CONNECTED is ignored because the state has already moved on.
         */
        private void onConnected(String address) {
            if (isAbortingOrDisconnected()) return;

            if (tagMacAddress == null) {
                CLog.e(TAG, "onConnected: no active connection");
                return;
            }
            if (gatt == null) {
                CLog.w(TAG, "onConnected: Gatt is null");
                return;
            }
            if (!tagMacAddress.equals(address)) {
                CLog.w(TAG, "onConnected: received STATE_CONNECTED for unexpected device " + address + " != " + tagMacAddress);
                return;
            }

            TagConnectionState priorState = getConnectionState();
            if (priorState != TagConnectionState.CONNECTING) {
                CLog.w(TAG, "Service discovery: " + getConnectionState());
                return;
            }

            setConnectionState(TagConnectionState.DISCOVERING);
            //
            // Starting service discovery
            //
            boolean gattStarted = gatt.discoverServices();
            CLog.i(TAG, "Attempting to start service discovery:" + gattStarted);
            // Discovery gets scaleDelay(connectDelayBaseMs + 6000). That is 6100 ms with BT5 APIs
            // on a first attempt, and 21000 ms without them after two or more failures.
            timeouts.pet(scaleDelay(connectDelayBaseMs + 6000), "discovering");
        }

        /**
         * Callback when connection state becomes "disconnect"
         */
        private void onDisconnected(String address) {
            // A disconnect event calls closeConnection whatever the state; closeConnection does
            // nothing if the state is already DISCONNECTING or DISCONNECTED.
            CLog.i(TAG, "onDisconnected: in state " + getConnectionState());
            closeConnection();
        }

        /**
         * Callback after successfully finishing Service Discovery: starts the tag initialization
         *
         * @param address Tag mac address
         */
        private void handleServicesDiscovered(String address) {
            // Runs for message 1003. It makes the same MAC check as onConnected, but does not
            // check the state. It then moves straight to INITIALIZING and runs the whole blocking
            // setup on this thread.
            if (isAbortingOrDisconnected()) return;

            if (tagMacAddress == null) {
                CLog.e(TAG, "onConnected: no active connection");
                return;
            }
            if (!tagMacAddress.equals(address)) {
                CLog.w(TAG, "onConnected: received SERVICES_DISCOVERED for unexpected device " + address + " != " + tagMacAddress);
                return;
            }

            CLog.v(TAG, "onServicesDiscovered: starting connection");

            connectionAttemptResult.onServicesDiscovered();
            setConnectionState(TagConnectionState.INITIALIZING);

            initialize();
        }

        /**
         * Pull the next impact log chunk
         *
         * @return number of bytes read
         */
        private int pullImpactLog() {
            CLog.i(TAG, "pullImpactLog: " + impactLogOffset);
            final byte dataInChunk = 1;
            int chunkSize = 2048;
            boolean retry = true;

            // Reads up to 2048 bytes of log 1 at the current impact offset, with retry on. A
            // non-empty chunk is pushed as JSON under "impact_tag_log_chunks:1". Case 1020
            // advances the offset, not this method.
            final LogChunk chunk = synchronousAccess.transferLog(dataInChunk, impactLogOffset.offset, chunkSize, retry);
            if (chunk != null && chunk.getData().length > 0) {
                Gson gson = GsonHelper.getGson();
                final int type = 1;
                String json = gson.toJson(chunk);
                env.getFilterEngine().pushJSONListEntry("impact_tag_log_chunks:" + type, json);
                CLog.d(TAG, "Tag log chunk JSON: " + json);
            }

            // A null chunk counts as 0 bytes, which makes case 1020 wait 3 seconds before asking
            // again.
            int bytesReceived = chunk == null ? 0 : chunk.getData().length;
            CLog.i(TAG, "pullImpactLog: impactId=" + impactLogOffset.impactId + " bytes read=" + bytesReceived);
            return bytesReceived;
        }

        /**
         * Get current TagStatus
         */
        private LogChunk pullTagStatus() throws InterruptedException, TagConnectionAbortedException {
            final byte chunkId = 2;
            // Makes two attempts to read log 2 from offset 0. A chunk counts only if it has at
            // least 72 bytes and a good CRC. Between attempts it sleeps a random 500 to 2499 ms.
            // It returns null after two misses, and checkAborted throws if an abort or disconnect
            // arrives in between.
            for (int attempt = 0; attempt < 2; attempt++) {
                CLog.d(TAG, "pullTagStatus attempt=" + attempt);
                checkAborted("pullStatus");
                final LogChunk chunk = synchronousAccess.transferLog(chunkId, 0, 0, false);
                if (chunk != null) {
                    if (chunk.getData().length >= 72 && chunk.crcOk) {
                        return chunk;
                    }
                    CLog.w(TAG, "pullTagStatus: short read, length=" + chunk.getData().length);
                }
                checkAborted("pullStatus");
                if (attempt < 1) {
                    Thread.sleep(MathUtil.getRandom().nextInt(2000) + 500);
                }
            }
            return null;
        }

        /**
         * closing connection, disconnect and close the gatt
         */
        private void closeConnection() {
            // Only the first close of a connection does the work. Later calls in DISCONNECTING or
            // DISCONNECTED return at once, so the many paths that call this method can overlap
            // without harm.
            TagConnectionState priorState = getConnectionState();
            if (priorState == TagConnectionState.DISCONNECTING || priorState == TagConnectionState.DISCONNECTED) {
                CLog.d(TAG, "closeConnection: not closing connection to tag " + tagMacAddress +
                        " - already closed");
                return;
            }

            CLog.i(TAG, "closeConnection: closing connection to tag " + tagMacAddress + " was " + priorState);

            // Drops every queued message, including the keepalive, log pulls, delayed setup steps
            // and any pending impact pull. The 1007 finish message is posted after this point, so
            // it survives.
            removeCallbacksAndMessages(null);
            setConnectionState(TagConnectionState.DISCONNECTING);
            eventListener.onConnectionError(tagMacAddress);
            lastStartOfTrip = -1;
            status = null;
            commandCharacteristic = null;
            accelCharacteristic = null;
            audioCharacteristic = null;

            synchronousAccess.close();
            timeouts.cancelPet();

            env.getFilterEngine().pushJSONListEntry("tag_connection", GsonHelper.getGson().toJson(connectionAttemptResult));
            env.getFilterEngine().tagDisconnected();

            // A session counts as good only if it reached CONNECTED and lasted more than 5000 ms;
            // the failure count then resets. Otherwise the report is marked failed and
            // consecutiveFailures keeps the increment made by startConnection.
            if (priorState == TagConnectionState.CONNECTED && connectionAttemptResult.getConnectionDuration() > 5000) {
                consecutiveFailures = 0;
            } else {
                connectionAttemptResult.onFailure();
            }
            CLog.i(TAG, "Connection attempt report: consecutiveFailures=" + consecutiveFailures + " " + connectionAttemptResult);

            Map<String, Object> eventFields = new HashMap<>();
            eventFields.put("tag_mac_address", tagMacAddress);
            eventFields.put("duration", connectionAttemptResult.getConnectionDuration());
            env.getEventsManager().record(new DeviceEventTuple(connectionAttemptResult.isSuccess() ? DeviceEvent.BTLE_CONNECT_SUCCESS : DeviceEvent.BTLE_CONNECT_FAILURE, eventFields));

            // The gatt is disconnected, closed and dropped, so the next startConnection builds a
            // fresh one. Exceptions here are only logged.
            try {
                if (gatt != null) {
                    CLog.d(TAG, "Disconnecting GATT");
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                }
            } catch (Exception e) {
                CLog.e(TAG, "closeConnection", e);
            }

            // Back-off before the state becomes DISCONNECTED and connect is allowed again: 1000 ms
            // per consecutive failure, capped at connectionTimeoutMs. With 3 failures and a 10000
            // ms cap the delay is 3000 ms; with 0 failures the finish message runs at once.
            long delay = consecutiveFailures * 1000L;
            if (delay > connectionTimeoutMs) delay = connectionTimeoutMs;
            CLog.v(TAG, "Delaying finish close connection by " + delay);
            handler.sendEmptyMessageDelayed(1007, delay);
        }

        /**
         * handle tag connection messages
         */
        @Override
        public void handleMessage(Message msg) {
            // The state is read once before the switch, so each case sees the state at dispatch
            // time, not the state after its own changes.
            TagConnectionState priorState = getConnectionState();
            switch (msg.what) {
                // user-level commands, start and end
                case 1000: {
                    CLog.v(TAG, "msg: CONNECTED");
                    // A fresh connect clears aborting, the OTA flag and location throttling. It
                    // reloads the keepalive period, the timeout and the priority SDK threshold
                    // from the internal configuration.
                    aborting = false;
                    otaDone = false;
                    lastLocationSetMs = 0;
                    locationPostingEnabled = false;
                    keepAlivePeriodMs = env.getInternalConfiguration().getTagKeepAlivePeriod();
                    connectionTimeoutMs = env.getInternalConfiguration().getTagConnectionTimeout();
                    priorityApiAvailable = (Build.VERSION.SDK_INT >= env.getInternalConfiguration().getMinConnectionPrioritySdk());
                    handler.removeMessages(1000);
                    if (priorState != TagConnectionState.CONNECTING) {
                        CLog.w(TAG, "CONNECT: not expecting state " + priorState);
                    }

                    // A failed start closes at once. The state is still CONNECTING, so
                    // closeConnection runs fully and schedules the back-off.
                    if (!startConnection((String) msg.obj)) {
                        closeConnection();
                    }
                }
                break;
                case 1001: {
                    CLog.v(TAG, "msg: DISCONNECT");
                    closeConnection();
                }
                break;
                // intermediates
                case 1002: {
                    CLog.v(TAG, "msg: ON_DISCONNECTED");
                    // Collapses repeated disconnect events into the one being handled.
                    removeMessages(1002);
                    onDisconnected((String) msg.obj);
                }
                break;
                case 1003: {
                    CLog.v(TAG, "msg: ON_SERVICES_DISCOVERED");
                    removeMessages(1003);
                    handleServicesDiscovered((String) msg.obj);
                }
                break;
                // stop pulling impact logs once impact recording is complete
                case 1021: {
                    // Subscribes once, from the handler thread, to the recording-state stream. The
                    // Disposable is kept so message 1022 can end the subscription. Receiving false
                    // removes any pending impact-log pull (1020), which stops that chain until the
                    // next impact alert.
                    recordingSource.subscribeToTagRecordingState(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            recordingDisposable = d;
                        }

                        @Override
                        public void onNext(Boolean impactRecordingIsComplete) {
                            if (!impactRecordingIsComplete) {
                                if (hasMessages(1020)) {
                                    CLog.i(TAG, "Impact recording complete: stopping impact log read");
                                    removeMessages(1020);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
                }
                break;
                case 1004: {
                    CLog.v(TAG, "msg: ON_TAG_NOTIFY_IMPACT");
                    onImpactNotify((TagImpactData) msg.obj);
                }
                break;
                case 1005: {
                    CLog.v(TAG, "msg: ON_TAG_NOTIFY_PANIC");
                    onPanicNotify((TagPanicNotification) msg.obj);
                }
                break;
                // Keepalive loop. Each run first calls ServiceUtils.getNonStartReasons and
                // disconnects if it returns any reasons. Otherwise, when CONNECTED, it writes a
                // keepalive and reschedules itself after keepAlivePeriodMs. Any other state ends
                // the loop.
                case 1006: {
                    CLog.i(TAG, "msg: KEEP_ALIVE_PERIODIC state=" + priorState);
                    removeMessages(1006);
                    List reasons = ServiceUtils.getNonStartReasons(env.getContext());
                    if (!reasons.isEmpty()) {
                        CLog.i(TAG, "Aborting connection " + StringUtils.getString(reasons));
                        sendEmptyMessage(1001);
                        break;
                    }
                    if (priorState == TagConnectionState.CONNECTED) {
                        sendKeepAlive();
                        if (keepAlivePeriodMs > 0) {
                            sendEmptyMessageDelayed(1006, keepAlivePeriodMs);
                        }
                    }
                }
                break;
                // Runs once the back-off posted by closeConnection has elapsed.
                case 1007: {
                    CLog.v(TAG, "msg: FINISH_CLOSE_CONNECTION");
                    finishCloseConnection();
                }
                break;
                // these states are involved in connection set up.
                // They then become CONNECTED or stay DISCONNECTED.
                case 1008: {
                    CLog.v(TAG, "msg: ON_CONNECTED__START_SETUP");
                    removeMessages(1008);
                    onConnected((String) msg.obj);
                }
                break;
                // End of setup. It balances the high priority raised in startConnection and
                // schedules the first periodic trip-log pull (1017) for 60 seconds later.
                case 1016: {
                    CLog.v(TAG, "msg: ON_CONNECTED__SETUP_COMPLETED");
                    changeConnectionPriority(false);
                    handler.sendEmptyMessageDelayed(1017, 60000);
                    timeouts.petWithDefaultTimeout("setup_end");
                }
                break;
                case 1018: {
                    CLog.v(TAG, "msg: ON_LOCATION_RECEIVED state=" + priorState);
                    if (priorState == TagConnectionState.CONNECTED && !isAbortingOrDisconnected()) {

                        LocationMessage message = (LocationMessage) msg.obj;
                        if (locationPostingEnabled) {
                            setTagLocation(message.location);
                        }
                    }
                }
                break;
                case 1019: {
                    CLog.v(TAG, "msg: UPDATE_TAG_CLOCK");
                    updateTagClock();
                }
                break;
                // Impact-log pull loop. arg1 carries the impactId and arg2 a counter that rises by
                // one per pass, logged at info level on every tenth pass. Each pass reads one
                // chunk. Bytes received advance the offset and queue the next pass at once; an
                // empty read waits 3000 ms. The loop runs only while CONNECTED, and isOkToPullLog
                // checks for its pending message to hold back trip-log pulls.
                case 1020: {
                    final int impactId = msg.arg1;
                    final int cycleNum = msg.arg2;
                    String message = "impactId=" + impactId + " counter=" + cycleNum;
                    if (cycleNum % 10 == 0) {
                        CLog.i(TAG, "msg: PULL_IMPACT_LOG " + message);
                    } else {
                        CLog.v(TAG, "msg: PULL_IMPACT_LOG " + message);
                    }
                    // Only one pull message may be queued at a time.
                    removeMessages(1020);

                    if (impactLogOffset == null) {
                        CLog.e(TAG, "Received PULL_IMPACT_LOG without any impact log offset " + message);
                    } else {
                        if (priorState != TagConnectionState.CONNECTED || isAbortingOrDisconnected()) {
                            CLog.i(TAG, "PULL_IMPACT_LOG: not connected - break " + message);
                            break;
                        }
                        int bytesReceived = pullImpactLog();
                        Message msg2 = Message.obtain();
                        msg2.what = 1020;
                        msg2.arg1 = impactId;
                        msg2.arg2 = cycleNum + 1;
                        if (bytesReceived > 0) {
                            // Received chunk successfully, immediately attempt to read next chunk.
                            impactLogOffset.addOffset(bytesReceived);
                            sendMessage(msg2);
                        } else {
                            // nothing in the buffer now, wait before sending next message
                            // (3 second wait avoids excessive chatter)
                            sendMessageDelayed(msg2, 3000);
                        }
                    }
                }
                break;
                // Trip-log pull. 1012 runs once after registration and then moves on to the
                // missing-log pass (1013). 1017 is the periodic version and reschedules itself
                // every 60 seconds. Each run reads up to four chunks from status.nextByteIndex and
                // runs again at once while that index keeps moving forward.
                case 1012:
                case 1017: {
                    CLog.v(TAG, "msg: " + (msg.what == 1012 ? "ON_CONNECTED__PULL_TRIP_LOG" : "ON_CONNECTED__PULL_TRIP_LOG_PERIODIC"));
                    if (priorState == TagConnectionState.CONNECTED && !isAbortingOrDisconnected()) {
                        try {
                            CLog.d(TAG, "pullTripLogs start index=" + status.nextByteIndex);

                            // While an impact pull is pending, the same message is retried in 10
                            // seconds, and the return skips the priority changes below.
                            if (!isOkToPullLog()) {
                                CLog.i(TAG, "pullLog skipped due to on-going alert");
                                sendEmptyMessageDelayed(msg.what, 10000);
                                return;
                            }

                            boolean pollAgain = true;
                            changeConnectionPriority(true);
                            // 1 << 30 (1073741824 bytes) is only an upper bound, so pullLog stops
                            // after four chunks or on an empty chunk rather than at a length.
                            TripLogPullResult result = pullLog(status.nextByteIndex, 1 << 30);

                            CLog.d(TAG, "pullTripLogs " + result);
                            if (result.hasChunks()) {
                                // A result that does not move past the current index ends the
                                // loop, for example index 8192 coming back as 8192. A larger
                                // index, such as 12288, is stored and the next run starts from it.
                                if (result.nextByteIndex <= status.nextByteIndex) {
                                    pollAgain = false;
                                }
                                status.nextByteIndex = result.nextByteIndex;
                                CLog.d(TAG, "pullTripLogs start OK index=" + status.nextByteIndex);
                            } else {
                                CLog.w(TAG, "pullTripLogs start failed index=" + status.nextByteIndex);
                                pollAgain = false;
                            }

                            timeouts.petWithDefaultTimeout("pullTripLogs");
                            if (pollAgain) {
                                sendEmptyMessage(msg.what);
                            } else {
                                CLog.v(TAG, "ON_CONNECTED__PULL_TRIP_LOG/PERIODIC completed");
                                if (msg.what == 1012) {
                                    sendEmptyMessage(1013);
                                } else {
                                    sendEmptyMessageDelayed(1017, 60000);
                                }
                            }
                            // Pairs with the raise made before pullLog, so the reference count in
                            // changeConnectionPriority returns to its earlier level.
                            changeConnectionPriority(false);

                        } catch (InterruptedException | TagConnectionAbortedException e) {
                            CLog.w(TAG, "pullTripLogs: failed " + e);
                        }
                    }
                }
                break;
                // Missing-range pass. msg.obj is either null, meaning fetch the next missing range
                // from statusManager, or the range still being read. Each range is read until
                // complete and saved, then the next one is fetched. When none remain, the pass
                // moves on to the OTA step (1014). If a pull returns no chunks, this case queues
                // nothing further.
                case 1013: {
                    CLog.v(TAG, "msg: ON_CONNECTED__PULL_MISSING_LOG");
                    if (priorState == TagConnectionState.CONNECTED && !isAbortingOrDisconnected()) {
                        try {
                            timeouts.petWithDefaultTimeout("pullMissingTripLogs");
                            LogChunkDesc chunk = (LogChunkDesc) msg.obj;

                            if (!isOkToPullLog()) {
                                CLog.i(TAG, "pullMissingLog skipped due to on-going alert");
                                Message msg2 = Message.obtain();
                                msg2.what = 1013;
                                msg2.obj = chunk;
                                sendMessageDelayed(msg2, 10000);
                                return;
                            }

                            if (chunk == null) {
                                chunk = statusManager.getNextMissingChunk(status.getTagMacAddress());
                            } else {
                                CLog.v(TAG, "pullMissingTripLogs: continuing " + chunk);
                            }

                            if (chunk == null) {
                                CLog.i(TAG, "pullMissingTripLogs: finished");
                                sendEmptyMessage(1014);
                                break;
                            }

                            // offsetPulled is how much of the range is already read, and only the
                            // rest is requested. For startOffset 1000, length 3000 and
                            // currentOffset 1000, pullLog asks for 3000 bytes, reads 1024, 1024
                            // and 952, and returns 4000.
                            int offsetPulled = (int) (chunk.currentOffset - chunk.startOffset);
                            TripLogPullResult result = pullLog(chunk.currentOffset, chunk.length - offsetPulled);
                            if (result.hasChunks()) {
                                CLog.v(TAG, "pullMissingTripLogs: pulled " + chunk + " " + result);
                                chunk.currentOffset = result.nextByteIndex;
                                // Continuing that example, 4000 - 1000 equals the length 3000, so
                                // the range is saved and the next one fetched. A shorter read
                                // requeues the same range with its new currentOffset.
                                if (chunk.currentOffset - chunk.startOffset < chunk.length) {
                                    // continue pulling this chunk from the new offset
                                    Message msg2 = Message.obtain();
                                    msg2.what = 1013;
                                    msg2.obj = chunk;
                                    sendMessage(msg2);
                                } else {
                                    statusManager.saveLogChunk(status.tagMacAddress, chunk);
                                    sendEmptyMessage(1013);
                                }
                            }
                        } catch (InterruptedException | TagConnectionAbortedException e) {
                            CLog.w(TAG, "pullMissingTripLogs: failed " + e);
                        }
                    }
                }
                break;
                // Tries attemptFirmwareUpdate again unless initialize already ran one. By now the
                // status may carry the response stored by 1009. Setup then ends with 1016 whether
                // or not an update ran.
                case 1014: {
                    CLog.v(TAG, "msg: ON_CONNECTED__SECOND_OTA");
                    if (priorState == TagConnectionState.CONNECTED && !isAbortingOrDisconnected()) {
                        if (!otaDone) {
                            timeouts.petWithDefaultTimeout("OTA");
                            attemptFirmwareUpdate(status);
                        }
                        CLog.v(TAG, "ON_CONNECTED__SECOND_OTA completed");
                        sendEmptyMessage(1016);
                    }
                }
                break;
                // Registration sequence: 1015 posts the request, 1009 stores a response, 1010
                // re-queues a failed request, and 1011 finishes. The callbacks post 1009 or 1010
                // before 1011, so the looper handles them first.
                case 1015: {
                    CLog.v(TAG, "msg: ON_CONNECTED__RTC_START");
                    registerTagConnection();
                }
                break;
                case 1009: {
                    CLog.v(TAG, "msg: ON_CONNECTED__RTC_RESPONSE");
                    onRegisterResponse((RegisterTagConnection) msg.obj);
                }
                break;
                case 1010: {
                    CLog.v(TAG, "msg: ON_CONNECTED__RTC_ERROR");
                    onRegisterError((TagConnectionRequest) msg.obj);
                }
                break;
                case 1011: {
                    CLog.v(TAG, "msg: ON_CONNECTED__RTC_COMPLETE");
                    registerTagConnectionComplete();
                }
                break;
                // Ends the recording-state subscription made in case 1021.
                case 1022: {
                    if (recordingDisposable != null && !recordingDisposable.isDisposed()) {
                        recordingDisposable.dispose();
                    }
                }
                break;
                default:
                    CLog.w(TAG, "Received unknown message " + msg.what);
                    break;
            }
        }

        /**
         * update tag clock
         */
        void updateTagClock() {
            // Drops any pending retry first, so at most one clock retry is ever queued. If the
            // state is not CONNECTED it gives up without a retry. On a failed write it tries again
            // in 10 seconds.
            removeMessages(1019);
            TagConnectionState priorState = getConnectionState();
            boolean aborting = isAbortingOrDisconnected();
            if (!(priorState == TagConnectionState.CONNECTED && !aborting)) {
                CLog.i(TAG, "updateTagClock skipped: state=" + priorState + " isAborting=" + aborting);
                return;
            }
            if (setTagClock(status, env.getFilterEngine())) {
                CLog.i(TAG, "Successfully set tag clock from server");
            } else {
                CLog.i(TAG, "Unable to set tag clock from server; trying again in 10 seconds");
                sendEmptyMessageDelayed(1019, 10000);
            }
        }

        /**
         * online impact alert so start pulling impact log
         *
         * @param impact
         */
        private void onImpactNotify(final TagImpactData impact) {
            // An impact alert needs a start-of-trip offset from the status block, a known MAC, and
            // impact alerts enabled in the configuration. Otherwise it is dropped before the
            // listener hears of it.
            if (lastStartOfTrip < 0) {
                CLog.w(TAG, "Tag sent IMPACT ALERT, but no start of last trip. impactCount=" + impact.getCount() + ". Ignoring.");
                return;
            }
            if (tagMacAddress == null) {
                CLog.e(TAG, "Tag sent IMPACT ALERT, but no known tag mac address. Ignoring.");
                return;
            }
            if (!env.getInternalConfiguration().isImpactAlertEnabled()) {
                CLog.di(TAG, "start", "Received impact alert but impact alerts disabled");
                return;
            }

            eventListener.onImpact(impact);

            // Same impact means the same impactId and the same MAC as the stored offset. If a pull
            // is already queued, nothing changes. After a reconnect, the stored offset is kept and
            // a new pull chain starts from it. A different impact gets a fresh offset.
            boolean reconnectedToSameImpact = impactLogOffset != null &&
                    impactLogOffset.impactId == impact.getCount() &&
                    impactLogOffset.deviceMac.equals(tagMacAddress);

            if (hasMessages(1020) && reconnectedToSameImpact) {
                CLog.i(TAG, "Tag sent IMPACT ALERT: continuing with impactId=" + impact.getCount());
                // Impact handling was already started and we're already in the middle of fetching.
                // Continue reading as if nothing was disrupted.
                // So _don't_ reset impactLogOffset!
            } else {
                if (reconnectedToSameImpact) {
                    CLog.i(TAG, "Tag sent IMPACT ALERT: continuing impact after disconnect " + impactLogOffset);
                } else {
                    CLog.i(TAG, "Tag sent new IMPACT ALERT: starting impactId=" + impact.getCount());
                    // The alert's log offset is relative to the last trip start: 40000 plus 512
                    // gives 40512.
                    long logOffset = lastStartOfTrip + impact.getLogOffset();
                    impactLogOffset = new ImpactLogOffset(logOffset, impact.getCount(), tagMacAddress);
                }

                // A restart clears any queued pull and begins again with counter 0.
                removeMessages(1020);
                Message msg = Message.obtain();
                msg.what = 1020;
                msg.arg1 = impact.getCount();
                msg.arg2 = 0;
                sendMessage(msg);
            }
        }

        /**
         * Initialise tag connection to perform per-connection initialisation, and then
         * starts the RegisterTagConnection call.
         */
        private void initialize() {
            // Setup runs as one blocking sequence on the handler thread. Each failed check logs
            // and returns without closing the connection; only a missing status block closes it
            // here. The state becomes CONNECTED inside onStatusRead, after which the clock, server
            // instructions and a first OTA attempt run, and registration (1015) is queued.
            // checkAborted between steps turns an abort or disconnect into
            // TagConnectionAbortedException.
            try {
                timeouts.petWithDefaultTimeout("setup_start");
                CLog.d(TAG, "initialize");

                // A disconnect, an abort or another discovery message may have overtaken this one,
                // so setup proceeds only while still INITIALIZING with a gatt.
                if (isAbortingOrDisconnected() || getConnectionState() != TagConnectionState.INITIALIZING || gatt == null) {
                    CLog.w(TAG, "initialize: aborting " + getConnectionState());
                    return;
                }

                String msg = "Connected to tag: " + tagMacAddress;
                DebugUtils.toast(env.getContext(), TAG, msg, false);

                //
                // Check if connectable
                //
                short companyID = tagDb.getCompanyId(tagMacAddress);

                // For 0, statusManager.queryIfConnectable decides, and a false result ends setup.
                // A positive ID is stored with statusManager; a negative one is only logged.
                if (companyID == 0) {
                    // not in table, call classic way
                    if (!statusManager.queryIfConnectable(tagMacAddress)) {
                        CLog.i(TAG, "Not connectable " + tagMacAddress);
                        return;
                    }
                } else {
                    if (companyID >= 0) {
                        statusManager.setCompanyId(tagMacAddress, companyID);
                    }
                    CLog.v(TAG, "queryIfConnectable tagCompanyId=" + companyID);
                }

                //
                // Reset the impact alert start of trip value since we don't know how current it is
                //
                lastStartOfTrip = -1;

                //
                // Get services
                //
                BluetoothGattService tagService = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
                if (tagService == null) {
                    CLog.e(TAG, "Cannot find tag service");
                    return;
                }

                //
                // Get command characteristic
                //
                commandCharacteristic = tagService.getCharacteristic(UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
                if (commandCharacteristic == null) {
                    CLog.e(TAG, "Cannot find tag command characteristic");
                    return;
                }

                // The encryption mode decides how a missing auth characteristic is treated. NEVER
                // skips the lookup. ALWAYS blacklists the tag for the general-failure time and
                // stops. Any other mode continues without an authorizer.
                TagEncryptionMode encryptionMode = env.getConfiguration().getTagEncryptionMode();
                if (encryptionMode == TagEncryptionMode.NEVER) {
                    CLog.i(TAG, "TagEncryptionMode NEVER - not discovering auth characteristic");
                } else {
                    // get the auth characteristic
                    BluetoothGattCharacteristic authCharacteristic = tagService.getCharacteristic(UUID.fromString(authCharacteristicUuid));
                    if (authCharacteristic == null) {
                        if (encryptionMode == TagEncryptionMode.ALWAYS) {
                            CLog.w(TAG, "No authcharacteristic with TagEncryptionMode.ALWAYS - adding to blacklist and disconnecting");
                            tagDb.blacklistTag(tagMacAddress, env.getInternalConfiguration().getTagBlacklistTimeGeneralFailureSeconds());
                            return;
                        } else {
                            CLog.i(TAG, "No tag authcharacteristic - must be older firmware with encyption mode " + encryptionMode);
                        }
                    } else {
                        authorizer = new TagAuthorizer(env.getContext(), tagMacAddress, authCharacteristic, synchronousAccess);
                        CLog.i(TAG, "Created TagAuthorizer, encryptionMode=" + encryptionMode);
                    }
                }

                //
                // Get accelerometer data characteristic
                //
                accelCharacteristic = tagService.getCharacteristic(UUID.fromString("A5BC4B30-0D1E-4AB7-9C66-7C6E76398972"));
                // Accel notifications are required: without the characteristic or its notification
                // registration, setup stops. The audio characteristic is optional, but if it
                // exists its notification must register.
                if (accelCharacteristic == null) {
                    CLog.e(TAG, "Cannot find accel stream characteristic");
                    return;
                }
                boolean accelNotifyRegister = gatt.setCharacteristicNotification(accelCharacteristic, true);
                if (!accelNotifyRegister) {
                    CLog.e(TAG, "Cannot register for updates on accel stream characteristic");
                    return;
                }

                //
                // Get speex data characteristic
                //
                audioCharacteristic = tagService.getCharacteristic(UUID.fromString("B7374B79-12EF-4B6D-A717-EF1194B10729"));
                if (audioCharacteristic == null) {
                    CLog.i(TAG, "Cannot find audio stream characteristic");
                } else {
                    boolean boolAudioNotifyRegister = gatt.setCharacteristicNotification(audioCharacteristic, true);
                    if (!boolAudioNotifyRegister) {
                        CLog.e(TAG, "Cannot register for updates on audio stream characteristic");
                        return;
                    }
                }

                // A stored negotiation_command preference is written as 0x2e followed by the
                // string's bytes, in server-signed mode. The write result is not checked.
                String ines_command = Sp.get().getString("negotiation_command", null);
                if (ines_command != null) {
                    int n = ines_command.length();
                    CLog.i(TAG, "Writing negotiation command len=" + n);
                    byte[] ines_cmdb = new byte[n + 1];
                    ines_cmdb[0] = (byte) 0x2e;
                    byte[] ines_cmd0 = ines_command.getBytes();
                    for (int i = 0; i < n; i++) {
                        ines_cmdb[i + 1] = ines_cmd0[i];
                    }
                    synchronousAccess.write(commandCharacteristic, ines_cmdb, TagSynchronousAccess.WriteMode.ServerSigned);
                }

                // Authorization runs only when an auth characteristic was found. A server
                // rejection blacklists the tag for the server-rejection time, and any other
                // non-success for the general-failure time. Setup stops in both cases.
                if (authorizer != null) {
                    CLog.i(TAG, "Starting to authorize...");
                    TagAuthorizer.AuthorizeResult result = authorizer.authorizeTag();
                    if (result == TagAuthorizer.AuthorizeResult.FAIL_SERVER_REJECTION) {
                        CLog.i(TAG, String.format(Locale.US, "Auth failed due to server rejection: Blacklisting %s for %d seconds", tagMacAddress, env.getInternalConfiguration().getTagBlacklistTimeServerRejectionSeconds()));
                        tagDb.blacklistTag(tagMacAddress, env.getInternalConfiguration().getTagBlacklistTimeServerRejectionSeconds());
                        return;
                    } else if (result != TagAuthorizer.AuthorizeResult.SUCCESS) {
                        CLog.i(TAG, "Unable to authorize... connection unlikely to work - blacklisting");
                        tagDb.blacklistTag(tagMacAddress, env.getInternalConfiguration().getTagBlacklistTimeGeneralFailureSeconds());
                        return;
                    }
                }

                // An inactive tag ends setup. In ALWAYS mode the tag must also require
                // authorization; otherwise it is blacklisted and setup stops.
                if (!synchronousAccess.isTagActivated()) {
                    CLog.e(TAG, "Connected tag is not activated. Probably hijacked from activation thread");
                    return;
                }

                if (!synchronousAccess.isTagAuthorizationRequired() && encryptionMode == TagEncryptionMode.ALWAYS) {
                    CLog.i(TAG, "Authorization not required for TagEncrytionMode.ALWAYS - blacklisting and disconnecting");
                    tagDb.blacklistTag(tagMacAddress, env.getInternalConfiguration().getTagBlacklistTimeGeneralFailureSeconds());
                    return;
                }

                // ###########
                // Successful connection and encryption.
                // Flag a series break: from here on, Tag has a stream of raw readings
                // ###########
                flagSeriesBreak();

                // The log-transfer and OTA helpers must both find their characteristics before any
                // log read or update. The attempt report marks the connection initialized only
                // after both succeed.
                if (!logTransfer.discoverCharacteristics(gatt)) {
                    CLog.e(TAG, "Unable to initialise log xfer");
                    return;
                }

                if (!otaUpdater.findCharacteristics(gatt)) {
                    CLog.e(TAG, "Unable to initialise OTA");
                    return;
                }
                connectionAttemptResult.onInitialized();
                CLog.i(TAG, "Running tag startsequence, KEEP_ALIVE_PERIOD=" + keepAlivePeriodMs);

                // The filter engine learns of the connection before any command is written. A
                // failed device-ID write then ends setup through the generic catch, without a
                // close here.
                env.getFilterEngine().pushJSON("tag_connect", "true");

                //
                //-- WRITE Deviceid
                //
                if (!writeDeviceId()) {
                    throw new Exception("Failed to set device ID");
                }
                checkAborted("set device");

                //
                //-- WRITE FW NOTE
                //
                byte[] packet = new byte[2];
                // Two-byte command [0x12, 1]; its result is ignored.
                packet[0] = 0x12;
                packet[1] = 1;

                synchronousAccess.write(commandCharacteristic, packet, TagSynchronousAccess.WriteMode.Authenticated);
                checkAborted("note version");

                //
                //--WRITE Keepalive instructions
                //
                // Send keepalive immediately and then periodically.
                CLog.v(TAG, "KeepAlive: running");
                sendKeepAlive();
                checkAborted("keepalive");
                // Only one keepalive loop may exist. Its first scheduled run comes
                // keepAlivePeriodMs later, and none is scheduled when the period is 0 or less.
                removeMessages(1006);
                if (keepAlivePeriodMs > 0) {
                    sendEmptyMessageDelayed(1006, keepAlivePeriodMs);
                }

                //
                // Connection oriented initialization starts here
                //
                LogChunk chunk = pullTagStatus();
                // Unlike the earlier checks, a missing status block closes the connection here
                // before throwing.
                if (chunk == null) {
                    closeConnection();
                    throw new Exception("Log xfer failed");
                }

                // The raw block goes to the filter engine for parsing; a nonzero return is only
                // logged.
                if (env.getFilterEngine().pushRawTagStatus(chunk.getData()) != 0) {
                    CLog.e(TAG, "Nonzero status pushing status block to FIL to parse!");
                }

                // The status is keyed by the MAC parsed from the block. It starts from the server
                // response saved locally for that MAC, and then the chunk's stats are applied.
                TagStatus tagStatus = new TagStatus(TagStatus.parseMac(chunk.getData()));
                tagStatus.setServerResponse(statusManager.loadServerResponse(tagStatus.tagMacAddress), "local");
                tagStatus.updateStats(chunk);

                // onStatusRead marks the connection CONNECTED and notifies the listener, so every
                // step after it runs while the tag counts as connected.
                onStatusRead(tagStatus);

                updateTagClock();

                checkAborted("pre instructions");

                // Instructions from the locally cached server response are tried now. When
                // attemptInstructions returns true, statusManager.removeTag is called for this
                // MAC.
                if (attemptInstructions(tagStatus, authorizer)) {
                    statusManager.removeTag(tagStatus.getTagMacAddress());
                }

                checkAborted("pre fastOTA");
                // otaDone becomes true whenever an update was ready, even if it failed, so case
                // 1014 does not try again.
                otaDone = attemptFirmwareUpdate(tagStatus);

                handler.sendEmptyMessage(1015);
            } catch (TagConnectionAbortedException e) {
                CLog.i(TAG, "CheckAborted: " + e.getMessage());
            } catch (InterruptedException e) {
                CLog.w(TAG, "Interrupted during start sequence");
            } catch (Exception e) {
                CLog.e(TAG, e.getMessage(), e);
            }
        }

        /**
         * Runs for 1011 once registration has ended, by whatever route. Location posting is
         * enabled only when the status reports an LPWAN device type above 0. Instructions are
         * tried again, now with the status as updated by 1009, and the trip-log pull (1012)
         * follows.
         */
        void registerTagConnectionComplete() {
            if (status == null) {
                CLog.i(TAG, "register_tag_connection_complete called after tag disconnected");
                return;
            }
            timeouts.petWithDefaultTimeout("register_tag_connection_complete");
            locationPostingEnabled = status.getLpwanDeviceType() > 0;
            CLog.i(TAG, "shouldPostLocationToTag=" + locationPostingEnabled);

            if (attemptInstructions(status, authorizer)) {
                // set the instructions from the server
                statusManager.removeTag(status.getTagMacAddress());
            }

            sendEmptyMessage(1012);
        }

        /**
         * Log is readable unless an impact log is currently being pulled
         *
         * @return True if this log is readable, false otherwise
         */
        private boolean isOkToPullLog() {
            // An impact pull is pending exactly while a 1020 message is queued. The result gates
            // both trip-log and missing-log pulls.
            boolean canPullLog =
                    (!hasMessages(1020));

            String reason = canPullLog ? "Can pull tag log" : "Cannot pull tag log due to on-going impact alert";
            // slow down logs unless they become interesting
            if (pullLogCheckCount % 6 == 0 || lastCanPullLog != canPullLog) {
                // set to INFO level once every 6 checks or whenever the value changes
                CLog.i(TAG, "isOkToPullLog: " + reason);
            } else {
                CLog.v(TAG, "isOkToPullLog: " + reason);
            }
            // Counts every check, so info-level logging happens on every sixth call (calls 0, 6,
            // 12 and so on) or when the answer changes.
            pullLogCheckCount++;
            lastCanPullLog = canPullLog;

            return canPullLog;
        }

        /**
         * online panic alert
         *
         * @param alert
         */
        private void onPanicNotify(TagPanicNotification alert) {
            eventListener.onPanicNotification(alert);
        }

        /**
         * sets Tag location
         *
         * @param location
         */
        private void setTagLocation(Location location) {
            // Sets less than 10000 ms of uptime apart are dropped. lastLocationSetMs is reset to 0
            // on each connect.
            long now = Clock.uptimeMillis();
            if (now - lastLocationSetMs < 10000) {
                // ignore sets that come less than 10 secs apart
                CLog.v(TAG, "setTagLocation: skipping because recently set");
                return;
            }
            CLog.v(TAG, "setTagLocation: setting to " + location);

            // Coordinates are scaled by 1000000 and truncated to int, so 37.774929 becomes
            // 37774929. Heading and speed are cast to a byte, which keeps only their low 8 bits,
            // so 200 is sent as 0xC8.
            final int scale = 1000000;
            int lat = (int) (scale * location.lat);
            int lon = (int) (scale * location.lon);
            byte heading = (byte) location.b;
            byte speed = (byte) location.sp;

            // The packet is 11 little-endian bytes: 0x16, latitude int, longitude int, heading
            // byte, speed byte. The timestamp is updated whatever the write returns.
            byte[] packet = new byte[11];
            ByteBuffer bb = ByteBuffer.allocate(packet.length);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put((byte) 0x16);
            bb.putInt(lat);
            bb.putInt(lon);
            bb.put(heading);
            bb.put(speed);
            packet = bb.array();

            synchronousAccess.write(commandCharacteristic, packet, TagSynchronousAccess.WriteMode.Authenticated);
            CLog.i(TAG, "setTagLocation: set to " + location);
            lastLocationSetMs = now;
        }

        /**
         * sets disconnect state and notify callback
         */
        private void finishCloseConnection() {
            // Runs after the back-off set by closeConnection. Only from this point does connect
            // accept a new request.
            setConnectionState(TagConnectionState.DISCONNECTED);
            statusManager.clearConnectedTag();
            eventListener.onDisconnected(tagMacAddress);
        }

        /**
         * Check if this device has been aborted.  If so, stop processing since TagConnectionManager
         * has been stopped.
         *
         * @throws TagConnectionAbortedException if this device has been aborted.
         */
        private void checkAborted(String location) throws TagConnectionAbortedException {
            // Called between blocking steps, so an abort or disconnect stops setup and log pulls
            // at the next step.
            if (isAbortingOrDisconnected()) {
                throw new TagConnectionAbortedException("Tag Connection Thread aborting from " + location);
            }
        }

        /**
         * Reads trip log 1 from offset in up to four chunks of at most min(length, 1024) bytes
         * each. Each chunk gets up to three tries, with a random 500 to 2499 ms sleep between
         * tries, stopping at the first one with a good CRC. If all three tries fail the CRC, the
         * last chunk is still used; only a null chunk ends the loop. Each chunk is pushed as JSON
         * under "tag_log_chunks:2".
         */
        private TripLogPullResult pullLog(long offset, int length) throws InterruptedException, TagConnectionAbortedException {
            CLog.i(TAG, "pullLog attempt offset=" + offset + " length=" + length);
            final int xferSize = 1024;
            final int retryCount = 3;
            final int maxChunks = 4;
            TripLogPullResult result;
            {
                long newOffset = 0;
                int chunksRead = 0;
                while (true) {

                    LogChunk chunk = null;
                    for (int attempt = 0; attempt < retryCount; attempt++) {
                        checkAborted("pullLog");
                        chunk = synchronousAccess.transferLog((byte) 1, offset, Math.min(length, xferSize), false);

                        if (chunk != null && chunk.crcOk) break;

                        checkAborted("pullLog");
                        if (attempt < retryCount - 1) {
                            Thread.sleep(MathUtil.getRandom().nextInt(2000) + 500);
                        }
                    }

                    // check for null, crcOk breaks the loop above
                    int recv;
                    if (chunk != null) {
                        if (chunk.xferOffset < offset) {
                            CLog.w(TAG, "Log Chunk returned offset predating request.. data from future? " + chunk.xferOffset + " < " + offset);
                        }
                        recv = chunk.getData().length;
                        offset += recv;
                        length -= recv;

                        Gson gson = GsonHelper.getGson();
                        int type = 2;
                        String json = gson.toJson(chunk);
                        env.getFilterEngine().pushJSONListEntry("tag_log_chunks:" + type, json);
                        CLog.d(TAG, "Tag log chunk JSON: " + json);

                        chunksRead += 1;
                        newOffset = offset;
                    } else {
                        break;
                    }
                    // The loop stops on an empty chunk, a used-up length, or the fourth chunk.
                    // Starting at offset 5000 with a huge length, four full chunks give
                    // nextByteIndex 9096.
                    if (recv <= 0 || length <= 0 || chunksRead >= maxChunks) break;
                }
                // newOffset stays 0 when the very first chunk was null.
                result = new TripLogPullResult(newOffset, chunksRead);
            }
            if (result.hasChunks()) {
                CLog.i(TAG, "pullLog success offset=" + offset + " length=" + length + " chunkCount=" + result.chunkCount);
            } else {
                CLog.e(TAG, "Could not read any trip log at offset " + offset);
            }

            return result;
        }

        /**
         * Stores the status for later handlers, then sets CONNECTED. It takes lastStartOfTrip from
         * the status, so impact alerts are accepted from now on, and informs statusManager and the
         * listener.
         */
        void onStatusRead(TagStatus tagStatus) throws Exception {
            this.status = tagStatus;
            checkAborted("status read");

            timeouts.petWithDefaultTimeout("connected");
            connectionAttemptResult.onConnected();
            setConnectionState(TagConnectionState.CONNECTED);
            lastStartOfTrip = tagStatus.getStartOfLastTrip();
            CLog.i(TAG, "startOfLastTrip=" + lastStartOfTrip + " lastAbort=" + tagStatus.getLastAbortReasonMessage());
            statusManager.setConnectedTag(tagStatus);
            eventListener.onConnected(tagMacAddress, tagStatus);
        }

        /**
         * Runs for 1015. When an authorizer exists it reads the tag's challenge and sends it,
         * unless the mode is OPTIONAL and the tag does not require authorization. The request goes
         * through requester.post, and its callbacks only post messages, so the results are handled
         * on the handler thread.
         */
        private void registerTagConnection() {
            try {
                checkAborted("callRegisterTagConnection");
                byte[] response = null;
                if (authorizer != null) {
                    timeouts.petWithDefaultTimeout("readTagChallenge");
                    response = authorizer.readChallenge();
                    if (response != null) {
                        //if tag is secure, server needs tag's response. Otherwise we clear it
                        if (env.getConfiguration().getTagEncryptionMode() != TagEncryptionMode.OPTIONAL || synchronousAccess.isTagAuthorizationRequired()) {
                            CLog.i(TAG, "Including challenge because tag is SECURE");
                        } else {
                            CLog.i(TAG, "Clearing challenge because tag is OPEN");
                            response = null;
                        }
                    }
                }

                // Registration gets a 60000 ms window instead of the default.
                timeouts.pet(60000, "callRegisterTagConnection");

                // The request and its MAC are built now from status, which a disconnect may clear
                // before the reply arrives.
                final TagConnectionRequest request = new TagConnectionRequest(status, response);
                final String mac = status.getTagMacAddress();

                requester.post("/mobile/v3/register_tag_connection",
                        null, request, new TypeToken<TagConnectionRequest>() {
                        }.getType(),
                        null, null, new TypeToken<TagConnectionResponse>() {
                        }.getType(),
                        new Observer<TagConnectionResponse>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                CLog.v(TAG, "onSubscribe");
                            }

                            @Override
                            public void onNext(TagConnectionResponse response) {
                                CLog.v(TAG, "onNext " + response);

                                // on success, pass the response to the handler
                                Message msg = new Message();
                                msg.what = 1009;
                                msg.obj = new RegisterTagConnection(request, response);
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void onError(Throwable e) {
                                CLog.v(TAG, "onError " + e);
                                // Any 4xx is treated as a rejection: only 1011 follows, so the
                                // request is not re-queued. Other errors post 1010 with the
                                // request to re-queue it, then 1011.
                                if (e instanceof NetworkException) {
                                    NetworkException ne = (NetworkException) e;
                                    int httpCode = ne.httpCode;
                                    if (httpCode >= 400 && httpCode < 500) {
                                        CLog.w(TAG, "register_tag_connection: server rejected request " +
                                                " mac=" + mac + " httpCode=" + ne.httpCode);
                                        handler.sendEmptyMessage(1011);
                                        return;
                                    }
                                }

                                CLog.w(TAG, "register_tag_connection failed " + e);
                                Message msg = new Message();
                                msg.what = 1010;
                                msg.obj = request;
                                handler.sendMessage(msg);
                                handler.sendEmptyMessage(1011);
                            }

                            // onComplete also posts 1011, so a successful call leads to 1009 and
                            // then 1011.
                            @Override
                            public void onComplete() {
                                CLog.v(TAG, "onComplete");
                                handler.sendEmptyMessage(1011);
                            }
                        }, false);
            } catch (TagConnectionAbortedException e) {
                CLog.i(TAG, "CheckAborted: " + e.getMessage());
            } catch (Exception e) {
                CLog.e(TAG, e.getMessage(), e);
            }
        }

        /**
         * Ignored after a disconnect. Otherwise the server response replaces the local one in the
         * status, and the request and response are saved for the request's MAC.
         */
        void onRegisterResponse(RegisterTagConnection connection) {
            if (status == null) {
                CLog.i(TAG, "register_tag_connection_response called after tag disconnected");
                return;
            }
            status.setServerResponse(connection.response, "remote");
            statusManager.saveTagConnection(connection.request.tagMacAddress, connection);
        }

        /**
         * Re-queues the failed request even when status is already null.
         */
        void onRegisterError(TagConnectionRequest error) {
            // on failure, pass the request on for re-queueing of data
            if (status == null) {
                CLog.i(TAG, "register_tag_connection_error called after tag disconnected");
            }
            statusManager.setRegisterTagConnectionRequest(error);
            CLog.v(TAG, "called setRegisterTagConnectionRequest " + statusManager);
        }

        /**
         * sets the Tag clock from server and device's clock
         *
         * @param status     -- TagStatus
         * @param feif       -- FilterEngineIF
         * @return  true, if successfully sets the tag clock, otherwise false
         */
        boolean setTagClock(TagStatus status, FilterEngineIF feif) {
            // Needs server time from the filter engine and a status that supplies the connection
            // nonce. A server time of 0 microseconds is also refused.
            if (!feif.servtimeReady() || status == null) {
                CLog.w(TAG, "FAILED: could not prepare command for setting tag time because clock is not yet updated from server");
                return false;
            } else {
                try {
                    long servtimeMicros = feif.servtimeMicros();
                    final long epoch = 0;
                    if (servtimeMicros == epoch) {
                        CLog.w(TAG, "setTagClock: could not set tag timestamp because epoch = " + epoch);
                        return false;
                    }
                    CLog.v(TAG, "Prepare commands for setting tag time to " + servtimeMicros);
                    // The packet is 9 little-endian bytes: 0x02, the connectionNonce int, then
                    // server time in whole seconds cast to int. For example, 5,250,000
                    // microseconds is sent as 5.
                    byte[] packet = new byte[9];
                    ByteBuffer bb = ByteBuffer.allocate(packet.length);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    bb.put((byte) 0x02); // setClock instruction
                    bb.putInt(status.connectionNonce); // connectionNonce
                    // full seconds only
                    bb.putInt((int) (servtimeMicros / 1000000L));
                    packet = bb.array();
                    return synchronousAccess.write(commandCharacteristic, packet, TagSynchronousAccess.WriteMode.Authenticated);
                } catch (Exception e) {
                    CLog.w(TAG, "setTagClock: failed to set clock " + e.getMessage());
                    return false;
                }
            }
        }
    }

    /**
     * Writes each server instruction, Base64-decoded and server-signed, to the command
     * characteristic or to the named characteristic of the tag service. Instructions naming the
     * auth characteristic are set aside and passed with the status's session key to
     * authorizer.installSessionKey. Returns true only when every write and key install succeeds.
     * Null instructions return false, but an empty list returns true.
     */
    private boolean attemptInstructions(TagStatus tagStatus, TagAuthorizer authorizer) {
        List<TagInstruction> instructions = tagStatus.getInstructions();
        if (instructions == null) {
            CLog.v(TAG, "attemptInstructions: none found");
            return false;
        }

        BluetoothGattService tagService = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));

        boolean happyDays = true;
        List<TagInstruction> sessionKeyInstructions = new ArrayList<>();
        for (TagInstruction instruction : instructions) {
            BluetoothGattCharacteristic target = commandCharacteristic;
            if (instruction.characteristic != null) {
                if (instruction.characteristic.equals(authCharacteristicUuid)) {
                    sessionKeyInstructions.add(instruction);
                    continue;
                }
                target = tagService.getCharacteristic(UUID.fromString(instruction.characteristic));
            }
            CLog.v(TAG, "writing server instruction " + instruction);
            if (!synchronousAccess.write(target, Base64.decode(instruction.data, Base64.DEFAULT), TagSynchronousAccess.WriteMode.ServerSigned)) {
                CLog.w(TAG, "Failed server instruction " + instruction);
                happyDays = false;
            }
        }

        if (sessionKeyInstructions.size() > 0) {
            CLog.i(TAG, "Instructions included " + sessionKeyInstructions.size() + " key installation entries");

            if (authorizer != null) {
                TagSessionKey sessionKey = tagStatus.getSessionKey();
                // A null session key or a missing authorizer skips installation with a warning,
                // but does not make the result false.
                if (sessionKey != null) {
                    CLog.i(TAG, "Installing new session key for tag " + tagMacAddress + " hash " + sessionKey);
                    if (!authorizer.installSessionKey(sessionKey, sessionKeyInstructions)) {
                        CLog.w(TAG, "Failed to install session key for tag " + tagMacAddress + " hash " + sessionKey);
                        happyDays = false;
                    }
                } else {
                    CLog.w(TAG, "Null session key provided with auth instructions");
                }
            } else {
                CLog.w(TAG, "Auth not supported - ignoring key installation instructions");
            }
        }

        return happyDays;
    }

    /**
     * Acts only when the status reports an update ready. Whether the update succeeds or throws,
     * the outcome goes to the filter engine as "ota_attempted" JSON with the desired version and a
     * status text, and true is returned. False means no update was ready.
     */
    private boolean attemptFirmwareUpdate(TagStatus status) {
        if (status.firmwareUpdateReady()) {
            String result;
            try {
                otaUpdater.performUpdate(status.getFirmwareImage(), status.getCRC(), status.getCmac(), gatt);
                result = otaUpdater.getStatus();
            } catch (Exception e) {
                CLog.e(TAG, "OTAFU failed: " + e.getMessage());
                result = "Exception: " + e.getMessage();
            }

            env.getFilterEngine().pushJSON(
                    "ota_attempted",
                    "{\"version\": " + GsonHelper.getGson().toJson(status.getDesiredFirmwareVersion()) +
                            ", \"status\": " + GsonHelper.getGson().toJson(result) + "}"
            );
            return true;
        }
        return false;
    }

    /**
     * Fetches an image as log id 8, chunk by chunk on an io thread, and delivers it to observer on
     * the main thread. The first chunk's xferRemainTotal fixes the total size and the buffer size.
     * Reads continue while offset is below that total and the state is CONNECTED. Priority is
     * raised for the fetch and lowered on both exit paths.
     */
    void requestImage(final TagConstants.Camera camera, final Observer<byte[]> observer) {
        CLog.i(TAG, "tag_image_request camera=" + camera + " transport=bt");

        // The lock covers only building and subscribing. The fetch body runs later on
        // Schedulers.io without it.
        synchronized (this) {
            Observable
                    .create(new ObservableOnSubscribe<byte[]>() {
                        @Override
                        public void subscribe(ObservableEmitter<byte[]> emitter) throws Exception {
                            try {
                                changeConnectionPriority(true);

                                byte[] image = null;

                                int totalSize = Integer.MAX_VALUE;
                                int offset = 0, imageOffset = 0;

                                final byte imageId = 8;

                                // resetCount allows three zero-length chunks in a row; the fourth
                                // throws. Any chunk with data restores the allowance.
                                for (int resetCount = 3; offset < totalSize && getConnectionState() == TagConnectionState.CONNECTED; ) {
                                    LogChunk chunk = synchronousAccess.transferLog(imageId, offset, 0, false);
                                    byte[] data = chunk.getData();
                                    if (totalSize == Integer.MAX_VALUE) {
                                        totalSize = chunk.xferRemainTotal;
                                    }
                                    if (data.length == 0) {
                                        if (resetCount == 0) {
                                            throw new RuntimeException("getImage: Unable to complete image fetching, keep getting zero length chunks, total size=" + totalSize + " offset=" + offset);
                                        }
                                        --resetCount;
                                        CLog.w(TAG, "getImage: Got zero length chunk, total size=" + totalSize + " offset=" + offset + " num of retries left=" + resetCount);
                                    } else {
                                        resetCount = 3;
                                    }

                                    // Copies only what fits in the buffer. With a total of 5000
                                    // and chunks of 2048, the third chunk adds only 904 bytes,
                                    // while offset reaches 6144 and ends the loop.
                                    int len = Math.min(data.length, totalSize - offset);
                                    offset += data.length;
                                    if (image == null) {
                                        image = new byte[totalSize];
                                    }
                                    System.arraycopy(data, 0, image, imageOffset, len);
                                    imageOffset += len;
                                    CLog.i(TAG, "getImage: log read: size=" + totalSize + " offset=" + offset + " picOffset=" + imageOffset);
                                }
                                changeConnectionPriority(false);
                                CLog.i(TAG, "tag_image_response camera=" + camera + " transport=bt size=" + totalSize);
                                // Emits only to a subscriber that is not disposed. If the loop
                                // ended because the state left CONNECTED, the image may be
                                // incomplete.
                                if (!emitter.isDisposed()) {
                                    emitter.onNext(image);
                                    emitter.onComplete();
                                }
                            } catch (Exception e) {
                                changeConnectionPriority(false);
                                CLog.w(TAG, "tag_image_response camera=" + camera + " transport=bt " + e.toString());
                                if (!emitter.isDisposed()) {
                                    emitter.onError(e);
                                }
                            }
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }
    }

    /**
     * Reference-counted: only the first raise requests HIGH, and only the last lowering requests
     * BALANCED. Two raises and one lowering leave HIGH; a second lowering returns to BALANCED; a
     * lowering at 0 does nothing. A failing request resets the count to 0.
     */
    private synchronized void changeConnectionPriority(boolean high) {
        if (!priorityApiAvailable)
            return;
        try {
            CLog.v(TAG, "changeConnectionPriority setHigh=" + high + " highCount=" + highPriorityCount);
            if (high) {
                if (highPriorityCount == 0) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    CLog.i(TAG, "Connection priority: balanced->high");
                }
                ++highPriorityCount;
            } else if (highPriorityCount > 0) {
                if (highPriorityCount == 1) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                    CLog.i(TAG, "Connection priority: high->balanced");
                }
                --highPriorityCount;
            }
        } catch (Exception e) {
            CLog.w(TAG, "Failed to changeConnectionPriority " + e.toString());
            highPriorityCount = 0;
        }
    }

    /**
     * send activate command to the Tag device
     *
     * @param activate true for activating, false for deactivating
     * @param emitter  completes when the command was written
     */
    void sendActivateCommand(boolean activate, final CompletableEmitter emitter) {
        // Activate sends [0x05, 0x00]; deactivate sends the single byte 0x06. The emitter
        // completes when the write returns true. It errors with TagException when the write
        // returns false, and with the thrown exception if one occurs.
        try {
            byte[] command;
            if (activate) {
                command = new byte[2];
                command[1] = 0x00; // Protocol version
                command[0] = 0x05;
            } else {
                command = new byte[1];
                command[0] = 0x06;
            }

            CLog.i(TAG, "sendActivateCommand activate=" + activate);
            final boolean okay = synchronousAccess.write(commandCharacteristic, command, TagSynchronousAccess.WriteMode.Authenticated);
            if (okay) {
                emitter.onComplete();
            } else {
                emitter.onError(new TagException("Write failed"));
            }
        } catch (Exception e) {
            CLog.w(TAG, "sendActivateCommand " + e.toString());
            emitter.onError(e);
        }
    }

    /**
     * Writes the raw bytes as an authenticated command. A false result or an exception is logged
     * and reaches the caller as an exception.
     */
    void sendBleCommand(byte[] bytes) throws Exception {
        CLog.v(TAG, "sendBleCommand command=" + bytes);
        try {
            final boolean okay =
                    synchronousAccess.write(
                            commandCharacteristic, bytes,
                            TagSynchronousAccess.WriteMode.Authenticated);
            if (!okay) throw new TagException("Write failed");
        } catch (Exception e) {
            CLog.w(TAG, "sendBleCommand " + e.toString());
            throw e;
        }
    }

    /**
     * send panic start/stop command to the Tag device
     *
     * @param start     true for starting, false for ending the panic
     * @param uuid      panic uuid
     * @param source    trigger source
     * @param companyId company id
     */
    boolean sendPanicCommand(boolean start, final String uuid, TagConstants.TriggerSource source, short companyId) {
        CLog.v(TAG, "sendPanicCommand enable=" + start);

        if (start) {
            CLog.d(TAG, "<><><><> Starting panic");
        } else {
            CLog.d(TAG, "<><><><> Ending panic");
        }

        try {
            ByteBuffer bb;
            byte[] packet;

            {
                // Start packets are 9 little-endian bytes: 30, 0x01, a source byte, the first four
                // bytes of the panic UUID, and the company ID as a short. Stop packets are 2
                // bytes: 30 and 0x00. Returns true only for a successful write; a malformed UUID
                // or a write error returns false.
                int len = start ? 9 : 2;
                bb = ByteBuffer.allocate(len);
                bb.order(ByteOrder.LITTLE_ENDIAN);

                bb.put((byte) 30);
                bb.put(start ? (byte) 0x01 : (byte) 0x00);
                if (start) {
                    // The source byte is 0x02 for one trigger source and 0x01 for all others.
                    byte compressed_source = (source == TagConstants.TriggerSource.SIRI) ? (byte) 0x02 : (byte) 0x01;

                    bb.put(compressed_source);
                    bb.put(StringUtils.getBytes(UUID.fromString(uuid)), 0, 4);
                    bb.putShort(companyId);
                }

                packet = bb.array();
            }
            boolean success = synchronousAccess.write(commandCharacteristic, packet, TagSynchronousAccess.WriteMode.Authenticated);
            if (success) {
                return true;
            }
        } catch (Exception e) {
            CLog.w(TAG, "sendPanicCommand " + e.toString());
        }

        return false;
    }

}
