/*
 * Static logger that writes to logcat and also queues every warning, error and info line for a
 * background thread that appends them to a log file. The consumer thread started by init writes
 * each line through CLogger, flushes when asked or after the queue stays empty for 5 seconds, and
 * rotates the file when the persisted rotation time is too old or the writer asks for it. A
 * rotation requested with shipping then schedules a WorkManager upload, and the upload_device_logs
 * remote action requests one. init must run before rotate.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talvario.sdk.clog.CLogLine;
import com.talvario.sdk.clog.CLogger;
import com.talvario.sdk.clog.UploadDeviceLogsWorker;
import com.talvario.sdk.util.Sp;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CLog {
    public static final String UPLOAD_DEVICE_LOGS_COMMAND = "upload_device_logs";
    private static final String TAG = "CLog";
    /**
     * Unbounded queue shared by all logging threads and the single consumer thread.
     */
    private static final LinkedBlockingQueue<CLogLine> logQueue = new LinkedBlockingQueue<>();
    private static final long DEFAULT_TIME_BEFORE_ROTATE_MSECS = 3600000; // 1 hour

    private static boolean initialized = false;
    private static Context appContext = null;

	@NonNull
    private static String threadTag() {
		return "(" + Thread.currentThread().getId() + ") ";
	}

	/**
	 * Replaced in init by the value read for clog_time_before_ship_msecs.
	 */
	private static long rotateIntervalMs = 6 * DEFAULT_TIME_BEFORE_ROTATE_MSECS;

    /**
     * Last message per key for di; makeKey builds the key from tag and category.
     */
    private static Map<String, String> lastMessages = new ConcurrentHashMap<>();

    // Logs at info level only when the message for this tag and category changed.
	public static void di(@NonNull String tag, @NonNull String category, @NonNull String message) {
        // Tags "Scan-2" and "Scan-7" with the same category share one key, so each suppresses the
        // other's repeated message.
        String key = makeKey(tag, category);
        String prev = lastMessages.get(key);
        if (message.equals(prev)) {
            d(tag, category + ": " + message);
        } else {
            lastMessages.put(key, message);
            i(tag, category + ": " + message);
        }
    }


    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void i(String tag, String category, String message) {
        // Forgets the stored message so the next di call with this tag and category logs at info
        // level again.
        lastMessages.remove(makeKey(tag, category));
        i(tag, category + ": " + message);
    }

	public static synchronized void rotate(boolean withShip) {
        if (!initialized) {
            throw new RuntimeException("CLog must be initialized before rotate");
        }
		// Storing 0 as the last rotation time makes shouldRotate measure from 0 when the consumer
		// handles the next line.
		saveRotateTime(0);
		if (withShip) {
			DeviceLogConsumer.resetContextPending = true;
		}
		// A flushing line is queued so the consumer wakes at once and checks for rotation.
		enqueueLine("INFO", "CLog", "rotate", true);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, threadTag() + msg);
		enqueueLine("WARN", tag, msg, true);
	}

	private static void saveRotateTime(long mtime) {
		// apply writes asynchronously, so a read straight afterwards may still see the old value.
		prefs.edit().putLong("com.talvario.drivewell.service.CLOG_LAST_ROTATE_TIME", mtime).apply();
	}

    public static void e(String tag, String msg, Throwable t) {
        if (t != null) {
            StringWriter stackWriter = new StringWriter();
            t.printStackTrace(new PrintWriter(stackWriter));
            msg = msg + " stack=" + stackWriter.toString();
        }
        Log.e(tag, threadTag() + msg);
        enqueueLine("ERROR", tag, msg, true);
    }


	private static SharedPreferences prefs;

	/**
	 * Only the first 20 info lines reach logcat, unless VERBOSE_LOGCAT is set after init.
	 */
	private static int infoCount = 0;
	// This should be called once at initialization time
    static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
		prefs = Sp.getPersisted(context);

		Sp.get(context);
		rotateIntervalMs = Sp.getPreferenceAsLong(prefs, DEFAULT_TIME_BEFORE_ROTATE_MSECS,
				"clog_time_before_ship_msecs", "21600000");

		// Stores the current time only when no rotation time exists yet, so the interval counts
		// from this first init and carries across process restarts.
		if (!prefs.contains("com.talvario.drivewell.service.CLOG_LAST_ROTATE_TIME")) {
			saveRotateTime(Clock.now());
		}

		// The consumer starts before appContext is set, which is why writeLine checks appContext
		// for null before scheduling an upload.
		new Thread(new DeviceLogConsumer(context), "DeviceLogWriter").start();
        appContext = context.getApplicationContext();
        initialized = true;

        RemoteActionDispatcher.get(new DefaultCoreEnv(context))
                              .registerHandler(UPLOAD_DEVICE_LOGS_COMMAND, new MainThreadDispatcher() {
                    @Override
                    public void handleAction(@NonNull RemoteAction action) {
                        di(TAG, "RemoteActionHandler.execute", "Start of new remote message: [" + UPLOAD_DEVICE_LOGS_COMMAND + "]");
                        // Rotates with shipping, so the consumer schedules an upload right after
                        // the next rotation.
                        rotate(true);
                    }
                });

		Log.v(TAG, "init");
	}
	public static void v(String tag, String msg) {
	}

	static synchronized void scheduleUpload(Context context) {
        // One upload job that needs a connected network and retries with exponential backoff from
        // 30 seconds.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadDeviceLogsWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                        30L,
                        TimeUnit.SECONDS)
                .build();

        // REPLACE swaps out any upload still pending under the same name, so at most one is
        // queued.
        WorkManager.getInstance(context).enqueueUniqueWork(UPLOAD_DEVICE_LOGS_COMMAND,
                ExistingWorkPolicy.REPLACE, request);

        CLog.i(TAG, "scheduleUpload: scheduled clog upload");
	}

	public static void i(String tag, String msg) {
		if (infoCount++ < 20 ||
				(initialized && Sp.get().getBoolean("VERBOSE_LOGCAT", false))) {
			Log.i(tag, threadTag() + msg);
		}
		// Info lines are queued whether or not they reach logcat, and without forcing a flush.
		enqueueLine("INFO", tag, msg, false);
	}

	private static boolean shouldRotate() {
		long lastrotate = prefs.getLong("com.talvario.drivewell.service.CLOG_LAST_ROTATE_TIME", 0);
		return Clock.now() - lastrotate > rotateIntervalMs;
	}

	@NonNull
    private static String makeKey(@NonNull String tag, String category) {
        String[] parts = tag.split("-");
        return parts[0] + "-" + category;
    }

	private static void enqueueLine(String severity, String tag, String text, boolean flush) {
  	 	// Time and thread id are taken when the line is queued, not when it is written.
  	 	CLogLine line = new CLogLine(Clock.now(), severity, tag,
  	 			Thread.currentThread().getId(), text, flush);
		logQueue.add(line);
	}
	public static void d(String tag, String msg) {
	}

	// The DeviceLogConsumer lives in a thread that is dedicated to draining logQueue,
	//  and writing out its content to a logfile that can later be shipped.
	private static class DeviceLogConsumer implements Runnable {
		/**
		 * Static so rotate can set it from any thread; it is cleared after the upload is
		 * scheduled.
		 */
		private static boolean resetContextPending;
        private static CLogger writer;

        DeviceLogConsumer(Context context) {
            writer = new CLogger(context);
        }
		public void run() {
			// Blocks on take until a line arrives and ends only when the thread is interrupted.
			while(true) {
				try {
					CLogLine line = logQueue.take();
					writeLine(line);
				} catch (InterruptedException e) {
					Log.i(TAG, "DeviceLogConsumer exit");
					return;
				}
			}
		}

		/**
		 * Writes one line, then flushes at once for forced lines; otherwise, if the queue is
		 * empty, it waits 5000 ms and flushes only if still empty. A burst of info lines is thus
		 * flushed once, about 5 seconds after the last one arrives.
		 */
		private static void writeLine(CLogLine line) {
			try {
				writer.write(line);
				boolean flush;
				if (line.forceFlush) {
					writer.flush();
					flush = true;
				} else if (logQueue.size() == 0) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						Log.e(TAG, "consumer interrupted");
					}
					if (logQueue.size() == 0) {
						// And still no content?
						writer.flush();
						flush = true;
					} else {
						flush = false;
					}
				} else {
					flush = false;
				}

				// Rotates when the time interval has passed, or after a flush when the writer
				// reports it needs rotation, then stores the new rotation time.
				if (shouldRotate() || (flush && writer.needsRotation())) {
					Log.d(TAG, "isTimeToRotate close");
					writer.rotate();
					saveRotateTime(Clock.now());
					// An upload is scheduled only when a shipping rotation was requested and the
					// application context is known.
					if (resetContextPending && appContext != null) {
						scheduleUpload(appContext);
						resetContextPending = false;
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "IOException in writeToLog" + e.getMessage());
			}
		}

	}
}
