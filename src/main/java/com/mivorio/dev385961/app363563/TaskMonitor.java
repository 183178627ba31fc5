package com.mivorio.dev385961.app363563;

/**
 * Cancellation flag of a running cache task, set from one thread and read by the worker.
 */
public class TaskMonitor implements CacheTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
