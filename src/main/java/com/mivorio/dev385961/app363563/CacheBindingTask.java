package com.mivorio.dev385961.app363563;

/**
 * Marks the audio cache service that the audio screens bind to.
 */
public interface CacheBindingTask {
}
