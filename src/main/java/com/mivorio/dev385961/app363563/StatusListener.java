package com.mivorio.dev385961.app363563;

/**
 * Told when the status of an item of the audio cache changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.TransferStatus status);
}
