/*
 * Keeps the in-memory audio cache map for the selected cache file and coordinates the background
 * services that download audio and load, save or update cache maps. Callers use the public methods
 * through the binder, or send action intents to onStartCommand. Those methods start
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, whose local broadcasts
 * come back to the four inner receivers registered in onCreate. The receivers update the current
 * map, the pending-URL set and the loading and saving name fields, then announce results as
 * AudioCache broadcasts. Maps pass between components by file name through the static registry,
 * and the service stays in the foreground while its download counter is above zero.
 */
package com.mivorio.dev385961.app363563;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the ServiceBinder returned by onBind. Most public
 * methods are no-ops or return fallbacks once onDestroy has set cacheMap to null.
 */
public class AudioCacheService
extends Service
implements CacheBindingTask
{

    /**
     * Handles AudioCacheLoader results for two kinds of request: plain loads started by
     * startLoading, and loads with MERGE_AND_DELETE set, started by loadAndMerge.
     */
    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
                // The else below pairs with the MERGE_AND_DELETE check, so a plain LOADED result
                // is handled only when the name is non-empty and is still the current file.
                if(fileName != null && fileName.length() > 0)
                    if(intent.getBooleanExtra("com.mivorio.dev385961.app363563.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge mode: the loaded map of another file is folded into the current
                        // one. lastChangeTime is bumped only on success, so the next save writes
                        // the merged result.
                        if(mergeAndDelete(fileName))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else
                    if(fileName.equals(currentFileName))
                    {
                        // A plain load for the current file re-runs switchCache with merge true,
                        // which keeps entries gathered in memory while the file was loading. A
                        // LOADED result for a file that is no longer current is ignored.
                        switchCache(fileName, true);
                        if(fileName.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Clearing loadingFileName lets startLoading accept the same name again.
                        loadingFileName = "";
                    }
            } else
            if("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
                // Only the load being tracked is reported, so a cancelled merge load is normally
                // silent.
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else
            if("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
                // A missing file in merge mode is recorded in preferences so that loadAndMerge
                // never asks for it again. markNotFound ignores a null or empty name.
                if(intent.getBooleanExtra("com.mivorio.dev385961.app363563.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, fileName);
                else
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            } else
            if("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
                // Errors from merge loads are dropped; only the tracked plain load produces an
                // ERROR broadcast.
                if(!intent.getBooleanExtra("com.mivorio.dev385961.app363563.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }

        public AudioCacheLoaderReceiver()
        {
        }
    }

    /**
     * Handles AudioCacheSaver results. All three outcomes act only on the save tracked in
     * savingFileName, clear it, and then start any load that was waiting for the save to end.
     */
    public class AudioCacheSaverReceiver
    extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev385961.app363563.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    // Recording the save time makes hasChangedSinceSave false until the next
                    // status change or merge.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // A deferred load starts only after savingFileName is cleared, so loading
                    // never overlaps the tracked save.
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else
            if("com.mivorio.dev385961.app363563.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else
            if("com.mivorio.dev385961.app363563.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }

        public AudioCacheSaverReceiver()
        {
        }
    }

    /**
     * Handles results of SET_DOWNLOADED requests made by startSetDownloaded for downloads that
     * belong to another cache file.
     */
    public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev385961.app363563.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.KEY");
                // Results without a KEY are ignored entirely, including their autoplay request.
                if(url == null || url.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.PATH");
                // The autoplay PendingIntent is fired before any bookkeeping. A cancelled
                // PendingIntent is ignored.
                if(intent.getBooleanExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY", false))
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY_INTENT");
                    if(autoplayIntent != null)
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch(PendingIntent.CanceledException e) { }
                }
                // The finish call must follow only a URL this service is still tracking; otherwise
                // activeDownloads would be decremented twice for one download.
                if(isPending(url))
                {
                    removePendingUrl(url);
                    broadcastDownloaded(url, path);
                    finishDownload();
                } else
                {
                    broadcastDownloaded(url, path);
                }
            } else
            if("com.mivorio.dev385961.app363563.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.KEY");
                // Cancel and error results only balance the counter, and only for a tracked URL;
                // nothing is broadcast.
                if(url != null && url.length() > 0 && isPending(url))
                {
                    removePendingUrl(url);
                    finishDownload();
                }
            } else
            if("com.mivorio.dev385961.app363563.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.KEY");
                if(url != null && url.length() > 0 && isPending(url))
                {
                    removePendingUrl(url);
                    finishDownload();
                }
            }
        }

        public AudioCacheUpdaterReceiver()
        {
        }
    }

    /**
     * Handles FileDownloader broadcasts. Events are acted on when the download was started for the
     * current cache file, or when the current map already reports the URL as downloaded.
     */
    public class FileDownloaderReceiver
    extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // downloadItem and cancelDownload put currentFileName in this extra, so a match means
            // the download was requested for the map now in memory.
            String cacheFileName = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = false;
            if(cacheFileName != null && cacheFileName.equals(currentFileName))
                isCurrentCache = true;
            // This if is not joined to the chain below; the DOWNLOADED and PROGRESS branches end
            // with return, and the CANCELLED and ERROR branches form their own else-if chain.
            if("com.mivorio.dev385961.app363563.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI");
                if(url != null && url.length() > 0 && (isCurrentCache || cacheMap.isDownloaded(url)))
                {
                    String path = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.TransferStatus.DOWNLOADING);
                    // Tracking the URL here means later DOWNLOADED, CANCELLED or ERROR events for
                    // it will call finishDownload.
                    addPendingUrl(url);
                    broadcastDownloading(url, path);
                }
            }
            if("com.mivorio.dev385961.app363563.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI");
                if(url != null && url.length() > 0)
                {
                    if(isCurrentCache || cacheMap.isDownloaded(url))
                    {
                        String path = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.TO_PATH");
                        // Sets the item flag to true; deleteItem resets it to false.
                        cacheMap.setFlag(url, true);
                        cacheMap.setStatus(url, CacheItem.TransferStatus.DOWNLOADED);
                        if(intent.getBooleanExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null)
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException e) { }
                        }
                        // Decided before removePendingUrl, because removing the URL first would
                        // make isPending false. For the current file the counter is always
                        // balanced; for another file only when this service was tracking the URL.
                        boolean shouldFinishDownload = isCurrentCache;
                        if(!isCurrentCache)
                            shouldFinishDownload = isPending(url);
                        removePendingUrl(url);
                        broadcastDownloaded(url, path);
                        if(shouldFinishDownload)
                            finishDownload();
                    }
                    // For another cache file the result is also handed to AudioCacheUpdater to
                    // record in that file's map. This runs whether or not the current map knew the
                    // URL.
                    if(!isCurrentCache)
                    {
                        String path = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.TO_PATH");
                        startSetDownloaded(cacheFileName, url, path, intent);
                    }
                }
                return;
            }
            if("com.mivorio.dev385961.app363563.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI");
                if(url != null && url.length() > 0 && (isCurrentCache || cacheMap.isDownloaded(url)))
                {
                    // Both extras default to 0 when absent.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev385961.app363563.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev385961.app363563.extra.TOTAL_BYTES", 0L);
                    String fileName = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.TO_PATH");
                    // The notification shows only the last path segment, for example "song.mp3"
                    // for TO_PATH "/files/audio/song.mp3".
                    if(fileName != null)
                        fileName = fileNameOf(fileName);
                    else
                        fileName = "";
                    Notification notification = getDownloadNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Uses the same id as the foreground notification from downloadItem, so
                    // progress updates replace that notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if("com.mivorio.dev385961.app363563.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI");
                if(url != null && url.length() > 0 && (isCurrentCache || cacheMap.isDownloaded(url)))
                {
                    cacheMap.setStatus(url, CacheItem.TransferStatus.CANCELLED);
                    // Same balancing rule as DOWNLOADED: always for the current file, otherwise
                    // only for a tracked URL.
                    if(isCurrentCache || isPending(url))
                    {
                        removePendingUrl(url);
                        finishDownload();
                    }
                }
            } else
            if("com.mivorio.dev385961.app363563.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI");
                if(url != null && url.length() > 0 && (isCurrentCache || cacheMap.isDownloaded(url)))
                {
                    cacheMap.setStatus(url, CacheItem.TransferStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded with the URL as FILE. Without a
                    // message a generic ERROR with an empty FILE is sent.
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.mivorio.dev385961.app363563.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev385961.app363563.extra.FILE", url);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                    {
                        broadcastError();
                    }
                    if(isCurrentCache || isPending(url))
                    {
                        removePendingUrl(url);
                        finishDownload();
                    }
                }
            }
        }

        public FileDownloaderReceiver()
        {
        }
    }


    /**
     * Runs before onCreate, so the listeners exist when the first map is built. The map gets only
     * the delete listener here; onCreate attaches the status listener.
     */
    public AudioCacheService()
    {
        currentFileName = "";
        pendingLoadFileName = "";
        activeDownloads = 0;
        // Turns map-level deletions into DELETED broadcasts or into an error message that names
        // the path.
        deleteListener = new AudioCacheMap.DeleteListener() {

            @Override
            public final void onFileDeleted(String url, String path, boolean deleted)
            {
                if(deleted)
                {
                    broadcastDeleted(url, path);
                    return;
                } else
                {
                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, new Object[] {
                        path
                    }));
                    return;
                }
            }
        };
        // Every item status change bumps lastChangeTime, which makes saveCurrent and
        // ONLY_IF_CHANGED saves write. It also emits STATUS_CHANGE and then passes the change to
        // statusListener when one is set.
        internalStatusListener = new StatusListener() {

            @Override
            public final void onStatusChanged(String url, CacheItem.TransferStatus status)
            {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev385961.app363563.extra.STATUS", status.name());
                intent.putExtra("com.mivorio.dev385961.app363563.extra.FILE", url);
                localBroadcastManager.sendBroadcast(intent);
                if(statusListener != null)
                    statusListener.onStatusChanged(url, status);
            }
        };
        cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * Any null or empty argument makes this a no-op. The original downloader extras, such as
     * AUTOPLAY and AUTOPLAY_INTENT, are copied first, and the three cache keys are then written
     * over them.
     */
    private void startSetDownloaded(String cacheFileName, String url, String path, Intent intent)
    {
        if(cacheFileName == null || cacheFileName.isEmpty() || url == null || url.isEmpty() || path == null || path.isEmpty())
            return;
        Intent updaterIntent = new Intent("com.mivorio.dev385961.app363563.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if(intent != null)
            updaterIntent.putExtras(intent.getExtras());
        updaterIntent.putExtra("com.mivorio.dev385961.app363563.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        updaterIntent.putExtra("com.mivorio.dev385961.app363563.extra.KEY", url);
        updaterIntent.putExtra("com.mivorio.dev385961.app363563.extra.PATH", path);
        // Starts AudioCacheUpdater through ContextCompat.startForegroundService, which uses
        // startForegroundService on API 26 and later.
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * The set is created on first use and dropped again by removePendingUrl when it empties.
     * Adding a URL twice keeps one entry.
     */
    private void addPendingUrl(String url)
    {
        if(pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(url);
    }

    /**
     * Every broadcast helper below sends through LocalBroadcastManager with the DEFAULT category,
     * so only receivers registered in this process with that category get them.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev385961.app363563.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev385961.app363563.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev385961.app363563.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is always the empty string and no ERROR_MESSAGE is set, which distinguishes this from
     * broadcastErrorMessage.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev385961.app363563.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null or empty name is ignored; a null map removes the entry. The registry is static, so
     * maps outlive this service instance and are visible to the other components in the process.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map)
    {
        if(fileName != null && fileName.length() > 0)
        {
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            // The registry is a ConcurrentHashMap, so individual get, put and remove calls may
            // come from different threads.
            if(cacheMaps != null)
                if(map != null)
                    cacheMaps.put(fileName, map);
                else
                    cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        if(fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        else
            return null;
    }

    /**
     * Keeps the text after the last '/' or, when there is none, after the last backslash.
     * "C:\\audio\\a.mp3" gives "a.mp3", "x/y\\z" gives "y\\z", and null gives "".
     */
    private static String fileNameOf(String path)
    {
        if(path == null)
            path = "";
        else
        {
            int slash = path.lastIndexOf('/');
            int separator = slash;
            if(slash < 0)
                separator = path.lastIndexOf('\\');
            if(separator >= 0)
                path = path.substring(separator + 1);
        }
        return path;
    }

    /**
     * Pairs with the increment in downloadItem. The clamp keeps the counter from going negative on
     * an extra call. When it reaches zero, the map is saved if it changed and the foreground
     * notification is removed.
     */
    private void finishDownload()
    {
        activeDownloads = activeDownloads - 1;
        if(activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Built once and reused, so each progress update changes only the text and the progress bar.
     * It posts to the "audio_cache" channel that onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder()
    {
        if(downloadNotificationBuilder == null)
            downloadNotificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return downloadNotificationBuilder;
    }

    /**
     * Both times start at 0, so the result is false until the first status change or merge.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    private static void markNotFound(Context context, String fileName)
    {
        if(fileName != null && fileName.length() > 0)
        {
            // The "notfound_" + file name key is read back by loadAndMerge. apply() writes in the
            // background, and the in-memory preferences reflect the change at once.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putBoolean((new StringBuilder("notfound_")).append(fileName).toString(), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Merges another file's loaded map with the current one and retires that file. Returns false
     * for the current file or when no loaded map is registered under the name.
     */
    private boolean mergeAndDelete(String fileName)
    {
        if(fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName))
            return false;
        AudioCacheMap map = getCacheMap(fileName);
        if(map != null)
        {
            if(map != null)
            {
                map.deleteListener = deleteListener;
                map.statusListener = internalStatusListener;
                // The loaded map receives the current map's entries and then becomes the current
                // map, registered under currentFileName; putCacheMap ignores an empty name.
                if(map != cacheMap && cacheMap != null)
                    map.mergeFrom(cacheMap);
                cacheMap = map;
                putCacheMap(currentFileName, cacheMap);
            }
            // getFileStreamPath resolves the name in the app's private files directory. The file
            // is deleted asynchronously and only a failure is reported.
            File file = getFileStreamPath(fileName);
            final String path = file.getAbsolutePath();
            if(file.exists())
                (new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {

                    @Override
                    public final void onDeleteFinished(boolean deleted)
                    {
                        if(!deleted)
                            broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, new Object[] {
                                path
                            }));
                    }
                })).execute(new String[] {
                    path
                });
            // Marks the file not found and drops its registry entry, so a later loadAndMerge skips
            // it.
            markNotFound(this, fileName);
            if(fileName != null && fileName.length() > 0 && cacheMaps != null)
                cacheMaps.remove(fileName);
            return true;
        } else
        {
            return false;
        }
    }

    private void removePendingUrl(String url)
    {
        if(pendingUrls != null)
        {
            pendingUrls.remove(url);
            if(pendingUrls.isEmpty())
                pendingUrls = null;
        }
    }

    /**
     * Always saves the current map, whatever name is passed.
     */
    private void saveCache(String fileName)
    {
        startSaving(fileName, cacheMap);
    }

    private void saveCurrent()
    {
        if(hasChangedSinceSave())
        {
            saveCache(currentFileName);
            return;
        } else
        {
            return;
        }
    }

    /**
     * A second save under the name already being saved is dropped. Starting a save under a
     * different name replaces savingFileName, and results for the earlier name are then ignored by
     * the saver receiver.
     */
    private void startSaving(String fileName, AudioCacheMap map)
    {
        if(fileName == null || fileName.length() <= 0 || map == null || fileName.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the file name, so the map is handed over by registering it
        // under that name first.
        putCacheMap(fileName, map);
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map registered under fileName current, or an empty one when none is registered.
     * The merge flag decides whether the outgoing map's entries are kept.
     */
    private void switchCache(String fileName, boolean merge)
    {
        AudioCacheMap map = getCacheMap(fileName);
        // No registered map: an empty map is registered and a load is started. When the loader
        // reports LOADED, switchCache runs again with merge true and takes the map then registered
        // under the name.
        if(map == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = internalStatusListener;
            putCacheMap(fileName, cacheMap);
            startLoading(fileName);
        } else
        {
            map.deleteListener = deleteListener;
            map.statusListener = internalStatusListener;
            if(merge && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        // Set in both branches; the loader receiver compares against this name to accept a LOADED
        // result.
        currentFileName = fileName;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
     * resets the status and balances the download counter.
     */
    public final void cancelDownload(String url)
    {
        if(cacheMap == null || url == null || url.length() <= 0)
            return;
        CacheItem.TransferStatus status = cacheMap.getStatus(url);
        if(status == CacheItem.TransferStatus.QUEUED || status == CacheItem.TransferStatus.DOWNLOADING)
        {
            Intent intent = new Intent("com.mivorio.dev385961.app363563.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", url);
            intent.putExtra("com.mivorio.dev385961.app363563.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev385961.app363563.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
            return;
        } else
        {
            return;
        }
    }

    /**
     * Returns false when there is no network connection, even for a local file. A cached item with
     * an empty path returns true without any change.
     */
    public final boolean deleteItem(final String url)
    {
        if(cacheMap == null || url == null || url.length() <= 0 || !NetworkChecker.isConnected())
            return false;
        if(cacheMap.isCached(url))
        {
            final String path = cacheMap.getPath(url);
            if(path != null && path.length() > 0)
            {
                // An existing file is deleted asynchronously, so true is returned before the
                // outcome is known; the callback resets the item and broadcasts the result.
                if((new File(path)).exists())
                {
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {

                        @Override
                        public final void onDeleteFinished(boolean deleted)
                        {
                            if(deleted)
                            {
                                cacheMap.setFlag(url, false);
                                cacheMap.setStatus(url, CacheItem.TransferStatus.READY);
                                broadcastDeleted(url, path);
                                return;
                            } else
                            {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, new Object[] {
                                    path
                                }));
                                return;
                            }
                        }
                    })).execute(new String[] {
                        path
                    });
                    return true;
                }
                // The file is already gone: the item is reset at once, with no DELETED broadcast.
                cacheMap.setFlag(url, false);
                cacheMap.setStatus(url, CacheItem.TransferStatus.READY);
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * A URL already pending returns true without counting. Every other call increments
     * activeDownloads and enters the foreground first, so each later path either calls
     * finishDownload or leaves the URL pending for a receiver to finish.
     */
    public final boolean downloadItem(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if(isPending(url))
            return true;
        Notification notification = getDownloadNotificationBuilder().setContentText("").build();
        activeDownloads = activeDownloads + 1;
        startForeground(R.id.audio_download_notification, notification);
        if(cacheMap != null && url != null && url.length() > 0)
        {
            // Unless overwrite is set, an item that is cached and whose file still exists is
            // reported as ALREADY_IN_CACHE and counted as finished at once.
            if(!overwrite && cacheMap.isCached(url))
            {
                String path = cacheMap.getPath(url);
                if((new File(path)).exists())
                {
                    cacheMap.setStatus(url, CacheItem.TransferStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", url);
                    intent.putExtra("com.mivorio.dev385961.app363563.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    finishDownload();
                    return true;
                }
            }
            if(NetworkChecker.isConnected())
            {
                // The directory is created and a temporary path recorded before FileDownloader
                // starts, so the TO_PATH read below is that new path.
                cacheMap.setStatus(url, CacheItem.TransferStatus.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                cacheMap.setFilePath(url, cacheMap.createTempPath(url));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev385961.app363563.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.mivorio.dev385961.app363563.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.mivorio.dev385961.app363563.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev385961.app363563.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.mivorio.dev385961.app363563.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev385961.app363563.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                addPendingUrl(url);
                return true;
            }
        }
        // Reached for a missing map, an empty URL or no network: the increment above is undone and
        // false is returned.
        finishDownload();
        return false;
    }

    /**
     * With no map (after onDestroy) these getters return the empty item, "", or false.
     */
    public final CacheItem getItem(String url)
    {
        if(cacheMap != null)
            return cacheMap.getItem(url);
        else
            return CacheItem.empty();
    }

    public final String getItemPath(String url)
    {
        if(cacheMap != null)
            return cacheMap.getPath(url);
        else
            return "";
    }

    public final boolean isItemCached(String url)
    {
        if(cacheMap != null)
            return cacheMap.isCached(url);
        else
            return false;
    }

    public final boolean isItemDownloaded(String url)
    {
        if(cacheMap != null)
            return cacheMap.isDownloaded(url);
        else
            return false;
    }

    final boolean isPending(String url)
    {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * fileName must not be null. Names marked not found, and the current file, are skipped;
     * otherwise a merge load is started, and its result goes through the loader receiver's
     * MERGE_AND_DELETE path.
     */
    public final void loadAndMerge(String fileName)
    {
        if(fileName.length() > 0)
        {
            boolean notFound = false;
            if(fileName.length() > 0)
            {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(preferences != null)
                    notFound = preferences.getBoolean((new StringBuilder("notfound_")).append(fileName).toString(), false);
            }
            if(!notFound && !fileName.equals(currentFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev385961.app363563.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev385961.app363563.extra.MERGE_AND_DELETE", true);
                startService(intent);
                return;
            }
        }
    }

    /**
     * Ignores a null or empty name and a repeat of the load in progress. loadingFileName stays set
     * until the loader reports LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    final void startLoading(String fileName)
    {
        if(fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
        {
            return;
        } else
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev385961.app363563.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if(fileName.equals(pendingLoadFileName))
                pendingLoadFileName = "";
            return;
        }
    }

    /**
     * fileName must not be null. With no current name, the in-memory entries are merged into the
     * new file's map; otherwise the old map is kept in the registry, saved, and replaced without
     * merging.
     */
    public final void switchToFile(String fileName)
    {
        if(fileName.length() <= 0)
            return;
        if(cacheMap != null)
        {
            if(fileName.equals(currentFileName))
                return;
            if(currentFileName == null || currentFileName.length() <= 0)
            {
                switchCache(fileName, true);
                return;
            }
            // Keeping the old map registered lets a later switch back reuse it from memory instead
            // of loading it from file.
            putCacheMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }
        // Also reached when cacheMap is null after onDestroy; switchCache then adopts a registered
        // map or creates and loads one.
        switchCache(fileName, false);
    }

    /**
     * Plain queueing: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean queueDownload(String url)
    {
        return downloadItem(url, false, false, null);
    }

    public final void setItemFlag(String url, boolean playable)
    {
        if(cacheMap != null)
            cacheMap.setFlag(url, playable);
    }

    public final void setItemProgress(String url, int progress)
    {
        if(cacheMap != null)
            cacheMap.setProgress(url, progress);
    }

    /**
     * Status changes go through the map and reach internalStatusListener once onCreate has
     * attached it.
     */
    public final void setItemStatus(String url, CacheItem.TransferStatus status)
    {
        if(cacheMap != null)
            cacheMap.setStatus(url, status);
    }

    public IBinder onBind(Intent intent)
    {
        // A new binder wraps this service on every bind.
        return new ServiceBinder<>(this);
    }

    public void onCreate()
    {
        IntentFilter filter;
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        notificationManager = (NotificationManager)getSystemService("notification");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress stays quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY map is replaced so that status and delete listeners are never attached to it.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = internalStatusListener;
        // Each receiver is created and registered only if its field is null, and the loading and
        // saving names are reset when their receivers are registered.
        if(downloaderReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev385961.app363563.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev385961.app363563.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev385961.app363563.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev385961.app363563.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev385961.app363563.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev385961.app363563.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev385961.app363563.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev385961.app363563.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if(loaderReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null)
        {
            filter = new IntentFilter("com.mivorio.dev385961.app363563.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev385961.app363563.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev385961.app363563.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first so late helper results no longer change state. The SAVED
     * result of the save started below is therefore not received by this instance.
     */
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if(cacheMap != null)
        {
            // The map can stay in the static registry, so its listeners are detached to stop it
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * The intent and its action must be non-null. START only brings the service up; SET_ITEM is
     * accepted and does nothing. Every path returns START_NOT_STICKY, so the system does not
     * restart the service after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(action.equals("com.mivorio.dev385961.app363563.AudioCache.action.START"))
            return START_NOT_STICKY;
        if(action.equals("com.mivorio.dev385961.app363563.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
            // An empty FILENAME means the current file. With ONLY_IF_CHANGED set, the save is
            // skipped unless there was a change since the last recorded save.
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            if(!intent.getBooleanExtra("com.mivorio.dev385961.app363563.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
                saveCache(fileName);
        } else
        if(action.equals("com.mivorio.dev385961.app363563.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            startLoading(fileName);
        } else
        if(!action.equals("com.mivorio.dev385961.app363563.AudioCache.action.SET_ITEM"))
        {
            if(action.equals("com.mivorio.dev385961.app363563.AudioCache.action.DOWNLOAD"))
                downloadItem(intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev385961.app363563.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY_INTENT"));
            else
            if(action.equals("com.mivorio.dev385961.app363563.AudioCache.action.DELETE"))
                deleteItem(intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Static registry of maps by cache file name, shared with the other components through
     * putCacheMap and getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URLs whose download result this service still waits for; null when empty.
     */
    private Set<String> pendingUrls;
    /**
     * downloadItem calls not yet balanced by finishDownload; the service stays in the foreground
     * while it is above zero.
     */
    private int activeDownloads;
    AudioCacheMap cacheMap;
    /**
     * Name the current map is saved under; "" means no file is selected yet.
     */
    private String currentFileName;
    private AudioCacheMap.DeleteListener deleteListener;
    private FileDownloaderReceiver downloaderReceiver;
    private StatusListener internalStatusListener;
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the plain load in progress, or "". It blocks repeat startLoading calls.
     */
    private String loadingFileName;
    /**
     * Last status change or merge, in milliseconds; compared with lastSaveTime by
     * hasChangedSinceSave.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    /**
     * A load deferred until the save in progress ends; the saver receiver starts it and clears it.
     */
    private String pendingLoadFileName;
    private NotificationCompat.Builder downloadNotificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or ""; saver results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Optional outside listener that receives each status change after the STATUS_CHANGE
     * broadcast.
     */
    private StatusListener statusListener;
    private AudioCacheUpdaterReceiver updaterReceiver;

}
