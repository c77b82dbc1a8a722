package com.mivorio.dev335074.app440690;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a live stream (a remote file, fetched by
 * its URL) and hands them, or null, to the listener.
 */
class HtmlTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataListener listener;

    HtmlTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form takes a URL; the one-argument form only takes a local path.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // Not reachable, or not a media file the retriever can read.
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
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
