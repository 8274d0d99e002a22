/*
 * Runs a Bluetooth LE scan loop on its own thread for as long as the service lives and scanning is
 * still wanted. onCreate starts ScanLoopRunnable, and each pass re-reads configuration,
 * authentication, stillness and tag connection state. A pass then stops the loop, skips scanning,
 * or runs a 17-second scan via performScan whose matches go to the SVR handler, the tag
 * controller, or both. Passes are followed by a 3-second pause, and the loop ends on any stop
 * condition or once 10 minutes have passed since onCreate, then calls stopSelf. The running flag
 * and lastActivityUptime are shared between the main thread and the loop thread under the
 * service's lock.
 */
package com.talvario.sdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.util.TagUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BtScan4Service extends Service {
    private boolean running = false;
    /**
     * A static counter gives each service object a distinct id, used in logs and the thread name.
     */
    private static int instanceCount = 0;
    private final int instanceId;
    private Thread scanThread;
    /**
     * Set only in onCreate, so the 10-minute timeout counts from service creation.
     */
    private long lastActivityUptime = 0;
    private static final long scanTimeoutMillis = TimeUnit.MINUTES.toMillis(10);

    public BtScan4Service() {
        instanceId = instanceCount++;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        synchronized (this) {
            lastActivityUptime = SystemClock.uptimeMillis();
        }

        scanThread = new Thread(new ScanLoopRunnable());
        scanThread.start();

        synchronized (this) {
            running = true;
        }

        CLog.i("BtScan4Service", "created id=" + instanceId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        synchronized (this) {
            running = false;
        }

        // Interrupting cuts short a scan or pause in progress; the loop exits at its next
        // isRunning check, which now sees false.
        if (scanThread != null && !scanThread.isInterrupted()) {
            scanThread.interrupt();
            scanThread = null;
        }

        CLog.i("BtScan4Service", "destroyed id=" + instanceId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        CLog.v("BtScan4Service", "onStartCommand " + (intent != null ? intent.getAction() : "") + " pid=" + Process.myPid());

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    synchronized boolean isRunning() {
        return running;
    }

    private class ScanLoopRunnable implements Runnable {

        @Override
        public void run() {
            Thread.currentThread().setName("Bt4ScanService-" + instanceId);
            // i counts passes; every sixth pass is logged at info level, the others at verbose.
            for (int i = 0; isRunning(); i++) {
                if (i % 6 == 0) {
                    CLog.i("BtScan4Service", "ScanLoopRunnable id=" + instanceId + " " + i);
                } else {
                    CLog.v("BtScan4Service", "ScanLoopRunnable id=" + instanceId + " " + i);
                }

                long luptime;
                synchronized (BtScan4Service.this) {
                    luptime = lastActivityUptime;
                }
                // Example: created at uptime 0, a pass starting at 600,001 ms exceeds the 600,000
                // ms timeout and ends the loop.
                if (SystemClock.uptimeMillis() - luptime > scanTimeoutMillis) {
                    CLog.i("BtScan4Service", "Exiting id=" + instanceId + " due to timeout");
                    break;
                }

                final Configuration config = AppConfiguration.getConfiguration(BtScan4Service.this);
                final DriveDetectorType activeDriveDetector = config.getActiveDriveDetector();
                boolean authenticated = UserManager.get(BtScan4Service.this).isAuthenticated();
                boolean canBtScan = authenticated && TagUtils.canBtScan(BtScan4Service.this);
                boolean usesSvr = authenticated && config.isSvrEnabled();
                boolean isTagMode = authenticated && (activeDriveDetector == DriveDetectorType.TAG || activeDriveDetector == DriveDetectorType.EXTERNAL_WITH_TAG);
                boolean isStill = StillnessDetector.get(BtScan4Service.this).isStill();

                // The loop ends when scanning is impossible, when neither SVR nor tag mode
                // applies, or when the device is still. Every flag is false for an unauthenticated
                // user, so such a user always stops the loop here.
                if (!canBtScan || (!usesSvr && !isTagMode) || isStill) {
                    break;
                }

                // No scan is made while a tag connection is in progress, but the loop keeps going
                // and checks again after the pause.
                if (TagController.isConnecting()) {
                    CLog.i("BtScan4Service", "skipping scan while connecting");
                } else {
                    // Without SVR, finding the tag is the only reason to scan, so a connected tag
                    // ends the loop.
                    boolean wantTagDevice = !isTagMode || TagController.isConnected();
                    if (!usesSvr && wantTagDevice) {
                        CLog.i("BtScan4Service", "terminating scan: connected");
                        break;
                    }
                    // Tag UUIDs are scanned only in tag mode while no tag is connected.
                    boolean scanForTagDevice = isTagMode && !TagController.isConnected();
                    performScan(BtScan4Service.this, scanForTagDevice, usesSvr);
                }

                try {
                    // An interruption during this pause is logged and the loop continues to its
                    // running check.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    CLog.i("BtScan4Service", "interrupted while sleeping");
                }
            }

            CLog.i("BtScan4Service", "ScanLoopRunnable: stopping id=" + instanceId);
            stopSelf();
        }
    }

    private void performScan(Context context, boolean scanForTagDevice, boolean usesSvr) {
        final BluetoothAdapter adapter = TagUtils.getAdapter(context);

        if (adapter == null) {
            CLog.w("BtScan4Service", "Cannot access Bt adapter");
            return;
        }

        if (!TagUtils.hasScanPermissions(context)) {
            CLog.w("BtScan4Service", "Missing permissions");
            return;
        }

        List<TagDelivery> deliveries = new ArrayList<>();
        // SVR scanning uses three UUIDs: active, parked and inactive.
        if (usesSvr) {
            final List svrUuids = new ArrayList<>();
            svrUuids.add(TagConstants.SVR_UUID_ACTIVE);
            svrUuids.add(TagConstants.SVR_UUID_PARKED);
            svrUuids.add(TagConstants.SVR_UUID_INACTIVE);
            deliveries.add(new TagDelivery("svr", SvrTagHandler.getInstance(this), svrUuids));
        }
        if (scanForTagDevice) {
            List uuids = TagController.getScanUuids(context, "BtScan4Service");
            deliveries.add(new TagDelivery("tag", TagController.get(this), uuids));
        }

        final BtLeScanCallback collector = new BtLeScanCallback(deliveries);

        try {
            // Uses BluetoothAdapter's startLeScan/stopLeScan; the scan blocks this loop thread for
            // 17 seconds.
            adapter.startLeScan(collector);

            try {
                Thread.sleep(17 * 1000);
            } catch (InterruptedException e) {
                CLog.i("BtScan4Service", "interrupted while scanning id=" + instanceId);
            }

            CLog.v("BtScan4Service", "stopScanning");
            adapter.stopLeScan(collector);
        } catch (NullPointerException e) {
            CLog.w("BtScan4Service", "Null adapter in Bt4Scan: " + e.getMessage());
        } catch (SecurityException e) {
            CLog.w("BtScan4Service", "Security error in Bt4Scan: " + e.getMessage());
        }

        // Runs after every attempt, including when starting the scan threw.
        collector.notifyScanners();
    }


}
