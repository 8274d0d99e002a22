/*
 * Connects a telematics SDK to React Native JavaScript, and every @ReactMethod reports back
 * through a Promise. Most methods post their SDK work to the main looper, so work from successive
 * calls runs in call order. initSDK builds the AppModel kept in mModel, starts it and registers an
 * event-bus subscriber. Other methods either reject through checkSDKInitialized or fall back to a
 * default value when mModel is null. Failures are reported as a JSON string from
 * formatErrorMessage carrying a FenriMexError code. Host resume and pause are forwarded to the
 * model, while host destroy clears mModel and tears the model down, so initSDK must run again
 * afterwards.
 */
package FenriMex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.talvario.sdk.AppModel;
import com.talvario.sdk.CmtService;
import com.talvario.sdk.MockTripManager;
import com.talvario.sdk.Sdk;
import com.talvario.sdk.StandbyModeManager;
import com.talvario.sdk.UserManager;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.DeauthorizeDeviceResponse;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ModelConfiguration;
import com.talvario.sdk.types.RecordingLevel;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * React Native bridge module exposed to JavaScript as "TalvaRio". A null mModel means initSDK
 * has not run since the start or the last host destroy. Most SDK calls are posted to the main
 * looper, so promises settle asynchronously.
 */
public class FenriMexModule
        extends ReactContextBaseJavaModule implements LifecycleEventListener {
    /**
     * Used both as the log tag and as the code argument of every promise.reject in this class.
     */
    private final String TAG = "FenriMexModule";

    /**
     * Refers to the same context that getReactApplicationContext() returns, and the two are used
     * interchangeably for handlers and SDK managers.
     */
    private ReactApplicationContext reactContext;

    // cmt
    private AppModel mModel = null;
    /**
     * Created once per module and reused across initSDK calls; it receives bus events only while
     * mIsBusRegistered is true.
     */
    private Subscriber mSubscriber;
    /**
     * Keeps registration paired: the subscriber is registered at most once and unregistered only
     * if it was registered; it is only touched inside main-looper posts.
     */
    private boolean mIsBusRegistered;
    /**
     * Obtained in the constructor, before initSDK, but the manual start and stop methods still
     * require mModel through checkSDKInitialized.
     */
    private MockTripManager mockTripManager;

    public FenriMexModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registering here lets onHostResume, onHostPause and onHostDestroy drive the model's
        // lifecycle once initSDK has set mModel.
        reactContext.addLifecycleEventListener(this);
        // NotificationChannel exists only from API 26; below that, the notification relies on the
        // priority set in FenriMexServiceListener.buildNotification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            setupNotificationChannel();
        }
        mockTripManager = MockTripManager.get(reactContext);
        mIsBusRegistered = false;
        mSubscriber = new Subscriber();
    }

    private class Subscriber {
        @Subscribe
        public void onRecordingLevelChanged(final RecordingLevel recordingLevel) {
            Log.d(TAG, "recording level changed to " + recordingLevel);
        }
    }

    @ReactMethod
    public void initSDK(ReadableMap config, Promise promise)
    {
        String apiKey = config.getString("apiKey");
        String serverURL = config.getString("serverURL");

        try {
            // check args
            if (isNullOrEmpty(apiKey) || isNullOrEmpty(serverURL)) {
                throw new Exception("Invalid config, missing apiKey or/and serverURL");
            }

            // Sdk.init runs on the calling bridge thread before the model is built, while the
            // model's onCreate and onStart wait for the main looper below.
            Sdk.init(getReactApplicationContext(), "FenriMexModule");
            // mModel is assigned before the posted start-up runs, so later calls pass
            // checkSDKInitialized at once; their own posts queue behind onCreate and onStart on
            // the same looper and so see a started model.
            mModel = new AppModel(
                getReactApplicationContext(),
                new ModelConfiguration()
                    .setServiceClass(FenriMexService.class),
                new FenriMexServiceConfiguration(getReactApplicationContext(), apiKey, serverURL)
            );
            if (mModel == null) {
                throw new Exception("Failed to create CMT data model");
            }

            // The promise resolves only after onCreate, onStart and subscriber registration have
            // run on the main thread.
            new Handler(getReactApplicationContext().getMainLooper()).post(() -> {
                mModel.onCreate(null);
                mModel.onStart();

                registerSubscriber();

                promise.resolve(null);
                Log.d(TAG, "CMT SDK initialized");
            });
        } catch (Exception e) {
            // Example rejection: message "Failed to initialize CMT SDK", code 0, cause
            // "java.lang.Exception: Invalid config, missing apiKey or/and serverURL".
            String msg = formatErrorMessage("Failed to initialize CMT SDK", FenriMexError.InitSDKError, e);
            Exception rejectError = new Exception(msg);
            promise.reject(TAG, msg, rejectError);
            Log.e(TAG, msg, rejectError);
        }
    }

    @ReactMethod
    public void authenticate(ReadableMap config, Promise promise)
    {
        String accountID = config.getString("accountID");
        String authCode = config.getString("authCode");

        try {
            // check args
            if (isNullOrEmpty(accountID) || isNullOrEmpty(authCode)) {
                throw new Exception("Invalid config, missing accountID or/and authCode");
            }

            // Arguments are checked first, so missing credentials report the config error even
            // when the SDK is not initialized.
            checkSDKInitialized();

            new Handler(reactContext.getMainLooper()).post(() -> {
                // A positive user ID means a user is already signed in, so the call resolves
                // without sending a PIN request and accountID and authCode go unused.
                if (UserManager.get(reactContext).getUserID() > 0) {
                    promise.resolve(null);
                    Log.d(TAG, "CMT user authenticated");
                } else {
                    // The observer settles the promise only from onNext or onError; onSubscribe
                    // and onComplete do nothing.
                    UserManager.get(reactContext).authenticatePin(new AuthPinRequest(authCode).withAccountId(accountID), new Observer<AuthPinResponse<CoreProfile>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Ignored
                        }

                        @Override
                        public void onNext(AuthPinResponse<CoreProfile> response) {
                            promise.resolve(null);
                            Log.d(TAG, "CMT user authenticated");
                        }

                        @Override
                        public void onError(Throwable e) {
                            // PIN failures use code 1, the same code as argument and
                            // initialization failures of this method.
                            String msg = formatErrorMessage("Failed to authenticate CMT user", FenriMexError.AuthError, e);
                            Exception rejectError = new Exception(msg);
                            promise.reject(TAG, msg, rejectError);
                            Log.e(TAG, msg, e);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                }
            });
        } catch (Exception e) {
            String msg = formatErrorMessage("Failed to authenticate CMT user", FenriMexError.AuthError, e);
            Exception rejectError = new Exception(msg);
            promise.reject(TAG, msg, rejectError);
            Log.e(TAG, msg, rejectError);
        }
    }

    @ReactMethod
    public void deauthenticate(Promise promise) {
        try {
            // Unlike authenticate, this method makes no checkSDKInitialized call: a null mModel or
            // a user ID of 0 counts as already signed out and resolves.
            new Handler(reactContext.getMainLooper()).post(() -> {
                if (mModel == null || UserManager.get(reactContext).getUserID() == 0) {
                    promise.resolve(null);
                    Log.d(TAG, "CMT user deauthenticated");
                } else {
                    UserManager.get(reactContext).deauthorize(new Observer<DeauthorizeDeviceResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(DeauthorizeDeviceResponse response) {
                            promise.resolve(null);
                            Log.d(TAG, "CMT user deauthenticated");
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Deauthorization failures are reported with code 2.
                            String msg = formatErrorMessage("Failed to deauthenticate the CMT user", FenriMexError.DeauthError, e);
                            Exception rejectError = new Exception(msg);
                            promise.reject(TAG, msg, rejectError);
                            Log.e(TAG, msg, rejectError);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                }
            });
        } catch (Exception e) {
            String msg = formatErrorMessage("Failed to deauthenticate the CMT user", FenriMexError.DeauthError, e);
            Exception rejectError = new Exception(msg);
            promise.reject(TAG, msg, rejectError);
            Log.e(TAG, msg, rejectError);
        }
    }

    @ReactMethod
    public void enableTripRecording(Promise promise) {
        try {
            checkSDKInitialized();

            new Handler(reactContext.getMainLooper()).post(() -> {
                // Only sets the client permission for drive detection in the model's
                // configuration; it does not start a recording.
                mModel.getConfiguration().setDriveDetectionAllowedByClient(true, "User");
                promise.resolve(null);
                Log.d(TAG, "Trip recording enabled");
            });
        } catch (Exception e) {
            String msg = formatErrorMessage("Failed to enable the trip recording", FenriMexError.EnableTripRecordingError, e);
            Exception rejectError = new Exception(msg);
            promise.reject(TAG, msg, rejectError);
            Log.e(TAG, msg, rejectError);
        }
    }

    @ReactMethod
    public void enableMotionActivity(Promise promise) {
        // Resolves immediately with no SDK call and nothing posted.
        promise.resolve(null);
        Log.d(TAG, "Activity recognition is enabled by default on Android");
    }

    @ReactMethod
    public void isTelematicsSupported(Promise promise) {
        // Runs directly on the calling thread without the SDK: it resolves true only when the
        // gyroscope, accelerometer and GPS are all reported, and lacking any one gives false.
        PackageManager packageManager = reactContext.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE) ||
                !packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER) ||
                !packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            promise.resolve(false);
        } else {
            promise.resolve(true);
        }
    }

    @ReactMethod
    public void getStandbyUntilDate(Promise promise) {
        new Handler(reactContext.getMainLooper()).post(() -> {
            // The value is divided by 1000 below, so 90000 becomes 90.0; a value of 0, including
            // the uninitialized case, resolves null instead of a number.
            double uxTimestamp = mModel == null ? 0 : (double)StandbyModeManager.get(reactContext).getStandbyEndTime();
            promise.resolve(uxTimestamp == 0 ? null : uxTimestamp / 1000);
        });
    }

    @ReactMethod
    public void setStandbyUntilDate(double unixTimeStamp, Promise promise) {
        new Handler(reactContext.getMainLooper()).post(() -> {
            // The division of the long millis is an integer division: with the clock at 1000900 ms
            // and unixTimeStamp 1090, now is 1000 and duration is 90.
            double duration = unixTimeStamp - System.currentTimeMillis() / 1000;
            Log.d(TAG, "standby interval " + duration);

            // Minutes are truncated, so 90 s gives 1 and 59 s gives 0; a target in the past or
            // present, or an uninitialized module, still calls StandbyModeManager with 0.
            StandbyModeManager
                    .get(reactContext)
                    .setStandbyMinutes(mModel == null || duration <= 0 ? 0 : (int) (duration / 60));

            promise.resolve(null);
        });

    }

    @ReactMethod
    public void clearStandbyUntilDate(Promise promise) {
        // Passing 0 makes duration negative for any current clock, so standby is set to 0 minutes.
        setStandbyUntilDate(0, promise);
    }

    @ReactMethod
    public void getUserID(Promise promise) {
        // The user ID goes out as a decimal string ("0" when mModel is null), so a long value is
        // never rounded into a JavaScript number.
        new Handler(reactContext.getMainLooper()).post(() -> promise.resolve(Long.toString(mModel == null ? 0 : UserManager.get(reactContext).getUserID())));
    }

    @ReactMethod
    public void getDeviceID(Promise promise) {
        // Resolves the literal "unknown" instead of rejecting when the SDK is not initialized.
        new Handler(reactContext.getMainLooper()).post(() -> promise.resolve(mModel == null ? "unknown" : mModel.getConfiguration().getDeviceID()));
    }

    @ReactMethod
    public void getSDKVersion(Promise promise) {
        try {
            checkSDKInitialized();

            // An uninitialized SDK resolves "unknown" rather than rejecting.
            new Handler(reactContext.getMainLooper()).post(() -> promise.resolve(mModel.getConfiguration().getSdkVersion()));
        } catch (Exception e) {
            promise.resolve("unknown");
        }
    }

    @ReactMethod
    public void startRecordingManually(Promise promise) {
        try {
            checkSDKInitialized();

            new Handler(reactContext.getMainLooper()).post(() -> {
                // Starts the recording service if it is not running; the mock drive starts 2000 ms
                // later.
                if (!CmtService.isRunning()) {
                    mockTripManager.startService();
                }

                // A Handler built with no looper binds to the current thread's looper, which is
                // the main looper because this runs inside the posted block.
                new Handler().postDelayed(() -> {
                    mockTripManager.startMockDrive(DriveStartStopMethod.MANUAL);
                }, 2000);
            });

            // Resolves right after posting, before the service start and the delayed mock drive
            // have run.
            promise.resolve(null);
            Log.d(TAG, "Trip recording started manually");
        } catch (Exception e) {
            String msg = formatErrorMessage("Failed to start the trip recording manually", FenriMexError.StartManualRecordingError, e);
            Exception rejectError = new Exception(msg);
            promise.reject(TAG, msg, rejectError);
            Log.e(TAG, msg, rejectError);
        }
    }

    @ReactMethod
    public void stopRecordingManually(Promise promise) {
        try {
            checkSDKInitialized();

            new Handler(reactContext.getMainLooper()).post(() -> {
                // The mock drive is stopped before the service, and nothing happens if the service
                // is not running.
                if (CmtService.isRunning()) {
                    mockTripManager.stopMockDrive(DriveStartStopMethod.MANUAL);
                    mockTripManager.stopService();
                }
            });

            promise.resolve(null);
            Log.d(TAG, "Trip recording stopped manually");
        } catch (Exception e) {
            String msg = formatErrorMessage("Failed to stop the trip recording manually", FenriMexError.StopManualRecordingError, e);
            Exception rejectError = new Exception(msg);
            promise.reject(TAG, msg, rejectError);
            Log.e(TAG, msg, rejectError);
        }
    }

    @ReactMethod
    public void isSDKInitialized(Promise promise) {
        new Handler(reactContext.getMainLooper()).post(() -> {
            // True from the moment initSDK assigns mModel until onHostDestroy clears it.
            promise.resolve(mModel != null);
        });
    }

    @ReactMethod
    public void isUserAuthenticated(Promise promise) {
        // Checks mModel first, so UserManager is queried only after initSDK.
        new Handler(reactContext.getMainLooper()).post(() ->
            promise.resolve(mModel != null && UserManager.get(reactContext).getUserID() > 0)
        );
    }

    @ReactMethod
    public void throwNativeError(Promise promise) {
        // Always rejects, with code -1 and cause "java.lang.Exception: CMT".
        Exception e = new Exception("CMT");
        String msg = formatErrorMessage("Test native error", FenriMexError.UnknownError, e);
        Exception rejectError = new Exception(msg);
        promise.reject(TAG, msg, rejectError);
    }

    /**
     * A util which format error message in following JSON string:
     * {
     *     message: <message string>,
     *     code: <error code value>,
     *     cause: <error.toString()>
     *
     * }
     */
    static String formatErrorMessage(String message, FenriMexError code, Throwable error)
    {
        // HashMap keeps no key order, so the JSON fields may come out in any order; a null error
        // gives an empty cause.
        Map<String, Object> errors = new HashMap<>();

        errors.put("message", message);
        // Stores the enum's numeric value rather than its name, e.g. 1 for AuthError.
        errors.put("code", new Integer(code.getValue()));
        errors.put("cause", (error == null) ? "" : error.toString());

        Gson gson = new Gson();
        // Example result: {"message":"Test native error","code":-1,"cause":"java.lang.Exception:
        // CMT"}, with field order not fixed.
        return gson.toJson(errors);
    }

    @Override
    public void onHostResume() {
        if (null == mModel) {
            return;
        }

        // The model is captured in a local so the posted call still reaches it even if
        // onHostDestroy clears mModel before the post runs.
        final AppModel model = mModel;
        new Handler(reactContext.getMainLooper()).post(() -> model.onResume());
    }

    @Override
    public void onHostPause() {
        if (null == mModel) {
            return;
        }

        final AppModel model = mModel;
        new Handler(reactContext.getMainLooper()).post(() -> model.onPause());
    }

    @Override
    public void onHostDestroy() {
        if (null == mModel) {
            return;
        }

        // mModel is reset to null, so after this the module reports the SDK as not
        // initialized until initSDK runs again.
        final AppModel model = mModel;
        // Cleared synchronously so calls arriving afterwards see an uninitialized module, while
        // the captured model is torn down later on the main thread.
        mModel = null;
        new Handler(reactContext.getMainLooper()).post(() -> {
            // Unregisters from the bus before stopping and destroying the model; because the flag
            // resets, a later initSDK registers the same subscriber again.
            unregisterSubscriber();
            model.onStop();
            model.onDestroy();
        });
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name, not under the Java class name.
        return "TalvaRio";
    }

    private void setupNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id, name and description must match the constants in FenriMexServiceListener. Creating
        // a channel whose id already exists changes only its name and description, not its
        // importance.
        NotificationChannel notificationChannel = new NotificationChannel(
            "EXAMPLE_TELEMATICS",
            "ExampleTelematics",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        notificationChannel.setDescription("ExampleTelematics");

        notificationManager.createNotificationChannel(notificationChannel);
    }

    private boolean isNullOrEmpty(String str) {
        // Null and "" both count as missing; whitespace-only strings pass.
        return str == null || str.isEmpty();
    }

    private void checkSDKInitialized() throws Exception {
        if (mModel == null) {
            // This message becomes the cause in the caller's JSON rejection, as
            // "java.lang.Exception: CMT data model is not initialized".
            throw new Exception("CMT data model is not initialized");
        }
    }

    private void registerSubscriber() {
        if (!mIsBusRegistered) {
            // The flag stops a second initSDK from registering the subscriber twice on the shared
            // bus.
            BusProvider.getInstance().register(mSubscriber);
            mIsBusRegistered = true;
        }
    }

    private void unregisterSubscriber() {
        if (mIsBusRegistered) {
            BusProvider.getInstance().unregister(mSubscriber);
            mIsBusRegistered = false;
        }
    }
}
