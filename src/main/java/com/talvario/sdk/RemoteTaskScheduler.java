package com.talvario.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.NotMainThreadException;
import com.talvario.sdk.types.QueuedNetworkCallback;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The {@code RemoteTaskScheduler} provides a mechanism to run AppServer requests, avoid duplicate runs,
 * and track the last AppServer response time.
 *
 * All of the checks are currently based on {@code AppServerAsyncTask#tag}. A unique task is one with a unique tag regardless of content.
 *
 * Tasks are run concurrently, with a maximum of three running at once.
 *
 */
public class RemoteTaskScheduler {

    /**
     * Information about each task used to determine when to run it.
     * Use:
     * - running: We are running or enqueued to run the task.
     * - lastCompletedMillis: The last time the task completed a request.
     */
    class TaskState {
        /**
         * Starts true because a state is only created when its task is about to be queued.
         */
        boolean running = true;
        long lastCompletedMillis = 0;
    }

    /**
     * One entry per tag, never removed, so lastCompletedMillis survives across runs.
     */
    final Map<String, TaskState> taskStates = new HashMap<>();
    final Deque<AppServerAsyncTask<?,?>> pendingTasks = new ArrayDeque<>();
    int runningCount = 0;

    private static RemoteTaskScheduler instance;

    private RemoteTaskScheduler(Context context) {
        //no-op for now;
    }

    private void runNextTask() {
        // At most three tasks run at once: a count of 0, 1 or 2 lets one more start.
        if ( 2 < runningCount ) {
            return;
        }
        // Starts at most one task per call; each finish starts the next, so the queue drains as
        // slots free up.
        if ( pendingTasks.size() > 0 ) {
            AppServerAsyncTask<?,?> task = pendingTasks.removeFirst();
            taskStates.get(task.tag).running = true;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            runningCount += 1;
        }
    }

    public static synchronized RemoteTaskScheduler get(Context context) {
        if (instance ==  null) {
            instance = new RemoteTaskScheduler(context);
        }
        return instance;
    }

    /**
     * Debugging tool to verify that we are only changing our members on the main thread.
     */
    void checkMainThread() {
        final Looper looper = Looper.myLooper();
        if (looper != Looper.getMainLooper()) {
            CLog.w("RemoteTaskScheduler", "checkMainThread");
            throw new NotMainThreadException();
        }
    }


    /**
     * Run a task with the given delay. Uses the interval since the last completion of a request
     * @return boolean If the task was run or not.
     */
    public boolean runTask(AppServerAsyncTask<?,?> task, Delay dlay, QueuedNetworkCallback<?> callback) {
        checkMainThread();
        TaskState s = taskStates.get(task.tag);
        // The first task with a tag always runs, whatever the delay.
        if ( null == s ) {
            s = new TaskState();
            taskStates.put(task.tag, s);
        }
        else if ( dlay != Delay.FORCED ) {
            if ( s.running ) {
                //no-op
                if (callback != null) {
                    callback.skipped();
                }
                return false;
            }
            // Only Delay.OK is throttled. E.g. last success at 100000 ms and now 115000 ms gives
            // 15000 < 20000, so it is skipped.
            final long throttledInterval = 20 * 1000;
            if ( dlay == Delay.OK && Clock.now() - s.lastCompletedMillis < throttledInterval ) {
                if (callback != null) {
                    callback.skipped();
                }
                return false;
            }
        }
        pendingTasks.addLast(task);
        if (callback != null) {
            callback.enqueued();
        }
        runNextTask();
        return true;
    }

    /**
     * Run a task, ignoring the interval from the last completion and whether it is already running.
     * @param task to run
     * @param callback with network info after the callbacks have been run
     */
    public void runUniqueTask(AppServerAsyncTask<?,?> task, QueuedNetworkCallback<?> callback) {
        checkMainThread();
        // Replaces any existing state, so the tag's throttle history is reset and a task already
        // running with the tag is not checked.
        TaskState s = new TaskState();
        taskStates.put(task.tag, s);
        pendingTasks.addLast(task);

        if (callback != null) {
            callback.enqueued();
        }

        runNextTask();
    }

    /**
     * Final callbacks for when a task has finished its synchronous work.
     * @param tag the tag associated with this AppServerAsyncTask
     * @param failed if the network request failed
     */
    void onTaskFinished(String tag, boolean failed) {
        checkMainThread();
        TaskState s = taskStates.get(tag);
        if (s == null) {
            // should not see this
            return;
        }
        // Must be called exactly once per started task; an extra call can drive the count
        // negative.
        runningCount -= 1;
        if ( runningCount < 0 ) {
            throw new IllegalStateException("RemoteTaskScheduler has negative number of tasks " + runningCount);
        }
        s.running = false;
        // Failures leave lastCompletedMillis unchanged, so a retry after a failure is not
        // throttled.
        if ( !failed ) {
            s.lastCompletedMillis = Clock.now();
        }
        runNextTask();
    }

}
