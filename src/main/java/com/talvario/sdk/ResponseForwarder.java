/*
 * Bridges the raw-string request pipeline to a caller's typed Observer. Each body from onNext goes
 * to a SuccessSubscriber and each error to an ErrorSubscriber. Both run on the io scheduler and
 * deliver on the stored scheduler. onSubscribe and onComplete are empty, so the caller's observer
 * completes through each nested observable and not through the upstream completion.
 */
package com.talvario.sdk;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;

class ResponseForwarder implements Observer<String> {
    final Gson gson;
    final Type type;
    final String path;
    final Scheduler scheduler;
    final Observer observer;

    ResponseForwarder(PassThruRequester requester, final Gson gson, final Type getResponseType, final String path, final Scheduler rxScheduler, final Observer observer) {
        this.gson = gson;
        this.type = getResponseType;
        this.path = path;
        this.scheduler = rxScheduler;
        this.observer = observer;
    }

    @Override
    public void onSubscribe(Disposable disposable) { }

    @Override
    public void onNext(final String body) {
        // A GET can emit twice, first the cached body and then a changed network body, so the
        // caller's observer is subscribed once per body.
        Observable.create(new SuccessSubscriber(this, body))
                .subscribeOn(Schedulers.io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    @Override
    public void onError(final Throwable e) {
        Observable.create(new ErrorSubscriber(this, e))
                .subscribeOn(Schedulers.io())
                .observeOn(scheduler)
                .subscribe(observer);
    }

    @Override
    public void onComplete() { }

}
