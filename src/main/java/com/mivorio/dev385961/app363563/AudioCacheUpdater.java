/*
 * Records on a background worker that one audio cache entry is downloaded: it loads a cache map
 * file, sets the entry's path, flag and DOWNLOADED status, and saves the map back. onStartCommand
 * sees each intent first on the main thread. On Oreo and later it shows a foreground notification
 * on the channel made in onCreate, and a CANCEL action cancels the current task and stops the
 * service. onHandleIntent then loads and saves on the worker, keeping the current TaskMonitor in
 * the shared volatile task field so other threads can cancel it. Local SAVED, CANCELLED or ERROR
 * broadcasts report the outcome with the request's extras.
 */
package com.mivorio.dev385961.app363563;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Notification channel id, which must be the same in two places: onCreate registers the
     * channel under it and onStartCommand builds the foreground notification on it.
     */
    private static String channelId = "audio_cache";

    /**
     * A resource id used as the foreground notification's id, the same for every request.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Whether startForeground is in effect; checked at the end of each intent and in onDestroy
     * before calling stopForeground, and cleared whenever foreground is stopped.
     */
    private boolean foreground;

    private LocalBroadcastManager broadcastManager;

    /**
     * The load or save in progress, or null; volatile because the worker thread writes it while
     * onStartCommand and onDestroy read it on the main thread to cancel it.
     */
    private volatile CacheTask task;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Sends out a broadcast messager to indicate task has been cancelled. This will pass along any extras
     *  passed with the original intent.
     */
    private void sendCancelledBroadcast(Intent intent) {
        // Send out message
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(
                "com.mivorio.dev385961.app363563.AudioCacheUpdater.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Copying the request's extras lets receivers match the outcome to the key and file
            // they asked about.
            cancelledIntent.putExtras(intent.getExtras());
        }
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // get it.
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Sends out a broadcast messager to indicate task has had a fatal error. This will pass along any extras
     *  passed with the original intent.
     */
    private void sendErrorBroadcast(Intent intent) {
        // Send out message
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.mivorio.dev385961.app363563.AudioCacheUpdater.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(errorIntent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Get broadcaster for this context
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create notification channel for Android Oreo+, even if we don't start service like that
        // until later
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Oreo on; registering it here means the startForeground call in
        // onStartCommand always finds it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    AudioCacheUpdater.this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, with no lock-screen content, badge, lights or vibration, keeps the
            // saving notice quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Stop any existing task
        if (task!= null) {
            // Cancelling the shared task signals a load or save still running on the worker when
            // the service is torn down.
            task.cancel();
            task = null;
        }

        // Stop foreground
        if (foreground) {
            // Passing true also removes the notification.
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Labelled block: every outcome that has already sent its broadcast breaks out to the
        // foreground cleanup at the end, skipping the error broadcast below.
        handleIntent:
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev385961.app363563.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                // Get extras
                String cacheFilename = intent.getStringExtra(
                        "com.mivorio.dev385961.app363563.extra.AUDIO_CACHE_FILENAME");
                // Filename, key and path must each be non-null and non-empty; if any fails,
                // control falls past these ifs to the error broadcast.
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    String key = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.KEY");
                    if (key != null && key.length() > 0) {
                        // Get path for the item
                        String path = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.PATH");
                        if (path != null && path.length() > 0) {
                            // Get audio cache map to update it
                            final AudioCacheMap audioCacheMap = new AudioCacheMap();

                            // Create new task so the work can be cancelled
                            final CacheTask loadTask = new TaskMonitor();
                            // The task is published before loading so a CANCEL arriving on the
                            // main thread during the load can reach it.
                            task = loadTask;

                            // Load the cache map
                            try {
                                audioCacheMap.load(this, cacheFilename, loadTask);
                                boolean cancelled = (loadTask.isCancelled());
                                task = null;
                                if (cancelled) {
                                    sendCancelledBroadcast(intent);
                                    break handleIntent;
                                }
                            }
                            catch (FileNotFoundException e) {
                                // Continue without an existing cache file
                            } catch (IOException e) {
                                // Any other read failure ends the request with ERROR and never
                                // writes the file.
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                task = null;
                                break handleIntent;
                            }

                            // Set status and path in audio cache status map
                            audioCacheMap.setFilePath(key, path);
                            // These updates run only after a successful load or a missing file,
                            // keyed by the KEY extra.
                            audioCacheMap.setFlag(key, true);
                            audioCacheMap.setStatus(key,
                                    CacheItem.TransferStatus.DOWNLOADED);

                            // Save the updated cache map
                            if (cacheFilename != null && cacheFilename.length() > 0) {
                                final CacheTask saveTask = new TaskMonitor();
                                task = saveTask;
                                try {
                                    // The save gets its own TaskMonitor, so a cancel during saving
                                    // is checked apart from one during loading.
                                    audioCacheMap.save(this, cacheFilename, saveTask);
                                    if (saveTask.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        break handleIntent;
                                    }
                                    task = null;
                                    // Success is reported as SAVED, carrying the original extras
                                    // like the other broadcasts.
                                    Intent savedIntent = new Intent();
                                    savedIntent.setAction(
                                            "com.mivorio.dev385961.app363563.AudioCacheUpdater.broadcast.SAVED");
                                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        savedIntent.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(savedIntent);
                                    break handleIntent;
                                } catch (IOException e) {
                                    // A save failure falls through the nested ifs to the error
                                    // broadcast.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Issue with parameters or saving. Send back error broadcast
                sendErrorBroadcast(intent);
            } else if ("com.mivorio.dev385961.app363563.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }

        }

        // Stop foreground
        if (foreground) {
            // Runs after every intent, including unknown actions and a null intent, so the
            // notification from onStartCommand does not outlive the work.
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent gets no notification and no cancel check and is just passed on to super.
        if (intent != null) {

            // Start service as foreground service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                        getApplicationContext(), channelId);
                Notification notification = notificationBuilder
                        .setContentTitle(AudioCacheUpdater.this.getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                // On Oreo and later every non-null intent, CANCEL included, shows the saving
                // notification before it is queued.
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null) {
                // Check for cancel action. If so cancel the task and stop service
                if (action.equals("com.mivorio.dev385961.app363563.AudioCacheUpdater.action.CANCEL")) {
                    if (task != null) {
                        task.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    // Stopping the service also runs onDestroy, which repeats the cancel and
                    // cleanup.
                    stopSelf();
                }
            }
        }

        // super queues the intent for onHandleIntent on the worker thread and supplies the restart
        // mode.
        return super.onStartCommand(intent, flags, startId);
    }

}
