package com.mivorio.dev335074.app440690;

/**
 * The cache and download policy. The app has no settings for it, so caching and downloading are
 * always allowed.
 */
public class CachePrefs
{
    /** Whether cached files may be kept and played. */
    public static boolean isCacheEnabled()
    {
        return true;
    }

    /** Whether queued items are downloaded without being asked for one by one. */
    public static boolean isAutoDownloadEnabled()
    {
        return true;
    }

    /** Whether AudioCacheService may download or delete cached files. */
    public static boolean canDownload()
    {
        return true;
    }
}
