package com.mivorio.dev335074.app440690;

import android.content.Context;

/**
 * Playback preferences. The app offers no other playback mode and no setting for it.
 */
public class PodcastPreferences {

    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
