package com.talvario.sdk;

import android.app.Application;

import com.jerrym.AndroidHost;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.ModelConfiguration;

import org.robolectric.RuntimeEnvironment;

import FenriMex.FenriMexService;
import FenriMex.FenriMexServiceConfiguration;
import io.reactivex.observers.TestObserver;

/**
 * The SDK started once per test class as FenriMexModule.initSDK starts it, on the first test's
 * application (Robolectric makes one per test; the SDK keeps the first), with a user signed in
 * against the app-server stand-in and trip recording enabled.
 */
public final class SdkFixture {
    public static Application sApp;
    public static appserver.AppServer sServer;
    public static AppModel sModel;

    private SdkFixture() {
    }

    public static void start(String accountId, String authCode) throws Exception {
        if (sModel != null) {
            return;
        }
        sApp = RuntimeEnvironment.getApplication();
        AndroidHost.start(sApp);
        sServer = appserver.AppServer.start(0);
        Sdk.init(sApp, "FenriMexModule");
        sModel = new AppModel(sApp, new ModelConfiguration().setServiceClass(FenriMexService.class),
                new FenriMexServiceConfiguration(sApp, "standin-api-key", "http://localhost:" + sServer.getPort()));
        sModel.onCreate(null);
        sModel.onStart();
        TestObserver<AuthPinResponse<CoreProfile>> login = new TestObserver<>();
        UserManager.get(sApp).authenticatePin(new AuthPinRequest(authCode).withAccountId(accountId), login);
        AndroidHost.settle(sApp, () -> login.valueCount() > 0 && !sServer.getRequests("get_config").isEmpty());
        sModel.getConfiguration().setDriveDetectionAllowedByClient(true, "User");
        AndroidHost.settle(sApp);
    }

    public static void stop() {
        sServer.stop();
    }
}
