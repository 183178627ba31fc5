package com.mivorio.dev385961.app363563;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: the cache items by track URL, their files in the cache directory, and the
 * file in the app's files dir that the map is saved to and loaded from.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final int FILE_VERSION = 1;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public DeleteListener deleteListener;

    public StatusListener statusListener;

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Whether the map holds an item for the key.
     */
    public boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    /**
     * Whether the item's file is downloaded and saved in the cache.
     */
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.playable;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.TransferStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.TransferStatus.NONE;
    }

    /**
     * The path of the item's file; a key that is no item's is taken as a path already.
     */
    public String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : key;
    }

    public String getDirectory() {
        return new File(MivorioApplication.getAppContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * A new path in the cache directory for the file of the key, with the URL's extension.
     */
    public String createTempPath(String key) {
        String extension = "";
        int dot = key.lastIndexOf('.');
        if (dot > key.lastIndexOf('/') && key.length() - dot <= 5) {
            extension = key.substring(dot);
        }
        File file;
        do {
            file = new File(getDirectory(), "audio_" + Long.toHexString(System.nanoTime()) + extension);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    public void setFilePath(String key, String path) {
        obtainItem(key).path = path;
    }

    public void setFlag(String key, boolean playable) {
        obtainItem(key).playable = playable;
    }

    public void setProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.TransferStatus status) {
        CacheItem item = obtainItem(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Adds the other map's items to this one. Where both hold the key, the other's item wins
     * unless only this one is playable; a file of the losing item that the winner doesn't use is
     * deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            CacheItem loser = null;
            if (mine == null) {
                items.put(key, theirs);
            } else if (mine.playable && !theirs.playable) {
                loser = theirs;
            } else {
                items.put(key, theirs);
                loser = mine;
            }
            CacheItem winner = items.get(key);
            if (loser != null && loser.path != null && loser.path.length() > 0 && !loser.path.equals(winner.path)) {
                File file = new File(loser.path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(key, loser.path, deleted);
                    }
                }
            }
        }
    }

    /**
     * Replaces the items with those of the file in the app's files dir. Throws
     * FileNotFoundException when there is no such file.
     */
    public void load(Context context, String fileName, CacheTask task) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown audio cache file version");
            }
            Map<String, CacheItem> loaded = new ConcurrentHashMap<String, CacheItem>();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if (task != null && task.isCancelled()) {
                    return;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.status = CacheItem.TransferStatus.valueOf(in.readUTF());
                item.playable = in.readBoolean();
                item.progress = in.readInt();
                loaded.put(key, item);
            }
            items.clear();
            items.putAll(loaded);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the items to the file in the app's files dir. A cancelled save leaves the file as it was.
     */
    public void save(Context context, String fileName, CacheTask task) throws IOException {
        File file = context.getFileStreamPath(fileName);
        File tempFile = new File(file.getPath() + ".tmp");
        file.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
        try {
            Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
            out.writeInt(FILE_VERSION);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                if (task != null && task.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path != null ? item.path : "");
                out.writeUTF(item.status.name());
                out.writeBoolean(item.playable);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (task != null && task.isCancelled()) {
            tempFile.delete();
            return;
        }
        if (!tempFile.renameTo(file)) {
            tempFile.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
