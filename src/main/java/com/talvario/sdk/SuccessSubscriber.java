/*
 * Turns one response body into the caller's AppServerResponse subtype and emits it followed by
 * completion. It uses the forwarder's Gson, or the shared GsonHelper instance when the forwarder
 * has none.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.Gson;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.net.HttpURLConnection;

class SuccessSubscriber implements ObservableOnSubscribe {
    final ResponseForwarder forwarder;
    final String body;
    SuccessSubscriber(ResponseForwarder forwarder, String body) {
        this.forwarder = forwarder;
        this.body = body;
    }

    @Override
    public void subscribe(ObservableEmitter t) {
        Gson gsonToUse = forwarder.gson;

        if (gsonToUse == null) {
            gsonToUse = GsonHelper.getGson();
        }

        // A parse exception thrown here escapes subscribe, and Observable.create passes it to the
        // caller's onError instead of onNext.
        AppServerResponse asr = (AppServerResponse) gsonToUse.fromJson(body, forwarder.type);
        // fill in the fields not carried by the JSON body
        asr.httpCode = HttpURLConnection.HTTP_OK;
        asr.rawBody = body;

        CLog.d("PassThru", "[" + forwarder.path + "] received: " + body);
        // The caller may dispose before this io thread runs, and then the parsed result is only
        // logged.
        if (!t.isDisposed()) {
            t.onNext(asr);
            t.onComplete();
        } else {
            CLog.d("PassThru", "Response to [" + forwarder.path + "] discarded due to observer disposed ");
        }
    }
}
