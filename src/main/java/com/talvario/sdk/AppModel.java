/*
 * AppModel builds the app's feature managers, hands each one this model, and passes Android
 * lifecycle callbacks on to them. The constructor loads the configuration, applies the service
 * customization and then creates the managers. onStart registers on the bus and subscribes to user
 * id changes, which are reposted as AuthStateChange events. It also starts each manager, launches
 * a HeartbeatThread and pokes the Syncher; onStop undoes the registration, subscription and
 * thread. The heartbeat runs on its own looper every 10 seconds and only refreshes while the app
 * is in the foreground. Its handler field, guarded by lock, is what keeps that loop alive.
 */
package com.talvario.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.Heartbeat;
import com.talvario.sdk.types.ModelConfiguration;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Locale;
import java.util.Random;

/**
 * Class for holding app/component state
 */
public class AppModel implements Model {
    protected static final String PREF_FILE_KEY = "CMT_prefs";
    public static final String RESULTS_DIR_NAME = "results";
    public static final Random random = new Random();
    final Context context;
    final Configuration configuration;

    final UserManager userManager;

    final AccountManager accountManager;
    final FriendManager friendManager;

    final LeaderboardManager leaderboardManager;
    final DeviceSettingsManager deviceSettingsManager;
    final SupportManager supportManager;
    final ModelConfiguration modelConfig;
    final VehicleTagsManager vehicleTagsManager;
    final VehicleTagsManagerV1 vehicleTagsManagerV1;
    final TelematicsServiceManager serviceManager;
    final TripManager tripManager;
    final ScoreManager scoreManager;
    final RemoteTaskScheduler taskScheduler;
    final DeviceStateManager deviceStateManager;
    /**
     * Created on the heartbeat thread's looper in onLooperPrepared and set to null in onStop. All
     * reads and writes hold lock, and null means the heartbeat loop is stopped.
     */
    Handler heartbeatHandler;
    boolean registeredOnBus = false;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on each onStart, quit in onStart and onStop, and interrupted in onDestroy.
     */
    HeartbeatThread heartbeatThread = null;
    /**
     * Volatile because lifecycle callbacks write it while heartbeatRunnable reads it on the
     * heartbeat thread.
     */
    volatile boolean foreground = false; // controlled by lifecycle callbacks
    /**
     * Refers to this object, so synchronized (lock) and synchronized methods on this model share
     * one monitor.
     */
    final AppModel lock;
    /**
     * Disposed before resubscribing and in onStop, so at most one user id observer from this model
     * stays live.
     */
    private Disposable userIdSubscription;

    /**
     * c'tor
     */
    public AppModel(Context context, ModelConfiguration modelConfig, ServiceConfiguration serviceConfig) {
        dumpThreadInfo("ctor");

        lock = this;
        this.modelConfig = modelConfig;
        this.context = context;
        configuration = AppConfiguration.getConfiguration(context);
        userManager = UserManager.get(context);


        // Applied before any manager is built, so each manager's constructor sees the customized
        // configuration.
        configuration.customizeService(serviceConfig);

        taskScheduler = RemoteTaskScheduler.get(context);

        accountManager = new AccountManager(this);
        scoreManager = new ScoreManager(this);
        tripManager = new TripManager(this);
        // Taken from tripManager rather than built here, so tripManager must be constructed before
        // this line.
        vehicleTagsManager = tripManager.getTagsManager();
        vehicleTagsManagerV1 = new VehicleTagsManagerV1(this);

        serviceManager = new TelematicsServiceManager(this);

        friendManager = new FriendManager(this);
        leaderboardManager = new LeaderboardManager(this);
        deviceSettingsManager = new DeviceSettingsManager(this);
        supportManager = new SupportManager(this);
        deviceStateManager = new DeviceStateManager(this);
    }

    /**
     * Replaces any live user id subscription with a new observer, so calling onStart repeatedly
     * does not stack observers.
     */
    private void subscribeUserId() {
        if (userIdSubscription != null && !userIdSubscription.isDisposed()) {
            userIdSubscription.dispose();
        }

        UserManager.get(context).subscribe(new Observer<Long>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                // Keeping the disposable is the only way onStop and later resubscriptions can
                // cancel this observer.
                userIdSubscription = disposable;
            }


            @Override
            public void onNext(Long userId) {
                toast("AppModel", "userid " + userId, Toast.LENGTH_LONG);

                // Any positive id posts AUTHENTICATED. Zero or a negative id posts DEREGISTERED;
                // for example, userId 0 maps to DEREGISTERED.
                BusProvider.getInstance().post(userId > 0L ?
                        AuthStateChange.AUTHENTICATED :
                        AuthStateChange.DEREGISTERED);
            }

            @Override
            public void onError(Throwable t) {
                CLog.e("AppModel", "userid observer", t);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    public void dumpThreadInfo(String s) {
        long tid = Thread.currentThread().getId();
        String name = Thread.currentThread().getName();
    }

    @Override
    public AccountManager getAccountManager() {
        return accountManager;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public DeviceSettingsManager getDeviceSettingsManager() {
        return deviceSettingsManager;
    }

    @Override
    public FriendManager getFriendManager() {
        return friendManager;
    }

    @Override
    public Gson getGson() {
        return GsonHelper.getGson();
    }

    @Override
    public LeaderboardManager getLeaderboardManager() {
        return leaderboardManager;
    }

    @Override
    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public ModelConfiguration getModelConfig() {
        return modelConfig;
    }

    @Override
    public ScoreManager getScoreManager() {
        return scoreManager;
    }

    @Override
    public TelematicsServiceManager getServiceManager() {
        return serviceManager;
    }

    @Override
    public SupportManager getSupportManager() {
        return supportManager;
    }

    @Override
    public RemoteTaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }

    @Override
    public TripManager getTripManager() {
        return tripManager;
    }

    @Override
    public VehicleTagsManager getVehicleTagsManager() {
        return vehicleTagsManager;
    }

    @Override
    public VehicleTagsManagerV1 getVehicleTagsManagerV1() {
        return vehicleTagsManagerV1;
    }

    @Override
    public boolean isAuthenticated() {
        return userManager.isAuthenticated();
    }

    @Override
    public boolean isForeground() {
        return foreground;
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Returns false when there is no active network, and also when the active network exists
        // but is not connected.
        return info != null && info.isConnected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        dumpThreadInfo("onCreate");
        serviceManager.reset();
        Locale currentLocale = Locale.getDefault();


        CLog.i("AppModel", "userID=" + userManager.getUserID() + " locale=" + currentLocale.toString());
    }

    @Override
    public void onDestroy() {
        if (heartbeatThread != null) heartbeatThread.interrupt();
    }

    @Override
    public void onPause() {
        CLog.i("AppModel", "onPause");
        // Cleared before the service manager is paused, so a heartbeat running at the same time
        // skips its foreground refresh.
        foreground = false;
        serviceManager.onPause();
    }

    @Override
    public void onResume() {
        CLog.i("AppModel", "onResume");
        foreground = true;
        serviceManager.onResume();
        tripManager.onResume();
        friendManager.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onStart() {
        CLog.i("AppModel", "onStart");

        // The flag keeps a repeated onStart from registering twice on the bus; onStop clears it
        // again.
        if (!registeredOnBus) {
            BusProvider.getInstance().register(this);
            registeredOnBus = true;
        }

        subscribeUserId();

        serviceManager.onStart();

        deviceSettingsManager.onStart();
        accountManager.refreshOnStart();
        scoreManager.reset();

        friendManager.onStart();
        leaderboardManager.onStart();
        vehicleTagsManager.onStart();
        vehicleTagsManagerV1.onStart();
        tripManager.onStart();
        supportManager.onStart();
        deviceStateManager.onStart();

        // Quits any earlier thread before creating the new one. Otherwise a second onStart without
        // onStop would leave two loops, each rescheduling itself.
        if (heartbeatThread != null) heartbeatThread.quit();
        heartbeatThread = new HeartbeatThread();
        heartbeatThread.start();

        // The callback only logs whether the sync wants to be rescheduled; it takes no further
        // action.
        Syncher.get(getContext()).poke(new SyncCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i("AppModel", "syncher finished needsReschedule=" + needsReschedule);
            }
        });
    }

    @Override
    public void onStop() {
        CLog.i("AppModel", "onStop");

        if (registeredOnBus) {
            BusProvider.getInstance().unregister(this);
            registeredOnBus = false;
        }
        // Stops AuthStateChange posts while the model is stopped; onStart subscribes again.
        if (userIdSubscription != null && !userIdSubscription.isDisposed()) {
            userIdSubscription.dispose();
        }
        deviceStateManager.onStop();
        serviceManager.onStop();
        accountManager.onStop();
        scoreManager.onStop();

        friendManager.onStop();
        leaderboardManager.onStop();
        vehicleTagsManager.cleanUp();
        vehicleTagsManagerV1.onStop();
        tripManager.onStop();
        deviceSettingsManager.onStop();
        supportManager.onStop();

        // Quitting the thread and nulling the handler under lock makes heartbeatRunnable return
        // early and stop rescheduling. It also makes startHeartbeat a no-op until the next
        // onStart.
        if (heartbeatThread != null) heartbeatThread.quit();
        synchronized (lock) {
            if (heartbeatHandler != null) {
                heartbeatHandler = null;
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void toast(String tag, String message, int duration) {

        CLog.i(tag, "toast: " + message);
        // The message is always logged but only shown on screen when the configuration allows
        // toasts.
        if (configuration.canShowToasts()) {
            Toast.makeText(getContext(), message, duration).show();
        }
    }

    /**
     * Runs a heartbeat at once if the loop is up. Before onLooperPrepared or after onStop the
     * handler is null and nothing is posted.
     */
    void startHeartbeat() {
        synchronized (lock) {
            if (heartbeatHandler == null) return;
            heartbeatHandler.post(heartbeatRunnable);
        }
    }

    /**
     * One beat of the heartbeat loop, which reposts itself until onStop clears heartbeatHandler.
     */
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                // The lock is released before the body runs, so the refresh calls below are not
                // made while holding the model's monitor.
                if (heartbeatHandler == null) return;
            }
            // Sdk.init is called on every beat, whether or not the app is in the foreground.
            Sdk.init(context, "AppModel", "heartbeat");

            // Foreground-only periodic refresh
            if (isForeground()) {
                if (serviceManager != null) {
                    serviceManager.refreshTagAndStandby();
                }
                if (tripManager != null) {
                    tripManager.pullPendingTripList();
                }

                BusProvider.getInstance().post(Heartbeat.FOREGROUND);
            }
            synchronized (lock) {  // uses cancel/post
                if (heartbeatHandler != null) {
                    // Removing pending runs before posting keeps a single queued beat, even after
                    // startHeartbeat posted an extra one. The delay is 10 * 1000 = 10000 ms.
                    heartbeatHandler.removeCallbacks(heartbeatRunnable);
                    heartbeatHandler.postDelayed(heartbeatRunnable, 10 * DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * A HandlerThread whose looper carries the heartbeat handler, keeping the periodic work off
     * the main thread.
     */
    class HeartbeatThread extends HandlerThread {

        HeartbeatThread() {
            super("AppModel");
        }

        @Override
        protected void onLooperPrepared() {
            Thread.currentThread().setName("HeartbeatThread");
            synchronized (lock) {
                heartbeatHandler = new Handler(getLooper());
                // The first beat runs 500 ms after the looper is ready; later beats follow 10
                // seconds apart.
                heartbeatHandler.postDelayed(heartbeatRunnable, 500);
            }
        }
    }
}
