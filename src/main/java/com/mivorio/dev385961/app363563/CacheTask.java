package com.mivorio.dev385961.app363563;

/**
 * A piece of cache work that can be cancelled while it runs.
 */
public interface CacheTask {
    void cancel();

    boolean isCancelled();
}
