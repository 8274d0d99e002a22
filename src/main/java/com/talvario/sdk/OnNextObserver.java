package com.talvario.sdk;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer for callers that only handle values; errors are logged unless overridden.
 */
abstract class OnNextObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onError(Throwable e) {
        CLog.e("OnNextObserver", "onError", e);
    }

    @Override
    public void onComplete() {
    }
}
