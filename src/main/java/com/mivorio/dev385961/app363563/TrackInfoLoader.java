package com.mivorio.dev385961.app363563;

/**
 * A background task that reads a track's info for the track info dialog.
 */
interface TrackInfoLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}
