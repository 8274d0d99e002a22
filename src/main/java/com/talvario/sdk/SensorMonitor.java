/*
 * Checks whether one sensor type delivers data during a trip. The second onListenerRegistered call
 * starts listening, and each callback counts a sample and notes whether the readings differ from
 * the last one. Listening stops once more than 30 s have passed since the start. At trip stop, if
 * sampling began at least 10 minutes earlier and there were no samples or the readings never
 * changed, an accelerometer or gyroscope failure is recorded. reset clears the counters, and the
 * counters are guarded by the object lock shared with the sensor callback.
 */
package com.talvario.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.talvario.sdk.tuple.DeviceEvent;

class SensorMonitor implements SensorEventListener {
    private final DeviceEventsManager eventsManager;
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final int sensorType;

    /**
     * Based on elapsedRealtime. 0 means sampling has not started.
     */
    private long startedAtMs = 0;
    private int sampleCount = 0;
    private int listenerCount = 0;
    private boolean valuesChanged = false;
    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;

    SensorMonitor(Context context, int sensorType, DeviceEventsManager eventsManager) {
        this.sensorType = sensorType;
        this.eventsManager = eventsManager;

        // Assigning sensor in finally means the final field is set on every path, including the
        // early returns, where it stays null.
        Sensor sensor = null;
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                CLog.e("SensorMonitor", "Cannot access SensorManager");
                return;
            }

            sensor = sensorManager.getDefaultSensor(sensorType);
            if (sensor == null) {
                CLog.e("SensorMonitor", "Cannot access sensor " + sensorType);
                return;
            }

        } finally {
            this.sensor = sensor;
        }
    }

    private long getElapsedMs() {
        if (startedAtMs <= 0) {
            return 0;
        } else {
            return SystemClock.elapsedRealtime() - startedAtMs;
        }
    }

    /**
     *
     * @return -1 ==  failed
     *          0 == not ready to check yet
     *          1 == ok
     */
    private synchronized int checkSensorHealth() {
        // A missing sensor is reported as a failure.
        if (sensor == null) {
            return -1;
        }

        if (startedAtMs == 0) {
            // not actually started yet
            return 0;
        }

        // 600000 ms, so trips shorter than 10 minutes are never judged.
        if (getElapsedMs() < 10 * 60 * 1000) {
            return 0;
        }

        // if no samples have been sent in 10 minutes, something is wrong
        // if values have not changed, then sensor is broken
        //
        if (sampleCount <= 0 || !valuesChanged) {
            return -1;
        }
        return 1;
    }

    private synchronized void startSampling() {
        CLog.i("SensorMonitor", "starting sampleCount=" + sampleCount);
        startedAtMs = SystemClock.elapsedRealtime();
        setListening(true);
    }

    void onListenerRegistered() {
        listenerCount++;
        // Sampling starts on exactly the second registration. Later calls do not restart it, until
        // reset sets the count back to 0.
        if (listenerCount == 2) {
            startSampling();
        }
    }

    synchronized void reset() {
        sampleCount = 0;
        valuesChanged = false;
        listenerCount = 0;
    }

    synchronized void onTripStop() {
        int val = checkSensorHealth();
        CLog.v("SensorMonitor", "onTripStop " + sensorType + " " + val);
        // Sensor types other than the accelerometer and gyroscope record no event.
        if (val == -1) {
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                CLog.w("SensorMonitor", "onTripStop ACCEL_FAILURE, trip duration=" + getElapsedMs());
                eventsManager.record(DeviceEvent.ACCEL_FAILURE);
            } else if (sensorType == Sensor.TYPE_GYROSCOPE) {
                CLog.w("SensorMonitor", "onTripStop GYRO_FAILURE, trip duration=" + getElapsedMs());
                eventsManager.record(DeviceEvent.GYRO_FAILURE);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignore
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        long nowElapsedMs = SystemClock.elapsedRealtime();
        synchronized (this) {
            sampleCount++;

            // The first sample cannot count as a change, because lastX, lastY and lastZ start at 0
            // rather than at a real reading.
            if (sampleCount > 1 && (x != lastX || y != lastY || z != lastZ)) {
                valuesChanged = true;
            }

            // Example: a start at 1000000 ms and a sample at 1031000 ms give 1030000 < 1031000, so
            // the listener is removed.
            if (startedAtMs + 30 * 1000 < nowElapsedMs) {
                // sampling has run for more than 30s since it started,
                // no need to continue sampling the sensor
                setListening(false);
            }
        }
        lastX = x;
        lastY = y;
        lastZ = z;
    }

    private void setListening(boolean enableListener) {
        if (enableListener) {
            // SENSOR_DELAY_NORMAL asks the system for a moderate sample rate.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL); // ~200ms delay
        } else {
            sensorManager.unregisterListener(this, sensor);
        }
    }
}
