package com.mivorio.dev385961.app363563;

/**
 * One entry of the audio cache: where the downloaded file of a track lives, whether it can be
 * played from the cache, its transfer or playback status and the last playback position.
 */
public class CacheItem {

    public enum TransferStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    // Full path of the cached file
    public String path;

    // Set once the file is downloaded and saved in the cache
    public boolean playable;

    public TransferStatus status;

    // Playback position
    public int progress;

    public CacheItem() {
        path = "";
        status = TransferStatus.NONE;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
