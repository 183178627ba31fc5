/*
 * Reads a track's artist, album and year off the UI thread with MediaMetadataRetriever and hands
 * the result to the callback on the UI thread. Only the first string given to execute is read, and
 * the retriever is released whether or not reading worked.
 */
package com.mivorio.dev385961.app363563;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a track given by its URL or file path.
 */
class TrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoLoader {
    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        this.callback.onTrackInfo(trackMetadata);
    }
}
