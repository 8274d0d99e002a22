/*
 * Keeps one controller that turns beacon sightings, tag connection callbacks and GPS fixes into
 * tag-connection and tag-trip broadcasts. TagHandler owns a dedicated HandlerThread, and the trip
 * fields (trip, tripState, lastSensedMillis) are touched only from its messages. The
 * TagConnectionManager reference is shared with caller threads and guarded by the controller's own
 * monitor. Most connection callbacks are reposted as messages. On connect a tag trip starts with a
 * START_STOP_CHANGE broadcast. On disconnect the trip end is deferred and rechecked against recent
 * GPS speed until a hard stop passes. setActivated starts a once-a-minute poll for tags the phone
 * already holds a GATT link to.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.internal.types.TagPanicNotification;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.internal.types.TagTripAndImpactData;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.TagException;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;

import io.reactivex.CompletableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Receives beacon sightings through handleTag (from TagListener) and forwards them to the handler
 * thread, so scanning callers never block on validation or connection setup.
 */
class TagController extends ToggleState implements TagListener {

    /**
     * Created lazily by the synchronized static get methods. The static isConnected and
     * isConnecting report false while it is still null.
     */
    private static TagController instance;

    private final TagServices bluetoothHelper;
    final CoreEnv env;
    final TagHandler handler;
    /**
     * Set to this in the constructor, so synchronized (lock) blocks and the synchronized instance
     * methods share one monitor. That monitor guards reads and writes of connection.
     */
    private final TagController lock;
    private final TagStatusManager statusManager;
    private final TagConnectionStatusObserver connectionStatusObserver;
    private final IntentHandler broadcaster;
    private final TagDb tagDb;
    /**
     * Receives each tag impact paired with a snapshot of the current tag trip, built in
     * TagHandler.onImpact.
     */
    private final ImpactManagerObservable tripStore;
    private final BtScanBootstraper btScanBootstraper;
    private final DriveDb driveDb;

    /**
     * A PublishSubject delivers only items emitted after an observer subscribes. Panic
     * notifications are pushed straight from the connection callback thread, and subscribers
     * receive them on the main thread.
     */
    private final PublishSubject<TagPanicNotification> panicSubject = PublishSubject.create();
    /**
     * Raw notify payloads from the tag, pushed the same way as panic notifications and observed on
     * the main thread.
     */
    private final PublishSubject<byte[]> tagNotifySubject = PublishSubject.create();

    private final PassThruRequester passThruRequester;
    /**
     * Built on the first startTagConnection call and reused for every later connection. Nothing in
     * this class sets it back to null, so a null value means no connection was ever started.
     */
    private TagConnectionManager connection;

    private final StillnessDetector stillnessDetector;

    /**
     * Holds the state of the delayed trip end that begins when the tag disconnects during a trip.
     * The handler thread reads and writes it.
     */
    class EndTripState {
        long hardStopMillis;
        boolean ending;
        long lastLocationMillis;
        /**
         * Starts at -1 so that the first GPS speed received while ending, even 0, replaces it
         * through Math.max.
         */
        float maxSpeed;

        EndTripState() {
            reset();
        }

        /**
         * Called from the constructor, at the end of endTrip and in cancelEndTrip, so a finished
         * or cancelled end never leaves ending set.
         */
        void reset() {
            hardStopMillis = 0;
            ending = false;
            lastLocationMillis = 0;
            maxSpeed = -1;
        }
    }

    /**
     * Every message runs one at a time on the controller's HandlerThread. That ordering is what
     * lets trip and tripState go without locks.
     */
    class TagHandler extends Handler {

        private static final int MSG_RESUME_PHONE_CONNECTION = 1000;
        private static final int MSG_VALIDATE_TAG = 1001;
        private static final int MSG_BLUETOOTH_ENABLED = 1002;
        private static final int MSG_BLUETOOTH_DISABLED = 1003;
        private static final int MSG_ON_LOCATION = 1004;
        private static final int MSG_ON_IMPACT = 1005;
        private static final int MSG_ON_TAG_MAC = 1006;
        private static final int MSG_ON_TAG_CONNECTED = 1007;
        private static final int MSG_ON_TAG_CONNECTION_ERROR = 1008;
        private static final int MSG_ON_TAG_DISCONNECTED = 1009;
        private static final int MSG_DISCONNECT_TAG = 1010;
        private static final int MSG_END_TRIP = 1011;
        private static final int MSG_ON_TAG_SENSED = 1012;

        final EndTripState tripState = new EndTripState();
        /**
         * Time of the last sensed broadcast. Used to let through at most one TAG_SENSED broadcast
         * per 5000 ms.
         */
        private long lastSensedMillis = 0;
        private TagTrip trip = null;
        /**
         * Guards the single registration of the GPS location receiver, made on the first tag
         * connection. It is not unregistered here.
         */
        private boolean receiverRegistered = false;

        TagHandler(Looper l) {
            super(l);
        }

        /**
         * The trip is cloned so the impact record keeps the trip values as they were at impact
         * time. Later location updates or a new trip do not alter it.
         */
        void onImpact(TagImpactData impactData) {
            if (trip == null) {
                CLog.w("TagController", "Received impact message without tag trip in progress, dropping");
            } else if (impactData == null) {
                CLog.w("TagController", "Received impact message with null impact data, dropping");
            } else {
                TagTrip clonedTrip = trip.clone();
                tripStore.onReceiveTagImpact(new TagTripAndImpactData(clonedTrip, impactData));
            }
        }

        void onTagMac(String mac) {
            connectionStatusObserver.onConnecting(mac);
        }

        /**
         * Runs for every disconnect. The trip, if any, is not ended here; scheduleEndTrip lets a
         * quick reconnect continue it.
         */
        void onTagDisconnected(String mac) {
            // if a tag trip is in progress, schedule its end instead of ending it immediately
            CLog.v("TagController", "onTagDisconnected: " + mac);
            if (trip != null) {
                scheduleEndTrip();
            } else {
                CLog.v("TagController", "onTagDisconnected: skipping EndTrip because no trip started");
            }
            connectionStatusObserver.onDisconnected();
            broadcastTagConnected(false, mac);
            stillnessDetector.setNotStill(StillnessDetector.Trigger.TAG_DISCONNECT);
            btScanBootstraper.ping();
        }

        /**
         * Walks the devices the system reports on GATT and connects to the first one that is a
         * known tag, may be resumed, and is in STATE_CONNECTED. Its address is returned so
         * handleMessage treats it as sensed. It returns null when a connection already exists,
         * when there is no BluetoothManager, or when a SecurityException blocks the query.
         */
        String resumePhoneConnection() { // returns mac address if found a connected tag
            CLog.v("TagController", "ResumePhoneConnection");

            if (getTagConnectionState() != TagConnectionState.DISCONNECTED) {
                return null;
            }

            BluetoothManager bm = bluetoothHelper.getBluetoothManager();
            if (bm == null) {
                return null;
            }
            List<BluetoothDevice> devicesConnected;
            try {
                devicesConnected = bm.getConnectedDevices(BluetoothGatt.GATT);
            } catch (SecurityException e) {
                CLog.e("TagController", "resumePhoneConnection", e);
                return null;
            }
            for (BluetoothDevice d : devicesConnected) {
                int bluetoothState = bm.getConnectionState(d, BluetoothProfile.GATT);
                // Lower-casing with Locale.US makes the lookup keys independent of the device
                // locale. Without it, a locale with different case rules could change the letters
                // of the address.
                String addr = d.getAddress().toLowerCase(Locale.US);
                boolean canResume = statusManager.canResumeConnection(addr);
                TagSummary ts = statusManager.getTagSummary(addr);
                boolean isTagKnown = ts != null;
                boolean isRightType = d.getType() == BluetoothDevice.DEVICE_TYPE_LE;
                String info = "[mac=" + addr + " state=" + getConnectionStateName(bluetoothState) +
                        " isKnownTag=" + isTagKnown + " typeOK=" + isRightType + "]";
                if (isTagKnown) {
                    CLog.di("TagController", "ResumePhoneConnection", info);
                } else {
                    CLog.d("TagController", "ResumePhoneConnection: " + info);
                }

                if (!isTagKnown || !canResume || bluetoothState != BluetoothProfile.STATE_CONNECTED) {
                    continue;
                }

                CLog.i("TagController", "ResumePhoneConnection: connecting " + addr + " companyId=" + tagDb.getCompanyId(addr));

                startTagConnection(addr);
                return addr;
            }
            return null;
        }

        /**
         * Does nothing while a connection is in any state other than DISCONNECTED, so concurrent
         * triggers cannot start a second connect. The scan bootstrapper is restarted outside the
         * lock, even when the connect was skipped.
         */
        void startTagConnection(String mac) {
            synchronized (lock) {
                if (connection != null && connection.getConnectionState() != TagConnectionState.DISCONNECTED) {
                    CLog.w("TagController", "startTagConnection: existing connection " + connection.getConnectionState());
                    return;
                }
                CLog.i("TagController", "startTagConnection starting connection to " + mac);
                if (connection == null) {
                    // The same manager instance is reused across connections. tagCallbacks is how
                    // it reports back to this controller.
                    connection = new TagConnectionManager(env, bluetoothHelper, tagCallbacks, statusManager, tagDb, new TagSynchronousAccess(), tripStore, passThruRequester);
                }
                connection.connect(mac);
            }
            btScanBootstraper.restart();
        }

        /**
         * Each case may set sensedTagMacAddress. The shared block after the switch then throttles
         * and broadcasts the sensed event.
         */
        @Override
        public void handleMessage(Message msg) {
            String sensedTagMacAddress = null;
            switch (msg.what) {
                case MSG_VALIDATE_TAG:
                    sensedTagMacAddress = validateTag((BeaconTag) msg.obj);
                    break;
                case MSG_BLUETOOTH_ENABLED:
                    break;
                case MSG_BLUETOOTH_DISABLED: {
                    TagConnectionState cs = getTagConnectionState();
                    if (cs != TagConnectionState.DISCONNECTED) {
                        CLog.w("TagController", "Bluetooth switched off while " + cs);
                        disconnectTag();
                    }
                    break;
                }
                case MSG_RESUME_PHONE_CONNECTION:
                    // Removing the pending poll before queueing the next keeps exactly one delayed
                    // poll in the queue, even if setActivated posted an extra immediate one.
                    removeMessages(MSG_RESUME_PHONE_CONNECTION);
                    sensedTagMacAddress = resumePhoneConnection();
                    sendEmptyMessageDelayed(MSG_RESUME_PHONE_CONNECTION, 60000); // repeat every minute
                    break;
                case MSG_ON_LOCATION: {
                    onLocationReceived((Location) msg.obj);
                    break;
                }
                case MSG_ON_TAG_MAC:
                    onTagMac((String) msg.obj);
                    break;
                case MSG_ON_TAG_CONNECTED:
                    onTagConnected((TagStatus) msg.obj);
                    break;
                case MSG_ON_TAG_CONNECTION_ERROR:
                    onTagConnectionError((String) msg.obj);
                    break;
                case MSG_ON_TAG_DISCONNECTED:
                    onTagDisconnected((String) msg.obj);
                    break;
                case MSG_ON_TAG_SENSED:
                    connectionStatusObserver.reportSensingCycle();
                    break;
                case MSG_DISCONNECT_TAG:
                    synchronized (lock) {
                        if (connection == null) {
                            CLog.v("TagController", "TagConnectionManager never started");
                        } else {
                            connection.requestDisconnect();
                        }
                    }
                    break;
                case MSG_END_TRIP:
                    onEndTripTimer();
                    break;
                case MSG_ON_IMPACT: {
                    onImpact((TagImpactData) (msg.obj));
                    break;
                }
                default:
                    CLog.w("TagController", "handleMessage: unexpected message " + msg.what);
                    break;
            }
            // Throttling example: a sensing at now=10000 broadcasts and stores 10000. A sensing at
            // 13000 (3000 ms later) is ignored. One at 16000 (6000 ms later) broadcasts again.
            // lastSensedMillis changes only when a broadcast goes out.
            if (sensedTagMacAddress != null) {
                CLog.di("TagController", "TagSensed", (CmtService.isRunning() ? "Service already running " : "Starting Service ") + sensedTagMacAddress);
                long now = Clock.now();
                if ((now - lastSensedMillis) > 5000) {
                    lastSensedMillis = now;
                    connectionStatusObserver.onSensed(sensedTagMacAddress);
                    Intent intent = new Intent("com.talvario.action.TAG_SENSED");
                    intent.putExtra("extra.TAG_CONNECTED_MAC", sensedTagMacAddress);
                    broadcaster.handleIntent(intent);
                } else {
                    CLog.v("TagController", "Ignoring sensedTagMacAddress " + sensedTagMacAddress);
                }
            }

        }

        private Intent createTagConnectedIntent(boolean state, String mac) {
            Intent intent = new Intent("com.talvario.action.TAG_CONNECTED");
            intent.putExtra("extra.TAG_CONNECTED_STATE", state);
            intent.putExtra("extra.TAG_CONNECTED_MAC", mac);
            return intent;
        }

        /**
         * The checks run in order: hard stop reached, no trip, no GPS fix since the end began,
         * last fix older than 30000 ms, or max speed below the tag_trip_wait_end_min_speed
         * preference (default 9). Any one of them ends the trip; otherwise the check is repeated
         * every 60000 ms. Example: with lastLocationMillis 20000 ms ago and maxSpeed 12, the end
         * is postponed; with maxSpeed 5, it ends.
         */
        void onEndTripTimer() {
            CLog.i("TagController", "EndTrip run");
            CLog.v("TagController", "EndTrip run: maxSpeed=" + tripState.maxSpeed);
            boolean doEnd = false;
            long now = Clock.now();
            if (now >= tripState.hardStopMillis) {
                CLog.i("TagController", "EndTrip: past hard stop");
                doEnd = true;
            } else if (trip == null) {
                CLog.w("TagController", "EndTrip: TagTrip was null");
                doEnd = true;
            } else {
                final long lastLocation = tripState.lastLocationMillis;
                // lastLocationMillis is written only while ending is true, so 0 means no GPS fix
                // arrived since the disconnect.
                if (lastLocation <= 0) {
                    CLog.i("TagController", "EndTrip: no location");
                    doEnd = true;
                } else if (now - lastLocation > 30000) {
                    CLog.i("TagController", "EndTrip: no recent location");
                    doEnd = true;
                } else {
                    float maxSpeedToBypass = Sp.getPreferenceAsFloat(Sp.get(), 9.0f, "tag_trip_wait_end_min_speed", "9");
                    if (tripState.maxSpeed < maxSpeedToBypass) {
                        CLog.i("TagController", "EndTrip: too slow " + tripState.maxSpeed);
                        doEnd = true;
                    }
                }
            }

            if (doEnd) {
                // Passes false so the handler thread does not pause for 3000 ms; the tag is
                // already disconnected.
                endTrip(false);
            } else {
                CLog.i("TagController", "EndTrip delayEnd");
                removeMessages(MSG_END_TRIP);
                sendEmptyMessageDelayed(MSG_END_TRIP, 60000); // check again in a minute
            }
        }

        /**
         * Cancels any pending trip end first, so a reconnect inside the wait window keeps the trip
         * alive.
         */
        void onTagConnected(TagStatus status) {
            CLog.v("TagController", "onTagConnected: " + status.getTagMacAddress());
            cancelEndTrip();
            boolean shouldStartDrive = false;

            // this here is the TagHandler, the same monitor onConnectAttempt locks when it
            // increments connectCount.
            synchronized (this) {
                connectCount = 0;
            }

            // Trips start on connection only when the configured drive detector is TAG. Other
            // detectors still get the connection broadcasts below.
            boolean shouldStartTripsOnTagConnection = env.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG;
            if (shouldStartTripsOnTagConnection) {
                // A reconnect continues the current trip only when matchesConnection accepts the
                // new trip count and address. Otherwise the old trip is ended (with the 3000 ms
                // pause) before the new one is created.
                if ((trip == null ) || !trip.matchesConnection(status.getTripCount(), status.getTagMacAddress())) {
                    if (trip != null) {
                        endTrip(true);
                    }
                    trip = new TagTrip(status.getTagMacAddress(), status.getTripCount(), status.getCountConnections());
                    CLog.i("TagController", "onTagConnected: created tag trip " + trip);
                    shouldStartDrive = true;
                } else {
                    trip.tagConnectionCount = status.getCountConnections();
                    CLog.i("TagController", "onTagConnected: Reconnected to tag, continuing existing trip " + trip);
                }
            } else {
                CLog.i("TagController", "Not starting trip because shouldStartTripsOnTagConnection = false");
            }
            driveDb.updateTagConnectionCount(status.getTagMacAddress(), status.getTripCount(), status.getCountConnections());

            connectionStatusObserver.onConnected();
            broadcastTagConnected(true, status.getTagMacAddress());

            // A new drive gets a START_STOP_CHANGE intent carrying the tag status as JSON. Any
            // other connection gets a plain TAG_CONNECTED intent through the same broadcaster.
            if (shouldStartDrive) {
                CLog.d("TagController", "onTagConnected: Starting a drive.");
                StartStopTuple triggerTag = StartStopTuple.getTagStart();
                Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE", triggerTag);
                intent.putExtra("com.talvario.extra.TAG_STATUS", GsonHelper.getGson().toJson(status));
                broadcaster.handleIntent(intent);
            } else {
                broadcaster.handleIntent(createTagConnectedIntent(true, status.getTagMacAddress()));
            }

            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.talvario.action.ACTION_LOCATION_RECEIVED");
                env.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        final android.location.Location androidLocation = intent.getParcelableExtra("location");
                        if (androidLocation == null) {
                            return;
                        }

                        // only accept gps and if speed available
                        if (!androidLocation.getProvider().equals(LocationManager.GPS_PROVIDER) ||
                                !androidLocation.hasSpeed()) {
                            return;
                        }
                        Location location = new Location(androidLocation);
                        CLog.v("TagController", "received gps=" + androidLocation);

                        // The receiver runs off the handler thread, so the fix is passed as a
                        // message and all trip updates stay on one thread.
                        Message msg = Message.obtain();
                        msg.what = MSG_ON_LOCATION;
                        msg.obj = location;
                        handler.sendMessage(msg);

                    }
                }, filter);
                receiverRegistered = true;
            }
            btScanBootstraper.ping();
        }

        /**
         * DISCOVERING and INITIALIZING are reported as CONNECTING, so callers only ever see the
         * states the manager exposes minus those two.
         */
        TagConnectionState getTagConnectionState() {
            synchronized (lock) {
                if (connection != null) {
                    TagConnectionState ret = connection.getConnectionState();
                    if (ret == TagConnectionState.DISCOVERING || ret == TagConnectionState.INITIALIZING) {
                        return TagConnectionState.CONNECTING;
                    } else {
                        return ret;
                    }
                } else {
                    return TagConnectionState.DISCONNECTED;
                }
            }
        }

        /**
         * Starts the end process only once per disconnect, because the ending flag blocks repeats.
         * Example: with the default tag_trip_wait_end_max_delay of 5*60*2000 = 600000 ms and now =
         * 1000000, hardStopMillis becomes 1600000. The first check runs 120000 ms later, and
         * onEndTripTimer follows up every 60000 ms.
         */
        void scheduleEndTrip() {
            if (tripState.ending) {
                CLog.w("TagController", "EndTrip: already in process of ending");
            } else {
                tripState.ending = true;
                long now = Clock.now();
                tripState.hardStopMillis = Sp.getPreferenceAsLong(Sp.get(), 5 * 60 * 2000, "tag_trip_wait_end_max_delay", String.valueOf(5 * 60 * 2000)) + now;
                CLog.i("TagController", "EndTrip start ts=" + now + " hardStop=" + tripState.hardStopMillis);
                removeMessages(MSG_END_TRIP);
                sendEmptyMessageDelayed(MSG_END_TRIP, 2 * 60 * 1000); // interval between check for whether to end the Trip
            }
        }

        void onTagConnectionError(String mac) {
            connectionStatusObserver.onDisconnecting();
        }

        private void broadcastTagConnected(boolean state, String mac) {
            env.getLocalBroadcastManager().sendBroadcast(createTagConnectedIntent(state, mac));
        }

        /**
         * Returns the tag's address whenever the sighting should count as sensed: a connection is
         * already active, the connection is delayed, or a connection was started. It returns null
         * when Bluetooth cannot scan, scanning should be off, recording is blocked, or the tag
         * fails the connectable, blacklist, whitelist, company or delay checks.
         */
        private String validateTag(BeaconTag tag) {
            if (!bluetoothHelper.canScanBluetooth()) {
                CLog.di("TagController", "validateTag", "BT is off");
                return null;
            }
            synchronized (lock) {
                if (connection != null && connection.getConnectionState() != TagConnectionState.DISCONNECTED) {
                    CLog.di("TagController", "validateTag", "" + connection.getConnectionState());
                    // Returns the sighted address even if the active connection belongs to another
                    // tag, so the sighting still counts toward the sensed throttle.
                    return tag.mac;
                }
            }
            if (!btScanBootstraper.isTagScaning()) {
                CLog.di("TagController", "validateTag", "Should not be scanning");
                btScanBootstraper.restart();
                return null;
            }
            // Any reason from ServiceUtils that prevents recording stops validation here, before
            // any tag filtering.
            List reasons = ServiceUtils.getNonStartReasons(env.getContext());
            if (!reasons.isEmpty()) {
                CLog.di("TagController", "validateTag", "Cannot record: " + StringUtils.getString(reasons));
                return null;
            }
            CLog.v("TagController", "validateTag begin " + tag.mac);

            // can connect ?
            if ((tag.data[2] & 3) == 0) {
                if (lastUnconnectableTag != null && lastUnconnectableTag.address.equals(tag.mac)
                        && SystemClock.uptimeMillis() - lastUnconnectableTag.timeMillis <= 60000) {
                    CLog.di("TagController", "validateTag", "not connectable " + tag.mac);
                } else {
                    CLog.di("TagController", "validateTag", "not connectable " + tag.mac);
                    lastUnconnectableTag = new RejectedTag(tag.mac, SystemClock.uptimeMillis());
                }
                return null;
            }

            // blacklisted ?
            if (tagDb.isTagBlacklisted(tag.mac)) {
                CLog.di("TagController", "validateTag", "tag in blacklist " + tag.mac);
                return null;
            }

            // whitelisted if enabled
            if (statusManager.isWhiteListEnabled() && !statusManager.isInWhiteList(tag.mac)) {
                CLog.di("TagController", "validateTag", "not in whitelist " + tag.mac);
                return null;
            }

            // With an override UUID configured, the company id stays 0. In that case, as with a
            // zero id read from the data, statusManager.isOkToConnect alone decides.
            short tagCompanyId = 0;
            if (env.getConfiguration().getOverrideTagUuid() == null) {
                tagCompanyId = TagUtils.getCompanyId(tag.data);
            }
            if (tagCompanyId == 0) {
                if (!statusManager.isOkToConnect(tag.mac)) {
                    // got a tag that we were not looking for
                    if (lastWrongCompanyTag != null && lastWrongCompanyTag.address.equals(tag.mac)
                            && SystemClock.uptimeMillis() - lastWrongCompanyTag.timeMillis <= 60000) {
                        CLog.di("TagController", "validateTag", "not right company " + tag.mac);
                    } else {
                        CLog.i("TagController", "validateTag", "not right company " + tag.mac);
                        lastWrongCompanyTag = new RejectedTag(tag.mac, SystemClock.uptimeMillis());
                    }
                    return null;

                }
            } else {
                CLog.v("TagController", "validateTag tagCompanyId=" + tagCompanyId);
            }

            // already recording with this tag ?
            boolean isRecording = isRecordingTripWithTag(tag.mac);
            // negative: do not connect; positive: delay the connection; zero: connect now
            int shouldDelayConnection = statusManager.shouldDelayConnection(tag.mac, tag.attempt);
            if (isRecording) {
                CLog.di("TagController", "validateTag", "actively recording trip with " + tag.mac + " that we have just spotted");
            } else {
                if (shouldDelayConnection < 0) {
                    CLog.di("TagController", "validateTag", "ignoring " + tag.mac + " because we will not connect to it");
                    return null;
                } else if (shouldDelayConnection > 0) {
                    CLog.di("TagController", "validateTag", "delaying connection to " + tag.mac);
                    return tag.mac;
                }
                CLog.di("TagController", "validateTag", "not delaying connection to " + tag.mac + " shouldDelayConnection=" + shouldDelayConnection);
            }

            // Connection state is checked again under the lock because another thread may have
            // started a connection since the check near the top.
            synchronized (lock) {
                if (connection != null && connection.getConnectionState() != TagConnectionState.DISCONNECTED) {
                    CLog.d("TagController", "handleTag: " + connection.getConnectionState());
                } else {
                    startTagConnection(tag.mac);
                }
            }
            return tag.mac;
        }

        /**
         * Each GPS fix goes to the connection manager and the current trip. While a trip end is
         * pending, it also refreshes lastLocationMillis and raises maxSpeed, which onEndTripTimer
         * uses to decide.
         */
        void onLocationReceived(Location location) {
            CLog.v("TagController", "onLocationReceived " + location);
            synchronized (lock) {
                if (connection != null) {
                    connection.onLocationReceived(location);
                }
            }
            if (trip != null) {
                trip.setLocation(location);
            }
            if (tripState.ending) {
                tripState.lastLocationMillis = Clock.now();
                if (tripState.maxSpeed < location.sp) {
                    CLog.v("TagController", "onLocationReceived " + tripState.maxSpeed + "->" + location.sp);
                } else {
                    CLog.v("TagController", "onLocationReceived " + tripState.maxSpeed + " (no change)");
                }
                // Example: maxSpeed -1 and then fixes with sp 4, 11 and 7 leave maxSpeed at 11.
                tripState.maxSpeed = Math.max(location.sp, tripState.maxSpeed);
            }

        }

        /**
         * True only when the drive database's recording drive has a tag address equal to the given
         * one. A null summary or a null address yields false.
         */
        boolean isRecordingTripWithTag(String mac) {
            TripSummary activeTripSummary = driveDb.getRecordingDriveSummary();
            boolean ret = activeTripSummary != null && activeTripSummary.tagMacAddress != null
                    && activeTripSummary.tagMacAddress.equals(mac);
            CLog.v("TagController", "isRecordingTripWithTag " + mac + " " + ret);
            return ret;
        }

        /**
         * Broadcasts the stop only if a trip exists, then clears it. tripState is reset either
         * way, so a pending end is abandoned.
         */
        void endTrip(boolean doDisconnect) {
            if (trip != null) {
                CLog.i("TagController", "endTrip " + trip);
                Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
                StartStopTuple end = StartStopTuple.getTagStop();
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE", end);
                env.getLocalBroadcastManager().sendBroadcast(intent);
                trip = null;
            } else {
                CLog.w("TagController", "TagTrip was null");
            }

            if (doDisconnect) {
                // give the stop broadcast time to go through
                try {
                    // This sleep blocks the handler thread, so every queued message, including
                    // location and connection events, waits until it returns.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    CLog.e("TagController", "endTrip", e);
                }
            }

            tripState.reset();
        }

        /**
         * Resets the end state and drops any queued end check. It is safe to call when no end is
         * pending.
         */
        void cancelEndTrip() {
            if (tripState.ending) {
                CLog.i("TagController", "EndTrip cancel");
            }
            tripState.reset();
            // handler is this TagHandler, so this removes from the same queue scheduleEndTrip
            // posted to.
            TagController.this.handler.removeMessages(MSG_END_TRIP);
        }
    }

    /**
     * Used only to decide when the validateTag rejection records are replaced. Rejection records
     * live on the controller so clearPendingTags on shutdown can drop them.
     */
    private RejectedTag lastUnconnectableTag = null;
    private RejectedTag lastWrongCompanyTag = null;

    /**
     * Guarded by the TagHandler monitor: incremented on each connect attempt and reset to 0 on a
     * successful connection.
     */
    private int connectCount = 0;

    /**
     * Times are SystemClock.uptimeMillis values, which stop during deep sleep. The 60000 ms
     * windows in validateTag are measured in that clock.
     */
    private class RejectedTag {
        final String address;
        final long timeMillis;

        RejectedTag(String address, long timeMillis) {
            this.address = address;
            this.timeMillis = timeMillis;
        }
    }

    /**
     * Passed to every TagConnectionManager this controller creates. Callbacks that change
     * connection or trip state are reposted as messages, so the controller's state is updated only
     * on the handler thread. Panic and notify data go straight to the subjects on the caller's
     * thread.
     */
    private final TagEventListener tagCallbacks = new TagEventListener() {

        @Override
        public void onImpact(TagImpactData data) {
            Message msg = Message.obtain();
            msg.what = TagHandler.MSG_ON_IMPACT;
            msg.obj = data;
            handler.sendMessage(msg);
        }

        @Override
        public void onDisconnected(String prevMacAddress) {
            Message msg = Message.obtain();
            msg.what = TagHandler.MSG_ON_TAG_DISCONNECTED;
            msg.obj = prevMacAddress;
            handler.sendMessage(msg);
        }

        @Override
        public void onMacAddress(String currentMacAddress) {
            Message msg = Message.obtain();
            msg.what = TagHandler.MSG_ON_TAG_MAC;
            msg.obj = currentMacAddress;
            handler.sendMessage(msg);
        }

        @Override
        public void onPanicNotification(TagPanicNotification tagPanicNotification) {
            panicSubject.onNext(tagPanicNotification);
        }

        @Override
        public void onSensingCycle() {
            handler.sendEmptyMessage(TagHandler.MSG_ON_TAG_SENSED);
        }

        @Override
        public void onConnected(String mac, TagStatus status) {
            Message msg = Message.obtain();
            msg.what = TagHandler.MSG_ON_TAG_CONNECTED;
            msg.obj = status;
            handler.sendMessage(msg);
        }

        @Override
        public void onConnectionError(String s) {
            Message msg = Message.obtain();
            msg.what = TagHandler.MSG_ON_TAG_CONNECTION_ERROR;
            msg.obj = s;
            handler.sendMessage(msg);
        }

        @Override
        public void onConnectAttempt() {
            // Locks the handler rather than the controller, matching the reset in onTagConnected.
            synchronized (handler) {
                connectCount += 1;
            }
        }

        @Override
        public void onNotifyStatus(byte[] notifyData) {
            tagNotifySubject.onNext(notifyData);
        }
    };

    /**
     * Guarded by the synchronized setActivated. It lets repeated calls with the same value skip
     * the poll reset.
     */
    private boolean activated = false;

    /**
     * Maps BluetoothProfile connection state codes to names for log lines. Codes it does not list
     * return Unknown.
     */
    static String getConnectionStateName(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                return "Connected";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "Disconnected";
            case BluetoothProfile.STATE_CONNECTING:
                return "Connecting";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "Disconnecting";
            default:
                return "Unknown";
        }
    }

    /**
     * Starts the HandlerThread the TagHandler runs on. The thread is not quit anywhere here, so it
     * stays alive for the controller's lifetime.
     */
    TagController(CoreEnv env, TagServices bluetoothHelper, TagStatusManager statusManager,
                  TagConnectionStatusObserver tagConnectionStatusObserver,
                  IntentHandler broadcaster, TagDb tagDb, ImpactManagerObservable tripStore, DriveDb driveDb,
                  BtScanBootstraper btScanBootstraper, StillnessDetector stillnessDetector, PassThruRequester passThruRequester) {
        this.env = env;
        this.bluetoothHelper = bluetoothHelper;
        HandlerThread t = new HandlerThread("TagController");
        t.start();
        Looper l = t.getLooper();
        handler = new TagHandler(l);
        lock = this;
        this.statusManager = statusManager;
        this.connectionStatusObserver = tagConnectionStatusObserver;
        this.broadcaster = broadcaster;
        this.tagDb = tagDb;
        this.tripStore = tripStore;
        this.driveDb = driveDb;
        this.btScanBootstraper = btScanBootstraper;
        this.stillnessDetector = stillnessDetector;
        this.passThruRequester = passThruRequester;
    }

    /**
     * Synchronized on the class, like get, so it never sees a half-published instance.
     */
    protected static synchronized boolean isConnected() {
        if (instance == null) {
            return false;
        }

        return instance.getConnectionState() == TagConnectionState.CONNECTED;
    }

    /**
     * Adapts the throwing overload to an RxJava CompletableEmitter: completion on success, any
     * exception passed to onError.
     */
    protected void changeWiFiAccessPointState(final boolean state, final CompletableEmitter emitter) {
        try {
            changeWiFiAccessPointState(state);
            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    protected TagConnectionState getConnectionState() {
        return handler.getTagConnectionState();
    }

    /**
     * The connection is read under the lock, but the request runs outside it, so a slow image
     * request does not hold the monitor. With no connection, the observer gets a TagException.
     */
    protected void getImage(TagConstants.Camera camera, final Observer<byte[]> observer) {
        TagConnectionManager mgr;
        final String transport = "bt";
        synchronized (lock) {
            mgr = connection;
        }
        if (mgr != null) {
            mgr.requestImage(camera, observer);
        } else {
            CLog.w("TagController", "tag_image_response camera=" + camera + " transport=" + transport + " " + "Not connected");
            observer.onError(new TagException("Not connected"));
        }
    }

    /**
     * Runs on the scanner's thread and only queues the tag; validation and any connect happen in
     * MSG_VALIDATE_TAG.
     */
    @Override
    public void handleTag(BeaconTag tag) {
        CLog.v("TagController", "handleTag begin " + tag.mac);
        Message msg = Message.obtain();
        msg.what = TagHandler.MSG_VALIDATE_TAG;
        msg.obj = tag;
        handler.sendMessage(msg);
    }

    /**
     * Runs on the handler thread after earlier queued messages. When deactivating, the tag is
     * asked to disconnect after 3000 ms. Any exception, including one from a missing connection,
     * goes to the emitter.
     */
    protected void sendActivateCommand(final boolean active, final CompletableEmitter emitter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.sendActivateCommand(active, emitter);
                    if (!active) {
                        connection.disconnectDelayed(3000L);
                    }
                } catch (Exception e) {
                    CLog.w("TagController", "sendActivateCommand failed: " + e.getLocalizedMessage());
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Throws TagException when no connection was ever created. Otherwise the manager handles the
     * send.
     */
    protected void sendBleCommand(byte[] data) throws Exception {
        TagConnectionManager mgr;
        synchronized (lock) {
            mgr = this.connection;
        }
        if (mgr == null) {
            throw new TagException("Not connected");
        }
        mgr.sendBleCommand(data);
    }

    /**
     * Returns false only when no connection exists at call time. True means the command was queued
     * on the handler thread, where the connection is checked again before sending.
     */
    protected boolean sendPanicCommand(final boolean panic, final String timestamp,
                                       final TagConstants.TriggerSource triggerSource,
                                       final short tripId) {
        synchronized (lock) {
            if (connection == null) {
                return false;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (connection != null) {
                        connection.sendPanicCommand(panic, timestamp, triggerSource, tripId);
                    }
                }
            }
        });
        return true;
    }

    /**
     * Observers see only notifications emitted after they subscribe, delivered on the main thread.
     */
    protected void subscribeToTagNotifyStatus(Observer<byte[]> observer) {
        tagNotifySubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    protected void subscribeToTagPanicNotifications(Observer<TagPanicNotification> observer) {
        panicSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Builds the default environment and Bluetooth services on the first call. Later calls ignore
     * the context and return the existing instance.
     */
    protected static synchronized TagController get(Context context) {
        if (instance == null) {
            instance = get(new DefaultCoreEnv(context), new TagServices(context));
        }
        return instance;
    }

    /**
     * Wires the controller to the shared singletons of its collaborators. Once an instance exists,
     * the arguments are ignored.
     */
    protected static synchronized TagController get(CoreEnv env, TagServices bluetoothHelper) {
        if (instance == null) {
            instance = new TagController(env, bluetoothHelper, TagStatusManager.get(env), TagConnectionStatusObserver.get(), ServiceManager.getInstance(env), TagDb.get(env.getContext()), ImpactManagerObservable.getInstance(), DriveDb.get(env.getContext()), BtScanBootstraper.get(env.getContext()), StillnessDetector.get(env.getContext()), PassThruRequester.get(env.getContext()));
        }
        return instance;
    }

    static synchronized boolean isConnecting() {
        if (instance == null) {
            return false;
        }
        return instance.getConnectionState() == TagConnectionState.CONNECTING;
    }

    /**
     * Queues a disconnect instead of waiting for it, then forgets rejected tags and last-seen
     * times. The instance itself is kept.
     */
    static synchronized void shutdown() {

        if (instance != null) {
            instance.handler.sendEmptyMessage(TagHandler.MSG_DISCONNECT_TAG);
            CLog.v("TagController", "shutdown");

            instance.clearPendingTags();
            instance.statusManager.clearLastSeenTimes();
        } else {
            CLog.v("TagController", "already shutdown");
        }

    }

    /**
     * Queues a disconnect. The handler asks the manager to disconnect, or only logs if no
     * connection was ever made.
     */
    synchronized void disconnectTag() {
        instance.handler.sendEmptyMessage(TagHandler.MSG_DISCONNECT_TAG);
    }

    /**
     * Enabling only queues a no-op message. Disabling disconnects if any connection is in progress
     * or up.
     */
    void setBluetoothEnabled(boolean state) {
        handler.sendEmptyMessage(state ? TagHandler.MSG_BLUETOOTH_ENABLED : TagHandler.MSG_BLUETOOTH_DISABLED);
    }

    private void clearPendingTags() {
        lastUnconnectableTag = null;
        lastWrongCompanyTag = null;
    }

    /**
     * Same snapshot pattern as getImage: the connection is read under the lock and the call runs
     * outside it. Throws TagException when there is none.
     */
    protected void changeWiFiAccessPointState(boolean state) throws Exception {
        TagConnectionManager mgr;
        synchronized (lock) {
            mgr = connection;
        }
        if (mgr == null) {
            throw new TagException("Not connected");
        }

        mgr.setWiFiAccessPoint(state);
    }

    /**
     * Any change drops the pending poll. Activating then queues an immediate
     * MSG_RESUME_PHONE_CONNECTION, which reschedules itself every 60000 ms. Deactivating leaves no
     * poll queued.
     */
    synchronized void setActivated(boolean active) {
        if (this.activated == active) {
            return;
        }

        activated = active;

        handler.removeMessages(TagHandler.MSG_RESUME_PHONE_CONNECTION);

        if (active) {
            handler.sendEmptyMessage(TagHandler.MSG_RESUME_PHONE_CONNECTION);
        }
    }


    /**
     * Produces one manufacturer-data entry per scan UUID, in the same order getScanUuids returns
     * them.
     */
    static List<byte[]> getManufacturerDataList(Context context, final String tag) {
        final List<byte[]> uuidList = getScanUuids(context, tag);
        final List<byte[]> dataList = new ArrayList<byte[]>();
        for (byte[] uuid : uuidList) {
            byte[] data = TagUtils.getManufactureData(uuid);
            dataList.add(data);
        }
        return dataList;
    }


    /**
     * A configured override UUID replaces all others, giving a one-entry list. Otherwise the list
     * holds the generic UUID, then one UUID per configured company id (duplicates included), then
     * DI_UUID when TagUtils.isDiscoveryInsureApp returns true.
     */
    static List<byte[]> getScanUuids(Context context, final String tag) {
        List<byte[]> uuidList = new ArrayList<byte[]>();

        Configuration c = AppConfiguration.getConfiguration(context);
        byte[] overrideTagUuid = c.getOverrideTagUuid();
        if (overrideTagUuid != null) {
            CLog.v(tag, "startScanning: " + StringUtils.getHex(overrideTagUuid));
            uuidList.add(overrideTagUuid);
        } else {
            // always scan for generic tags
            uuidList.add(TagConstants.DRIVEWELL_GENERIC_UUID);

            // scan for each configured company id
            List<Short> companyId = c.getTagCompanyIds();
            if (companyId != null) {
                for (Short cId : companyId) {
                    byte[] uuid = TagUtils.getCompanyUuid(cId);
                    uuidList.add(uuid);
                    CLog.d(tag, "startScanning: tag_company_id=" + cId + " uuid=" + StringUtils.getHex(uuid));
                }
                CLog.di(tag, "startScanning", new HashSet<>(companyId).toString());
            } else {
                CLog.di(tag, "startScanning", "no tag company ids");
            }

            if (TagUtils.isDiscoveryInsureApp(context)) {
                uuidList.add(TagConstants.DI_UUID);
            }
        }
        return uuidList;
    }


}
