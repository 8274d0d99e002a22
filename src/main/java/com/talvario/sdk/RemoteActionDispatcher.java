/*
 * Singleton that runs named remote actions one at a time on a single background thread.
 * processAction accepts only names that have a handler and puts them on an unbounded queue. A
 * worker thread, started on first use, takes actions in order and calls the matching handler. The
 * constructor registers default handlers for config refresh, a forced crash, device settings sync,
 * location requests and received-notification events. All of them use the shared coreEnv, which
 * setCoreEnv can replace.
 */
package com.talvario.sdk;

import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Dispatches remote actions by name to their registered handlers on a background thread.
 */
class RemoteActionDispatcher {

    public static final String CRASH_APP_COMMAND = "crash_app";
    public static final String FETCH_CONFIG_COMMAND = "fetch_config";
    public static final String SEND_UPDATE_DEVICE_SETTINGS = "send_update_device_settings";
    public static final String PUSH_MESSAGE_REQUEST_LOCATION = "REQUEST_LOCATION";
    public static final String RECORD_NOTIFICATION_RECEIVED_EVENT = "record_notification_received_event";

    /**
     * Created by the first get call; the CoreEnv passed to later get calls is ignored, so
     * setCoreEnv is the only way to change it.
     */
    private static RemoteActionDispatcher instance;
    private CoreEnv coreEnv;

    /**
     * Guards instance creation and replacement of coreEnv.
     */
    private static Object lock = new Object();

    private Thread thread = null;
    private LinkedBlockingQueue<RemoteAction> actionQueue = new LinkedBlockingQueue<RemoteAction>();
    /**
     * Keyed by action name; registering a name that is already present replaces its earlier
     * handler.
     */
    private HashMap<String,MainThreadDispatcher> handlers = new HashMap<String, MainThreadDispatcher>();


    private RemoteActionDispatcher(CoreEnv coreEnv) {
        this.coreEnv = coreEnv;
        registerDefaultHandlers();
    }

    protected static RemoteActionDispatcher get(CoreEnv coreEnv) {
        synchronized (lock) {
            if(instance == null) {
                instance = new RemoteActionDispatcher(coreEnv);
            }
            return instance;
        }
    }

    /** Queue a RemoteAction for its registered handler
     *
     * @param action The action to execute
     * @return Returns false if no handler could be found
     */
    protected boolean processAction(RemoteAction action) {
        // The worker is started before the name is checked, so even a rejected action starts the
        // thread.
        startThread();
        try {
            // Unknown names are rejected here, and no handler is ever removed, so the worker's
            // handlers.get always finds a handler for a queued action.
            if(handlers.containsKey(action.getName())) {
                actionQueue.put(action);
                return true;
            }
            else {
                return false;
            }
        }
        catch(InterruptedException iex) {
            // An interrupted put reports false, the same result as a missing handler.
            return false;
        }
    }

    protected void setCoreEnv(CoreEnv coreEnv) {
        synchronized (lock) {
            if (this.coreEnv != null)
                CLog.w("RemoteActionDispatcher", "Replacing CoreEnv");
            this.coreEnv = coreEnv;
        }
    }

    /**
     * Synchronized on the instance so that concurrent first callers start only one worker.
     */
    private synchronized void startThread() {
        if(thread == null) {
            thread = new Thread("RemoteActionDispatcher") {

                public void run() {
                    // The loop ends only when take is interrupted.
                    while(true) {
                        try {
                            final RemoteAction action = actionQueue.take();
                            CLog.i("RemoteActionDispatcher", "Started executing push notification action: "+action.getName());
                            handlers.get(action.getName()).handleAction(action);
                        }
                        catch(InterruptedException iex) {
                            return;
                        }
                        catch(RuntimeException rex) {
                            CLog.w("RemoteActionDispatcher", "Failed executing push notification action: " + rex);
                        }
                    }
                }
            };

            thread.start();
        }
    }

    /** Register an action handler by name
     *
     * @param name The name of the action
     * @param handler The custom handler for this action
     * @return Returns this class in order to chain action handler registration
     */
    RemoteActionDispatcher registerHandler(String name, MainThreadDispatcher handler) {
        handlers.put(name, handler);
        return this;
    }

    /**
     * Send the current device settings to the server
     */
    void syncDeviceSettings() {
        final Syncher syncher = Syncher.get(coreEnv.getContext());
        // The outcome is only logged; nothing is retried here.
        syncher.sendDeviceSettings(new SyncCallback() {
            @Override
            void finished(boolean failed) {
                CLog.i("RemoteActionDispatcher", "Finished sending device settings: " + !failed);
                if (!failed) {
                    CLog.i("RemoteActionDispatcher", "Succeeded in sending device settings");
                } else {
                    CLog.w("RemoteActionDispatcher", "Failed to send device settings");
                }
            }
        });
    }

    private void registerDefaultHandlers() {
        this.registerHandler(FETCH_CONFIG_COMMAND, new MainThreadDispatcher() {
            @Override
            public void handleAction(RemoteAction action) {
                AppConfiguration.refreshConfig(coreEnv.getContext());
            }
        });

        this.registerHandler(CRASH_APP_COMMAND, new MainThreadDispatcher() {

            @Override
            public void handleAction(RemoteAction action) {
                // A throw placed directly in handleAction would be caught and logged by the worker
                // loop, so the throw is deferred into the runnable handed to post.
                post(new Runnable() {
                    @Override
                    public void run() {
                        CLog.i("RemoteActionDispatcher", "Executed force crash");
                        throw new RuntimeException("Forced crash");
                    }
                });
            }
        });

        this.registerHandler(SEND_UPDATE_DEVICE_SETTINGS, new MainThreadDispatcher() {
            @Override
            public void handleAction(RemoteAction action) {
                syncDeviceSettings();
            }
        });

        this.registerHandler(PUSH_MESSAGE_REQUEST_LOCATION, new MainThreadDispatcher() {

            @Override
            public void handleAction(RemoteAction action) {
                Map<String, String> arguments = action.getArguments();

                // Read from the request_location argument, and null when that key is absent.
                String mac = arguments.get("request_location");
                // For example, an absent frequency gives 10, "abc" logs a warning and gives 10,
                // and "30" gives 30.
                int frequency = parseIntArgument(arguments, "frequency", 10);
                int duration = parseIntArgument(arguments, "duration", 180);

                CLog.i("RemoteActionDispatcher", "PUSH_MESSAGE_REQUEST_LOCATION mac="+mac+" frequency="+frequency+" duration="+duration);

                LiveTracker tracker = LiveTracker.get(coreEnv);
                tracker.onPushMessage(frequency, duration, mac);
            }

            // The default is kept when the key is missing or its value is not a valid int.
            int parseIntArgument(Map<String, String> arguments, String key, int defaultValue) {
                int value = defaultValue;
                if (arguments.containsKey(key)) {
                    try {
                        value = Integer.parseInt(arguments.get(key));
                    } catch (NumberFormatException e) {
                        CLog.w("RemoteActionDispatcher", "Failed to parse " + key);
                    }
                }
                return value;
            }
        });

        this.registerHandler(RECORD_NOTIFICATION_RECEIVED_EVENT, new MainThreadDispatcher() {
            @Override
            public void handleAction(RemoteAction action) {
                recordReceivedEvent(action);
            }
        });
    }

    void recordReceivedEvent(RemoteAction action) {
        Map<String, String> arguments = action.getArguments();
        // The event is built from the message arguments plus the current device and user ids; a
        // null result means nothing is recorded.
        DeviceEventTuple deviceEventTuple = NotificationUtils.getDeviceEventTupleFromMessageData(DeviceEvent.PUSH_NOTIFICATION_RECEIVED, arguments, coreEnv.getConfiguration().getDeviceID(), coreEnv.getUserManager().getUserID());
        CLog.v("RemoteActionDispatcher", String.valueOf(deviceEventTuple == null));
        CLog.v("RemoteActionDispatcher", String.valueOf(coreEnv.getUserManager().getUserID()));
        if (deviceEventTuple != null) {
            coreEnv.getEventsManager().record(deviceEventTuple);
        }
    }
}
