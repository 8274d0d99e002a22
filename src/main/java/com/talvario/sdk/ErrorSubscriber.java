/*
 * Delivers one stored Throwable to the subscriber: ResponseForwarder wraps upstream errors here so
 * they reach the caller's observer on its chosen scheduler, or are logged and dropped once that
 * observer is disposed.
 */
package com.talvario.sdk;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

class ErrorSubscriber implements ObservableOnSubscribe {
    final ResponseForwarder forwarder;
    final Throwable error;

    ErrorSubscriber(ResponseForwarder forwarder, Throwable error) {
        this.forwarder = forwarder;
        this.error = error;
    }

    @Override
    public void subscribe(ObservableEmitter t) {
        if (!t.isDisposed()) {
            t.onError(error);
        } else {
            CLog.d("PassThru", "Error from [" + forwarder.path + "] discarded due to observer disposed ");
        }
    }
}
