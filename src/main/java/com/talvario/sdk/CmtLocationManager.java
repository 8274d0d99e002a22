/*
 * Keeps one shared location request for the GPS and network providers running until the later of
 * two uptime deadlines: a trip or burst lease, and an alert deadline. It also gathers statistics
 * for the current trip and judges GPS failure and mock use when the trip stops. Within this class,
 * fixes are recorded only from a local broadcast. The receiver passes each one to addGps or
 * addNetloc and writes it out, while the listeners' onLocationChanged only logs. Starting and
 * stopping run on the main looper; callers on other threads post the work and wait up to 10
 * seconds for it. locationLock guards the last fixes, and tripLock guards both deadlines and the
 * trip.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ServiceNotificationType;
import com.talvario.sdk.util.PermissionUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Manages a single, global location updates request.
 */
class CmtLocationManager {
    /**
     * Single instance, created lazily by either get overload and shared for the life of the
     * process.
     */
    private static CmtLocationManager instance;
    private final BatteryMonitor batteryMonitor;
    /**
     * Guards lastGpsLocation and lastNetlocLocation only; it is never held together with tripLock.
     */
    private final Object locationLock = new Object();
    private Location lastGpsLocation = null;
    private Location lastNetlocLocation = null;
    private final CoreEnv coreEnv;
    private final StandbyModeManager standbyModeManager;
    private final Handler handler;
    private final NotificationDispatcher notificationDispatcher;
    /**
     * Uptime deadline of the current alert, where 0 means none; isAlertActive is true while now is
     * before it.
     */
    private long endOfAlertTs = 0L;
    /**
     * Uptime deadline set by trips and GPS bursts; it only moves later through extendLeaseIfLater
     * and is reset to 0 by resetState.
     */
    private long leaseEndTs = 0L;
    private final SourceListener gpsListener = new SourceListener(LocationSource.GPS);
    private final SourceListener netlocListener = new SourceListener(LocationSource.NETLOC);
    /**
     * Guards endOfAlertTs, leaseEndTs and trip, including reads of the deadlines in
     * SourceListener.start.
     */
    private final Object tripLock = new Object();
    /**
     * Null outside a trip; startTrip creates it, and stopTrip or resetState clears it.
     */
    private TripStats trip;

    /**
     * Wraps one provider, tracks whether it is registered, and owns a watchdog that unregisters it
     * when both deadlines have passed.
     */
    private class SourceListener implements LocationListener {
        /**
         * The same object as this, passed to LocationManager both when registering and when
         * removing, so the same listener is removed.
         */
        final SourceListener self;
        /**
         * Read and written only through the synchronized isActive and setActive, because callers
         * on other threads query it.
         */
        boolean active = false;
        final LocationSource source;
        final String providerName;
        // Stops this source once the requested lease has run out
        private final Runnable watchdog = new Runnable() {
            @Override
            public void run() {
                stop();
                CLog.i("CmtLocationManager", source + " stopped due to watchdog");
            }
        };
        /**
         * Starts at -1 so that the first reported status always differs and is logged.
         */
        private int lastStatus = -1;

        private SourceListener(LocationSource locationSource) {
            self = this;
            source = locationSource;
            if (source == LocationSource.GPS) {
                providerName = "gps";
            } else {
                providerName = "network";
            }
        }

        /**
         * Logs only real changes; 0, 1 and 2 are the provider status values for out of service,
         * temporarily unavailable and available.
         */
        private void updateStatus(int status) {
            if (status != lastStatus) {
                lastStatus = status;
                if (status == 0)
                    CLog.w("CmtLocationManager", "" + source + " OUT_OF_SERVICE");
                else if (status == 2)
                    CLog.i("CmtLocationManager", "" + source + " AVAILABLE");
                else if (status == 1)
                    CLog.w("CmtLocationManager", "" + source + " TEMPORARILY_UNAVAILABLE");
            }
        }

        synchronized boolean isActive() {
            return active;
        }

        /**
         * Unregisters only if active and sends ACTION_NOTIFY_LISTENER when GPS turns off. Without
         * permission or a LocationManager it returns before removing the watchdog. Any exception
         * is logged, not thrown.
         */
        void stop() {
            try {
                if (hasPermission()) {
                    LocationManager locationManager = (LocationManager) coreEnv.getContext().getSystemService("location");
                    if (locationManager == null) {
                        CLog.w("CmtLocationManager", "LocationManager not available");
                        return;
                    }
                    if (isActive()) {
                        locationManager.removeUpdates(self);
                        CLog.v("CmtLocationManager", "" + source + " stopped");
                        setActive(false);
                        if (source == LocationSource.GPS) {
                            Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
                            coreEnv.getLocalBroadcastManager().sendBroadcast(intent);
                        }
                    }
                    // Cancelled even when the source was already inactive, so a stale watchdog
                    // cannot fire after a later start.
                    handler.removeCallbacks(watchdog);
                } else {
                    CLog.w("CmtLocationManager", "" + source + " missing permissions to stop");
                }
            } catch (Exception exception) {
                CLog.w("CmtLocationManager", "" + source + " failed to stop " + exception);
            }
        }

        /**
         * Only logs; fixes reach addGps and addNetloc through the ACTION_LOCATION_RECEIVED
         * broadcast handled in the constructor.
         */
        @Override
        public void onLocationChanged(android.location.Location gpsLocation) {
            CLog.v("CmtLocationManager", "" + source + " onLocationChanged " + gpsLocation);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (providerName.equals(provider) && source == LocationSource.NETLOC)
                CLog.v("CmtLocationManager", "" + source + " onProviderDisabled");
            else if (providerName.equals(provider) && source == LocationSource.GPS) {
                CLog.v("CmtLocationManager", "" + source + " onProviderDisabled");
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (providerName.equals(provider) && source == LocationSource.NETLOC)
                CLog.v("CmtLocationManager", "" + source + " onProviderEnabled");
            else if (providerName.equals(provider) && source == LocationSource.GPS) {
                CLog.v("CmtLocationManager", "" + source + " onProviderEnabled");
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (providerName.equals(provider) && source == LocationSource.NETLOC)
                updateStatus(status);
            else if (providerName.equals(provider) && source == LocationSource.GPS) {
                updateStatus(status);
            }
        }

        boolean hasPermission() {
            // Because && binds tighter than ||, each source checks only its own permission: GPS
            // the minimal GPS permission, NETLOC the minimal network one.
            return source == LocationSource.GPS && PermissionUtils.hasMinimalGpsPermission(coreEnv.getContext()) || source == LocationSource.NETLOC && PermissionUtils.hasMinimalNetLocPermission(coreEnv.getContext());
        }

        synchronized void setActive(boolean flag) {
            active = flag;
        }

        /**
         * Registers the provider only if it is not yet active, asking for updates every 1000 ms
         * with no minimum distance. It then always reschedules the watchdog from the stored
         * deadlines; durationMs is used only in the log. Example: now 10000, leaseEndTs 70000,
         * endOfAlertTs 40000 gives a watchdog in 60000 ms.
         */
        void start(long durationMs) {
            try {
                if (hasPermission()) {
                    LocationManager locationManager = (LocationManager) coreEnv.getContext().getSystemService("location");
                    if (locationManager == null) {
                        CLog.w("CmtLocationManager", "LocationManager not available");
                        return;
                    }

                    if (!isActive()) {
                        // Registering without a Looper argument binds callbacks to the calling
                        // thread's looper, which is why callers route this onto the main thread.
                        locationManager.requestLocationUpdates(providerName, 1000L, 0.0F, self);
                        CLog.v("CmtLocationManager", "" + source + " starting for " + durationMs);
                        setActive(true);
                        if (source == LocationSource.GPS) {
                            Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
                            coreEnv.getLocalBroadcastManager().sendBroadcast(intent);
                        }
                    }
                    handler.removeCallbacks(watchdog);
                    long remainingMs;
                    synchronized (tripLock) {
                        // Callers extend a deadline before starting. If both deadlines have
                        // already passed, the delay is zero or negative and the watchdog runs
                        // without waiting.
                        remainingMs = Math.max(endOfAlertTs, leaseEndTs) - Clock.uptimeMillis();
                    }
                    CLog.v("CmtLocationManager", "start for " + remainingMs + "ms");

                    handler.postDelayed(watchdog, remainingMs);
                } else {
                    CLog.w("CmtLocationManager", "" + source + " missing permissions to start");
                }
            } catch (Exception exception) {
                CLog.w("CmtLocationManager", "" + source + " failed to start " + exception);
            }
        }
    }

    /**
     * Callbacks and watchdogs run on a main-looper Handler. A user id of zero or less stops all
     * updates and clears state. The receiver turns raw platform locations into SDK Location
     * tuples.
     */
    CmtLocationManager(CoreEnv coreEnv, NotificationDispatcher notificationDispatcher, BatteryMonitor batteryMonitor, StandbyModeManager standbyModeManager) {
        this.coreEnv = coreEnv;
        handler = new Handler(Looper.getMainLooper());
        this.notificationDispatcher = notificationDispatcher;
        this.batteryMonitor = batteryMonitor;
        this.standbyModeManager = standbyModeManager;
        coreEnv.getUserManager().subscribe(new OnNextObserver<Long>() {
            @Override
            public void onNext(Long userId) {
                CLog.v("CmtLocationManager", "UserManager: onNext userId=" + userId);
                if (userId.longValue() <= 0L)
                    deregister();
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talvario.action.ACTION_LOCATION_RECEIVED");
        coreEnv.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CLog.v("CmtLocationManager", "Received " + intent);
                // Broadcasts that arrive while no user is authenticated are dropped without
                // recording or writing.
                if (!CmtLocationManager.this.coreEnv.getUserManager().isAuthenticated())
                    return;
                android.location.Location rawLocation = (android.location.Location) intent.getParcelableExtra("location");
                if (rawLocation != null) {
                    Location location = new Location(rawLocation);
                    // The tuple's gps flag decides which counter and which last fix are updated.
                    if (location.gps) {
                        CLog.v("CmtLocationManager", "gps received " + location);
                        addGps(location);
                    } else {
                        CLog.v("CmtLocationManager", "netloc received " + location);
                        addNetloc(location);
                    }
                    TupleWriter.writeLocation(location);
                }
            }
        }, intentFilter);
    }

    /**
     * Below API 29 it logs boolean full-permission checks; from API 29 it logs permission states.
     * Both branches log "NA" for services enabled and location access.
     */
    private void logPermissionState() {
        String servicesEnabled;
        String locationAccess;
        String gpsState;
        String netlocState;
        if (Build.VERSION.SDK_INT < 29) {
            gpsState = "GPS allowed: " + PermissionUtils.hasFullGpsPermissions(coreEnv.getContext());
            netlocState = ", Netloc allowed: " + PermissionUtils.hasFullNetLocPermissions(coreEnv.getContext());
            servicesEnabled = "NA";
            locationAccess = "NA";
        } else {
            gpsState = "GPS state: " + PermissionUtils.getGpsPermissionState(coreEnv.getContext());
            netlocState = ", Netloc state: " + PermissionUtils.getNetLocPermissionState(coreEnv.getContext());
            servicesEnabled = "NA";
            locationAccess = "NA";
        }
        CLog.i("CmtLocationManager", "location state: [location services enabled: " + servicesEnabled + ", location access: " + locationAccess + ", " + gpsState + netlocState + ", GPS enabled: " + PermissionUtils.isGpsEnabled(coreEnv.getContext()) + ", Netloc enabled: " + PermissionUtils.isNetLocEnabled(coreEnv.getContext()) + "]");
    }

    /**
     * The Context is used only on the first call; later calls return the existing instance
     * whatever is passed.
     */
    protected static synchronized CmtLocationManager get(Context context) {
        if (instance == null)
            instance = get(new DefaultCoreEnv(context));
        return instance;
    }

    /**
     * Synchronized on the class like the other overload, so concurrent first calls still create
     * only one instance.
     */
    protected static synchronized CmtLocationManager get(CoreEnv coreEnv) {
        if (instance == null)
            instance = new CmtLocationManager(coreEnv, NotificationDispatcher.getInstance(coreEnv.getContext()), BatteryMonitor.get(coreEnv.getContext()), StandbyModeManager.get(coreEnv.getContext()));
        return instance;
    }

    /**
     * On the main thread it starts both sources directly. Otherwise it posts the start and blocks
     * up to 10 seconds. If the wait times out or is interrupted, the caller carries on while the
     * posted start still runs later.
     */
    private void requestLocationUpdates(long durationMs) {
        CLog.v("CmtLocationManager", "requestLocationUpdates starting");

        if (Looper.myLooper() == Looper.getMainLooper()) {
            requestLocationUpdatesNow(durationMs);
        } else {
            final CountDownLatch latch = new CountDownLatch(1);
            final long taskTimeoutMsecs = durationMs;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    requestLocationUpdatesNow(taskTimeoutMsecs);
                    latch.countDown();
                }
            });
            try {
                boolean result = latch.await(10L, TimeUnit.SECONDS);
                CLog.v("CmtLocationManager", "requestLocationUpdates finished=" + result);
            } catch (InterruptedException interruptedException) {
                CLog.e("CmtLocationManager", "requestLocationUpdates", interruptedException);
            }
        }
        CLog.v("CmtLocationManager", "requestLocationUpdates complete");
    }

    /**
     * Both sources get the same duration, and each schedules its own watchdog from the shared
     * deadlines.
     */
    private void requestLocationUpdatesNow(long durationMs) {
        gpsListener.start(durationMs);
        netlocListener.start(durationMs);
        CLog.v("CmtLocationManager", "requestLocationUpdates started");
    }

    /**
     * Clears the last fixes, both deadlines and the trip. The two locks are taken one after the
     * other, never nested.
     */
    private void resetState() {
        synchronized (locationLock) {
            lastGpsLocation = null;
            lastNetlocLocation = null;
        }
        synchronized (tripLock) {
            leaseEndTs = 0L;
            endOfAlertTs = 0L;
            trip = null;
        }
    }

    /**
     * Mirrors requestLocationUpdates: direct on the main thread, otherwise posted with a bounded
     * 10-second wait.
     */
    private void removeLocationUpdates() {
        CLog.v("CmtLocationManager", "removeLocationUpdates starting");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeUpdatesNow();
        }
        else {
            final CountDownLatch latch = new CountDownLatch(1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeUpdatesNow();
                    latch.countDown();
                }
            });
            try {
                latch.await(10L, TimeUnit.SECONDS);
            } catch (InterruptedException interruptedException) {
                CLog.e("CmtLocationManager", "removeLocationUpdates", interruptedException);
            }
        }
        CLog.v("CmtLocationManager", "removeLocationUpdates complete");
    }

    /**
     * Stopping also cancels each watchdog, so nothing restarts or stops the sources later.
     */
    private void removeUpdatesNow() {
        gpsListener.stop();
        netlocListener.stop();
    }

    /**
     * Only moves the alert deadline later and returns whether it moved. Example: now 5000 with
     * duration 30000 requests 35000. If endOfAlertTs is already 50000, it returns false and
     * nothing changes.
     */
    private boolean extendAlertTimeout(long durationMs) {
        long nowTS = Clock.uptimeMillis() + durationMs;
        synchronized (tripLock) {
            CLog.v("CmtLocationManager", "extendAlertTimeout requestedTimeout=" + nowTS + " mEndOfAlertTs=" + this.endOfAlertTs);
            if (nowTS > this.endOfAlertTs) {
                this.endOfAlertTs = nowTS;
                return true;
            }
            return false;
        }
    }

    /**
     * Same rule as extendAlertTimeout, applied to leaseEndTs. requestGpsBurst uses the result to
     * skip bursts that would not extend recording.
     */
    private boolean extendLeaseIfLater(long durationMs) {
        long nowTS = Clock.uptimeMillis() + durationMs;
        synchronized (tripLock) {
            if (nowTS > this.leaseEndTs) {
                this.leaseEndTs = nowTS;
                return true;
            }

            return false;
        }
    }

    /**
     * The lease is extended first even if location is then stopped. Location is requested only
     * when the battery is OK and the device is not in standby. Otherwise it records low battery on
     * the trip and stops updates, unless an alert is still running.
     */
    private void startOrContinueTrip(long durationMs, boolean start) {
        extendLeaseIfLater(durationMs);
        boolean inStandby = standbyModeManager.isInStandby();
        boolean batteryOk = batteryMonitor.checkBatteryOk(true);
        if (batteryOk && !inStandby) {
            CLog.i("CmtLocationManager", "startOrContinueTrip", "battery OK: requesting location " + describeTrip());

            requestLocationUpdates(durationMs);
        } else {
            synchronized (tripLock) {
                // Only low battery, not standby, marks the trip; this later makes stopTrip skip
                // GPS validation.
                if (trip != null && !batteryOk)
                    trip.lowBattery = true;
            }
            String reason = "battery Low";
            if (inStandby && !batteryOk)
                reason = "standby and battery Low";
            else if (inStandby)
                reason = "standby";
            if (isAlertActive()) {
                CLog.i("CmtLocationManager", "startOrContinueTrip", (new StringBuilder()).append(reason).append(": not stopping location because alert active ").append(describeTrip()).toString());
            } else {
                CLog.i("CmtLocationManager", "startOrContinueTrip", reason + ": stopping location " + describeTrip());
                // The warning is logged only at trip start; removal happens either way.
                if (start && !batteryOk)
                    CLog.w("CmtLocationManager", "Not starting GPS at start of trip because low battery");
                removeLocationUpdates();
            }
        }
    }

    /**
     * Counters move only during a trip, but the last GPS fix is kept even with no trip. A fix
     * counts as mock only when isFromMockProvider is non-null and true.
     */
    void addGps(Location location) {
        CLog.v("CmtLocationManager", "addGps " + location);
        synchronized (tripLock) {
            if (trip != null) {
                trip.gpsCount++;
                if (location.isFromMockProvider != null && location.isFromMockProvider.booleanValue())
                    trip.mockCount++;
                trip.addLocation(location);
            }
        }
        synchronized (locationLock) {
            lastGpsLocation = location;
        }
    }

    /**
     * Like addGps but for network fixes, which never count toward mockCount.
     */
    void addNetloc(Location location) {
        CLog.v("CmtLocationManager", "addNetloc " + location);
        synchronized (tripLock) {
            if (trip != null) {
                trip.netCount++;
                trip.addLocation(location);
            }
        }
        synchronized (locationLock) {
            lastNetlocLocation = location;
        }
    }

    /**
     * Returns a clone so callers cannot change the stored fix; null if none has been received
     * since the last reset.
     */
    Location getLastGpsLocation() {
        synchronized (locationLock) {
            return lastGpsLocation == null ? null : lastGpsLocation.clone();
        }
    }

    Location getLastNetlocLocation() {
        synchronized (locationLock) {
            return lastNetlocLocation == null ? null : lastNetlocLocation.clone();
        }
    }

    boolean isAlertActive() {
        long now = Clock.uptimeMillis();
        synchronized (tripLock) {
            CLog.v("CmtLocationManager", "now=" + now + " endOfAlert=" + this.endOfAlertTs);
            return now < this.endOfAlertTs;
        }
    }

    /**
     * A deadline that does not end later than the current alert is ignored. A later one restarts
     * the sources, which moves their watchdogs to the new deadline.
     */
    protected void onStartOrExtendAlert(long durationMs) {
        CLog.v("CmtLocationManager", "onStartOrExtendAlert");
        if (!extendAlertTimeout(durationMs)) {
            CLog.v("CmtLocationManager", "onStartOrExtendAlert: ignoring shorter lease");
        } else{
            requestLocationUpdates(durationMs);
        }
    }

    void continueTrip(long durationMs) {
        CLog.v("CmtLocationManager", "continueTrip");
        startOrContinueTrip(durationMs, false);
    }

    /**
     * Returns null outside a trip, which the log messages print as-is.
     */
    String describeTrip() {
        synchronized (tripLock) {
            return trip != null ? trip.toString() : null;
        }
    }

    /**
     * Also runs when the user id drops to zero or below; stops updates before clearing deadlines
     * so no watchdog outlives the reset.
     */
    void deregister() {
        CLog.v("CmtLocationManager", "deregister");
        removeLocationUpdates();
        resetState();
    }

    boolean isGpsActive() {
        return gpsListener.isActive();
    }

    /**
     * An unfinished trip is only logged and then discarded by resetState, without GPS validation
     * or events.
     */
    void onServiceStop() {
        CLog.v("CmtLocationManager", "onServiceStop");
        removeLocationUpdates();
        synchronized (tripLock) {
            if (trip != null)
                CLog.w("CmtLocationManager", "onServiceStop: trip was not null " + trip);
        }
        resetState();
    }

    /**
     * The duration comes from internal configuration. Only the lease is compared, so a burst is
     * skipped when the lease already ends later, even with no alert running.
     */
    void requestGpsBurst() {
        long burstMs = coreEnv.getInternalConfiguration().getGpsBurstDurationMs();
        if (extendLeaseIfLater(burstMs)) {
            requestLocationUpdates(burstMs);
            CLog.i("CmtLocationManager", "requested GPS Burst for " + burstMs / 1000L + "s");
        } else {
            CLog.i("CmtLocationManager", "Skipping GPS Burst because location already being recorded");
        }
    }

    /**
     * Any existing trip is logged as an error and replaced, losing its counts.
     */
    void startTrip(long durationMs) {
        Location.resetStats();
        logPermissionState();
        synchronized (tripLock) {
            if (trip != null)
                CLog.e("CmtLocationManager", "startTrip called with existing trip " + trip);
            trip = new TripStats();
        }
        if (LocationUtils.getInstance(coreEnv.getContext()).isMockLocationAllowed())
            CLog.w("CmtLocationManager", "Mock location: appears to be enabled");
        startOrContinueTrip(durationMs, true);
    }

    /**
     * Updates keep running while an alert is active. With no trip it returns after that step,
     * recording no events. Events and the notification are issued after tripLock is released.
     */
    void stopTrip(DriveStartStopMethod driveStartStopMethod) {
        CLog.v("CmtLocationManager", "stopTrip");
        if (!isAlertActive())
            removeLocationUpdates();
        else
            CLog.i("CmtLocationManager", "stopTrip: not stopping GPS because alert is active");
        int trip_dur_sec = coreEnv.getInternalConfiguration().getGpsFailureMinTripDurationSec();
        boolean isLocationP = PermissionUtils.canLocationBeUsed(coreEnv.getContext());
        int min_gps_coverage_pct = coreEnv.getInternalConfiguration().getGpsFailureCoveragePct();
        boolean gpsFailure = false;
        boolean showNotification = false;
        boolean mockLocation = false;
        synchronized (tripLock) {
            if (trip == null) {
                CLog.e("CmtLocationManager", "stopTrip but no known trip");
                return;
            }
            trip.endTs = Clock.uptimeMillis();
            // Mock use needs both more than 180 GPS fixes and more than 5 mock fixes in the trip.
            if (trip.gpsCount > 180 && trip.mockCount > 5) {
                CLog.w("CmtLocationManager", "Mock location: " + trip);
                mockLocation = true;
            }
            // Validation is skipped when the configured minimum duration is 0 or less, when the
            // battery was low during the trip, or when location cannot be used.
            if (trip_dur_sec <= 0 || trip.lowBattery || !isLocationP) {
                CLog.i("CmtLocationManager", "GPS validation skipped " + trip);

            } else {
                float coverage = trip.getGpsCoverage();
                // Coverage is GPS fixes per second. Example: 300 fixes over 600 s gives 0.5; with
                // a 80 pct setting, 0.8 > 0.5, so failure is declared if duration and distance
                // also qualify. Distance is -1 with fewer than two accurate fixes, so such trips
                // never fail.
                if (trip.getDurationSec() > trip_dur_sec && (float) min_gps_coverage_pct / 100F > coverage && trip.getDistanceMeters() > 1500F) {
                    CLog.w("CmtLocationManager", "GPS failure " + trip);
                    gpsFailure = true;
                    // The notification is shown only for drives stopped by the TAG method; other
                    // methods only record the event.
                    if (driveStartStopMethod == DriveStartStopMethod.TAG)
                        showNotification = true;
                } else {
                    CLog.i("CmtLocationManager", "GPS appears to be working normally " + trip);
                    gpsFailure = false;
                }
            }
            trip = null;
        }
        if (mockLocation)
            coreEnv.getEventsManager().record(DeviceEvent.MOCK_LOCATION_PROVIDER);
        if (gpsFailure)
            coreEnv.getEventsManager().record(DeviceEvent.GPS_FAILURE);
        if (showNotification)
            notificationDispatcher.displayNotification(ServiceNotificationType.GPS_FAILURE, -1);
    }

    /**
     * Per-trip counters and endpoints, touched only while tripLock is held.
     */
    private static class TripStats {
        final long startTs;
        Location firstLocation;
        Location secondLocation;
        long endTs;
        int gpsCount;
        int netCount;
        int mockCount;
        boolean lowBattery;

        /**
         * Distance from the first accurate fix to the most recent one, not the path length; -1
         * until two accurate fixes exist.
         */
        float getDistanceMeters() {
            return firstLocation != null && secondLocation != null ? firstLocation.distanceTo(secondLocation) : -1F;
        }

        /**
         * Returns 0 for trips shorter than one second, which avoids dividing by zero.
         */
        float getGpsCoverage() {
            int durationSec = getDurationSec();
            return durationSec <= 0 ? 0.0F : (float) gpsCount / (float) durationSec;
        }

        int getDurationSec() {
            // An endTs of 0 means the trip is still running, so the current uptime is used.
            long end = endTs;
            if (end == 0L)
                end = Clock.uptimeMillis();
            return (int) ((end - startTs) / 1000L);
        }

        @Override
        public String toString() {
            return "[gps=" + gpsCount + ", net=" + netCount + ", mock=" + mockCount + ", lowB=" + lowBattery + ", dur=" + getDurationSec() + "s, dist=" + getDistanceMeters() + "]";
        }

        // Locations less accurate than 250 m are ignored
        void addLocation(Location location) {
            float accuracy = location.acc;
            if (accuracy > 250F)

                return;

            // The first accurate fix is kept for the whole trip; each later one overwrites
            // secondLocation.
            if (firstLocation == null)
                firstLocation = location;
            else
                secondLocation = location;
        }

        /**
         * startTs uses the same uptime clock as endTs and the deadlines, so durations do not
         * include time spent in deep sleep.
         */
        TripStats() {
            gpsCount = 0;
            netCount = 0;
            mockCount = 0;
            lowBattery = false;
            startTs = Clock.uptimeMillis();
        }
    }

}
