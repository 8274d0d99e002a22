/*
 * Keeps shared impact-processing state and event streams in one process-wide instance, built on
 * RxJava BehaviorSubjects so each new subscriber immediately receives the latest value. The phone
 * and tag recording flags feed a derived recording flag. Those two flags plus the sending flag
 * feed a derived busy flag, and every setter recomputes these. Each incoming phone-only or tag
 * impact is pushed into its subject, and then the registered ImpactManager, if any, is asked to
 * start its impact handler. The recording setters check that they run on that manager's handler
 * thread, and subscribers receive values on their own HandlerThread looper or else on the main
 * thread.
 */
package com.talvario.sdk;

import android.os.HandlerThread;

import com.talvario.sdk.internal.types.PhoneImpactData;
import com.talvario.sdk.internal.types.TagTripAndImpactData;

import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

/**
 * This class acts as a go-between for the ImpactManager. Phone-only impacts and tag impacts
 * are processed by the ImpactManager using the same code path.
 */
class ImpactManagerObservable {
    /**
     * The constructor seeds each of the five boolean subjects with false, so getValue() always has
     * a value to unbox in the combining methods.
     */
    private final BehaviorSubject<Boolean> phoneRecordingState;
    private final BehaviorSubject<Boolean> tagRecordingState;
    private final BehaviorSubject<Boolean> sendingState;
    private final BehaviorSubject<Boolean> recordingState;
    private final BehaviorSubject<Boolean> busyState;
    /**
     * The impact subjects start empty. A later subscriber receives only the most recent impact,
     * not the earlier ones.
     */
    private final BehaviorSubject<PhoneImpactData> phoneOnlyImpacts;
    private final BehaviorSubject<TagTripAndImpactData> tagImpacts;

    private static ImpactManagerObservable instance = null;

    // back-reference to the ImpactManager
    private ImpactManager impactManager;

    /**
     * Synchronized on the class so that two threads calling this first cannot create two
     * instances.
     */
    static synchronized ImpactManagerObservable getInstance() {
        if (null == instance)
            instance = new ImpactManagerObservable();

        return instance;
    }

    ImpactManagerObservable() {
        phoneRecordingState = BehaviorSubject.create();
        phoneRecordingState.onNext(false);
        tagRecordingState = BehaviorSubject.create();
        tagRecordingState.onNext(false);
        sendingState = BehaviorSubject.create();
        sendingState.onNext(false);
        recordingState = BehaviorSubject.create();
        recordingState.onNext(false);
        busyState = BehaviorSubject.create();
        busyState.onNext(false);

        phoneOnlyImpacts = BehaviorSubject.create();
        tagImpacts = BehaviorSubject.create();
    }

    /**
     * Runs no thread check. Only the busy flag is recomputed, because sending does not feed the
     * recording flag.
     */
    void setSendingState(boolean isSending) {
        CLog.v("ImpactManagerObservable","setSendingState "+isSending);
        sendingState.onNext(isSending);
        updateBusyState();
    }

    private void updateRecordingState() {
        // recording = phone || tag. For example, phone true and tag false gives true.
        recordingState.onNext(phoneRecordingState.getValue() || tagRecordingState.getValue());
    }

    private void updateBusyState() {
        // busy = phone || tag || sending. For example, both recording flags false and sending true
        // gives busy true.
        busyState.onNext(phoneRecordingState.getValue() || tagRecordingState.getValue() || sendingState.getValue());
    }

    boolean isBusy() {
        return busyState.getValue();
    }

    void setTagRecordingState(boolean isRecording) {
        CLog.v("ImpactManagerObservable","setTagRecordingState "+isRecording);
        // A wrong-thread call throws IllegalStateException here, before the subject is changed, so
        // the state stays as it was.
        checkThread();
        tagRecordingState.onNext(isRecording);
        updateRecordingState();
        updateBusyState();
    }

    private void checkThread() {
        // setState must be called from the impact handler thread
        try {
            long curTid = Thread.currentThread().getId();
            long impactTid = impactManager.getImpactHandler().getLooper().getThread().getId();
            if (impactTid!=curTid)
                throw new IllegalStateException("setState called from tid="+curTid+" instead of tid="+impactTid);
        } catch(NullPointerException ex) {
            // this is what happens when setState is called without impactManager being created/set
            CLog.e("ImpactManagerObservable", "setState called without known ImpactManager",ex);
        }
    }

    void setPhoneRecordingState(boolean isRecording) {
        CLog.v("ImpactManagerObservable","setPhoneRecordingState "+isRecording);
        checkThread();
        phoneRecordingState.onNext(isRecording);
        updateRecordingState();
        updateBusyState();
    }

    void subscribeToTagRecordingState(final Observer<Boolean> observer) {
        // The delivery scheduler is chosen from the thread that subscribes, at the moment it
        // subscribes.
        tagRecordingState.observeOn(observeScheduler()).subscribe(observer);
    }

    void subscribeToPhoneOnlyImpacts(final Observer<PhoneImpactData> observer) {
        CLog.v("ImpactManagerObservable","subscribeToPhoneOnlyImpacts "+observer);

        phoneOnlyImpacts.observeOn(observeScheduler()).subscribe(observer);
    }

    void onReceivePhoneOnlyImpact(PhoneImpactData impactData) {
        CLog.v("ImpactManagerObservable","onReceivePhoneOnlyImpact "+impactData);
        // The impact becomes the subject's latest value before the manager is prompted to start
        // its handler.
        phoneOnlyImpacts.onNext(impactData);
        notifyManager();
    }

    void subscribeToTagImpacts(final Observer<TagTripAndImpactData> observer) {
        CLog.v("ImpactManagerObservable","subscribeToPhoneOnlyImpact "+observer);

        tagImpacts.observeOn(observeScheduler()).subscribe(observer);
    }

    void onReceiveTagImpact(TagTripAndImpactData tagImpactData) {
        CLog.v("ImpactManagerObservable","onReceiveTagImpact "+tagImpactData);
        tagImpacts.onNext(tagImpactData);
        notifyManager();
    }

    /**
     * setManager and clearManager share the instance lock. notifyManager copies the field into a
     * local instead, so that its null check and its call use the same reference.
     */
    synchronized void setManager(ImpactManager manager) {
        CLog.v("ImpactManagerObservable","setting manager");
        impactManager = manager;
    }

    synchronized void clearManager() {
        if (impactManager!=null) {
            CLog.v("ImpactManagerObservable", "clearing manager");
            // The handler is stopped before the reference is dropped, so a cleared manager is left
            // without a running handler.
            impactManager.stopImpactHandler();
            impactManager = null;
        }
    }

    private void notifyManager() {
        final ImpactManager m = impactManager;
        if (m != null) {
            // make sure the impact handler is started
            m.startImpactHandler();
        }
    }

    private Scheduler observeScheduler() {
        // if we're running on a handler thread, then we dispatch on that thread
        // otherwise we dispatch on the main thread
        if (Thread.currentThread() instanceof HandlerThread) {
            // Emissions are posted to the current HandlerThread's looper, so the subscriber runs
            // on the thread that subscribed.
            return AndroidSchedulers.from(((HandlerThread)Thread.currentThread()).getLooper());
        } else {
            return AndroidSchedulers.mainThread();
        }
    }
}
