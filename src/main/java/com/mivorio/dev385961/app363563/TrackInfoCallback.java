package com.mivorio.dev385961.app363563;

/**
 * Receives the metadata that a track info task read, or null when it could read none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata trackMetadata);
}
