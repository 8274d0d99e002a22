/*
 * Tracks crash-impact sessions from phone and tag sources and delivers the resulting alerts to a
 * server. startImpactHandler creates an impact thread that subscribes to the observable's phone
 * and tag streams. Each event opens or extends a session, arms a stop timer and starts a repeating
 * message that builds an alert with tick history every 10 seconds and enqueues it. Enqueueing
 * starts a network thread on demand; it drains the shared concurrent deque one alert at a time,
 * drops alerts older than 15 minutes, retries failures after 5 seconds and stops itself after 20
 * idle seconds. After a successful post the server response may be broadcast to the app, depending
 * on the notification policy; handlerLock guards starting and stopping both threads.
 */
package com.talvario.sdk;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.talvario.sdk.internal.types.CrashDetectorAppNotificationPolicy;
import com.talvario.sdk.internal.types.CrashDetectorSimultaneousCrashesPolicy;
import com.talvario.sdk.internal.types.ImpactAlert;
import com.talvario.sdk.internal.types.ImpactAlertPhone;
import com.talvario.sdk.internal.types.ImpactAlertTag;
import com.talvario.sdk.internal.types.ImpactData;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.PhoneImpactData;
import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.internal.types.TagTripAndImpactData;
import com.talvario.sdk.tuple.AuxiliaryPhoneImpactDataTuple;
import com.talvario.sdk.tuple.AuxiliaryTagImpactDataTuple;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Type;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the impact handler and network handler threads.
 * Receives impact events, builds impact alerts and posts them to the server.
 */
class ImpactManager {
    /**
     * Shared across instances only to give each one a distinct id for its log tag: the first
     * instance gets 0 and logs as "ImpactManager-0".
     */
    private static int instanceCounter = 0;
    private final int instanceId;
    private final String logTag;
    private final CoreEnv coreEnv;
    private final DriveDb driveDb;
    private final CmtLocationManager locationManager;
    private final AnomalyChecker anomalyChecker;
    /**
     * Supplies the phone and tag impact streams and receives this class's recording and sending
     * state flags.
     */
    private final ImpactManagerObservable impactDetector;
    /**
     * Guards the two subscription handles, which are written in the observers' onSubscribe and
     * read by unregisterReceivers, possibly from another thread.
     */
    private final Object disposableLock = new Object();

    private Disposable tagDisposable;
    private Disposable phoneDisposable;

    /**
     * Kept only so a change in the configured notification policy is logged once; it starts null,
     * so the first post always logs the current policy.
     */
    private CrashDetectorAppNotificationPolicy lastNotificationPolicy = null;

    /**
     * Alerts waiting to be posted. The impact thread adds them and the network thread polls them,
     * so the deque must be concurrent. A failed post is pushed back to the front, which keeps the
     * original order.
     */
    private final Deque<ImpactAlert> pendingAlerts = new ConcurrentLinkedDeque<>();
    /**
     * Guards creating and tearing down both handler threads, and the watchdog's check-then-stop
     * decision.
     */
    private final Object handlerLock = new Object();

    /**
     * Each handler field is non-null only while its thread runs; stopping sets it back to null so
     * a later start creates a fresh thread.
     */
    private ImpactHandler impactHandler;
    private NetworkHandler networkHandler;

    ImpactManager(CoreEnv coreEnv, DriveDb driveDb, CmtLocationManager locationManager, AnomalyChecker anomalyChecker,
                  ImpactManagerObservable impactDetector){
        instanceId = instanceCounter++;
        logTag = "ImpactManager-"+instanceId;
        this.coreEnv = coreEnv;
        this.driveDb = driveDb;
        this.locationManager = locationManager;
        this.anomalyChecker = anomalyChecker;
        this.impactDetector = impactDetector;
    }

    /**
     * Elapsed-time source for session start, duplicate-touch and remaining-window arithmetic, kept
     * separate from the wall-clock Clock.now() used for alert timestamps.
     */
    private long elapsedNow() {
        return Clock.elapsedRealtime();
    }

    /*
        Lifecycle of impact handler
     */
    void startImpactHandler() {
        // Calling this again while the thread runs has no effect. Message 1000 makes the new
        // thread run registerReceivers, so subscribing is done from the impact thread.
        synchronized(handlerLock) {
            if (impactHandler == null) {
                HandlerThread thread = new HandlerThread("CmtImpactProcessor");
                thread.start();
                impactHandler = new ImpactHandler(thread.getLooper());
                impactHandler.sendEmptyMessage(1000);
            }
        }
    }

    /**
     * Returns the running handler, or creates one if there is none; enqueueAlert relies on the
     * return value to post the drain message. The sending state is set to true only when a new
     * thread is actually created.
     */
    NetworkHandler startNetworkHandler() {
        synchronized(handlerLock) {
            if (networkHandler == null) {
                CLog.v(logTag, "startNetworkHandler: starting thread");
                HandlerThread thread = new HandlerThread("CmtImpactNetwork");
                thread.start();
                networkHandler = new NetworkHandler(thread.getLooper());
                impactDetector.setSendingState(true);
            } else {
                CLog.v(logTag, "startNetworkHandler: already running");
            }
            return networkHandler;
        }
    }

    /**
     * Returns false if nothing was running. Queued messages are removed before quitSafely, so no
     * further post is started, and the thread is joined to wait for it to finish.
     */
    boolean stopNetworkHandler() {
        synchronized(handlerLock) {
            if (networkHandler == null){
                CLog.v(logTag, "stopNetworkHandler: not running");
                return false;
            }
            CLog.v(logTag, "stopNetworkHandler: stopping thread");
            networkHandler.removeCallbacksAndMessages(null);
            networkHandler.getLooper().quitSafely();
            // The watchdog calls this from the CmtImpactNetwork thread itself; a thread joining
            // itself would block forever, so the join is skipped in that case.
            if (!"CmtImpactNetwork".equals(Thread.currentThread().getName())) {
                try {
                    networkHandler.getLooper().getThread().join();
                } catch (InterruptedException e) {
                    CLog.e(logTag, "stopNetworkHandler", e);
                }
            }
            // Listeners are notified only after the handler is cleared and the sending state is
            // false, so anything they query reflects the stopped state.
            networkHandler = null;
            impactDetector.setSendingState(false);
            broadcastNotifyListener();
            return true;
        }
    }
    
    /**
     * Subscriptions are disposed before the queue is cleared, so no new impact reaches the handler
     * after its messages are removed. If the join is interrupted, impactHandler stays non-null and
     * a later call tries again.
     */
    void stopImpactHandler() {
        try {
            synchronized (handlerLock) {
                if (impactHandler != null) {
                    // Unregister impact receivers
                    impactHandler.unregisterReceivers();
                    // Stop handlers
                    impactHandler.removeCallbacksAndMessages(null);
                    impactHandler.getLooper().quitSafely();
                    impactHandler.getLooper().getThread().join();
                    impactHandler = null;
                }
            }
        } catch (InterruptedException e) {
            CLog.e(logTag, "Failed to unregister", e);
        }
    }

    /**
     * Tag session. A repeated event with the same impact count extends this session's window
     * instead of starting a new session.
     */
    private class TagImpact extends ImpactSession {
        final TagTrip tagTrip;
        long extendedAtMs; // last time a duplicate impact extended the window

        TagImpact(TagTrip tagTrip, TagImpactData impactData) {
            super(impactData, 0);
            this.tagTrip = tagTrip;
            // The superclass constructor resolved the location before tagTrip was set.
            this.location = resolveLocation();
            // The duplicate-touch time starts equal to the session start, so getRemainingMs first
            // compares start plus lifespan with start plus extension.
            this.extendedAtMs = startElapsedMs;
        }

        /**
         * Impact time in seconds on the filter engine clock: getClock divided by 1000, minus
         * secondsAgo. For example, a clock of 5,000,000 with secondsAgo 3 gives 5000 − 3 = 4997.
         * The superclass constructor calls this after it has set secondsAgo.
         */
        @Override
        long getImpactTs() {
            return coreEnv.getFilterEngine().getClock() / 1000L - secondsAgo;
        }

        @Override
        Location resolveLocation() {
            Location loc = locationManager.getLastGpsLocation();
            if (loc == null && locationManager.getLastNetlocLocation() != null) {
                loc = locationManager.getLastNetlocLocation();
            }
            // If a location is not found, or the tag location is newer, use latest tag location.
            if (loc == null && tagTrip != null) {
                loc = tagTrip.getLocation();
            } else if (loc != null && tagTrip != null && tagTrip.getLocation() != null) {
                if (loc.epoch < tagTrip.getLocation().epoch) {
                    loc = tagTrip.getLocation();
                }
            }
            CLog.d(logTag, "Most recent location at time of impact set to " + ((loc!=null)?loc.toString():"null"));
            return loc;
        }

        /**
         * The impact count acts as the session's identity: onTagImpact compares it with each
         * incoming event to tell a duplicate from a new impact.
         */
        long getImpactCount() { return impactData.getCount(); }

        /** Touch timestamp when a duplicate impact arrives. */
        void markExtended() { extendedAtMs = elapsedNow(); }
    }

    /**
     * Phone session; its mode, 0 or 2, comes from onPhoneImpact and is passed through to the tick
     * fetch as the ring.
     */
    private class PhoneImpact extends ImpactSession {

        PhoneImpact(PhoneImpactData phoneImpactData, int mode) {
            super(phoneImpactData, mode);
        }

        @Override
        long getImpactTs() {
            PhoneImpactData data = (PhoneImpactData) this.impactData;
            return data.getPhoneTs();
        }

        @Override
        Location resolveLocation() {
            Location loc = locationManager.getLastGpsLocation();
            if (loc == null && locationManager.getLastNetlocLocation() != null) {
                loc = locationManager.getLastNetlocLocation();
            }
            CLog.d(logTag, "Most recent location at time of impact set to " + ((loc!=null)?loc.toString():"null"));
            return loc;
        }

        /**
         * The id is used for the muting log and the auxiliary data tuple pushed to the filter
         * engine.
         */
        long getImpactId() {
            PhoneImpactData data = (PhoneImpactData) this.impactData;
            return data.getId();

        }
    }

    /**
     * Fixes, at construction, the timing and location values that every alert of the session
     * repeats; only sequence changes from one alert to the next.
     */
    private abstract class ImpactSession {
        final ImpactData impactData;
        final int mode;
        int sequence = 0;
        /**
         * Delay between the impact and its delivery. It is subtracted from each clock so that
         * every timestamp points at the impact itself.
         */
        int secondsAgo;
        final long startElapsedMs;
        final long startElapsedSec;
        final long phoneTs;
        final long filterClock;
        Location location;

        ImpactSession(ImpactData impactData, int mode) {
            this.impactData = impactData;
            this.mode = mode;

            this.secondsAgo = impactData.getSecondsAgo();
            this.startElapsedMs = elapsedNow();
            // Example: an elapsed time of 120,500 ms with secondsAgo 4 gives 120 − 4 = 116
            // seconds.
            this.startElapsedSec = this.startElapsedMs / 1000L - this.secondsAgo;
            this.phoneTs = Clock.now() / 1000L - this.secondsAgo;
            // Calls the subclass override from the constructor, so an override may use only fields
            // assigned above this line.
            this.filterClock = getImpactTs();

            CLog.i(logTag, "start", "new impact phTs=" + phoneTs + " sec=" + secondsAgo + " fe=" + filterClock + " ela=" + startElapsedSec + " count=" + impactData.getCount());
            // The same limit applies to resolveLocation, which TagImpact therefore calls again
            // once its own field is set.
            this.location = resolveLocation();
        }

        abstract long getImpactTs();

        abstract Location resolveLocation();

        /**
         * Post-increment: the first call returns 0, which the alert builders treat as the first
         * alert and fetch full tick history for.
         */
        int nextSequence() {
            return sequence++;
        }
    }

    /**
     * Bridge between Rx observable and CoreEnv imperative pattern.
     * receives impact data from ImpactManagerObservable
     * fetches ticks from FilterEngine
     * enqueues alerts for network transmission
     */
    class ImpactHandler extends Handler {
        /**
         * At most one session of each kind exists at a time; a null field means no session of that
         * kind is active.
         */
        TagImpact tagImpact;
        PhoneImpact phoneImpact;

        ImpactHandler(Looper looper) {
            super(looper);
        }

        /**
         * Starts a phone-only impact session.
         * When a TAG or EXTERNAL_WITH_TAG drive detector is active, applies the crash detector simultaneous crash policy.
         * @param phoneImpactData Impact data from the phone
         */
        void onPhoneImpact(PhoneImpactData phoneImpactData) {
            if (phoneImpactData == null) {
                CLog.e(logTag, "Attempting to start or extend impact with null impact data");
                return;
            }
            // Mode stays 0 in app-only mode. It becomes 2 when a tag or external-with-tag detector
            // is active, unless the policy rejects the impact first.
            int mode = 0;
            if (coreEnv.getConfiguration().getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG ||
                    coreEnv.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG ) {
                CrashDetectorSimultaneousCrashesPolicy simultaneousCrashesPolicy = coreEnv.getInternalConfiguration().getCrashDetectorSimultaneousCrashesPolicy();
                switch (simultaneousCrashesPolicy) {
                    case suppress_phone_impacts:
                        CLog.i(logTag, "Received phone-only impact event but muting because tag user with policy " + simultaneousCrashesPolicy);
                        return;
                    case allow_phone_impacts:
                        CLog.i(logTag, "Received phone-only impact with policy " + simultaneousCrashesPolicy);
                        break;
                    case tag_impacts_preempt_phone_impacts:
                        if (tagImpact != null) {
                            CLog.i(logTag, "Received phone-only impact but preempted by existing tag impact with policy " + simultaneousCrashesPolicy);
                            return;
                        } else {
                            CLog.i(logTag, "Received phone-only impact with policy " + simultaneousCrashesPolicy);
                        }
                        break;
                   // Any other policy value continues like allow_phone_impacts and reaches mode 2.
                   default:
                        //ignore
                }
                mode = 2;
            } else {
                CLog.d(logTag, "Received phone impact in app-only mode");
            }

            // A second phone impact during an active one is dropped entirely: unlike a tag
            // duplicate, it does not extend the window.
            if (phoneImpact != null) {
                CLog.i(logTag, "Received phone impact event but muting because existing phone-only impact id=" + phoneImpact.getImpactId());
                return;
            } else {
                phoneImpact = new PhoneImpact(phoneImpactData, mode);
            }

            // The lifespan is a fixed window starting at this first event; when message 1004
            // fires, the session ends.
            long phoneImpactDurationMs = coreEnv.getInternalConfiguration().getImpactAlertLifespan();
            CLog.i(logTag, "onPhoneImpact: impactDurationMs=" + phoneImpactDurationMs);
            // Removing before sending ensures only one stop timer is ever queued.
            removeMessages(1004);
            sendEmptyMessageDelayed(1004, phoneImpactDurationMs);

            notifyImpactStarted();
            impactDetector.setPhoneRecordingState(true);
            locationManager.onStartOrExtendAlert(phoneImpactDurationMs);

            // push phone impact metrics: time elapsed since driveStart, and phone_impact id
            long phoneImpactId = phoneImpact.getImpactId();
            // getDriveElapsedSec returns null when no drive is recording; serializeNulls keeps
            // that field in the JSON as null instead of dropping it.
            AuxiliaryPhoneImpactDataTuple aux = new AuxiliaryPhoneImpactDataTuple(getDriveElapsedSec(), phoneImpactId);
            Gson gson = GsonHelper.getBuilder().serializeNulls().create();
            Type tinyAuxiliaryDataType = new TypeToken<AuxiliaryPhoneImpactDataTuple>() {}.getType();
            String jsonTinyAux = gson.toJson(aux, tinyAuxiliaryDataType);
            coreEnv.getFilterEngine().pushJSON("impact_auxiliary_data", jsonTinyAux);
            CLog.v(logTag, "phone impact_auxiliary_data " + jsonTinyAux);

            // An immediate 1002 builds the first alert, sequence 0, with full history; the handler
            // then re-sends itself every 10 seconds.
            removeMessages(1002);
            sendEmptyMessage(1002);
        }

        ImpactAlertPhone buildPhoneAlert() {
            // Must be called only while phoneImpact is non-null; handleMessage checks this before
            // calling.
            PhoneImpact session = phoneImpact;
            int sequence = session.nextSequence();
            boolean isFirst = sequence == 0;

            ImpactAlertPhone alert = new ImpactAlertPhone(
                    sequence,
                    (PhoneImpactData) session.impactData,
                    session.startElapsedSec,
                    session.phoneTs,
                    session.filterClock,
                    session.location,
                    getDriveId(),
                    coreEnv.getNonStartReasons());
            // isPhone set to true selects the phone history-buffer setting on the first fetch.
            alert.ticks = fetchTicks(isFirst, true, session.secondsAgo, session.mode);
            return alert;
        }


        /** Subscribes to phone-only and tag impact data from ImpactManagerObservable. */
        void registerReceivers() {
            // Both observers ignore onError and onComplete; after either signal the stream ends,
            // and no further impacts arrive from it.
            impactDetector.subscribeToPhoneOnlyImpacts(new Observer<PhoneImpactData>() {
                @Override
                public void onSubscribe(Disposable d) {
                    synchronized (disposableLock) {
                        // Stored under the lock because unregisterReceivers reads it from
                        // whichever thread stops the handler.
                        phoneDisposable = d;
                    }
                }

                @Override
                public void onNext(PhoneImpactData data) {
                    CLog.i(logTag, "Received phone-only impact data: " + data.toString());
                    onPhoneImpact(data);
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {
                }
            });

            impactDetector.subscribeToTagImpacts(new Observer<TagTripAndImpactData>() {
                @Override
                public void onSubscribe(Disposable d) {
                    synchronized (disposableLock) {
                        tagDisposable = d;
                    }
                }

                @Override
                public void onNext(TagTripAndImpactData tagTripAndImpactData) {
                    onTagImpact(tagTripAndImpactData);
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {
                }
            });

            CLog.i(logTag, "registered impact receivers");
        }

        /**
         * Notifies listeners and triggers an immediate network environment check.
         */
        void notifyImpactStarted() {
            broadcastNotifyListener();
            anomalyChecker.checkNetworkEnvironmentNow(true);
        }

        /**
         * Cancels both the stop timer and the repeating enqueue. Alerts already in pendingAlerts
         * are still posted, but no new ones are built for this session.
         */
        void stopPhoneImpact() {
            removeMessages(1004);
            removeMessages(1002);
            impactDetector.setPhoneRecordingState(false);
            phoneImpact = null;
            broadcastNotifyListener();
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes: 1000 registers receivers, 1001 and 1002 build tag and phone alerts, 1003 and
            // 1004 end tag and phone sessions.
            switch(msg.what) {
                case 1000:
                    CLog.v(logTag, "handleMessage: REGISTER");
                    registerReceivers();
                    break;
                case 1002:
                    CLog.v(logTag, "handleMessage: ENQUEUE_MSG_PHONE");
                    // Removing any pending copy first merges extra sends into one repeating
                    // 10-second cycle.
                    removeMessages(1002);
                    if (phoneImpact != null) {
                        ImpactAlertPhone alert = buildPhoneAlert();
                        enqueueAlert(alert);
                        // The next alert follows in 10 seconds; the loop ends once the stop
                        // message has set phoneImpact to null.
                        sendEmptyMessageDelayed(1002, 10000L);
                    } else {
                        CLog.v(logTag, "ENQUEUE_MSG_PHONE: impact finished");
                    }
                    break;

                case 1004:
                    CLog.v(logTag, "handleMessage: STOP_RECORDING_PHONE");
                    stopPhoneImpact();
                    break;
                case 1001:
                    CLog.v(logTag, "handleMessage: ENQUEUE_MSG_TAG");
                    // Same cycle for tag alerts, using the tag session and the tag history
                    // setting.
                    removeMessages(1001);
                    if (tagImpact != null) {
                        ImpactAlertTag alert = buildTagAlert();
                        ImpactManager.this.enqueueAlert(alert);
                        sendEmptyMessageDelayed(1001, 10000L);
                    } else {
                        CLog.v(logTag, "ENQUEUE_MSG_TAG: impact finished");
                    }
                    break;

                case 1003:
                    CLog.v(logTag, "handleMessage: STOP_RECORDING_TAG");
                    // Ends the tag session. Clearing 1001 stops the alert cycle, so the next tag
                    // event starts a new session with sequence 0.
                    removeMessages(1003);
                    removeMessages(1001);
                    impactDetector.setTagRecordingState(false);
                    tagImpact = null;
                    broadcastNotifyListener();
                    break;
                default:
                    CLog.e(logTag, "Received unexpected message " + msg.what);
            }
        }

        /**
         * Takes the handles under the lock, then disposes them outside it. Either handle may still
         * be null if its subscription never reached onSubscribe.
         */
        void unregisterReceivers() {
            final Disposable tagDisposableFinal;
            final Disposable phoneDisposableFinal;
            synchronized (disposableLock) {
                tagDisposableFinal = tagDisposable;
                phoneDisposableFinal = phoneDisposable;
            }
            if (tagDisposableFinal != null && !tagDisposableFinal.isDisposed()) {
                tagDisposableFinal.dispose();
            }
            if (phoneDisposableFinal != null && !phoneDisposableFinal.isDisposed()) {
                phoneDisposableFinal.dispose();
            }
            CLog.i(logTag, "unregistered impact receivers");
        }

        void onTagImpact(TagTripAndImpactData eventData) {
            if (eventData == null) {
                CLog.e(logTag, "Attempting to start or extend impact with null impact data");
                return;
            }
            if (eventData.getTagTrip() == null) {
                CLog.e(logTag, "Attempting to start or extend tag-impact with null TagTrip data");
                return;
            }
            if (eventData.getImpactData() == null) {
                CLog.e(logTag, "Attempting to start or extend tag-impact with null impact data");
                return;
            }

            boolean isFirstImpact;
            // Example: an active session with count 7 and an event with count 7 counts as a
            // duplicate and extends the window. An event with count 8 replaces the session, and
            // its sequence starts again at 0.
            if (tagImpact == null || tagImpact.getImpactCount() != eventData.getImpactData().getCount()) {
                tagImpact = new TagImpact(eventData.getTagTrip(), eventData.getImpactData());
                isFirstImpact = true;
            } else {
                CLog.d(logTag, "onTagImpact: received duplicate impact id=" + tagImpact.getImpactCount());
                tagImpact.markExtended();
                isFirstImpact = false;
            }
            // For a new session this is about the full lifespan. For a duplicate it may be longer,
            // up to the extension measured from now.
            long tagImpactDurationMs = getRemainingMs();
            CLog.i(logTag, "onTagImpact: extensionMs=" + tagImpactDurationMs);

            locationManager.onStartOrExtendAlert(tagImpactDurationMs);

            // The stop timer is rescheduled on every event, new or duplicate.
            removeMessages(1003);
            sendEmptyMessageDelayed(1003, tagImpactDurationMs);

            // Only a new session notifies listeners, pushes auxiliary data and sends the first
            // alert; a duplicate only moves the stop timer while the existing 10-second cycle
            // continues.
            if (isFirstImpact) {
                notifyImpactStarted();
                impactDetector.setTagRecordingState(true);

                String tagMacAddress = tagImpact.tagTrip.tagMacAddress;
                AuxiliaryTagImpactDataTuple aux = new AuxiliaryTagImpactDataTuple(tagMacAddress, getDriveElapsedSec(), eventData.getImpactData().getLogOffset(), eventData.getImpactData().getCount());
                Gson gson = GsonHelper.getBuilder().serializeNulls().create();
                Type type = new TypeToken<AuxiliaryTagImpactDataTuple>() {}.getType();
                String auxJson = gson.toJson(aux, type);

                coreEnv.getFilterEngine().pushJSON("impact_auxiliary_data", auxJson);
                CLog.v(logTag, "tag impact_auxiliary_data " + auxJson);

                removeMessages(1001);
                sendEmptyMessage(1001);
            }

            // tag-impact preemption
            CrashDetectorSimultaneousCrashesPolicy simultaneousCrashesPolicy = coreEnv.getInternalConfiguration().getCrashDetectorSimultaneousCrashesPolicy();
            if (simultaneousCrashesPolicy == CrashDetectorSimultaneousCrashesPolicy.tag_impacts_preempt_phone_impacts && phoneImpact != null) {
                CLog.i(logTag, "Tag impact preempting active phone impact");
                stopPhoneImpact();
            }
        }

        /**
         * Fetches or updates tick history from the FilterEngine.
         */
        String fetchTicks(boolean isFirstImpact, boolean isPhone, int timeDeltaSeconds, int mode) {
            final int impactBufferHistorySeconds;
            String ticks;
            // The first alert fetches history covering the buffer plus the delivery delay; later
            // alerts call updateTicksHistory instead. Example: a buffer of 30 s and secondsAgo 4
            // fetch 34 seconds.
            if (isFirstImpact) {
                if (isPhone) {
                    impactBufferHistorySeconds = coreEnv.getInternalConfiguration().getPhoneImpactBufferHistorySeconds();
                } else {
                    impactBufferHistorySeconds = coreEnv.getInternalConfiguration().getTagImpactBufferHistorySeconds();
                }
                int ticksSeconds = impactBufferHistorySeconds + timeDeltaSeconds;
                CLog.i(logTag, String.format(Locale.US, "Fetching %d seconds of historical tick data for for first impact posting (impactBufferHistorySeconds = %d, impactTimeDelta = %d).",
                        ticksSeconds, impactBufferHistorySeconds, timeDeltaSeconds));
                ticks = coreEnv.getFilterEngine().retrieveTicksHistory(mode, ticksSeconds);
                CLog.i(logTag, "Retrieve ticks... " + ticks.length() + " bytes: " + ticks.substring(0, Math.min(20, ticks.length())) + " ring=" + mode);
            } else {
                ticks = coreEnv.getFilterEngine().updateTicksHistory(mode);
                CLog.i(logTag, "Update ticks... " + ticks.length() + " bytes: " + ticks.substring(0, Math.min(20, ticks.length())) + " ring=" + mode);
            }
            return ticks;
        }

        /**
         * Wall-clock seconds since the recording drive started, or null when no drive is
         * recording. Example: now 1,000,000 ms and start 940,000 ms give 60.
         */
        Long getDriveElapsedSec() {
            TripSummary ds = driveDb.getRecordingDriveSummary();
            return ds != null ? ((Clock.now() - ds.start.ts.getTime()) / 1000L) : null;
        }

        /**
         * Null when no drive is recording; the alert then carries no drive id.
         */
        String getDriveId() {
            TripSummary ds = driveDb.getRecordingDriveSummary();
            return ds != null ? ds.driveId : null;
        }

        ImpactAlertTag buildTagAlert() {
            TagImpact session = tagImpact;
            int sequence = session.nextSequence();
            boolean isFirst = sequence == 0;

            ImpactAlertTag alert = new ImpactAlertTag(
                    sequence,
                    session.tagTrip,
                    (TagImpactData) session.impactData,
                    session.startElapsedSec,
                    session.phoneTs,
                    session.filterClock,
                    session.location,
                    getDriveId(),
                    coreEnv.getNonStartReasons());
            alert.ticks = fetchTicks(isFirst, false, session.secondsAgo, session.mode);
            return alert;
        }

        /**
         * Compute remaining tag capture window from the later of the original impact start or last duplicate touch.
         */
        long getRemainingMs() {
            // Example: lifespan 60,000 ms, extension 30 s, start 10,000, duplicate at 50,000:
            // max(70,000, 80,000) = 80,000, and with the current time at 50,000 the result is
            // 30,000 ms.
            long windowMs = coreEnv.getInternalConfiguration().getImpactAlertLifespan();
            long refMs = Math.max(
                    tagImpact.startElapsedMs + windowMs,
                    tagImpact.extendedAtMs + coreEnv.getInternalConfiguration().getImpactTimerExtensionSeconds() * 1000);
            return refMs - elapsedNow();
        }
    }

    /**
     * Posts alerts one at a time: each 2000 message handles a single alert and then schedules the
     * next, so there is never more than one post in flight.
     */
    class NetworkHandler extends Handler {
        NetworkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 2000:
                    CLog.v(logTag, "handleMessage: POST_MSG");
                    // Clears any queued drain and watchdog messages, so at most one of each stays
                    // pending.
                    removeMessages(2000);
                    removeMessages(2001);
                    // An empty queue schedules the watchdog for 20 seconds later. An enqueue
                    // before then sends 2000, which removes the watchdog again.
                    ImpactAlert alert = pendingAlerts.poll();
                    if (alert == null) {
                        CLog.v(logTag, "network queue is empty, scheduling shutdown");
                        sendEmptyMessageDelayed(2001, 20000L);
                    } else {
                        if (ImpactManager.this.isExpired(alert)) {
                            CLog.i(logTag, "msg " + alert.getSequence() + " expired");
                            // An expired alert is dropped without posting, and the next one is
                            // handled at once.
                            sendEmptyMessage(2000);
                        } else if (postAlert(alert)) {
                            CLog.i(logTag, "msg " + alert.getSequence() + " complete");
                            sendEmptyMessage(2000);
                        } else {
                            CLog.i(logTag, "sent msg " + alert.getSequence() + " failed, will try again soon");
                            // On failure the alert goes back to the head and is retried in 5
                            // seconds. It blocks later alerts until it succeeds, is rejected or
                            // expires.
                            pendingAlerts.addFirst(alert);
                            sendEmptyMessageDelayed(2000, 5000L);
                        }
                    }
                    break;
                case 2001:
                    CLog.v(logTag, "handleMessage: NETWORK_WATCHDOG");
                    removeMessages(2001);
                    // Does nothing if a drain message is queued. Otherwise the emptiness check and
                    // the stop run under handlerLock, the same lock startNetworkHandler takes. A
                    // concurrent enqueue therefore either finds this handler still running or
                    // creates a new one.
                    if (!hasMessages(2000)) {
                        synchronized (handlerLock) {
                            if (pendingAlerts.size() > 0) {
                                CLog.w(logTag, "watchdog restarting posts");
                                sendEmptyMessage(2000);
                            } else {
                                stopNetworkHandler();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /*
           Network calls
        */
    /**
     * Posts the alert to the server and routes the response to the app according to the notification policy.
     *
     * @return true if the alert transmission is complete, and we should move to the next enqueued record
     */
    boolean postAlert(ImpactAlert impactAlert) {
        AppServerImpactAlertTask impactNwTask;
        if (impactAlert.isTagImpact()) {
            impactNwTask = new AppServerImpactAlertTask(coreEnv.getContext(), (ImpactAlertTag) impactAlert);
        } else {
            impactNwTask = new AppServerImpactAlertTask(coreEnv.getContext(), (ImpactAlertPhone) impactAlert);
        }
        // Refreshed before every attempt, so a retried alert carries the value current at the time
        // it is sent.
        impactAlert.updateImpactTimeDelta();
        CLog.d(logTag, "phoneTs tagTimeDelta=" + impactAlert.getImpactTimeDelta());
        NetworkResultStatus status = impactNwTask.makeRequest();
        CrashDetectorAppNotificationPolicy policy = coreEnv.getInternalConfiguration().getCrashDetectorClientNotificationPolicy();
        if (policy != lastNotificationPolicy) {
            CLog.i(logTag, "crash_detector_app_notification_policy: " + lastNotificationPolicy + " -> " + policy);
            lastNotificationPolicy = policy;
        }
        if (status != NetworkResultStatus.SUCCESS) {
            // 4xx server response: reject impact
            // local failure: drop without notifying the app
            // other server error: don't notify and retry
            if (impactNwTask.getCode()>=400 && impactNwTask.getCode() < 500) {
                CLog.w(logTag, "server rejected impact, code=" + impactNwTask.getCode() + " " + impactAlert);
                return true;
            }
            if (status == NetworkResultStatus.LOCAL_FAILURE) {
                if (policy != CrashDetectorAppNotificationPolicy.never) {
                    CLog.w(logTag, "error in deserializing the response, not going to send raw data to app");
                }
                return true;
            }
            CLog.v(logTag, "post impact failed, sleeping");
            return false;
        }

        // Only a successful post reaches this point; the response body then decides whether the
        // app is notified.
        JSONObject alertResponse = impactNwTask.getResponse();

        // An empty or missing body leads to no broadcast under any policy, but the alert still
        // counts as complete.
        if (alertResponse == null || alertResponse.length() == 0) {
            CLog.i(logTag, "impact body response empty");
        } else {
            CLog.i(logTag, "impact body response received");

            // The preference only chooses the log level for the raw body; the notification logic
            // below is the same either way.
            boolean shouldLogRawJsonStringOnException = Sp.getBooleanPreference(coreEnv.getSp(), "log_impact_response_body", AppConfiguration.PREF_CRASH_DETECTOR_LOG_RESPONSE_BODY_DEFAULT);

            if (shouldLogRawJsonStringOnException) {
                CLog.i(logTag, "impact response body: " + impactNwTask.getRawResponse());
            } else {
                CLog.d(logTag, "impact response body: " + impactNwTask.getRawResponse());
            }
            // route the server response to the app according to the notification policy
            switch (policy) {
                case never:
                    CLog.i(logTag, "NOT sending notification for local id " + impactAlert.getImpactId() + " to app");
                    break;
                case always:
                    broadcastImpactDetected(impactAlert, impactNwTask.getRawResponse());
                    break;
                case backend_verified_only:
                    // default get value will be null
                    Boolean value = null;
                    try {
                        value = alertResponse.has("cmt_verified") ? alertResponse.getBoolean("cmt_verified") : null;
                    } catch (JSONException e) {
                        // ignore
                    }
                    if (value!=null && value) {
                        broadcastImpactDetected(impactAlert, impactNwTask.getRawResponse());
                    } else {
                        CLog.i(logTag, "NOT sending notification for local id " + impactAlert.getImpactId() + " to app: cmt_verified=" + value);
                    }
            }

        }
        return true;
    }

    boolean isExpired(ImpactAlert alert) {
        // Wall-clock age measured from the alert's creation time; for example, an alert created at
        // 0 is expired at 900,001 ms.
        return Clock.now() - alert.getCreateTs() > TimeUnit.MINUTES.toMillis(15L);
    }

    /**
     * Adds at the tail, makes sure the network thread is running and starts a drain. Repeated
     * kicks merge because the drain removes pending 2000 messages when it runs.
     */
    void enqueueAlert(ImpactAlert alert) {
        CLog.v(logTag, "enqueue " + alert);
        pendingAlerts.add(alert);
        startNetworkHandler().sendEmptyMessage(2000);
    }

    /**
     * Uses the local broadcast manager, so only receivers registered in the same app get the
     * server's raw JSON.
     */
    private void broadcastImpactDetected(ImpactAlert alert, String serverResponseJson) {
        CLog.i(logTag, "sending notification for local id " + alert.getImpactId() + " to app");
        Intent intent = new Intent("com.talvario.action.ACTION_IMPACT_DETECTED");
        intent.putExtra("com.talvario.extra.EXTRA_IMPACT_JSON", serverResponseJson);
        coreEnv.getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Carries no extras. It is sent when a session starts or ends and when the network thread
     * stops.
     */
    private void broadcastNotifyListener() {
        Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
        coreEnv.getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Read under the lock; returns null before startImpactHandler and after stopImpactHandler.
     */
    ImpactHandler getImpactHandler() {
        synchronized (handlerLock) {
            return impactHandler;
        }
    }

}
