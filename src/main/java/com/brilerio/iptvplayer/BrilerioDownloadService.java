/*
 * Downloads video files in a foreground service, keeping one JSON record per download id in shared
 * preferences so that the interface and later resumes can read progress and outcome.
 * onStartCommand sends pause, cancel and delete to handleControlCommand, which stores a per-id
 * control flag and closes that id's open HTTP source. Start and resume queue runDownload on a
 * two-thread pool. runDownload repeats HTTP range requests from the destination's current size,
 * checks the control flag between steps through handleRequestedStop and ensureDownloadMayContinue,
 * and retries with back-off until it succeeds, hits a permanent failure or reaches a retry limit.
 * Keys "d_", "u_" and "control_" followed by the id hold the record, the source URL and the
 * control flag; on API 29+ the destination is a pending MediaStore row that is published only
 * after the bytes pass validation.
 */
package com.brilerio.iptvplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Background downloader for Brilerio IPTV.
 *
 * On Android 10+ files go into the shared Downloads collection under
 * "Brilerio IPTV"; older versions use the app's external downloads folder.
 * Downloads can be paused, resumed, cancelled or deleted, and interrupted
 * transfers are continued with HTTP range requests.
 */
public class BrilerioDownloadService extends Service {

    /* ── constants ──────────────────────────────────────────────── */

    public static final String PREFS = "mshk_downloads_service_v2";

    /**
     * Intent extra keys read by onStartCommand. On resume the url extra is not used: the URL comes
     * from the saved "u_" preference instead.
     */
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_ID     = "id";
    public static final String EXTRA_URL    = "url";
    public static final String EXTRA_TITLE  = "title";
    public static final String EXTRA_FILE   = "file";
    public static final String EXTRA_KIND   = "kind";

    /**
     * Action values sent in EXTRA_ACTION. The same strings are stored as the per-id control state
     * under "control_" keys, and an empty or missing action counts as ACTION_START.
     */
    public static final String ACTION_START = "start";
    public static final String ACTION_RESUME = "resume";
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_CANCEL = "cancel";
    public static final String ACTION_DELETE = "delete";

    /**
     * Status values written to the record's "status" field. They are stored and compared as single
     * values, never combined; readers pass 0 as the optInt default, so 0 means no status was
     * found.
     */
    public static final int STATUS_PENDING     = 1;
    public static final int STATUS_RUNNING     = 2;
    public static final int STATUS_PAUSED      = 4;
    public static final int STATUS_SUCCESS     = 8;
    public static final int STATUS_FAILED      = 16;
    public static final int STATUS_CANCELLED   = 32;

    private static final String TAG = "BrilerioDownloadService";
    private static final String CHANNEL_ID =
            "brilerio_downloads";
    /**
     * One notification id is shared by startForeground and every progress update, so all
     * concurrent downloads redraw the same notification and the last writer wins.
     */
    private static final int FOREGROUND_ID = 12901;
    /**
     * Used both for the HTTP read buffer and for the BufferedOutputStream around the destination:
     * 128 * 1024 = 131,072 bytes.
     */
    private static final int BUFFER_SIZE = 128 * 1024;
    /**
     * Counts consecutive requests that added no bytes to the destination. Any request that grows
     * the file resets it to zero, so only a run of six fruitless attempts ends the loop.
     */
    private static final int MAX_NO_PROGRESS_ATTEMPTS = 6;
    /**
     * Upper bound on requests per runDownload call, including first attempts, retries and restarts
     * from byte 0. It bounds a connection that keeps making slow progress, which the no-progress
     * counter alone would never stop.
     */
    private static final int MAX_TOTAL_REQUESTS = 200;

    /**
     * With two threads, at most two downloads transfer at once. Further accepted downloads wait in
     * the executor queue and are already counted in activeTasks.
     */
    private final ExecutorService executor =
            Executors.newFixedThreadPool(2);

    /**
     * Number of downloads that have been accepted but not yet finished, queued ones included.
     * onStartCommand increments it and the worker's finally decrements it, and the service stops
     * only when it reaches zero.
     */
    private final AtomicInteger activeTasks =
            new AtomicInteger(0);

    /**
     * Holds the ids that have a queued or running worker. Only the presence of the key matters.
     * putIfAbsent uses it to reject a second worker for the same id, and handleControlCommand uses
     * it to decide whether it or the worker deletes files.
     */
    private final ConcurrentHashMap<String, Boolean> runningIds =
            new ConcurrentHashMap<>();

    /**
     * The HTTP source currently open for each id. It lets a control command on the main thread
     * close the connection under a worker that is blocked in read.
     */
    private final ConcurrentHashMap<String, DefaultHttpDataSource> activeSources =
            new ConcurrentHashMap<>();

    private NotificationManager notificationManager;

    /**
     * Lets the worker's cleanup move the stop decision onto the main thread, the thread where
     * onStartCommand changes activeTasks and lastStartId.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The newest start id, set on the main thread by onStartCommand.
    private int lastStartId;

    /* ── lifecycle ─────────────────────────────────────────────── */

    @Override
    public void onCreate() {
        // The channel must exist before the first startForeground call in onStartCommand, so it is
        // created here once per service instance.
        super.onCreate();
        // May be null if the system service is unavailable; ensureChannel and updateForeground
        // both check for that.
        notificationManager =
                (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
        ensureChannel();
    }

    /**
     * Control actions are handled at once, and start or resume queues at most one worker per id. A
     * start is skipped while a pause, cancel or delete flag is stored; a resume is skipped when
     * the record is missing, finished or cancelled.
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {
        // Recorded before the null and empty checks so that stopSelf(lastStartId) in a worker's
        // cleanup accounts for every delivered start, including ones that do nothing.
        lastStartId = startId;
        // A null intent carries no id or action, so there is nothing to act on and the service is
        // not asked to restart.
        if (intent == null) return START_NOT_STICKY;

        final String id = safe(
                intent.getStringExtra(EXTRA_ID)
        );
        String action = safe(
                intent.getStringExtra(EXTRA_ACTION)
        );

        // A missing action is treated as a start, so a plain start intent only needs the id, url
        // and file extras.
        if (action.isEmpty()) action = ACTION_START;
        // Every stored key is built from the id, so without one no record or flag can be read or
        // written.
        if (id.isEmpty()) return START_NOT_STICKY;

        // Handle pause/cancel/delete commands
        if (ACTION_PAUSE.equals(action) || ACTION_CANCEL.equals(action) || ACTION_DELETE.equals(action)) {
            // Control commands neither enter the foreground nor queue work. They only change
            // stored state and the live source.
            handleControlCommand(id, action);
            return START_NOT_STICKY;
        }

        // START or RESUME
        JSONObject record = readRecord(id);
        // These extras are the values used for a fresh start. On resume the saved record overrides
        // title, file name and kind, and the saved URL replaces url.
        String url = safe(intent.getStringExtra(EXTRA_URL));
        String title = safe(intent.getStringExtra(EXTRA_TITLE));
        String fileName = safe(intent.getStringExtra(EXTRA_FILE));
        String kind = safe(intent.getStringExtra(EXTRA_KIND));

        // Resume relies entirely on saved state. If the "u_" key was removed, for example by
        // cancel or after a success, url is empty and the check below returns without starting.
        if (ACTION_RESUME.equals(action)) {
            // Resume: load from saved state
            if (record == null || record.optInt("status", 0) == STATUS_CANCELLED || record.optInt("status", 0) == STATUS_SUCCESS) {
                return START_NOT_STICKY;
            }
            // The URL is read from preferences rather than the record because the record holds no
            // URL field.
            url = safe(prefs().getString("u_" + id, ""));
            title = safe(record.optString("title", title));
            fileName = safe(record.optString("fileName", fileName));
            kind = safe(record.optString("kind", kind));
        } else {
            // Start: skip if a pause, cancel or delete is pending
            String controlState = controlState(id);
            // A start intent does not override a pending pause, cancel or delete, so a paused
            // download continues only through ACTION_RESUME, which skips this check.
            if (ACTION_PAUSE.equals(controlState) || ACTION_CANCEL.equals(controlState) || ACTION_DELETE.equals(controlState)) {
                return START_NOT_STICKY;
            }
        }

        // Both the URL and a file name are needed; createDestination names the new file from
        // fileName.
        if (url.isEmpty() || fileName.isEmpty()) {
            return START_NOT_STICKY;
        }

        // Save the source URL for later resumes
        prefs().edit().putString("u_" + id, url).apply();
        // Clears any pause flag before queuing. If a worker for this id is still running, for
        // example a pause followed quickly by a resume, that worker reads "start" at its next
        // check and keeps retrying instead of stopping, and this intent then ends at the duplicate
        // check.
        setControlState(id, ACTION_START);

        // Only one worker per id may exist; a second start or resume for an id that is queued or
        // running ends here.
        if (runningIds.putIfAbsent(id, true) != null) {
            return START_NOT_STICKY;
        }

        // Incremented before the task is queued so that a worker finishing on another thread
        // cannot see the count reach zero and stop the service while this download is still
        // pending.
        activeTasks.incrementAndGet();

        // Called for each accepted download. The first call makes the service foreground, and
        // later calls replace the shared notification with an indeterminate "preparing" state.
        startForeground(
                FOREGROUND_ID,
                buildNotification(
                        "جاري تجهيز التحميل",
                        0,
                        true
                )
        );

        // Effectively final copies for the lambda, because url, title, fileName and kind may have
        // been reassigned on the resume path.
        final String downloadUrl = url;
        final String downloadTitle = title;
        final String downloadFile = fileName;
        final String downloadKind = kind;
        executor.execute(() -> {
            try {
                runDownload(
                        id,
                        downloadUrl,
                        downloadTitle,
                        downloadFile,
                        downloadKind
                );
            } finally {
                // Cleanup always runs. The service stops once the last task ends, and the last
                // notification is kept. The count is checked again on the main thread, where
                // onStartCommand queues tasks, so a download accepted meanwhile keeps the service;
                // stopSelf(lastStartId) also keeps it for an intent not yet delivered.
                runningIds.remove(id);
                // Removes by id whatever source is still mapped, in case a path returned while a
                // source was registered.
                activeSources.remove(id);
                int left = activeTasks.decrementAndGet();
                if (left <= 0) {
                    mainHandler.post(() -> {
                        if (activeTasks.get() <= 0) {
                            stopForeground(false);
                            stopSelf(lastStartId);
                        }
                    });
                }
            }
        });

        // If the process is killed, the system redelivers the last intent. The new worker then
        // resumes from the destination size and the uri stored in the record.
        return START_REDELIVER_INTENT;
    }

    /* ── core downloader ───────────────────────────────────────── */

    /**
     * Thrown when the server returns something other than a usable
     * video file; treated as a permanent failure.
     */
    private static class InvalidPayloadException extends Exception {
        InvalidPayloadException(String message) {
            super(message);
        }
    }

    /**
     * Signals that the stream ended before the known total. isPermanentFailure returns false for
     * it, so the loop retries from the new file size.
     */
    private static class IncompleteTransferException extends Exception {
        IncompleteTransferException(String message) {
            super(message);
        }
    }

    /**
     * Only constructed, never thrown in this class. It carries the restart message to
     * describeError and into lastError when a resume has to start again from byte 0.
     */
    private static class ResumeRestartException extends Exception {
        ResumeRestartException(String message) {
            super(message);
        }
    }

    /**
     * Pairs the file descriptor with its stream so that one try-with-resources closes both. The
     * stream is closed first so buffered bytes are written before the descriptor goes away. Errors
     * during close are swallowed, which is why the transfer flushes explicitly inside the try
     * block.
     */
    private static class DestinationOutput implements AutoCloseable {
        final ParcelFileDescriptor descriptor;
        final OutputStream output;

        DestinationOutput(
                ParcelFileDescriptor descriptor,
                OutputStream output
        ) {
            this.descriptor = descriptor;
            this.output = output;
        }

        @Override
        public void close() {
            try { output.close(); } catch (Exception ignored) {}
            try { descriptor.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Creates a fresh source for each request from the factory that MainActivity provides, so each
     * retry opens a new connection.
     */
    private DefaultHttpDataSource createHttpSource() {
        return MainActivity
                .createBrilerioHttpFactory()
                .createDataSource();
    }

    /**
     * Returns ACTION_START when no flag is stored, so a missing key means the download may
     * continue.
     */
    private String controlState(String id) {
        return safe(prefs().getString(
                "control_" + id,
                ACTION_START
        ));
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later. That is what lets
     * a flag set on the main thread be seen by a worker thread at its next controlState read.
     */
    private void setControlState(String id, String state) {
        prefs().edit()
                .putString("control_" + id, state)
                .apply();
    }

    private void clearControlState(String id) {
        prefs().edit()
                .remove("control_" + id)
                .apply();
    }

    /**
     * Closing the open source is how a control command interrupts a transfer in progress. The
     * worker's failing read lands in its catch block, and handleRequestedStop there reads the flag
     * that was set first.
     */
    private void closeActiveSource(String id) {
        DefaultHttpDataSource source =
                activeSources.get(id);
        if (source != null) {
            try { source.close(); }
            catch (Exception ignored) {}
        }
    }

    /**
     * Returns null when there is no record, the stored uri is blank, or parsing fails;
     * deletePendingDestination treats null as nothing to delete.
     */
    private Uri recordUri(JSONObject d) {
        if (d == null) return null;
        String raw = safe(d.optString("localUri", ""));
        if (raw.isEmpty()) return null;
        try { return Uri.parse(raw); }
        catch (Exception ignored) { return null; }
    }

    /**
     * Runs on the main thread. Each branch stores the flag before closing the source, so whichever
     * worker step fails or checks next already sees the request; file cleanup is done here only
     * when no worker holds the id.
     */
    private void handleControlCommand(String id, String action) {
        JSONObject d = readRecord(id);
        // A snapshot taken on entry. When a worker holds the id, that worker deletes files and
        // clears the flag through handleRequestedStop, so this method leaves those steps to it.
        boolean running = runningIds.containsKey(id);
        if (ACTION_PAUSE.equals(action)) {
            // Pause has no effect on missing, completed or cancelled records.
            if (d == null || d.optInt("status", 0) == STATUS_SUCCESS || d.optInt("status", 0) == STATUS_CANCELLED) {
                return;
            }
            setControlState(id, ACTION_PAUSE);
            closeActiveSource(id);
            String title = safe(d.optString("title", ""));
            String file = safe(d.optString("fileName", ""));
            String kind = safe(d.optString("kind", ""));
            // Existing fields are copied because writeRecord replaces the whole JSON object;
            // missing fields fall back to these defaults.
            long created = d.optLong("createdAt", System.currentTimeMillis());
            long bytes = d.optLong("bytes", 0);
            long total = d.optLong("total", -1);
            // Writing the paused record here updates the interface immediately. A running worker
            // later writes the record again with the size it actually measured.
            writeRecord(
                    id,
                    title,
                    file,
                    kind,
                    created,
                    STATUS_PAUSED,
                    bytes,
                    total,
                    progressFor(bytes, total),
                    safe(d.optString("localUri", "")),
                    "متوقف مؤقتاً"
            );
            return;
        }
        if (ACTION_CANCEL.equals(action)) {
            // Cancelling a completed download is ignored, so a finished file is not removed by
            // cancel; delete is the command that removes it.
            if (d == null || d.optInt("status", 0) == STATUS_SUCCESS || d.optInt("status", 0) == STATUS_CANCELLED) {
                return;
            }
            setControlState(id, ACTION_CANCEL);
            closeActiveSource(id);
            String title = safe(d.optString("title", ""));
            String file = safe(d.optString("fileName", ""));
            String kind = safe(d.optString("kind", ""));
            long created = d.optLong("createdAt", System.currentTimeMillis());
            // Bytes and progress are set to 0 and localUri to empty because the partial file is
            // being discarded, so a later read of the record points at no file.
            writeRecord(id, title, file, kind, created, STATUS_CANCELLED, 0, d.optLong("total", -1), 0, "", "تم إلغاء التحميل وحذف الجزء المحمّل");
            // Removing the URL makes any later resume stop at the empty-url check, in addition to
            // the cancelled-status check.
            prefs().edit().remove("u_" + id).apply();
            // When no worker holds the id, cleanup happens here. Otherwise the flag stays set so
            // the worker sees "cancel", deletes its destination and clears the flag itself.
            if (!running) {
                deletePendingDestination(recordUri(d));
                clearControlState(id);
            }
            return;
        }
        // Delete has no status guard. For a completed record, recordUri returns the published uri,
        // so the saved video is deleted along with the record.
        if (ACTION_DELETE.equals(action)) {
            setControlState(id, ACTION_DELETE);
            closeActiveSource(id);
            // Without a worker, all three keys go now. With a worker, the control key must stay
            // until the worker reads "delete", deletes the destination and removes that key
            // itself.
            if (!running) {
                deletePendingDestination(recordUri(d));
                prefs().edit()
                        .remove("d_" + id)
                        .remove("u_" + id)
                        .remove("control_" + id)
                        .apply();
            } else {
                prefs().edit()
                        .remove("d_" + id)
                        .remove("u_" + id)
                        .apply();
            }
        }
    }

    /**
     * Checks the stored flag and carries out a pending stop using the worker's current values. It
     * returns true when the worker must return at once and false when the flag is "start" or
     * anything else. runDownload calls it before the pending record, at each loop pass, after the
     * back-off sleep, after each transfer, in both catch blocks and after the loop.
     */
    private boolean handleRequestedStop(
            String id,
            String title,
            String fileName,
            String kind,
            long createdAt,
            Uri destination,
            long loaded,
            long total
    ) {
        String control = controlState(id);
        if (ACTION_PAUSE.equals(control)) {
            // The paused record keeps the destination uri so that resume can continue from the
            // file's size.
            writeRecord(
                    id,
                    title,
                    fileName,
                    kind,
                    createdAt,
                    STATUS_PAUSED,
                    Math.max(0, loaded),
                    total,
                    progressFor(loaded, total),
                    destination == null ? "" : destination.toString(),
                    "متوقف مؤقتاً"
            );
            return true;
        }
        if (ACTION_CANCEL.equals(control)) {
            // The partial file is deleted before the record is written, and the record stores an
            // empty uri, so no stale reference remains.
            deletePendingDestination(destination);
            writeRecord(
                    id,
                    title,
                    fileName,
                    kind,
                    createdAt,
                    STATUS_CANCELLED,
                    0,
                    total,
                    0,
                    "",
                    "تم إلغاء التحميل وحذف الجزء المحمّل"
            );
            // Same cleanup as the main-thread cancel: no URL, so resume cannot restart, and no
            // flag, so a new start is not blocked.
            prefs().edit().remove("u_" + id).apply();
            clearControlState(id);
            return true;
        }
        if (ACTION_DELETE.equals(control)) {
            // Delete removes the record itself as well as the file, so the download vanishes from
            // stored state.
            deletePendingDestination(destination);
            prefs().edit()
                    .remove("d_" + id)
                    .remove("u_" + id)
                    .remove("control_" + id)
                    .apply();
            return true;
        }
        return false;
    }

    /**
     * Called inside the transfer between reads. The exception it throws is caught by the
     * per-request catch block in runDownload, whose handleRequestedStop call then carries out the
     * stop.
     */
    private void ensureDownloadMayContinue(String id)
            throws InterruptedException {
        String control = controlState(id);
        if (ACTION_PAUSE.equals(control)
                || ACTION_CANCEL.equals(control)
                || ACTION_DELETE.equals(control)) {
            throw new InterruptedException(
                    "download-control-" + control
            );
        }
    }

    /**
     * Runs on an executor thread for one id. It restores or creates the destination, then loops
     * over requests that each open at the destination's size, validate the payload, append the
     * bytes and either finish or throw. The per-request catch decides whether to stop, restart
     * from byte 0, retry or break. Failures outside that inner try reach the outer catch, which
     * records STATUS_FAILED.
     */
    private void runDownload(
            String id,
            String url,
            String title,
            String defaultFileName,
            String kind
    ) {
        // Defaults to now; replaced below by the stored createdAt so retries keep the original
        // creation time.
        long createdAt = System.currentTimeMillis();
        PowerManager.WakeLock wakeLock = null;
        long totalBytes = -1L;
        long downloadedBytes = 0L;
        Uri localUri = null;

        try {
            PowerManager pm =
                    (PowerManager) getSystemService(
                            POWER_SERVICE
                    );
            if (pm != null) {
                wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "Brilerio:Download"
                );
                // A timeout of 8 * 60 * 60 * 1000 = 28,800,000 ms keeps the lock from being held
                // forever if release is never reached. It is released in the outer finally.
                wakeLock.acquire(8L * 60L * 60L * 1000L);
            }

            JSONObject existing = readRecord(id);
            long resumeFromBytes = 0L;

            if (existing != null) {
                // A completed download with bytes is left alone; the method returns without
                // writing anything.
                if (existing.optInt("status", 0) == STATUS_SUCCESS
                        && existing.optLong("bytes", 0) > 0) {
                    return;
                }

                createdAt = existing.optLong(
                        "createdAt",
                        createdAt
                );

                // The stored total is kept so that progress can be shown before the first response
                // gives a new one.
                totalBytes = existing.optLong(
                        "total",
                        -1L
                );

                String saved = safe(
                        existing.optString("localUri", "")
                );
                // A saved destination is resumed from its current size. A size of -1 means it can
                // no longer be read, so a new destination is created below.
                if (!saved.isEmpty()) {
                    localUri = Uri.parse(saved);
                    long size = destinationSize(localUri);
                    if (size >= 0) {
                        resumeFromBytes = size;
                    } else {
                        localUri = null;
                    }
                }
            }

            // On API 29+ each call inserts a new pending Downloads row, so this runs only when no
            // usable saved uri exists.
            if (localUri == null) {
                localUri = createDestination(
                        defaultFileName
                );
            }

            downloadedBytes = resumeFromBytes;

            // Honours a pause, cancel or delete that arrived while this task waited in the
            // executor queue, before any record or request is made.
            if (handleRequestedStop(
                    id,
                    title,
                    defaultFileName,
                    kind,
                    createdAt,
                    localUri,
                    resumeFromBytes,
                    totalBytes
            )) {
                return;
            }

            // Writing the uri now means a later resume or redelivered intent finds the same
            // destination even if the first request fails.
            writeRecord(
                    id,
                    title,
                    defaultFileName,
                    kind,
                    createdAt,
                    STATUS_PENDING,
                    resumeFromBytes,
                    totalBytes,
                    progressFor(resumeFromBytes, totalBytes),
                    localUri.toString(),
                    "في الانتظار"
            );

            // Last content type reported by the server, used for the final check
            String lastContentType = "";
            // The most recent failure or restart. It feeds the reconnect status text and becomes
            // the final failure reason when the loop ends.
            Exception lastError = null;
            int noProgressAttempts = 0;
            int totalRequests = 0;

            // The loop ends when either limit is reached, on success, on a control stop, or on a
            // permanent failure. For example, six failed attempts in a row with no new bytes stop
            // it, while attempts that each add bytes can continue up to 200 requests.
            while (
                    totalRequests < MAX_TOTAL_REQUESTS
                    && noProgressAttempts < MAX_NO_PROGRESS_ATTEMPTS
            ) {
                if (handleRequestedStop(
                        id,
                        title,
                        defaultFileName,
                        kind,
                        createdAt,
                        localUri,
                        downloadedBytes,
                        totalBytes
                )) {
                    return;
                }

                // The counter includes the first request, so the retry branch below runs from the
                // second request onward.
                totalRequests++;
                // The offset is taken from the file on disk each pass, not from the counter,
                // because a failed request may have written fewer bytes than were counted.
                // Math.max turns a -1 size, such as a not-yet-created plain file, into 0.
                downloadedBytes = Math.max(
                        0,
                        destinationSize(localUri)
                );
                // Fixed for this request: it is where writing starts and the baseline the catch
                // block uses to decide whether this attempt made progress.
                long requestOffset = downloadedBytes;

                DefaultHttpDataSource http = null;
                try {
                    if (totalRequests > 1) {
                        String state = "إعادة الاتصال واستكمال التحميل";
                        // The reconnect status shows the previous failure so the interface can
                        // explain why it is retrying.
                        if (lastError != null) {
                            state = "إعادة الاتصال واستكمال التحميل — "
                                    + describeError(lastError);
                        }

                        writeRecord(
                                id,
                                title,
                                defaultFileName,
                                kind,
                                createdAt,
                                STATUS_RUNNING,
                                downloadedBytes,
                                totalBytes,
                                progressFor(downloadedBytes, totalBytes),
                                localUri.toString(),
                                state
                        );

                        // Back-off is 750 + n * 850 ms, capped at 5,000 ms: n = 0 gives 750, 1
                        // gives 1,600, 2 gives 2,450, 3 gives 3,300, 4 gives 4,150 and 5 gives
                        // 5,000. If onDestroy's shutdownNow interrupts the thread, this sleep
                        // throws.
                        Thread.sleep(
                                Math.min(
                                        5_000L,
                                        750L + noProgressAttempts * 850L
                                )
                        );
                        // Checked again after sleeping so that a control command issued during
                        // back-off stops the download without opening a connection.
                        if (handleRequestedStop(
                                id,
                                title,
                                defaultFileName,
                                kind,
                                createdAt,
                                localUri,
                                downloadedBytes,
                                totalBytes
                        )) {
                            return;
                        }
                    }

                    // A new source is registered before open so that closeActiveSource can abort
                    // even a connection that is still being set up.
                    http = createHttpSource();
                    activeSources.put(id, http);

                    // A non-zero position asks the server for the bytes from that offset onward;
                    // position 0 requests the whole file.
                    DataSpec dataSpec = new DataSpec.Builder()
                            .setUri(url)
                            .setPosition(downloadedBytes)
                            .build();

                    Log.i(
                            TAG,
                            "request=" + totalRequests
                                    + " offset=" + downloadedBytes
                    );

                    // Returns the number of bytes available from the position, or C.LENGTH_UNSET
                    // when the length is unknown; it is passed to resolveTotalLength.
                    long available = http.open(dataSpec);

                    int responseCode =
                            http.getResponseCode();
                    Map<String, List<String>>
                            headers =
                            http.getResponseHeaders();
                    String contentType =
                            firstHeader(
                                    headers,
                                    "Content-Type"
                            );
                    String contentRange =
                            firstHeader(
                                    headers,
                                    "Content-Range"
                            );
                    // Only non-empty types replace the saved one, so validateFinalVideo sees the
                    // last type any response actually declared.
                    if (!contentType.isEmpty()) {
                        lastContentType = contentType;
                    }

                    Log.i(
                            TAG,
                            "response="
                                    + responseCode
                                    + " offset="
                                    + downloadedBytes
                                    + " range="
                                    + contentRange
                                    + " type="
                                    + contentType
                                    + " openedLength="
                                    + available
                    );

                    // A resumed request must answer 206 starting at the
                    // requested offset; anything else restarts from byte 0.
                    if (
                            downloadedBytes > 0
                                    && (
                                    responseCode != 206
                                            || !contentRangeStartsAt(
                                            contentRange,
                                            downloadedBytes
                                    )
                            )
                    ) {
                        // The old source is closed and deregistered first; remove(id, http) leaves
                        // the map alone if another source replaced it. http is set to null so the
                        // finally block does not close it again.
                        try { http.close(); }
                        catch (Exception ignored) {}
                        activeSources.remove(id, http);
                        http = null;
                        // Truncates the destination to zero bytes so the next request, at offset
                        // 0, starts a clean file.
                        resetDestination(localUri);

                        ResumeRestartException restart = new ResumeRestartException(
                                responseCode == 200
                                        ? "الخادم لا يدعم الاستكمال؛ تمت إعادة التحميل بأمان من البداية"
                                        : "الخادم أعاد نطاقاً غير متطابق؛ تمت إعادة التحميل بأمان من البداية"
                        );
                        // Bytes 0 and total -1 reset the record to an indeterminate state while
                        // the download starts over.
                        writeRecord(
                                id,
                                title,
                                defaultFileName,
                                kind,
                                createdAt,
                                STATUS_RUNNING,
                                0,
                                -1,
                                0,
                                localUri.toString(),
                                describeError(restart)
                        );
                        Log.w(
                                TAG,
                                responseCode == 200
                                        ? "Server ignored Range; restarting safely from byte 0"
                                        : "Invalid resume response; restarting safely from byte 0"
                        );

                        // The no-progress count is reset, so repeated restarts are bounded only by
                        // MAX_TOTAL_REQUESTS. continue skips the catch block, and the finally
                        // still runs with http set to null.
                        lastError = restart;
                        totalBytes = -1;
                        downloadedBytes = 0;
                        noProgressAttempts = 0;
                        continue;
                    }

                    // The total size of the whole file, not just of this response; it is negative
                    // when no header or opened length gives it.
                    long resolvedTotal =
                            resolveTotalLength(
                                    headers,
                                    downloadedBytes,
                                    available
                            );
                    // A declared size of 0 is a permanent failure: InvalidPayloadException makes
                    // the loop break and the partial file be discarded.
                    if (resolvedTotal == 0) {
                        throw new InvalidPayloadException(
                                "الخادم أعاد ملفاً فارغاً"
                        );
                    }
                    // An unknown total keeps the previous value, so progress is not lost on a
                    // response without length headers.
                    if (resolvedTotal > 0) {
                        totalBytes = resolvedTotal;
                    }

                    byte[] buffer =
                            new byte[BUFFER_SIZE];

                    // The first read is checked separately so that a command issued while the
                    // connection was opening stops the download before any bytes are written.
                    ensureDownloadMayContinue(id);
                    int read =
                            http.read(
                                    buffer,
                                    0,
                                    buffer.length
                            );

                    if (read != C.RESULT_END_OF_INPUT) {
                        // The payload is checked only when the file is empty, meaning the first
                        // bytes of the file. A resumed request appends to bytes that were checked
                        // earlier, and a restart from 0 is checked again.
                        if (downloadedBytes == 0) {
                            validateInitialPayload(
                                    contentType,
                                    buffer,
                                    read
                            );
                        }

                        // Opening at requestOffset cuts off anything beyond that point, so the new
                        // bytes line up exactly with the requested range start.
                        try (
                                DestinationOutput destination =
                                        openDestinationAt(
                                                localUri,
                                                requestOffset
                                        )
                        ) {
                            destination.output.write(
                                    buffer,
                                    0,
                                    read
                            );
                            downloadedBytes += read;

                            long lastProgressAt =
                                    0L;
                            long lastProgressBytes =
                                    requestOffset;

                            // Reads until end of input. A control stop, a closed source or an I/O
                            // error throws out of this block to the per-request catch.
                            while (true) {
                                ensureDownloadMayContinue(id);
                                read = http.read(
                                        buffer,
                                        0,
                                        buffer.length
                                );

                                if (read == C.RESULT_END_OF_INPUT) {
                                    break;
                                }

                                // Skips a zero-length read without writing, so progress tracking
                                // sees only real bytes.
                                if (read <= 0) continue;
                                destination.output.write(
                                        buffer,
                                        0,
                                        read
                                );
                                downloadedBytes += read;

                                long now =
                                        System.currentTimeMillis();
                                // Throttle record and notification writes to one per 700 ms or per
                                // 1 MiB (1,048,576 bytes), whichever comes first. Because
                                // lastProgressAt starts at 0, the first pass through the loop
                                // always writes.
                                if (
                                        now - lastProgressAt >= 700L
                                                || downloadedBytes
                                                - lastProgressBytes
                                                >= 1024 * 1024
                                ) {
                                    lastProgressAt = now;
                                    lastProgressBytes =
                                            downloadedBytes;
                                    int progress =
                                            progressFor(
                                                    downloadedBytes,
                                                    totalBytes
                                            );
                                    writeRecord(
                                            id,
                                            title,
                                            defaultFileName,
                                            kind,
                                            createdAt,
                                            STATUS_RUNNING,
                                            downloadedBytes,
                                            totalBytes,
                                            progress,
                                            localUri.toString(),
                                            "جاري التحميل"
                                    );
                                    updateForeground(
                                            title,
                                            progress,
                                            totalBytes > 0
                                    );
                                }
                            }

                            // Flushing here, inside the try, surfaces write errors; the close in
                            // DestinationOutput would swallow them. The size measured below then
                            // includes all buffered bytes.
                            destination.output.flush();
                        }
                    } else if (
                            !(downloadedBytes > 0
                                    && resolvedTotal > 0
                                    && requestOffset >= resolvedTotal)
                    ) {
                        throw new InvalidPayloadException(
                                "الخادم أعاد استجابة فارغة بدلاً من ملف الفيديو"
                        );
                    }

                    // The larger of the counter and the on-disk size is used, so bytes that
                    // reached the file before a shortfall in the count are not lost.
                    downloadedBytes = Math.max(
                            downloadedBytes,
                            destinationSize(localUri)
                    );
                    // A stop requested during the last reads is honoured before the file is
                    // treated as complete.
                    if (handleRequestedStop(
                            id,
                            title,
                            defaultFileName,
                            kind,
                            createdAt,
                            localUri,
                            downloadedBytes,
                            totalBytes
                    )) {
                        return;
                    }

                    if (
                            downloadedBytes <= 0
                    ) {
                        throw new InvalidPayloadException(
                                "لم يتم استلام أي بيانات فيديو من الخادم"
                        );
                    }

                    // Stopping short of a known total is temporary. For example, 6 MB of 10 MB
                    // throws, the catch sees the file grew past requestOffset, resets the
                    // no-progress count and retries from 6 MB.
                    if (
                            totalBytes > 0
                                    && downloadedBytes < totalBytes
                    ) {
                        throw new IncompleteTransferException(
                                "انقطع التحميل قبل اكتمال الملف ("
                                        + formatBytes(downloadedBytes)
                                        + " من "
                                        + formatBytes(totalBytes)
                                        + ")"
                        );
                    }

                    // The whole saved file is checked before it is published; an
                    // InvalidPayloadException here ends as a permanent failure.
                    validateFinalVideo(
                            localUri,
                            lastContentType
                    );

                    // When the total was never known, the downloaded size becomes the recorded
                    // total.
                    long finalTotal =
                            totalBytes > 0 ? totalBytes : downloadedBytes;
                    // Publishing happens before the success record, so a record marked successful
                    // points at an entry that is no longer pending; for plain files this does
                    // nothing.
                    finishDestination(localUri);

                    writeRecord(
                            id,
                            title,
                            defaultFileName,
                            kind,
                            createdAt,
                            STATUS_SUCCESS,
                            downloadedBytes,
                            finalTotal,
                            100,
                            localUri.toString(),
                            "مكتمل"
                    );
                    // With the URL and flag removed, a later resume finds no URL and a later start
                    // is not blocked.
                    prefs().edit()
                            .remove("u_" + id)
                            .remove("control_" + id)
                            .apply();
                    // Progress 100 builds a notification that is not ongoing and has no bar;
                    // another worker's later update replaces it.
                    updateForeground(
                            title,
                            100,
                            true
                    );

                    Log.i(
                            TAG,
                            "completed bytes="
                                    + downloadedBytes
                                    + " total="
                                    + finalTotal
                    );
                    return;

                } catch (Exception error) {
                    // The on-disk size is measured because the counter may be ahead of what was
                    // written; -1 falls back to the counter.
                    long measuredBytes =
                            destinationSize(
                                    localUri
                            );
                    if (measuredBytes < 0) measuredBytes = downloadedBytes;

                    // Failures caused by a control command, such as a closed source or the
                    // exception from ensureDownloadMayContinue, end here with the matching stop.
                    if (
                            handleRequestedStop(
                                    id,
                                    title,
                                    defaultFileName,
                                    kind,
                                    createdAt,
                                    localUri,
                                    measuredBytes,
                                    totalBytes
                            )
                    ) {
                        return;
                    }

                    // Progress is judged against where this request started. For example,
                    // requestOffset 5 MB and a measured 7 MB reset the count to 0, while a file
                    // still at 5 MB adds 1.
                    if (measuredBytes > requestOffset) {
                        noProgressAttempts = 0;
                    } else {
                        noProgressAttempts++;
                    }

                    Exception failure = error;
                    downloadedBytes = measuredBytes;

                    // A 416 at a non-zero offset means the range was refused, so the file is
                    // cleared and downloaded again from 0 instead of counting as a failure.
                    if (
                            error instanceof HttpDataSource.InvalidResponseCodeException
                                    && ((HttpDataSource.InvalidResponseCodeException)
                                    error).responseCode == 416
                                    && requestOffset > 0
                    ) {
                        // If clearing the file itself fails, that error replaces the 416 as the
                        // reason and goes through the normal retry or break handling below.
                        try {
                            resetDestination(localUri);
                            ResumeRestartException restart = new ResumeRestartException(
                                    "الخادم رفض نطاق الاستكمال؛ تمت إعادة التحميل بأمان من البداية"
                            );
                            writeRecord(
                                    id,
                                    title,
                                    defaultFileName,
                                    kind,
                                    createdAt,
                                    STATUS_RUNNING,
                                    0,
                                    -1,
                                    0,
                                    localUri.toString(),
                                    describeError(restart)
                            );
                            Log.w(TAG, "HTTP 416 while resuming; restarting safely from byte 0");

                            lastError = restart;
                            totalBytes = -1;
                            downloadedBytes = 0;
                            noProgressAttempts = 0;
                            // continue still runs the finally block, which closes and deregisters
                            // the source.
                            continue;
                        } catch (Exception resetError) {
                            failure = resetError;
                        }
                    }

                    Log.w(
                            TAG,
                            "download request failed at bytes="
                                    + downloadedBytes
                                    + " total="
                                    + totalBytes
                                    + " reason="
                                    + describeError(failure),
                            error
                    );

                    lastError = failure;
                    // Permanent failures end the loop immediately and are not rewritten as a
                    // temporary retry state. So does any failure once onDestroy's shutdownNow has
                    // interrupted the worker (its back-off sleep throws): the service is gone.
                    if (isPermanentFailure(failure) || executor.isShutdown()) {
                        break;
                    }

                    // A temporary failure leaves the download in STATUS_RUNNING with a reconnect
                    // message, so the interface shows a pending retry rather than an error.
                    writeRecord(
                            id,
                            title,
                            defaultFileName,
                            kind,
                            createdAt,
                            STATUS_RUNNING,
                            downloadedBytes,
                            totalBytes,
                            progressFor(
                                    downloadedBytes,
                                    totalBytes
                            ),
                            localUri.toString(),
                            "انقطع الاتصال مؤقتاً وسيحاول التطبيق الاستكمال — "
                                    + describeError(failure)
                    );
                } finally {
                    // remove(id, http) removes the mapping only if it still points at this source,
                    // so the entry is not cleared for a newer one.
                    if (
                            http
                                    != null
                    ) {
                        activeSources.remove(id, http);
                        try { http.close(); }
                        catch (Exception ignored) {}
                    }
                }
            }

            // Reached after a permanent failure breaks the loop or a retry limit is hit; a stop
            // requested meanwhile takes priority over recording the failure.
            if (handleRequestedStop(
                    id,
                    title,
                    defaultFileName,
                    kind,
                    createdAt,
                    localUri,
                    downloadedBytes,
                    totalBytes
            )) {
                return;
            }

            // The uri is kept in the failed record so that a resume can continue from the partial
            // file when it is not discarded below.
            writeRecord(
                    id,
                    title,
                    defaultFileName,
                    kind,
                    createdAt,
                    STATUS_FAILED,
                    downloadedBytes,
                    totalBytes,
                    progressFor(downloadedBytes, totalBytes),
                    localUri.toString(),
                    describeError(lastError)
            );
            // Only permanent failures delete the partial file. Network failures keep it, and
            // resume continues from its size.
            if (shouldDiscardPartial(lastError)) {
                deletePendingDestination(localUri);
            } else {
                Log.w(
                        TAG,
                        "keeping partial pending file for possible resume, bytes="
                                + downloadedBytes
                );
            }

        } catch (Exception fatal) {
            // Failures outside the per-request try, such as createDestination or the wake lock,
            // land here; localUri may still be null, and destinationSize returns -1 for it.
            long size = destinationSize(localUri);
            if (size < 0) size = downloadedBytes;
            if (handleRequestedStop(
                    id,
                    title,
                    defaultFileName,
                    kind,
                    createdAt,
                    localUri,
                    size,
                    totalBytes
            )) {
                return;
            }
            String reason = describeError(fatal);
            writeRecord(
                    id,
                    title,
                    defaultFileName,
                    kind,
                    createdAt,
                    STATUS_FAILED,
                    size,
                    totalBytes,
                    progressFor(size, totalBytes),
                    localUri == null ? "" : localUri.toString(),
                    reason
            );
            // Since isPermanentFailure is false for most exceptions, most failures that reach this
            // catch keep their partial file.
            if (shouldDiscardPartial(fatal)) {
                deletePendingDestination(localUri);
            }
            Log.e(
                    TAG,
                    "fatal download error: " + reason,
                    fatal
            );
        } finally {
            if (
                    wakeLock != null
                            && wakeLock.isHeld()
            ) {
                wakeLock.release();
            }
        }
    }

    /**
     * Returns the full file size using, in order, the total after the slash in Content-Range, then
     * offset plus the opened length, then offset plus Content-Length. For example, "bytes
     * 500-999/1000" gives 1000, and an opened length of 500 at offset 500 with no range total also
     * gives 1000.
     */
    private long resolveTotalLength(
            Map<String, List<String>> headers,
            long offset,
            long openedLength
    ) {
        String contentRange = firstHeader(headers, "Content-Range");
        if (!contentRange.isEmpty()) {
            int slash = contentRange.lastIndexOf('/');
            // The slash must not be the last character, so a header ending in "/" gives no total.
            if (slash >= 0 && slash < contentRange.length() - 1) {
                String raw = contentRange.substring(slash + 1).trim();
                // "*" means the server did not state the total; the method falls through to the
                // length-based sources.
                if (!"*".equals(raw)) {
                    try {
                        long value = Long.parseLong(raw);
                        if (value >= 0) return value;
                    } catch (Exception ignored) {}
                }
            }
        }

        // The opened length counts from the request position, so the offset is added to give the
        // size of the whole file.
        if (openedLength != C.LENGTH_UNSET && openedLength >= 0) {
            return offset + openedLength;
        }

        String contentLength = firstHeader(headers, "Content-Length");
        if (!contentLength.isEmpty()) {
            try {
                long value = Long.parseLong(contentLength.trim());
                if (value >= 0) return offset + value;
            } catch (Exception ignored) {}
        }

        // A negative result tells runDownload to keep its previous total.
        return C.LENGTH_UNSET;
    }

    /**
     * Header names are matched case-insensitively, since the response map may use any case. The
     * first value of the first matching key is returned trimmed, and "" when it is absent.
     */
    private String firstHeader(
            Map<String, List<String>> headers,
            String name
    ) {
        if (headers == null || name == null) return "";
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            if (key == null || !name.equalsIgnoreCase(key)) continue;
            List<String> values = entry.getValue();
            if (values != null && !values.isEmpty() && values.get(0) != null) {
                return values.get(0).trim();
            }
        }
        return "";
    }

    private boolean contentRangeStartsAt(
            String contentRange,
            long expectedStart
    ) {
        String value = safe(contentRange).toLowerCase(Locale.US);
        if (!value.startsWith("bytes ")) return false;
        int start = value.indexOf(' ') + 1;
        int dash = value.indexOf('-', start);
        // The dash must come after at least one character past the space; otherwise there is no
        // start number to parse.
        if (dash <= start) return false;
        try {
            return Long.parseLong(value.substring(start, dash).trim()) == expectedStart;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Opening at position 0 truncates the file to zero bytes; the flush and close make the change
     * final before the next request.
     */
    private void resetDestination(Uri uri) throws Exception {
        try (DestinationOutput destination = openDestinationAt(uri, 0)) {
            destination.output.flush();
        }
    }

    /**
     * Accepts the saved file only if it is non-empty and readable, does not look like a text page
     * or message, and either MediaExtractor finds a video track or its first bytes match a known
     * signature while the content type allows binary data.
     */
    private void validateFinalVideo(
            Uri uri,
            String contentType
    ) throws InvalidPayloadException {
        long size = destinationSize(uri);
        if (size <= 0) {
            throw new InvalidPayloadException(
                    "الملف النهائي فارغ ولم يتم حفظ فيديو صالح"
            );
        }

        byte[] prefix;
        try {
            // 4,096 bytes cover every signature in hasKnownVideoSignature; the deepest one reads
            // index 376.
            prefix = readPrefix(uri, 4096);
        } catch (Exception error) {
            throw new InvalidPayloadException(
                    "تعذر التحقق من الملف النهائي قبل اعتماده"
            );
        }

        if (prefix.length <= 0) {
            throw new InvalidPayloadException(
                    "تعذر قراءة الملف النهائي قبل اعتماده"
            );
        }

        String type = safe(contentType).toLowerCase(Locale.US);
        // Only the first 2,048 bytes are decoded as text. The byte order mark is removed, and the
        // text is trimmed and lower-cased before prefix matching.
        int textLength = Math.min(prefix.length, 2048);
        String text = new String(
                prefix,
                0,
                textLength,
                StandardCharsets.UTF_8
        ).replace("\uFEFF", "").trim().toLowerCase(Locale.US);

        boolean textType =
                type.startsWith("text/")
                        || type.contains("application/json")
                        || type.contains("application/xml")
                        || type.contains("text/xml");
        // Unlike validateInitialPayload, this list includes "#extm3u", because here a playlist is
        // rejected as a page rather than with a separate check.
        boolean looksLikePage =
                text.startsWith("<!doctype")
                        || text.startsWith("<html")
                        || text.startsWith("<?xml")
                        || text.startsWith("{")
                        || text.startsWith("[")
                        || text.startsWith("error")
                        || text.startsWith("access denied")
                        || text.startsWith("forbidden")
                        || text.startsWith("unauthorized")
                        || text.startsWith("not found")
                        || text.startsWith("#extm3u");

        // Rejection needs a text signal and mostly printable bytes, so binary data served with a
        // text content type still passes when its bytes are not printable.
        if (
                (textType || looksLikePage)
                        && mostlyPrintable(prefix, textLength)
        ) {
            throw new InvalidPayloadException(
                    "الملف النهائي عبارة عن رسالة أو صفحة وليس ملف فيديو"
            );
        }

        // A detected video track is enough on its own; the signature and content-type checks below
        // are the fallback.
        if (hasVideoTrack(uri)) return;

        boolean knownMagic = hasKnownVideoSignature(prefix);
        boolean typeAllowsBinary =
                type.startsWith("video/")
                        || type.contains("octet-stream")
                        || type.isEmpty();
        if (!knownMagic || !typeAllowsBinary) {
            throw new InvalidPayloadException(
                    "تعذر التحقق من أن الملف النهائي يحتوي على فيديو صالح"
            );
        }
    }

    /**
     * Returns true as soon as any track's MIME type starts with "video/". Any exception while
     * opening or reading is logged and counts as no video track; the extractor is released in
     * every case.
     */
    private boolean hasVideoTrack(Uri uri) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(this, uri, null);
            int tracks = extractor.getTrackCount();
            for (int i = 0; i < tracks; i++) {
                MediaFormat format =
                        extractor.getTrackFormat(i);
                String mime = format.getString(
                        MediaFormat.KEY_MIME
                );
                if (
                        mime != null
                                && mime.toLowerCase(Locale.US)
                                .startsWith("video/")
                ) {
                    return true;
                }
            }
            return false;
        } catch (Exception error) {
            Log.w(TAG, "MediaExtractor validation could not confirm a video track", error);
            return false;
        } finally {
            try { extractor.release(); }
            catch (Exception ignored) {}
        }
    }

    /**
     * Plain file uris are read directly; other uris go through the content resolver. A null
     * descriptor gives an empty array, which validateFinalVideo rejects.
     */
    private byte[] readPrefix(
            Uri uri,
            int limit
    ) throws Exception {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            try (
                    InputStream stream =
                            new FileInputStream(
                                    new File(uri.getPath())
                            )
            ) {
                return readPrefixFromStream(stream, limit);
            }
        }

        try (
                ParcelFileDescriptor pfd =
                        getContentResolver()
                                .openFileDescriptor(uri, "r")
        ) {
            if (pfd == null) return new byte[0];
            try (
                    InputStream stream =
                            new FileInputStream(
                                    pfd.getFileDescriptor()
                            )
            ) {
                return readPrefixFromStream(stream, limit);
            }
        }
    }

    /**
     * Reads until limit bytes are collected or the stream ends, then returns a copy with exactly
     * the bytes read. A limit of 0 or less is raised to 1, and zero-length reads are retried
     * rather than treated as the end.
     */
    private byte[] readPrefixFromStream(
            InputStream stream,
            int limit
    ) throws Exception {
        int wanted = Math.max(1, limit);
        byte[] buffer = new byte[wanted];
        int offset = 0;
        while (offset < wanted) {
            int read = stream.read(
                    buffer,
                    offset,
                    wanted - offset
            );
            if (read < 0) break;
            if (read == 0) continue;
            offset += read;
        }
        byte[] exact = new byte[offset];
        System.arraycopy(buffer, 0, exact, 0, offset);
        return exact;
    }

    /**
     * Each pattern checks the length before indexing, and the first match returns true. The MPEG-TS
     * check needs 377 bytes because it reads index 376. The 4096-byte prefix covers every check.
     */
    private boolean hasKnownVideoSignature(byte[] header) {
        if (header == null) return false;
        int n = header.length;

        // Bytes 4 to 7 spell "ftyp".
        if (
                n >= 8
                        && header[4] == 'f'
                        && header[5] == 't'
                        && header[6] == 'y'
                        && header[7] == 'p'
        ) {
            return true;
        }

        // The first four bytes are compared with fixed values; each byte is masked with 0xFF
        // because Java bytes are signed.
        if (
                n >= 4
                        && (header[0] & 0xFF) == 0x1A
                        && (header[1] & 0xFF) == 0x45
                        && (header[2] & 0xFF) == 0xDF
                        && (header[3] & 0xFF) == 0xA3
        ) {
            return true;
        }

        // "RIFF" at the start and "AVI " at bytes 8 to 11, with bytes 4 to 7 not checked.
        if (
                n >= 12
                        && header[0] == 'R'
                        && header[1] == 'I'
                        && header[2] == 'F'
                        && header[3] == 'F'
                        && header[8] == 'A'
                        && header[9] == 'V'
                        && header[10] == 'I'
                        && header[11] == ' '
        ) {
            return true;
        }

        if (
                n >= 3
                        && header[0] == 'F'
                        && header[1] == 'L'
                        && header[2] == 'V'
        ) {
            return true;
        }

        if (
                n >= 4
                        && header[0] == 'O'
                        && header[1] == 'g'
                        && header[2] == 'g'
                        && header[3] == 'S'
        ) {
            return true;
        }

        // Three fixed bytes followed by one of two allowed values in byte 3.
        if (
                n >= 4
                        && (header[0] & 0xFF) == 0x00
                        && (header[1] & 0xFF) == 0x00
                        && (header[2] & 0xFF) == 0x01
                        && (
                        (header[3] & 0xFF) == 0xBA
                                || (header[3] & 0xFF) == 0xB3
                )
        ) {
            return true;
        }

        if (
                n >= 377
                        && (header[0] & 0xFF) == 0x47
                        && (header[188] & 0xFF) == 0x47
                        && (header[376] & 0xFF) == 0x47
        ) {
            return true;
        }

        // A sixteen-byte table compared in order from the start; all sixteen must match, and the
        // loop stops at the first difference.
        int[] asf = {
                0x30, 0x26, 0xB2, 0x75,
                0x8E, 0x66, 0xCF, 0x11,
                0xA6, 0xD9, 0x00, 0xAA,
                0x00, 0x62, 0xCE, 0x6C
        };
        if (n >= asf.length) {
            boolean match = true;
            for (int i = 0; i < asf.length; i++) {
                if ((header[i] & 0xFF) != asf[i]) {
                    match = false;
                    break;
                }
            }
            if (match) return true;
        }

        return false;
    }

    /**
     * Checks the first chunk of the file before it is written. Playlist content types or a leading
     * "#extm3u" are rejected, as are empty chunks and chunks that look like a text page or message
     * while being mostly printable. Every rejection is an InvalidPayloadException, so the download
     * fails permanently.
     */
    private void validateInitialPayload(
            String contentType,
            byte[] chunk,
            int length
    ) throws InvalidPayloadException {
        String type = safe(contentType).toLowerCase(Locale.US);
        if (
                type.contains("mpegurl")
                        || type.contains("vnd.apple.mpegurl")
        ) {
            throw new InvalidPayloadException(
                    "المحتوى المتاح بث متجزئ وليس ملف فيديو مباشر"
            );
        }

        if (length <= 0) {
            throw new InvalidPayloadException(
                    "الخادم أعاد استجابة فارغة بدلاً من ملف الفيديو"
            );
        }

        // At most 2,048 bytes are decoded, trimmed, lower-cased and stripped of the byte order
        // mark before the prefix checks.
        int textLength = Math.min(length, 2048);
        String text = new String(
                chunk,
                0,
                textLength,
                StandardCharsets.UTF_8
        ).replace("\uFEFF", "").trim().toLowerCase(Locale.US);

        if (text.startsWith("#extm3u")) {
            throw new InvalidPayloadException(
                    "المحتوى المتاح بث متجزئ وليس ملف فيديو مباشر"
            );
        }

        boolean textType =
                type.startsWith("text/")
                        || type.contains("application/json")
                        || type.contains("application/xml")
                        || type.contains("text/xml");
        boolean looksLikePage =
                text.startsWith("<!doctype")
                        || text.startsWith("<html")
                        || text.startsWith("<?xml")
                        || text.startsWith("{")
                        || text.startsWith("[")
                        || text.startsWith("error")
                        || text.startsWith("access denied")
                        || text.startsWith("forbidden")
                        || text.startsWith("unauthorized")
                        || text.startsWith("not found");

        if (
                (textType || looksLikePage)
                        && mostlyPrintable(chunk, textLength)
        ) {
            throw new InvalidPayloadException(
                    "الخادم أعاد رسالة أو صفحة بدلاً من ملف الفيديو"
            );
        }
    }

    /**
     * Counts tab, line feed, carriage return and 0x20 to 0x7E among the first 512 bytes and needs
     * at least 90 percent. For example, 512 bytes need 512 * 9 / 10 = 460 printable bytes, and 10
     * bytes need 9. A null array or non-positive length returns false.
     */
    private boolean mostlyPrintable(
            byte[] bytes,
            int length
    ) {
        if (
                bytes == null
                        || length <= 0
        ) return false;

        int limit = Math.min(length, 512);
        int printable = 0;
        for (int i = 0; i < limit; i++) {
            int value = bytes[i] & 0xFF;
            if (
                    value == 0x09
                            || value == 0x0A
                            || value == 0x0D
                            || (value >= 0x20 && value <= 0x7E)
            ) {
                printable++;
            }
        }
        return printable >= limit * 9 / 10;
    }

    /**
     * Permanent means retrying cannot help: invalid payloads and HTTP 4xx codes other than 408,
     * 425 and 429. For example, 404 breaks the loop at once, while 429, any 5xx code and network
     * errors are retried.
     */
    private boolean isPermanentFailure(Exception error) {
        if (error == null) return false;
        if (error instanceof InvalidPayloadException) {
            return true;
        }
        if (
                error
                        instanceof HttpDataSource.InvalidResponseCodeException
        ) {
            int code = ((HttpDataSource.InvalidResponseCodeException)
                    error).responseCode;
            return code != 408
                    && code != 425
                    && code != 429
                    && code >= 400
                    && code < 500;
        }
        return false;
    }

    /**
     * The partial file is discarded for exactly the permanent failures and kept for every other
     * case.
     */
    private boolean shouldDiscardPartial(Exception error) {
        return isPermanentFailure(error);
    }

    /**
     * Turns an exception into the stored reason text. The download's own exception types use their
     * message, HTTP codes map to fixed texts, then the root cause's type is checked, then
     * substrings of the top-level message. The remaining message is cut to 140 characters; a null
     * error gives a generic text.
     */
    private String describeError(Exception error) {
        if (error == null) return "تعذر التحميل";

        if (
                error instanceof InvalidPayloadException
                        || error instanceof IncompleteTransferException
                        || error instanceof ResumeRestartException
        ) {
            String message = safe(error.getMessage());
            return message.isEmpty()
                    ? "استجابة غير صالحة من الخادم"
                    : message;
        }

        if (
                error
                        instanceof HttpDataSource.InvalidResponseCodeException
        ) {
            int code = ((HttpDataSource.InvalidResponseCodeException)
                    error).responseCode;
            if (code == 401 || code == 403) {
                return "الخادم رفض طلب التحميل (HTTP " + code + ")";
            }
            if (code == 404) {
                return "ملف الفيديو غير موجود على الخادم (HTTP 404)";
            }
            if (code == 416) {
                return "الخادم رفض استكمال الجزء السابق (HTTP 416)";
            }
            return "خطأ من خادم الفيديو (HTTP " + code + ")";
        }

        // Walks to the deepest cause, stopping when a cause points to itself, so a network error
        // wrapped by the data source is still recognised.
        Throwable root = error;
        while (
                root.getCause() != null
                        && root.getCause() != root
        ) {
            root = root.getCause();
        }

        if (
                root instanceof SocketTimeoutException
        ) {
            return "انتهت مهلة الاتصال بخادم الفيديو";
        }
        if (
                root instanceof UnknownHostException
        ) {
            return "تعذر الوصول إلى خادم الفيديو";
        }
        if (
                root instanceof ConnectException
        ) {
            return "تعذر الاتصال بخادم الفيديو";
        }

        String message = safe(error.getMessage());
        if (message.isEmpty()) {
            // With no message, the exception's simple class name becomes the text, so the reason
            // is never blank.
            message = error.getClass().getSimpleName();
        }
        // Matching is case-insensitive on the top-level message and is tried only after the
        // root-cause checks above.
        String lower = message.toLowerCase(Locale.US);
        if (
                lower.contains("failed to connect")
                        || lower.contains("connection refused")
        ) {
            return "تعذر الاتصال بخادم الفيديو بعد تحرير اتصال المشاهدة";
        }
        if (
                lower.contains("connect timed out")
                        || lower.contains("timeout")
        ) {
            return "انتهت مهلة الاتصال بخادم الفيديو";
        }
        if (
                lower.contains("connection reset")
                        || lower.contains("unexpected end of stream")
                        || lower.contains("broken pipe")
                        || lower.contains("connection abort")
        ) {
            return "انقطع اتصال خادم الفيديو أثناء التحميل";
        }
        if (message.length() > 140) {
            message = message.substring(0, 140).trim();
        }
        return message;
    }

    /**
     * Integer percent, capped at 99 so that only the success path shows 100. For example, 512 MB
     * of 1,024 MB gives 50, bytes equal to the total give 99, and an unknown or zero total gives
     * 0.
     */
    private int progressFor(
            long bytes,
            long total
    ) {
        if (
                total > 0
                        && bytes > 0
        ) {
            return (int) Math.min(
                    99,
                    bytes * 100L / total
            );
        }
        return 0;
    }

    /**
     * Uses binary units with one decimal up to MB and two decimals for GB. For example, 1,536
     * gives "1.5 KB", 1,048,576 gives "1.0 MB", and values under 1,024 stay in bytes.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.1f KB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format(Locale.US, "%.1f MB", mb);
        }
        double gb = mb / 1024.0;
        return String.format(Locale.US, "%.2f GB", gb);
    }

    /* ── records ───────────────────────────────────────────────── */

    private JSONObject readRecord(String id) {
        // Returns null for a missing record and also for one that no longer parses as JSON, so
        // both look the same to callers.
        try {
            String value = prefs().getString(
                    "d_" + id,
                    null
            );
            return value == null
                    ? null
                    : new JSONObject(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /* ── storage ───────────────────────────────────────────────── */

    private Uri createDestination(
            String fileName
    ) throws Exception {
        // On API 29+ a pending row is inserted in Downloads under "Brilerio IPTV". It stays
        // pending until finishDestination publishes it; a null insert result is reported as an
        // error.
        if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ) {
            ContentValues values =
                    new ContentValues();
            values.put(
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    fileName
            );
            values.put(
                    MediaStore.MediaColumns.MIME_TYPE,
                    "video/*"
            );
            values.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS
                            + "/Brilerio IPTV"
            );
            values.put(
                    MediaStore.MediaColumns.IS_PENDING,
                    1
            );
            Uri uri =
                    getContentResolver().insert(
                            MediaStore.Downloads
                                    .EXTERNAL_CONTENT_URI,
                            values
                    );
            if (uri == null) {
                throw new IllegalStateException(
                        "تعذر إنشاء ملف التحميل"
                );
            }
            return uri;
        }

        // Below API 29 the file lives in the app's external downloads folder. Only the uri is
        // built here; the file is created on the first openDestinationAt, so until then
        // destinationSize returns -1.
        File parent = new File(
                getExternalFilesDir(
                        Environment.DIRECTORY_DOWNLOADS
                ),
                "Brilerio IPTV"
        );
        if (
                !parent.exists()
                        && !parent.mkdirs()
        ) {
            throw new IllegalStateException(
                    "تعذر إنشاء مجلد التحميل"
            );
        }
        File file = new File(
                parent,
                fileName
        );
        return Uri.fromFile(file);
    }

    /**
     * Returns the current byte count, or -1 for a null uri, a missing plain file, a null
     * descriptor or any error; callers read -1 as "unknown or gone".
     */
    private long destinationSize(Uri uri) {
        if (uri == null) return -1;
        try {
            if (
                    "file".equalsIgnoreCase(
                            uri.getScheme()
                    )
            ) {
                File file = new File(
                        uri.getPath()
                );
                return file.exists()
                        ? file.length()
                        : -1;
            }
            try (
                    ParcelFileDescriptor pfd =
                            getContentResolver()
                                    .openFileDescriptor(uri, "r")
            ) {
                return pfd != null
                        ? pfd.getStatSize()
                        : -1;
            }
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Opens the destination for writing at the given position, truncating anything after it first,
     * so later writes form a contiguous file with no stale tail. A negative position is treated as
     * 0; plain files are created if missing.
     */
    private DestinationOutput openDestinationAt(
            Uri uri,
            long position
    ) throws Exception {
        if (uri == null) {
            throw new IllegalStateException(
                    "مسار التحميل غير متاح"
            );
        }

        ParcelFileDescriptor pfd;
        if (
                "file".equalsIgnoreCase(
                        uri.getScheme()
                )
        ) {
            int mode =
                    ParcelFileDescriptor
                            .MODE_READ_WRITE
                            | ParcelFileDescriptor
                            .MODE_CREATE;
            pfd = ParcelFileDescriptor.open(
                    new File(uri.getPath()),
                    mode
            );
        } else {
            pfd = getContentResolver()
                    .openFileDescriptor(uri, "rw");
        }

        if (pfd == null) {
            throw new IllegalStateException(
                    "تعذر فتح ملف التحميل"
            );
        }

        FileOutputStream fos =
                new FileOutputStream(
                        pfd.getFileDescriptor()
                );
        FileChannel channel =
                fos.getChannel();

        long safePosition = Math.max(
                0,
                position
        );

        // Truncation only shrinks; a file shorter than the position is left as it is and the write
        // starts at the position.
        if (
                channel.size() > safePosition
        ) {
            channel.truncate(
                    safePosition
            );
        }
        channel.position(
                safePosition
        );

        // Buffers writes in 128 KiB blocks; the caller must flush or close to get them into the
        // file.
        return new DestinationOutput(
                pfd,
                new BufferedOutputStream(
                        fos,
                        BUFFER_SIZE
                )
        );
    }

    /**
     * Clears IS_PENDING so the MediaStore entry becomes visible to other apps. It does nothing for
     * plain files or before API 29, and errors are ignored.
     */
    private void finishDestination(
            Uri uri
    ) {
        if (
                uri == null
                        || Build.VERSION.SDK_INT
                        < Build.VERSION_CODES.Q
                        || "file".equalsIgnoreCase(
                        uri.getScheme()
                )
        ) {
            return;
        }
        try {
            ContentValues values =
                    new ContentValues();
            values.put(
                    MediaStore.MediaColumns
                            .IS_PENDING,
                    0
            );
            getContentResolver().update(
                    uri,
                    values,
                    null,
                    null
            );
        } catch (Exception ignored) {}
    }

    /**
     * Deletes a plain file or the content row behind the uri. It is used for pending and published
     * entries alike, and errors are ignored.
     */
    private void deletePendingDestination(
            Uri uri
    ) {
        if (uri == null) return;
        try {
            if (
                    "file".equalsIgnoreCase(
                            uri.getScheme()
                    )
            ) {
                File file = new File(
                        uri.getPath()
                );
                if (
                        file.exists()
                ) file.delete();
            } else {
                getContentResolver().delete(
                        uri,
                        null,
                        null
                );
            }
        } catch (Exception ignored) {}
    }

    /* ── persistence and UI ───────────────────────────────────── */

    private void writeRecord(
            String id,
            String title,
            String fileName,
            String kind,
            long createdAt,
            int status,
            long bytes,
            long total,
            int progress,
            String localUri,
            String failureReason
    ) {
        // Builds a complete new record each time and replaces the stored one, so every field must
        // be passed in again. bytes is clamped to at least 0, progress to 0 to 100, and
        // indeterminate is true only for pending or running downloads with no positive total.
        try {
            JSONObject d =
                    new JSONObject();
            d.put("id", id);
            d.put(
                    "title",
                    title.isEmpty()
                            ? "Brilerio IPTV"
                            : title
            );
            d.put("fileName", fileName);
            d.put("kind", kind);
            d.put("createdAt", createdAt);
            d.put("status", status);
            d.put(
                    "bytes",
                    Math.max(0, bytes)
            );
            d.put("total", total);
            d.put(
                    "progress",
                    Math.max(
                            0,
                            Math.min(100, progress)
                    )
            );
            d.put(
                    "indeterminate",
                    (
                            status
                                    == STATUS_PENDING
                                    || status
                                    == STATUS_RUNNING
                    ) && total <= 0
            );
            d.put(
                    "localUri",
                    localUri
            );
            d.put(
                    "reason",
                    failureReason
            );
            d.put(
                    "engine",
                    "media3-service-v5-controls"
            );
            prefs()
                    .edit()
                    .putString(
                            "d_" + id,
                            d.toString()
                    )
                    .apply();
        } catch (Exception ignored) {}
    }

    /**
     * Every key for every download id lives in this one private preferences file.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences(
                PREFS,
                MODE_PRIVATE
        );
    }

    /**
     * Notification channels exist only on API 26+, so nothing is created below that; low
     * importance keeps progress updates quiet.
     */
    private void ensureChannel() {
        if (
                Build.VERSION.SDK_INT
                        < Build.VERSION_CODES.O
                        || notificationManager == null
        ) return;

        NotificationChannel channel =
                new NotificationChannel(
                        CHANNEL_ID,
                        "تحميلات Brilerio IPTV",
                        NotificationManager
                                .IMPORTANCE_LOW
                );
        channel.setDescription(
                "تحميل الأفلام والحلقات في الخلفية"
        );
        notificationManager.createNotificationChannel(
                channel
        );
    }

    /**
     * At progress 100 or more the notification shows completion, is not ongoing and has no bar.
     * Below 100 it is ongoing and shows a bar that is determinate unless indeterminate is set.
     */
    private Notification buildNotification(
            String title,
            int progress,
            boolean indeterminate
    ) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        this,
                        CHANNEL_ID
                )
                        .setSmallIcon(
                                R.mipmap.ic_launcher
                        )
                        .setContentTitle(
                                title == null
                                        || title.trim().isEmpty()
                                        ? "Brilerio IPTV"
                                        : title
                        )
                        .setContentText(
                                progress >= 100
                                        ? "اكتمل التحميل"
                                        : "يستمر التحميل في الخلفية"
                        )
                        .setOngoing(
                                progress < 100
                        )
                        .setOnlyAlertOnce(
                                true
                        )
                        .setPriority(
                                NotificationCompat
                                        .PRIORITY_LOW
                        );

        if (progress < 100) {
            builder.setProgress(
                    100,
                    Math.max(0, progress),
                    indeterminate
            );
        }
        return builder.build();
    }

    /**
     * The bar is indeterminate only when the total size is unknown.
     */
    private void updateForeground(
            String title,
            int progress,
            boolean totalKnown
    ) {
        try {
            Notification notification =
                    buildNotification(
                            title,
                            progress,
                            !totalKnown
                    );
            // The shared foreground id is reused, so the progress update replaces the existing
            // foreground notification instead of adding another.
            if (notificationManager != null) {
                notificationManager.notify(
                        FOREGROUND_ID,
                        notification
                );
            }
        } catch (Exception ignored) {}
    }

    /**
     * Turns null into "" and trims, so callers can test isEmpty without null checks.
     */
    private static String safe(String value) {
        return value == null
                ? ""
                : value.trim();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts running workers and drops queued tasks. A worker blocked in the
        // back-off sleep then fails, and the executor.isShutdown check ends its loop.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through started intents; binding is not supported.
        return null;
    }
}
