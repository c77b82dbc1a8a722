package com.mivorio.dev335074.app440690;

/**
 * A stream server's status, as its SHOUTCAST "/7.html" line reports it. A status of 0 means the
 * server has no source.
 */
final class MediaTrack {
    private static final MediaTrack EMPTY = new MediaTrack();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    /**
     * The shared "no status" value; callers compare it by reference.
     */
    static MediaTrack empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
