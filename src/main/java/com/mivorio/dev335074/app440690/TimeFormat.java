package com.mivorio.dev335074.app440690;

/**
 * Playback positions as text.
 */
public class TimeFormat {

    /** Milliseconds as m:ss, e.g. 75000 gives "1:15". */
    public static String format(int position) {
        int seconds = position / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
