package com.mivorio.dev385961.app363563;

/**
 * The states that a PlaylistManager's ERROR broadcast reports, as the AudioService sees them while
 * it waits for a playlist to start playing.
 */
enum AudioState {
    ERROR_LOADING,
    CANCELLED_LOADING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_SAVING
}
