package com.talvario.sdk.types;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Passes every event of an app-server call on to the wrapped observer. Subclasses override
 * onNext/onError to act first and then call super.
 */
public class AppServerResponseObserver<T extends AppServerResponse> implements Observer<T> {
    private final Observer<T> mObserver;

    public AppServerResponseObserver(Observer<T> observer) {
        mObserver = observer;
    }

    @Override
    public void onSubscribe(Disposable d) {
        mObserver.onSubscribe(d);
    }

    @Override
    public void onNext(T response) {
        mObserver.onNext(response);
    }

    @Override
    public void onError(Throwable e) {
        mObserver.onError(e);
    }

    @Override
    public void onComplete() {
        mObserver.onComplete();
    }
}
