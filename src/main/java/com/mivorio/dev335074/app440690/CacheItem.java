package com.mivorio.dev335074.app440690;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: a track uri, where its file is cached, and how far it got.
 */
public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    /** The track uri the entry is kept under. */
    public String fileName = "";
    /** The local file the track is downloaded to. */
    public String path = "";
    public CacheState state = CacheState.NONE;
    public int progress;
    /** True once the file at path holds the whole track. */
    public boolean cached;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
