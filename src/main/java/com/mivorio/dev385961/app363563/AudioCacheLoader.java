/*
 * Handles one load request at a time on the IntentService worker thread. It reads the named file
 * into a fresh AudioCacheMap with a cancellable TaskMonitor and registers the map with
 * AudioCacheService only when the load completes. onDestroy cancels a load still running, and each
 * outcome is reported as a local broadcast.
 */
package com.mivorio.dev385961.app363563;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache map from its file in the app's files dir and hands it to the
 * AudioCacheService (AudioCacheService.putCacheMap). Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED
 * or ERROR, passing along the extras of the request.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * The monitor of the load in progress; onDestroy cancels it. It is null between requests.
     */
    private CacheTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The result copies the request's extras so a receiver can tell which file it concerns.
     * Because it carries CATEGORY_DEFAULT, a receiver's filter must list that category to match.
     */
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
    }

    @Override
    public void onDestroy() {
        // Stop any existing task
        if (task != null) {
            task.cancel();
            task = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // FILENAME names a file in the app's files dir, and the same name keys the map in
        // AudioCacheService.
        String fileName = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
        AudioCacheMap audioCacheMap = new AudioCacheMap();
        task = new TaskMonitor();
        try {
            // load reads into a separate map and returns early when cancelled, so a cancelled load
            // leaves this new map empty and it is never handed on.
            audioCacheMap.load(this, fileName, task);
            if (task != null && task.isCancelled()) {
                sendResultBroadcast("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.CANCELLED", intent);
            } else {
                AudioCacheService.putCacheMap(fileName, audioCacheMap);
                sendResultBroadcast("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            // A missing cache file is reported apart from read failures; an unknown file version
            // also counts as ERROR.
            sendResultBroadcast("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            sendResultBroadcast("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.ERROR", intent);
        }
        task = null;
    }
}
