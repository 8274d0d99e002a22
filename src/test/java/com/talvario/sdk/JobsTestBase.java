package com.talvario.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.jerrym.AndroidHost;
import com.squareup.otto.Subscribe;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.ModelConfiguration;
import com.talvario.sdk.types.NetworkCallback;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import FenriMex.FenriMexService;
import FenriMex.FenriMexServiceConfiguration;
import appserver.AppServer;
import io.reactivex.observers.TestObserver;

/** The SDK built and started as FenriMexModule does it, against the app-server stand-in. */
abstract class JobsTestBase {
    final Application mApp = RuntimeEnvironment.getApplication();
    final Recorder mBus = new Recorder();
    AppServer mServer;
    AppModel mModel;
    UserManager mUsers;

    /** Whatever the SDK posts on its bus. */
    public static class Recorder {
        final List<Object> mEvents = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Object event) {
            mEvents.add(event);
        }

        boolean has(Object event) {
            return mEvents.contains(event);
        }
    }

    static class Cb<T> extends NetworkCallback<T> {
        volatile T result;
        volatile boolean posted;
        volatile boolean skipped;

        @Override public void post(T r) { result = r; posted = true; }
        @Override public void skipped() { skipped = true; }
    }

    @Before
    public void setUp() throws Exception {
        AndroidHost.start(mApp);
        mServer = AppServer.start(0);
        Sdk.init(mApp, "FenriMexModule");
        mModel = new AppModel(mApp, new ModelConfiguration().setServiceClass(FenriMexService.class),
                new FenriMexServiceConfiguration(mApp, "standin-api-key", "http://localhost:" + mServer.getPort()));
        mModel.onCreate(null);
        mModel.onStart();
        mUsers = UserManager.get(mApp);
        AndroidHost.settle(mApp);
        BusProvider.getInstance().register(mBus);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(mBus);
        // what the test's last answers set going ends before the sign-out, not after it
        shadowOf(Looper.getMainLooper()).idle();
        AndroidHost.quiet(mApp);
        AndroidHost.settle(mApp, () -> mModel.getTaskScheduler().runningCount == 0);
        if (mUsers.isAuthenticated()) {
            mUsers.deauthorizeLocal();
        }
        AndroidHost.settle(mApp);
        // a task whose result is still queued on the looper would stay "running" into the next test
        AndroidHost.settle(mApp, () -> mModel.getTaskScheduler().runningCount == 0);
        mModel.onStop();
        AndroidHost.quiet(mApp);
        mServer.stop();
    }

    /** Calls with an Rx observer and turns the looper until it hears back. */
    <T> TestObserver<T> rx(Consumer<TestObserver<T>> call) {
        TestObserver<T> o = new TestObserver<>();
        call.accept(o);
        assertTrue(AndroidHost.settle(mApp, () -> o.valueCount() + o.errorCount() > 0));
        return o;
    }

    /** Calls with a network callback and turns the looper until the result is posted. */
    <T> T cb(Consumer<Cb<T>> call) {
        Cb<T> c = new Cb<>();
        call.accept(c);
        assertTrue(AndroidHost.settle(mApp, () -> c.posted));
        return c.result;
    }

    /**
     * Signs in and lets the sign-in's own requests end: one answered after the test has changed
     * the session would be refused, and a refused queued task signs the user out.
     */
    void login(String account, String code) {
        rx((TestObserver<AuthPinResponse<CoreProfile>> o) -> mUsers.authenticatePin(new AuthPinRequest(code).withAccountId(account), o)).assertNoErrors();
        AndroidHost.settle(mApp);
        AndroidHost.settle(mApp, () -> mModel.getTaskScheduler().runningCount == 0);
    }

    void logout() {
        mUsers.deauthorizeLocal();
        AndroidHost.settle(mApp);
    }
}
