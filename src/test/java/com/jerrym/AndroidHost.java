package com.jerrym;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.talvario.sdk.types.Device;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * What Android does around the app and Robolectric leaves to the test: WorkManager running the
 * work that is due, and the main looper turning while the SDK's threads talk to the server.
 */
public final class AndroidHost {
    private static final Set<UUID> sDriven = new HashSet<>();
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static int sStartId;

    private AndroidHost() {
    }

    /** Robolectric is a fake environment: the SDK then runs on its filter-engine stand-in. */
    public static void start(Context context) {
        Device.setIsFakeEnvironment(true);
        sDriven.clear();
        sServices.clear();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(Executors.newCachedThreadPool()).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    }

    /** Runs the looper and due work until done says so, for at most about ten seconds. */
    public static boolean settle(Context context, BooleanSupplier done) {
        for (int i = 0; i < 100; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            step(context);
        }
        return done.getAsBoolean();
    }

    /** Runs the looper and due work for about a second. */
    public static void settle(Context context) {
        for (int i = 0; i < 10; i++) {
            step(context);
        }
    }

    /**
     * Lets the app's threads finish what a test handed them: each HandlerThread gets past a marker
     * posted behind its queue and no WorkManager work is running, twice over, since work finishing
     * in the first round may queue more. Robolectric resets the environment between tests while
     * those threads go on, and an SDK thread that then meets no ActivityThread dies for the rest
     * of the class.
     */
    public static void quiet(Context context) {
        for (int round = 0; round < 2; round++) {
            List<CountDownLatch> markers = new ArrayList<>();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                Looper looper = thread instanceof HandlerThread ? ((HandlerThread) thread).getLooper() : null;
                CountDownLatch marker = new CountDownLatch(1);
                if (looper != null && new Handler(looper).post(marker::countDown)) {
                    markers.add(marker);
                }
            }
            settle(context, () -> markers.stream().allMatch(m -> m.getCount() == 0) && work(context, WorkInfo.State.RUNNING).isEmpty());
        }
    }

    /** The app's WorkManager work in that state. */
    private static List<WorkInfo> work(Context context, WorkInfo.State state) {
        try {
            return WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(state)).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running service of that class, created and started as Android would, or null. */
    public static Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = sServices.get(cls.getName());
        return controller == null ? null : controller.get();
    }

    @SuppressWarnings("unchecked")
    private static void startAndStopServices(Context context) throws ClassNotFoundException {
        ShadowApplication app = shadowOf((Application) context.getApplicationContext());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = sServices.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                sServices.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++sStartId);
        }
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = sServices.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        // A service that called stopSelf() is destroyed, as Android does.
        sServices.values().removeIf(c -> shadowOf(c.get()).isStoppedBySelf() && c.destroy() != null);
    }

    private static void step(Context context) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
            for (WorkInfo info : work(context, WorkInfo.State.ENQUEUED)) {
                try {
                    if (sDriven.add(info.getId())) {
                        driver.setAllConstraintsMet(info.getId());
                        driver.setInitialDelayMet(info.getId());
                    }
                } catch (IllegalStateException | IllegalArgumentException e) {
                    sDriven.remove(info.getId()); // changed since it was listed: look again next step
                }
            }
            startAndStopServices(context);
            Thread.sleep(50);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
