/*
 * Queues event messages as files on disk and uploads them in order to the app server, one event id
 * at a time. startUpload persists each message into its event's directory under the upload dir,
 * then posts an upload pass to a single background handler thread; uploadSync and scheduleWork
 * both run only on that thread, so passes never overlap. After the last message of an event, a
 * WorkManager job is queued that runs further passes later. The recording flag, set while messages
 * are still arriving, stops a pass from deleting event dirs that may still receive files; deleted
 * dir names are published to subscribers.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talvario.sdk.internal.types.EventMessage;
import com.talvario.sdk.internal.types.EventMessageAdapter;
import com.talvario.sdk.types.CompressionType;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.util.FileUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

class EventUploader {

    /**
     * Message.what codes that MessageHandler uses to choose between an upload pass and queueing
     * the background job.
     */
    private static final int UPLOAD = 1000;
    private static final int SCHEDULE_WORK = 1001;

    private final CoreEnv env;

    private final MessageHandler handler;

    private final Charset utf8Charset;

    /**
     * Staging area: a message is first written here under a random name, so a partly written file
     * never appears in the upload dir.
     */
    private final File inDir;

    /**
     * Holds one subdirectory per event id, each with a Manifest.txt and one file per message named
     * by its counter.
     */
    private final File uploadDir;

    // emits the names of event dirs that were deleted after upload
    private final BehaviorSubject<String> subject;

    /**
     * True between the first and the last message of an event; it is written on the caller's
     * thread and read on the handler thread, so it is only accessed through the synchronized
     * accessors.
     */
    private boolean recording;

    /**
     * Lists message files only, so a directory that holds nothing but its manifest counts as
     * empty.
     */
    private final FilenameFilter notManifestFilter = EventUploader::isNotManifest;

    private static EventUploader instance;

    /**
     * getDir creates the private directories if they are missing; the HandlerThread started here
     * runs for the life of the instance and is the thread that every upload pass uses.
     */
    EventUploader(CoreEnv env) {
        this.utf8Charset = Charset.forName("UTF-8");
        this.subject = BehaviorSubject.create();
        this.recording = false;

        this.env = env;
        this.inDir = env.getContext().getDir("events-in", Context.MODE_PRIVATE);
        this.uploadDir = env.getContext().getDir("events-upload", Context.MODE_PRIVATE);

        HandlerThread h = new HandlerThread("EventUploadHandler");
        h.start();
        this.handler = new MessageHandler(h.getLooper());
    }

    /**
     * Lazily created singleton; the env of the first call is kept and any env passed later is
     * ignored.
     */
    public static synchronized EventUploader get(CoreEnv env) {
        if (instance == null) {
            instance = new EventUploader(env);
        }

        return instance;
    }

    /**
     * Truncates any existing file and writes the text as UTF-8; try-with-resources closes the
     * stream even when write fails.
     */
    void writeFile(File file, String data) throws IOException {
        try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file), utf8Charset)) {
            w.write(data);
        }
    }

    /**
     * Persists synchronously on the caller's thread, so the file exists before the upload pass
     * that is posted below can look for it.
     */
    protected void startUpload(final EventMessage message) {
        CLog.i("EventUploader", "startUpload: msg " + message.getCounter() + " last=" + message.isLast());

        // Recording stays on while the message is written, so a pass already running cannot delete
        // the event dir in between; it is cleared only for the last message.
        setRecording(true);
        persistMsgSync(message);
        if (message.isLast()) {
            setRecording(false);
        }

        // try an upload right away; after the last message also schedule a background job
        postCallback(new EventUploadCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i("EventUploader", "startUpload: after upload attempt, msg " + message.getCounter() + ", success=" + !needsReschedule + " last=" + message.isLast());

                if (message.isLast()) {
                    // Queued behind the pass that is running now, so the job is enqueued after
                    // this attempt has finished.
                    handler.sendEmptyMessage(SCHEDULE_WORK);

                    // A failed final attempt gets one more in-process try 5000 ms later, besides
                    // the WorkManager job.
                    if (needsReschedule) {
                        postCallback(new EventUploadCallback() {
                            @Override
                            public void finished(boolean needsReschedule) {
                                CLog.i("EventUploader", "startUpload: second attempt, success=" + !needsReschedule);
                            }
                        }, 5000);
                    }
                }
            }
        }, 0);
    }


    /**
     * Observers receive names on the main thread; being a BehaviorSubject, it also replays the
     * most recent name to each new subscriber.
     */
    public void subscribe(Observer<String> o) {
        subject.observeOn(AndroidSchedulers.mainThread()).subscribe(o);
    }

    /**
     * Runs uploadSync with the callback on the handler thread after delayMillis; 0 queues it right
     * away, behind any message already waiting.
     */
    void postCallback(EventUploadCallback call, long delayMillis) {
        Message msg = Message.obtain();
        msg.what = UPLOAD;
        msg.obj = call;

        handler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Compares names as integers so that "9" sorts before "10", where a string sort would put "10"
     * first; a name that is not a number throws NumberFormatException.
     */
    private static int compareByNumericName(File f1, File f2) {
        return Integer.valueOf(f1.getName()).compareTo(Integer.valueOf(f2.getName()));
    }

    /**
     * The job waits 30 s, needs a connected network, and when the worker returns retry it backs
     * off exponentially from 30 s.
     */
    void scheduleWork() {
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(EventUploaderWorker.class)
                .setInitialDelay(30, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setConstraints(new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build())
                .build();

        // With KEEP, a job already queued under this unique name is left in place and the new
        // request is dropped, so repeated calls do not stack jobs.
        WorkManager.getInstance(env.getContext()).enqueueUniqueWork(EventUploader.class.getSimpleName(),
            ExistingWorkPolicy.KEEP, workRequest);

        CLog.i(EventUploader.class.getSimpleName(), "scheduled upload job");
    }

    /**
     * Synchronized so that the handler thread sees the latest value set by startUpload.
     */
    synchronized boolean isRecording() {
        return recording;
    }

    private synchronized void setRecording(boolean x) {
        if (x != recording) {
            CLog.i("EventUploader", "isRecording " + recording + "->" + x);
            recording = x;
        }
    }

    synchronized void setUploading(boolean x) {
    }

    /**
     * Leaves the message at uploadDir/<id>/<counter>; an IOException is logged and swallowed, so
     * callers cannot tell that the message was not stored.
     */
    void persistMsgSync(EventMessage msg) {
        File msgFile = null;
        File manifestFile = null;
        File destFile = null;

        try {
            // write into the incoming dir first, then move into the upload dir
            msgFile = new File(inDir, UUID.randomUUID().toString());
            writeFile(msgFile, msg.toJson());

            File msgDir = new File(uploadDir, msg.getId());
            // The result is not checked; when the dir already exists from an earlier message,
            // mkdir simply returns false.
            msgDir.mkdir();

            manifestFile = new File(msgDir, "Manifest.txt");
            // The manifest is written only once per event, by its first stored message; later
            // messages reuse it.
            if (!manifestFile.exists()) {
                writeFile(manifestFile, msg.getAdapter().getClass().getName());
            }

            destFile = new File(msgDir, "" + msg.getCounter());
            String desc = msgDir.getName() + "/" + destFile.getName();
            // Moving the file across the two app dirs makes the full file appear under its counter
            // name in a single step.
            msgFile.renameTo(destFile);

            CLog.i("EventUploader", "persistMsgSync: persisted " + desc + " bytes=" + destFile.length());
        } catch (IOException e) {
            CLog.e("EventUploader", "persistMsgSync: Failed to write msg=" + msg.getCounter(), e);
            // Deletes whichever of the three files had been assigned before the failure, which can
            // include an existing manifest.
            try {
                // clean up partially written files
                if (msgFile != null) {
                    msgFile.delete();
                }
                if (destFile != null) {
                    destFile.delete();
                }
                if (manifestFile != null) {
                    manifestFile.delete();
                }
            } catch (Exception e2) {
                CLog.w("EventUploader", "persistMsgSync: exception deleting msg=" + msg.getCounter() + " " + e.getMessage());
            }
        }
    }

    static final String MANIFEST = "Manifest.txt";

    /**
     * Runs on the handler thread and always ends by calling the callback once, with true when
     * files remain to be sent.
     */
    void uploadSync(final EventUploadCallback call) {
        File[] msgDirs = uploadDir.listFiles();
        // An empty upload dir means every event has been sent, so no reschedule is needed.
        if (msgDirs.length == 0) {
            notifyFinished(false, "upload: nothing to upload. All done.", call);
            return;
        }

        // Taken once for the whole pass and used for the seven-day age check on failures.
        long now = Clock.now();
        // newest event dirs first
        Arrays.sort(msgDirs, (o1, o2) -> Long.valueOf(o2.lastModified()).compareTo(o1.lastModified()));

        for (File msgDir : msgDirs) {
            final File[] msgFiles = msgDir.listFiles(notManifestFilter);
            // A dir with only its manifest has nothing to send; it may still be removed by the
            // cleanup phase below.
            if (msgFiles.length <= 0) {
                CLog.i("EventUploader", "upload: event dir " + msgDir.getName() + " is empty");
                continue;
            }

            // Errors from reading the manifest, loading the adapter class or sorting non-numeric
            // names land in the outer catch, not the per-file one.
            try {
                // the manifest holds the class name of the message adapter
                EventMessageAdapter msgAdapter = (EventMessageAdapter) Class.forName(FileUtils.readFileToString("EventUploader", msgDir, MANIFEST, CompressionType.NONE))
                        .newInstance();

                // build a sorted list of seqnums, that will ensure ordered uploads
                Arrays.sort(msgFiles, EventUploader::compareByNumericName);

                // Files go in counter order and each is deleted once the server accepts it, so a
                // later pass resumes at the first unsent one.
                for (final File msgFile : msgFiles) {
                    HttpURLConnection conn = null;

                    String desc = msgDir.getName() + "/" + msgFile.getName();

                    try {
                        final AppServerUploader poster = new AppServerUploader(env);
                        conn = poster.doPostToDefaultEndpoint(msgAdapter.getPath(), msgFile, "application/json", false);
                        int responseCode = conn.getResponseCode();

                        // Only transport errors and 5xx responses count as failures; for example
                        // 503 throws and keeps the file, while 404 falls through and the file is
                        // deleted, since resending would not change the reply.
                        if (responseCode < 200 || responseCode >= 500) {
                            throw new NetworkException(responseCode);
                        }

                        final boolean deleted = msgFile.delete();
                        if (responseCode == 200) {
                            CLog.i("EventUploader", "upload " + desc + " success, deleted=" + deleted);
                        } else {
                            CLog.w("EventUploader", "upload " + desc + " failed, code=" + responseCode + ", deleted=" + deleted);
                        }
                    } catch (Exception e) {
                        // The callback learns of the failure first; the age check then prunes only
                        // this one file.
                        notifyFinished(true, "upload " + desc + " failed " + e.getMessage(), call);

                        // In case we keep failing, we need to make sure the file store doesn't grow out of bounds
                        // So if the file has been around too long, we simply get rid of it
                        if (now - msgFile.lastModified() > TimeUnit.DAYS.toMillis(7)) {
                            CLog.w("EventUploader", "upload: deleting " + desc + " because it is too old");
                            msgFile.delete();
                        }

                        // Ends the whole pass: later files and dirs wait for the next pass, and
                        // the cleanup phase is skipped.
                        return;
                    } finally {
                        if (conn != null) {
                            try {
                                conn.disconnect();
                            } catch (Exception e) {
                                CLog.e("EventUploader", "uploadSync: failed to disconnect", e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // clean up an unreadable event dir so it doesn't block every other upload
                CLog.e("EventUploader", "Failed to process event "+ msgDir.getName(), e);
                // An event dir whose manifest or file names cannot be used is emptied so that it
                // does not fail on every pass.
                FileUtils.cleanDir("EventUploader", msgDir);
            }
        }

        // While an event is still being recorded, an empty dir may still receive messages, so
        // nothing is deleted.
        if (!isRecording()) {
            // once recording has stopped, delete event dirs whose messages are all uploaded
            for (File msgDir : msgDirs) {
                File[] files = msgDir.listFiles(notManifestFilter);
                // Only dirs holding nothing but the manifest are removed; the manifest must go
                // first, or the dir would not be empty and delete would fail.
                if (files.length == 0) {
                    String name = msgDir.getName();
                    long lastMod = msgDir.lastModified();

                    new File(msgDir, MANIFEST).delete();
                    CLog.i("EventUploader", "upload: deleted " + name + " res=" + msgDir.delete() + " lastMod=" + lastMod);

                    // Listeners hear the id even if the delete result above was false.
                    subject.onNext(name);
                }
            }

            // Reached only when every event dir was removed in this pass.
            if (uploadDir.listFiles().length == 0) {
                notifyFinished(false, "upload: all dirs deleted. All done.", call);

                final Syncher syncher = Syncher.get(env.getContext());
                syncher.scheduleWork(false);
                return;
            }
        }

        // Reached while recording is on or while some dirs remain, so another pass is required.
        notifyFinished(true, "upload: needs reschedule", call);
    }

    /**
     * Matches the FilenameFilter signature; the dir argument is not needed.
     */
    private static boolean isNotManifest(File dir, String name) {
        return !MANIFEST.equals(name);
    }

    /**
     * Logs the outcome and calls back on the handler thread, so callbacks must not block it for
     * long.
     */
    void notifyFinished(boolean needsReschedule, String message, EventUploadCallback call) {
        setUploading(needsReschedule);
        CLog.i("EventUploader", message);
        call.finished(needsReschedule);
    }

    class MessageHandler extends Handler {

        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Both cases run on the handler's single thread, which keeps scheduling and upload
            // passes from overlapping.
            switch (msg.what) {
                case UPLOAD:
                    uploadSync((EventUploadCallback) msg.obj);
                    break;
                case SCHEDULE_WORK:
                    scheduleWork();
                    break;
                default:
                    CLog.w("EventUploader", "Unhandled msg " + msg);
                    break;
            }
        }
    }
}
