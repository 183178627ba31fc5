/*
 * Reads an asset track's tags on a background thread with a MediaMetadataRetriever and hands the
 * result to a callback on the UI thread. The result is null when reading fails.
 */
package com.mivorio.dev385961.app363563;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the metadata of a track stored in the app's assets.
 */
class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements TrackInfoLoader {
    private final TrackInfoCallback callback;

    AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; the task closes it when done, whatever the outcome.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread, so the callback may open dialogs and change views.
     */
    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        this.callback.onTrackInfo(trackMetadata);
    }
}
