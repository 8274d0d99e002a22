/*
 * Delivers the outcome of a server request both to an optional callback and to the shared event
 * bus. On success the emitted value is marked successful with HTTP 200; on error the response
 * object supplied at construction is filled with the failure's HTTP code, or -1 for an
 * unrecognised exception. Callback delivery is moved onto the main thread when needed, while the
 * bus post happens on the calling thread.
 */
package com.talvario.sdk;

import android.os.Handler;
import android.os.Looper;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.QueuedNetworkCallback;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class BusResponseObserver<T extends AppServerResponse> implements Observer<T> {
    /**
     * Filled in and posted only on error; on success the emitted value is posted instead.
     */
    final T response;
    final QueuedNetworkCallback<T> callback;

    BusResponseObserver(String publisherId, T response, QueuedNetworkCallback<T> callback) {
        this.response = response;
        this.callback = callback;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onError(Throwable exception) {
        //code -1 - unknown exception
        if (exception instanceof AppServerResponseException) {
            // Only this branch sets isSuccess to false and attaches the exception as errorResult;
            // a NetworkException only sets the HTTP code.
            AppServerResponseException e = (AppServerResponseException) exception;
            response.httpCode = e.httpCode;
            response.errorResult = e;
            response.isSuccess = false;
            postToCallback(response);
        } else if (exception instanceof NetworkException) {
            NetworkException e = (NetworkException) exception;
            response.httpCode = e.httpCode;
            postToCallback(response);
        } else {
            response.httpCode = -1;
            postToCallback(response);
        }
        BusProvider.getInstance().post(response);
    }

    /**
     * Calls from a background thread are posted to the main looper, so the callback always runs on
     * the main thread; a null callback skips delivery.
     */
    protected void postToCallback(final T result) {
        if (this.callback != null) {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.post(result);
                    }
                });
            } else {
                callback.post(result);
            }
        }
    }


    @Override
    public void onNext(T value) {
        value.isSuccess = true;
        value.httpCode = 200;
        postToCallback(value);
        BusProvider.getInstance().post(value);
    }

    @Override
    public void onComplete() {
    }

}
