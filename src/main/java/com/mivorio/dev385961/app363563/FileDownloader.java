/*
 * Runs download requests one at a time on the IntentService worker thread, while CANCEL intents
 * are acted on as they arrive in onStartCommand. The worker publishes currentUri and task for the
 * running download. A CANCEL for that URI cancels the task, whose flag the copy loop polls. The
 * CANCEL's time is also kept in cancelTimes, so a queued request for the URI that is not newer is
 * dropped when it is reached. Bytes go to TO_PATH plus ".part" and are renamed to TO_PATH only
 * after a full read. Each outcome is a local broadcast.
 */
package com.mivorio.dev385961.app363563;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one request after the other. The request's
 * ACCEPT_HEADER is sent as the Accept header, and a response of one of its UNACCEPTABLE_MIME_TYPES
 * is refused. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each passing along
 * the extras of the request. CANCEL stops the download of its FROM_URI that was requested before it.
 */
public class FileDownloader extends IntentService {

    /**
     * Minimum milliseconds between PROGRESS broadcasts inside the copy loop.
     */
    private static final long PROGRESS_INTERVAL = 500;

    private LocalBroadcastManager broadcastManager;

    // Download running now
    private volatile String currentUri;
    /**
     * Written by the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; null between downloads.
     */
    private volatile CacheTask task;

    // Time of the last CANCEL of each URI
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Every broadcast copies the request's extras, so receivers can tell which download it
     * concerns.
     */
    private Intent createBroadcast(String action, Intent intent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            resultIntent.putExtras(intent.getExtras());
        }
        return resultIntent;
    }

    private void sendResultBroadcast(String action, Intent intent) {
        broadcastManager.sendBroadcast(createBroadcast(action, intent));
    }

    /**
     * The IOException path passes null, so that ERROR has no ERROR_MESSAGE extra.
     */
    private void sendErrorBroadcast(Intent intent, String message) {
        Intent errorIntent = createBroadcast("com.mivorio.dev385961.app363563.FileDownloader.broadcast.ERROR", intent);
        if (message != null) {
            errorIntent.putExtra("com.mivorio.dev385961.app363563.extra.ERROR_MESSAGE", message);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendProgressBroadcast(Intent intent, long progressBytes, long totalBytes) {
        Intent progressIntent = createBroadcast("com.mivorio.dev385961.app363563.FileDownloader.broadcast.PROGRESS", intent);
        progressIntent.putExtra("com.mivorio.dev385961.app363563.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("com.mivorio.dev385961.app363563.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any running download
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL acts at once instead of
        // waiting behind the running download; it is still passed to super, and onHandleIntent
        // then ignores it.
        if (intent != null && "com.mivorio.dev385961.app363563.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI");
            if (uri != null) {
                // Without a TIMESTAMP the cancel time is now, which outdates every request for
                // this URI queued with an earlier TIMESTAMP.
                cancelTimes.put(uri, intent.getLongExtra("com.mivorio.dev385961.app363563.extra.TIMESTAMP", System.currentTimeMillis()));
                // Copied to a local because the worker may set task to null between the check and
                // the call.
                CacheTask runningTask = task;
                if (runningTask != null && uri.equals(currentUri)) {
                    runningTask.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancellation is handled in onStartCommand
        if (intent == null || "com.mivorio.dev385961.app363563.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.TO_PATH");

        // Cancelled before it started
        Long cancelTime = cancelTimes.get(fromUri);
        // A request stamped 1000 after a cancel stamped 1200 gives 1200 >= 1000, so CANCELLED is
        // sent and nothing is fetched; a request without TIMESTAMP counts as 0, so any recorded
        // cancel of its URI drops it.
        if (cancelTime != null && cancelTime >= intent.getLongExtra("com.mivorio.dev385961.app363563.extra.TIMESTAMP", 0L)) {
            sendResultBroadcast("com.mivorio.dev385961.app363563.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }

        // Published before connecting, so a CANCEL arriving during the connection or the copy
        // finds this task.
        CacheTask downloadTask = new TaskMonitor();
        currentUri = fromUri;
        task = downloadTask;
        File file = new File(toPath);
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            // Refused by the server
            int responseCode = connection.getResponseCode();
            // Any status but 200, even another 2xx code, ends as ERROR with the status in the
            // message, before any file is created.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                sendErrorBroadcast(intent, getString(R.string.download_error_server, responseCode));
                return;
            }

            // Refused by type
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(
                    "com.mivorio.dev385961.app363563.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableTypes != null) {
                // Parameters and case are dropped, e.g. "Text/HTML; charset=UTF-8" becomes
                // "text/html" and matches a listed "TEXT/HTML".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptableType : unacceptableTypes) {
                    if (mimeType.equals(unacceptableType.toLowerCase(Locale.US))) {
                        sendErrorBroadcast(intent, getString(R.string.download_error_type, mimeType));
                        return;
                    }
                }
            }

            sendResultBroadcast("com.mivorio.dev385961.app363563.FileDownloader.broadcast.DOWNLOADING", intent);
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send PROGRESS; then chunks at 0, 200 and
            // 600 ms send only at 0 and 600. Until the final broadcast, TOTAL_BYTES is -1 when the
            // length is unknown.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel stops the copy within one 16384-byte
                    // buffer, or after a read that blocks for up to the 30 s timeout.
                    if (downloadTask.isCancelled()) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        sendProgressBroadcast(intent, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download leaves no .part file and never replaces an existing file at
            // TO_PATH.
            if (downloadTask.isCancelled()) {
                partFile.delete();
                sendResultBroadcast("com.mivorio.dev385961.app363563.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            // When the length was unknown, the byte count is sent as the total, e.g. 40000 of
            // 40000, so listeners can show completion.
            sendProgressBroadcast(intent, progressBytes, totalBytes < 0 ? progressBytes : totalBytes);
            // renameTo only returns false, so the failure is raised as an IOException to reach the
            // same cleanup and ERROR as a network failure.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }
            sendResultBroadcast("com.mivorio.dev385961.app363563.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            partFile.delete();
            sendErrorBroadcast(intent, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared in every outcome, so a later CANCEL for this URI cannot cancel the next
            // download.
            task = null;
            currentUri = null;
        }
    }
}
