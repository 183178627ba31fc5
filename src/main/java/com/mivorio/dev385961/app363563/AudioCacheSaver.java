/*
 * Handles one save request at a time on the IntentService worker thread. It looks up the map that
 * AudioCacheService holds under the requested file name and writes it with a cancellable
 * TaskMonitor. On API 26 and up, onStartCommand puts the service in the foreground with a
 * low-importance notification before the request is queued. onHandleIntent and onDestroy both
 * leave the foreground again.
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

import java.io.IOException;

/**
 * Saves the audio cache map that the AudioCacheService put under the file name
 * (AudioCacheService.putCacheMap) to that file in the app's files dir. Broadcasts SAVED, CANCELLED
 * or ERROR, passing along the extras of the request.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Channel and notification id of the saving notification. The id comes from an id resource, so
     * it stays distinct from the app's other notification ids.
     */
    private static String channelId = "audio_cache";

    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * True between startForeground in onStartCommand and the stopForeground that follows. It is
     * read on the worker thread and in onDestroy.
     */
    private boolean foreground;

    private LocalBroadcastManager broadcastManager;

    private CacheTask task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void sendResultBroadcast(String action, Intent intent) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            resultIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create notification channel for Android Oreo+
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel; creating one that already exists leaves it
        // as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The saving notification stays off the lock screen and the launcher badge and makes
            // no light or vibration.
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
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
            // The map must have been put under the same file name beforehand; without one the
            // request fails with ERROR and the file is not touched.
            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
            if (audioCacheMap == null) {
                sendResultBroadcast("com.mivorio.dev385961.app363563.AudioCacheSaver.broadcast.ERROR", intent);
            } else {
                task = new TaskMonitor();
                try {
                    // save writes to a temporary file and renames it, so a cancelled or failed
                    // save leaves the saved file as it was.
                    audioCacheMap.save(this, fileName, task);
                    if (task != null && task.isCancelled()) {
                        sendResultBroadcast("com.mivorio.dev385961.app363563.AudioCacheSaver.broadcast.CANCELLED", intent);
                    } else {
                        sendResultBroadcast("com.mivorio.dev385961.app363563.AudioCacheSaver.broadcast.SAVED", intent);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    sendResultBroadcast("com.mivorio.dev385961.app363563.AudioCacheSaver.broadcast.ERROR", intent);
                }
                task = null;
            }
        }

        // Stop foreground
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Runs on the main thread before super queues the intent for onHandleIntent, so the
     * notification is up before the save starts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: go to the foreground on Android Oreo+
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            foreground = true;
            startForeground(notificationId, notification);
        }
        // super hands the intent to the worker thread and returns the IntentService's start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
