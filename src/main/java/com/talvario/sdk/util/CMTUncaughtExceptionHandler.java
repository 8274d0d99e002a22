/*
 * Installs a process-wide default uncaught-exception handler that logs the failing thread's name,
 * the exception message and the full stack trace. After logging, it hands the throwable to
 * whichever default handler existed when install() ran. If there was none, it sleeps five seconds
 * and exits the process with status 1. install() is synchronized and guarded by sInstalled, so
 * repeated calls install the handler only once.
 */
package com.talvario.sdk.util;

import com.talvario.sdk.CLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Custom exception handler class. Replaces app default uncaught exception
 * handler and then delegates exception up to the original handler.
 */
public class CMTUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CMTUncaughtExHandler";
    /**
     * Captured once by install(); it is null when no default handler was set before this one.
     */
    private static Thread.UncaughtExceptionHandler sDefaultUEH;
    private static boolean sInstalled = false;

    public static synchronized void install() {
        if (!sInstalled) {
            CLog.i(TAG, "installing handler");

            // Must be read before the replacement is set, otherwise this handler would capture
            // itself and delegate to itself endlessly.
            sDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CMTUncaughtExceptionHandler());
            sInstalled = true;
        }
    }

    /**
     * Private, so install() is the only way an instance is created.
     */
    private CMTUncaughtExceptionHandler() {
        CLog.v(TAG, "ctor");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String threadName = "";
        String stackTrace = "";

        if (thread != null)
            threadName = thread.getName();

        if (ex != null) {
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            ex.printStackTrace(printWriter);

            stackTrace = " ex.message = " + ex.getMessage();
            stackTrace += " stack =" + result.toString();

        }
        final String errorStr = "Thread name = " + threadName + stackTrace;

        // Copies the message in chunks of 1000 characters
        final StringBuilder chunkedErrorStr = new StringBuilder();

        // Copies the message in 1000-character pieces, the last one clamped to the string length.
        // For a 2500-character message, i runs from 0 to 2, giving [0,1000), [1000,2000) and
        // [2000,2500). For exactly 2000 characters, the third piece is empty.
        for (int i = 0; i <= (errorStr.length() / 1000); i++) {
            chunkedErrorStr.append(errorStr.substring(i * 1000, (i + 1) * 1000 > errorStr.length() ? errorStr.length() : (i + 1) * 1000));
        }
        CLog.e(TAG, chunkedErrorStr.toString());

        // Delegating keeps the previously installed handler's behaviour after this handler has
        // logged.
        if (sDefaultUEH != null) {
            CLog.v(TAG, "Calling default Exception Handler");
            sDefaultUEH.uncaughtException(thread, ex);
        } else {
            CLog.v(TAG, "No default Exception Handler. Exiting...");
            try {
                // An interruption only shortens the wait; System.exit still follows.
                Thread.sleep(5000);
            } catch (InterruptedException iex) {
                // no-op
            }
            System.exit(1);
        }
    }

}
