/*
 * Android service base class that hosts the SDK's telematics controller. onCreate marks the
 * service running, initialises the SDK, asks the subclass for a listener through createListener,
 * and builds the controller around it. Each start command may report an initial state to the
 * listener and is then handed to the controller. Static fields hold process-wide state: the
 * running flag and the method that started the current drive, both read and written under the
 * class lock.
 */
package com.talvario.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ServiceState;
import com.talvario.sdk.util.DebugUtils;

public abstract class CmtService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy under the class lock, so isRunning works without an
     * instance.
     */
    private static boolean running = false;
    /**
     * The method that started the current drive; null means no drive is in progress.
     */
    static private DriveStartStopMethod startMethod;
    private static String listenerNotificationChannelId;
    private final IBinder binder = new ServiceBinder();
    private TelematicsManager controller;
    private CmtServiceListener listener;
    /**
     * Turns the start intent into a state and reports it to the listener.
     */
    private void dispatchStateChange(Intent intent) {
        ServiceState serviceState = stateFromIntent(intent);
        listener.onStateChanged(serviceState);
    }
    public static synchronized DriveStartStopMethod getStartMethod() {
        return startMethod;
    }
    public static synchronized boolean isInDrive() {
        // A non-null start method marks a drive in progress; stopDrive ends it.
        return startMethod!=null;
    }
    static synchronized void startDrive(DriveStartStopMethod method) {
        startMethod = method;
    }

    static synchronized void stopDrive() {
        startMethod = null;
    }

    public static synchronized boolean isRunning() {
        if (!running)
            CLog.d("CmtService", "not running");
        return running;
    }

    public static String getListenerNotificationChannelId() {
        return listenerNotificationChannelId;
    }

    /**
     * A trip-start intent with belief 0 gives ACTIVE_RECORDING, and belief 1 or a missing extra
     * gives ACTIVE_SEARCHING. Any other belief, another action or a null intent gives ACTIVE_IDLE.
     */
    ServiceState stateFromIntent(Intent intent) {
        if (intent != null
                && "com.talvario.action.ACTION_TRIP_START_DETECTED".equals(intent.getAction())) {
            int belief = intent.getIntExtra("com.talvario.EXTRA_TRIP_START_DETECTED_BELIEF", 1);
            if (belief == 0) {
                return ServiceState.ACTIVE_RECORDING;
            } else if (belief == 1) {
                return ServiceState.ACTIVE_SEARCHING;
            }
        }
        return ServiceState.ACTIVE_IDLE;
    }

    public CmtServiceListener getListener() {
        return listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        CLog.v("CmtService", "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CLog.v("CmtService", "onCreate");
        synchronized (CmtService.class) {
            running = true;
        }
        // Initialisation runs before createListener, so the subclass's listener is created after
        // the SDK is initialised.
        Sdk.init(this, "CmtService", "onCreate");
        DebugUtils.toast(this, "CmtService", "Started driving monitor", false);
        this.listener = createListener(this);
        this.controller = TelematicsManager.create(this, this.listener);
        // Stored statically so getListenerNotificationChannelId works without an instance; it is
        // null before the first onCreate.
        listenerNotificationChannelId = listener.getNotificationChannelId(this);
        DeviceEventsManager.getInstance(this).record(DeviceEvent.FOREGROUND_SERVICE_START);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.v("CmtService", "onDestroy");
        DebugUtils.toast(this, "CmtService", "Stopping foreground service", false);
        // The controller is shut down before the listener is told, then the running flag is
        // cleared.
        controller.shutdown();
        listener.onDestroy();
        synchronized (CmtService.class) {
            running = false;
        }
        DeviceEventsManager.getInstance(this).record(DeviceEvent.FOREGROUND_SERVICE_STOP);
    }

    @Override
    public void onRebind(Intent intent) {
        CLog.v("CmtService", "onRebind");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        CLog.d("CmtService", "onStartCommand " +
                (intent != null ? intent.getAction() : "") + " pid=" + android.os.Process.myPid());
        // Only a listener that has no state yet receives the intent's state, so later commands do
        // not overwrite it.
        if (listener.getServiceState() == null) {
            dispatchStateChange(intent);
        }
        controller.handleStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which stateFromIntent maps to ACTIVE_IDLE.
        return Service.START_STICKY;
    }

    @Override
    public void onTrimMemory(int level) {
        controller.handleTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        CLog.v("CmtService", "onUnbind");
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    /**
     * Called once per onCreate, before the controller is created; the result is passed to the
     * controller and used for all state callbacks.
     */
    public abstract CmtServiceListener createListener(CmtService cmtService);

    class ServiceBinder extends Binder {

    }

}
