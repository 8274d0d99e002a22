package com.talvario.sdk;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jerrym.AndroidHost;
import com.talvario.sdk.types.NetworkCallback;

import org.junit.AfterClass;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import appserver.AppServer;
import io.reactivex.Observer;
import io.reactivex.observers.DisposableObserver;

/** The SDK started once a class as FenriMexModule starts it, signed in to the stand-in. */
abstract class JobsBase {
    static Application sApp;
    static AppServer sServer;
    static AppModel sModel;

    /** Builds and starts the SDK on the first call of a class and signs in the account. */
    static void boot(String account, String authCode) throws Exception {
        if (sApp != null) {
            return;
        }
        SdkFixture.start(account, authCode);
        sApp = SdkFixture.sApp;
        sServer = SdkFixture.sServer;
        sModel = SdkFixture.sModel;
        assertTrue("signed in", UserManager.get(sApp).isAuthenticated());
    }

    @AfterClass
    public static void stopServer() {
        SdkFixture.stop();
    }

    static void settle(BooleanSupplier done) {
        assertTrue("timed out", AndroidHost.settle(sApp, done));
    }

    /** What an Rx call gave: its value, or its error. */
    static <T> Observer<T> observer(AtomicReference<Object> out) {
        return new DisposableObserver<T>() {
            @Override public void onNext(T value) { out.compareAndSet(null, value); }
            @Override public void onError(Throwable e) { out.compareAndSet(null, e); }
            @Override public void onComplete() { }
        };
    }

    /** Runs a call that answers a NetworkCallback, and waits for its result. */
    static <T> T await(Consumer<NetworkCallback<T>> call) {
        AtomicReference<T> out = new AtomicReference<>();
        call.accept(new NetworkCallback<T>() {
            @Override public void post(T result) { out.set(result); }
        });
        settle(() -> out.get() != null);
        return out.get();
    }

    /** Waits for the first value or error of an Rx call. */
    static <T> Object rx(Consumer<Observer<T>> call) {
        AtomicReference<Object> out = new AtomicReference<>();
        call.accept(JobsBase.<T>observer(out));
        settle(() -> out.get() != null);
        return out.get();
    }
}
