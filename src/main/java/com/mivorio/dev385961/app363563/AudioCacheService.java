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

public class AudioCacheService
extends Service
implements CacheBindingTask
{

    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
                if(s != null && s.length() > 0)
                    if(intent.getBooleanExtra("com.mivorio.dev385961.app363563.extra.MERGE_AND_DELETE", false))
                    {
                        if(mergeAndDelete(s))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(s);
                        }
                    } else
                    if(s.equals(currentFileName))
                    {
                        switchCache(s, true);
                        if(s.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(s);
                        loadingFileName = "";
                    }
            } else
            if("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
                if(s != null && s.equals(loadingFileName))
                {
                    broadcastCancelled(s);
                    loadingFileName = "";
                }
            } else
            if("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
                if(intent.getBooleanExtra("com.mivorio.dev385961.app363563.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, s);
                else
                if(s != null && s.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            } else
            if("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
                if(!intent.getBooleanExtra("com.mivorio.dev385961.app363563.extra.MERGE_AND_DELETE", false) && s != null && s.equals(loadingFileName))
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

    public class AudioCacheSaverReceiver
    extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev385961.app363563.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
                if(s != null && s.equals(savingFileName))
                {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(s);
                    savingFileName = "";
                    if(pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else
            if("com.mivorio.dev385961.app363563.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
                if(s != null && s.equals(savingFileName))
                {
                    broadcastCancelled(s);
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
                String s = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
                if(s != null && s.equals(savingFileName))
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

    public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev385961.app363563.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.KEY");
                if(s == null || s.length() <= 0)
                    return;
                String s1 = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.PATH");
                if(intent.getBooleanExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY", false))
                {
                    PendingIntent pendingintent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY_INTENT");
                    if(pendingintent != null)
                        try
                        {
                            pendingintent.send();
                        }
                        catch(PendingIntent.CanceledException canceledexception) { }
                }
                if(isPending(s))
                {
                    removePendingUrl(s);
                    broadcastDownloaded(s, s1);
                    finishDownload();
                } else
                {
                    broadcastDownloaded(s, s1);
                }
            } else
            if("com.mivorio.dev385961.app363563.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.KEY");
                if(s != null && s.length() > 0 && isPending(s))
                {
                    removePendingUrl(s);
                    finishDownload();
                }
            } else
            if("com.mivorio.dev385961.app363563.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.KEY");
                if(s != null && s.length() > 0 && isPending(s))
                {
                    removePendingUrl(s);
                    finishDownload();
                }
            }
        }

        public AudioCacheUpdaterReceiver()
        {
        }
    }

    public class FileDownloaderReceiver
    extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String s = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.AUDIO_CACHE_FILENAME");
            boolean flag = false;
            if(s != null && s.equals(currentFileName))
                flag = true;
            if("com.mivorio.dev385961.app363563.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI");
                if(s1 != null && s1.length() > 0 && (flag || cacheMap.isDownloaded(s1)))
                {
                    String s2 = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.TO_PATH");
                    cacheMap.setStatus(s1, CacheItem.TransferStatus.DOWNLOADING);
                    addPendingUrl(s1);
                    broadcastDownloading(s1, s2);
                }
            }
            if("com.mivorio.dev385961.app363563.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI");
                if(s1 != null && s1.length() > 0)
                {
                    if(flag || cacheMap.isDownloaded(s1))
                    {
                        String s2 = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.TO_PATH");
                        cacheMap.setFlag(s1, true);
                        cacheMap.setStatus(s1, CacheItem.TransferStatus.DOWNLOADED);
                        if(intent.getBooleanExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingintent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY_INTENT");
                            if(pendingintent != null)
                                try
                                {
                                    pendingintent.send();
                                }
                                catch(PendingIntent.CanceledException canceledexception) { }
                        }
                        boolean flag1 = flag;
                        if(!flag)
                            flag1 = isPending(s1);
                        removePendingUrl(s1);
                        broadcastDownloaded(s1, s2);
                        if(flag1)
                            finishDownload();
                    }
                    if(!flag)
                    {
                        String s2 = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.TO_PATH");
                        startSetDownloaded(s, s1, s2, intent);
                    }
                }
                return;
            }
            if("com.mivorio.dev385961.app363563.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI");
                if(s1 != null && s1.length() > 0 && (flag || cacheMap.isDownloaded(s1)))
                {
                    long l = intent.getLongExtra("com.mivorio.dev385961.app363563.extra.PROGRESS_BYTES", 0L);
                    long l1 = intent.getLongExtra("com.mivorio.dev385961.app363563.extra.TOTAL_BYTES", 0L);
                    String s2 = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.TO_PATH");
                    if(s2 != null)
                        s2 = fileNameOf(s2);
                    else
                        s2 = "";
                    Notification notification = getDownloadNotificationBuilder().setContentText(s2).setProgress((int)l1, (int)l, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if("com.mivorio.dev385961.app363563.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI");
                if(s1 != null && s1.length() > 0 && (flag || cacheMap.isDownloaded(s1)))
                {
                    cacheMap.setStatus(s1, CacheItem.TransferStatus.CANCELLED);
                    if(flag || isPending(s1))
                    {
                        removePendingUrl(s1);
                        finishDownload();
                    }
                }
            } else
            if("com.mivorio.dev385961.app363563.FileDownloader.broadcast.ERROR".equals(action))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI");
                if(s1 != null && s1.length() > 0 && (flag || cacheMap.isDownloaded(s1)))
                {
                    cacheMap.setStatus(s1, CacheItem.TransferStatus.ERROR);
                    String s2 = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.ERROR_MESSAGE");
                    if(s2 != null && s2.length() > 0)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.ERROR");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        intent1.putExtra("com.mivorio.dev385961.app363563.extra.ERROR_MESSAGE", s2);
                        intent1.putExtra("com.mivorio.dev385961.app363563.extra.FILE", s1);
                        localBroadcastManager.sendBroadcast(intent1);
                    } else
                    {
                        broadcastError();
                    }
                    if(flag || isPending(s1))
                    {
                        removePendingUrl(s1);
                        finishDownload();
                    }
                }
            }
        }

        public FileDownloaderReceiver()
        {
        }
    }


    public AudioCacheService()
    {
        currentFileName = "";
        pendingLoadFileName = "";
        activeDownloads = 0;
        deleteListener = new AudioCacheMap.DeleteListener() {

            @Override
            public final void onFileDeleted(String s, String s1, boolean flag)
            {
                if(flag)
                {
                    broadcastDeleted(s, s1);
                    return;
                } else
                {
                    broadcastErrorMessage(s, getString(R.string.unable_to_delete_file, new Object[] {
                        s1
                    }));
                    return;
                }
            }
        };
        internalStatusListener = new StatusListener() {

            @Override
            public final void onStatusChanged(String s, CacheItem.TransferStatus transferstatus)
            {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev385961.app363563.extra.STATUS", transferstatus.name());
                intent.putExtra("com.mivorio.dev385961.app363563.extra.FILE", s);
                localBroadcastManager.sendBroadcast(intent);
                if(statusListener != null)
                    statusListener.onStatusChanged(s, transferstatus);
            }
        };
        cacheMap = new AudioCacheMap(deleteListener);
    }

    private void startSetDownloaded(String s, String s1, String s2, Intent intent)
    {
        if(s == null || s.isEmpty() || s1 == null || s1.isEmpty() || s2 == null || s2.isEmpty())
            return;
        Intent intent1 = new Intent("com.mivorio.dev385961.app363563.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if(intent != null)
            intent1.putExtras(intent.getExtras());
        intent1.putExtra("com.mivorio.dev385961.app363563.extra.AUDIO_CACHE_FILENAME", s);
        intent1.putExtra("com.mivorio.dev385961.app363563.extra.KEY", s1);
        intent1.putExtra("com.mivorio.dev385961.app363563.extra.PATH", s2);
        ContextCompat.startForegroundService(this, intent1);
    }

    private void addPendingUrl(String s)
    {
        if(pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(s);
    }

    final void broadcastCancelled(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FILENAME", s);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", s);
        intent.putExtra("com.mivorio.dev385961.app363563.extra.TO_PATH", s1);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", s);
        intent.putExtra("com.mivorio.dev385961.app363563.extra.TO_PATH", s1);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", s);
        intent.putExtra("com.mivorio.dev385961.app363563.extra.TO_PATH", s1);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev385961.app363563.extra.ERROR_MESSAGE", s1);
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FILE", s);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FILENAME", s);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FILENAME", s);
        localBroadcastManager.sendBroadcast(intent);
    }

    public static void putCacheMap(String s, AudioCacheMap audiocachemap)
    {
        if(s != null && s.length() > 0)
        {
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if(cacheMaps != null)
                if(audiocachemap != null)
                    cacheMaps.put(s, audiocachemap);
                else
                    cacheMaps.remove(s);
        }
    }

    public static AudioCacheMap getCacheMap(String s)
    {
        if(s != null && s.length() > 0 && cacheMaps != null)
            return cacheMaps.get(s);
        else
            return null;
    }

    private static String fileNameOf(String s)
    {
        if(s == null)
            s = "";
        else
        {
            int i = s.lastIndexOf('/');
            int j = i;
            if(i < 0)
                j = s.lastIndexOf('\\');
            if(j >= 0)
                s = s.substring(j + 1);
        }
        return s;
    }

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

    private NotificationCompat.Builder getDownloadNotificationBuilder()
    {
        if(downloadNotificationBuilder == null)
            downloadNotificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return downloadNotificationBuilder;
    }

    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    private static void markNotFound(Context context, String s)
    {
        if(s != null && s.length() > 0)
        {
            SharedPreferences sharedpreferences = context.getSharedPreferences("AudioCacheService", 0);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putBoolean((new StringBuilder("notfound_")).append(s).toString(), true);
                    editor.apply();
                }
            }
        }
    }

    private boolean mergeAndDelete(String s)
    {
        if(s == null || s.length() <= 0 || s.equals(currentFileName))
            return false;
        AudioCacheMap audiocachemap = getCacheMap(s);
        if(audiocachemap != null)
        {
            if(audiocachemap != null)
            {
                audiocachemap.deleteListener = deleteListener;
                audiocachemap.statusListener = internalStatusListener;
                if(audiocachemap != cacheMap && cacheMap != null)
                    audiocachemap.mergeFrom(cacheMap);
                cacheMap = audiocachemap;
                putCacheMap(currentFileName, cacheMap);
            }
            File file = getFileStreamPath(s);
            final String s1 = file.getAbsolutePath();
            if(file.exists())
                (new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {

                    @Override
                    public final void onDeleteFinished(boolean flag)
                    {
                        if(!flag)
                            broadcastErrorMessage(s1, getString(R.string.unable_to_delete_file, new Object[] {
                                s1
                            }));
                    }
                })).execute(new String[] {
                    s1
                });
            markNotFound(this, s);
            if(s != null && s.length() > 0 && cacheMaps != null)
                cacheMaps.remove(s);
            return true;
        } else
        {
            return false;
        }
    }

    private void removePendingUrl(String s)
    {
        if(pendingUrls != null)
        {
            pendingUrls.remove(s);
            if(pendingUrls.isEmpty())
                pendingUrls = null;
        }
    }

    private void saveCache(String s)
    {
        startSaving(s, cacheMap);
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

    private void startSaving(String s, AudioCacheMap audiocachemap)
    {
        if(s == null || s.length() <= 0 || audiocachemap == null || s.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(s, audiocachemap);
        intent.putExtra("com.mivorio.dev385961.app363563.extra.FILENAME", s);
        savingFileName = s;
        ContextCompat.startForegroundService(this, intent);
    }

    private void switchCache(String s, boolean flag)
    {
        AudioCacheMap audiocachemap = getCacheMap(s);
        if(audiocachemap == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = internalStatusListener;
            putCacheMap(s, cacheMap);
            startLoading(s);
        } else
        {
            audiocachemap.deleteListener = deleteListener;
            audiocachemap.statusListener = internalStatusListener;
            if(flag && cacheMap != null && audiocachemap != cacheMap)
                audiocachemap.mergeFrom(cacheMap);
            cacheMap = audiocachemap;
        }
        currentFileName = s;
    }

    public final void cancelDownload(String s)
    {
        if(cacheMap == null || s == null || s.length() <= 0)
            return;
        CacheItem.TransferStatus transferstatus = cacheMap.getStatus(s);
        if(transferstatus == CacheItem.TransferStatus.QUEUED || transferstatus == CacheItem.TransferStatus.DOWNLOADING)
        {
            Intent intent = new Intent("com.mivorio.dev385961.app363563.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", s);
            intent.putExtra("com.mivorio.dev385961.app363563.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev385961.app363563.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
            return;
        } else
        {
            return;
        }
    }

    public final boolean deleteItem(final String url)
    {
        if(cacheMap == null || url == null || url.length() <= 0 || !NetworkChecker.isConnected())
            return false;
        if(cacheMap.isCached(url))
        {
            final String path = cacheMap.getPath(url);
            if(path != null && path.length() > 0)
            {
                if((new File(path)).exists())
                {
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {

                        @Override
                        public final void onDeleteFinished(boolean flag)
                        {
                            if(flag)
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
                cacheMap.setFlag(url, false);
                cacheMap.setStatus(url, CacheItem.TransferStatus.READY);
            }
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean downloadItem(String s, boolean flag, boolean flag1, PendingIntent pendingintent)
    {
        if(isPending(s))
            return true;
        Notification notification = getDownloadNotificationBuilder().setContentText("").build();
        activeDownloads = activeDownloads + 1;
        startForeground(R.id.audio_download_notification, notification);
        if(cacheMap != null && s != null && s.length() > 0)
        {
            if(!flag && cacheMap.isCached(s))
            {
                String s1 = cacheMap.getPath(s);
                if((new File(s1)).exists())
                {
                    cacheMap.setStatus(s, CacheItem.TransferStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev385961.app363563.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", s);
                    intent.putExtra("com.mivorio.dev385961.app363563.extra.TO_PATH", s1);
                    localBroadcastManager.sendBroadcast(intent);
                    finishDownload();
                    return true;
                }
            }
            if(NetworkChecker.isConnected())
            {
                cacheMap.setStatus(s, CacheItem.TransferStatus.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                String s2 = cacheMap.createTempPath(s);
                cacheMap.setFilePath(s, s2);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", s);
                intent.putExtra("com.mivorio.dev385961.app363563.extra.TO_PATH", cacheMap.getPath(s));
                intent.putExtra("com.mivorio.dev385961.app363563.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY", flag1);
                intent.putExtra("com.mivorio.dev385961.app363563.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev385961.app363563.extra.TIMESTAMP", System.currentTimeMillis());
                if(pendingintent != null)
                    intent.putExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY_INTENT", pendingintent);
                intent.putExtra("com.mivorio.dev385961.app363563.extra.OVERWRITE", false);
                ArrayList<String> arraylist = new ArrayList<String>();
                arraylist.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev385961.app363563.extra.UNACCEPTABLE_MIME_TYPES", arraylist);
                startService(intent);
                addPendingUrl(s);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    public final CacheItem getItem(String s)
    {
        if(cacheMap != null)
            return cacheMap.getItem(s);
        else
            return CacheItem.empty();
    }

    public final String getItemPath(String s)
    {
        if(cacheMap != null)
            return cacheMap.getPath(s);
        else
            return "";
    }

    public final boolean isItemCached(String s)
    {
        if(cacheMap != null)
            return cacheMap.isCached(s);
        else
            return false;
    }

    public final boolean isItemDownloaded(String s)
    {
        if(cacheMap != null)
            return cacheMap.isDownloaded(s);
        else
            return false;
    }

    final boolean isPending(String s)
    {
        return pendingUrls != null && s != null && pendingUrls.contains(s);
    }

    public final void loadAndMerge(String s)
    {
        if(s.length() > 0)
        {
            boolean flag = false;
            if(s.length() > 0)
            {
                SharedPreferences sharedpreferences = getSharedPreferences("AudioCacheService", 0);
                if(sharedpreferences != null)
                    flag = sharedpreferences.getBoolean((new StringBuilder("notfound_")).append(s).toString(), false);
            }
            if(!flag && !s.equals(currentFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev385961.app363563.extra.FILENAME", s);
                intent.putExtra("com.mivorio.dev385961.app363563.extra.MERGE_AND_DELETE", true);
                startService(intent);
                return;
            }
        }
    }

    final void startLoading(String s)
    {
        if(s == null || s.length() <= 0 || s.equals(loadingFileName))
        {
            return;
        } else
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev385961.app363563.extra.FILENAME", s);
            loadingFileName = s;
            startService(intent);
            if(s.equals(pendingLoadFileName))
                pendingLoadFileName = "";
            return;
        }
    }

    public final void switchToFile(String s)
    {
        if(s.length() <= 0)
            return;
        if(cacheMap != null)
        {
            if(s.equals(currentFileName))
                return;
            if(currentFileName == null || currentFileName.length() <= 0)
            {
                switchCache(s, true);
                return;
            }
            putCacheMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }
        switchCache(s, false);
    }

    public final boolean queueDownload(String s)
    {
        return downloadItem(s, false, false, null);
    }

    public final void setItemFlag(String s, boolean flag)
    {
        if(cacheMap != null)
            cacheMap.setFlag(s, flag);
    }

    public final void setItemProgress(String s, int i)
    {
        if(cacheMap != null)
            cacheMap.setProgress(s, i);
    }

    public final void setItemStatus(String s, CacheItem.TransferStatus transferstatus)
    {
        if(cacheMap != null)
            cacheMap.setStatus(s, transferstatus);
    }

    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    public void onCreate()
    {
        IntentFilter intentfilter;
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService("notification");
        if(Build.VERSION.SDK_INT >= 26)
        {
            NotificationChannel notificationchannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), 2);
            notificationchannel.setLockscreenVisibility(-1);
            notificationchannel.setShowBadge(false);
            notificationchannel.enableLights(false);
            notificationchannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationchannel);
        }
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = internalStatusListener;
        if(downloaderReceiver == null)
        {
            intentfilter = new IntentFilter("com.mivorio.dev385961.app363563.FileDownloader.broadcast.DOWNLOADED");
            intentfilter.addAction("com.mivorio.dev385961.app363563.FileDownloader.broadcast.DOWNLOADING");
            intentfilter.addAction("com.mivorio.dev385961.app363563.FileDownloader.broadcast.PROGRESS");
            intentfilter.addAction("com.mivorio.dev385961.app363563.FileDownloader.broadcast.CANCELLED");
            intentfilter.addAction("com.mivorio.dev385961.app363563.FileDownloader.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentfilter);
        }
        if(saverReceiver == null)
        {
            intentfilter = new IntentFilter("com.mivorio.dev385961.app363563.AudioCacheSaver.broadcast.SAVED");
            intentfilter.addAction("com.mivorio.dev385961.app363563.AudioCacheSaver.broadcast.CANCELLED");
            intentfilter.addAction("com.mivorio.dev385961.app363563.AudioCacheSaver.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentfilter);
                savingFileName = "";
            }
        }
        if(loaderReceiver == null)
        {
            intentfilter = new IntentFilter("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.LOADED");
            intentfilter.addAction("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentfilter.addAction("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.CANCELLED");
            intentfilter.addAction("com.mivorio.dev385961.app363563.AudioCacheLoader.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentfilter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null)
        {
            intentfilter = new IntentFilter("com.mivorio.dev385961.app363563.AudioCacheUpdater.broadcast.SAVED");
            intentfilter.addAction("com.mivorio.dev385961.app363563.AudioCacheUpdater.broadcast.CANCELLED");
            intentfilter.addAction("com.mivorio.dev385961.app363563.AudioCacheUpdater.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentfilter);
        }
    }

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

    public int onStartCommand(Intent intent, int i, int j)
    {
        String s = intent.getAction();
        if(s.equals("com.mivorio.dev385961.app363563.AudioCache.action.START"))
            return 2;
        if(s.equals("com.mivorio.dev385961.app363563.AudioCache.action.SAVE_CACHE"))
        {
            String s1 = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
            if((s1 == null || s1.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                s1 = currentFileName;
            if(!intent.getBooleanExtra("com.mivorio.dev385961.app363563.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
                saveCache(s1);
        } else
        if(s.equals("com.mivorio.dev385961.app363563.AudioCache.action.LOAD_CACHE"))
        {
            String s1 = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FILENAME");
            if((s1 == null || s1.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                s1 = currentFileName;
            startLoading(s1);
        } else
        if(!s.equals("com.mivorio.dev385961.app363563.AudioCache.action.SET_ITEM"))
        {
            if(s.equals("com.mivorio.dev385961.app363563.AudioCache.action.DOWNLOAD"))
                downloadItem(intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev385961.app363563.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY", false), (PendingIntent)intent.getParcelableExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY_INTENT"));
            else
            if(s.equals("com.mivorio.dev385961.app363563.AudioCache.action.DELETE"))
                deleteItem(intent.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI"));
        }
        return 2;
    }

    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    private static Map<String, AudioCacheMap> cacheMaps;
    private Set<String> pendingUrls;
    private int activeDownloads;
    AudioCacheMap cacheMap;
    private String currentFileName;
    private AudioCacheMap.DeleteListener deleteListener;
    private FileDownloaderReceiver downloaderReceiver;
    private StatusListener internalStatusListener;
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFileName;
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private String pendingLoadFileName;
    private NotificationCompat.Builder downloadNotificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFileName;
    private StatusListener statusListener;
    private AudioCacheUpdaterReceiver updaterReceiver;

}
