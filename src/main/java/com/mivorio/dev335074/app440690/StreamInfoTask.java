package com.mivorio.dev335074.app440690;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status line of a live stream's SHOUTCAST v1 server ("/7.html" on the stream's host)
 * and hands it to the listener as a MediaTrack. When there is none, the listener gets onError and
 * then null, so a screen can close its progress dialog either way.
 */
class StreamInfoTask extends TrackInfoTask<String, MediaTrack> {

    /**
     * The stream task's listener. onError comes first on failure, with the stream's uri and -1 (no
     * status page) or -3 (a status line that does not parse).
     */
    interface PlaybackListener {
        void onTrackInfo(MediaTrack track);

        default void onError(String uri, int code) {
        }
    }

    private final PlaybackListener listener;
    private String uri;
    private int error;

    StreamInfoTask(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaTrack doInBackground(String... params) {
        uri = params[0];
        String line;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // SHOUTCAST v1 sends the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                line = reader.readLine();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -1;
            return null;
        }
        // <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
        // BITRATE,SONGTITLE</body></html>; the song title may hold commas.
        try {
            String[] fields = line.replaceAll("<[^>]*>", "").trim().split(",", 7);
            MediaTrack track = new MediaTrack();
            track.currentListeners = Integer.parseInt(fields[0]);
            track.status = Integer.parseInt(fields[1]);
            track.peakListeners = Integer.parseInt(fields[2]);
            track.maxListeners = Integer.parseInt(fields[3]);
            track.uniqueListeners = Integer.parseInt(fields[4]);
            track.bitrate = Integer.parseInt(fields[5]);
            track.songTitle = fields[6];
            return track;
        } catch (RuntimeException e) {
            error = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(MediaTrack track) {
        if (track == null) {
            listener.onError(uri, error);
        }
        listener.onTrackInfo(track);
    }
}
