package com.mivorio.dev335074.app440690;

/**
 * How the screens' tracks are played.
 */
public enum PlaybackMode {
    STREAM
}
